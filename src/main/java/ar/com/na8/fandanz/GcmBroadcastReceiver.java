package ar.com.na8.fandanz;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import ar.com.na8.fandanz.util.ObscuredSharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Receives the game server's push messages (extras title, message, kind, refId), unless the user
 * turned pushes off. The screen in front shows the message's dialog; when none is, a notification
 * opens the menu, which routes it by the kind and reference kept in the preferences.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String messageType = GoogleCloudMessaging.getInstance(context).getMessageType(intent);
		SharedPreferences prefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("FanDanzPrefs", Context.MODE_PRIVATE));
		if (extras == null || !GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) || prefs.getInt("aceptaPush", 1) == 0)
			return;

		String title = extras.getString("title");
		String msg = extras.getString("message");
		int kind = entero(extras.get("kind"));
		int refId = entero(extras.get("refId"));

		BaseActivity current = FandanzApplication.getCurrentActivity();
		if (current != null && current.check_running) {
			current.showUserNotification(title, msg, kind, refId);
		} else {
			prefs.edit().putInt("NotifRef", refId).putInt("NotifKind", kind).commit();
			Intent open = new Intent(context, MenuActivity.class);
			open.putExtra("NotifID", NOTIFICATION_ID);
			PendingIntent pending = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
					.setContentText(msg).setAutoCancel(true).setContentIntent(pending).build();
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		}
	}

	private static int entero(Object value) {
		try {
			return Integer.parseInt(String.valueOf(value));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
