package ar.com.na8.fandanz.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a plain alert with a title, a message and an OK button.
 */
public class AlertDialogManager {

	/**
	 * @param status when not null, picks the icon: true for success, false for failure
	 */
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		if (status != null) {
			builder.setIcon(status ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
		}
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
