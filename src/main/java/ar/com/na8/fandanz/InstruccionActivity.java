/*
 * Shows a fixed instructions screen. Back and close both finish it with an animation, and the web
 * button opens a website through an ACTION_VIEW intent. After the layout is set, overrideUppercase
 * walks the whole view tree once, turning the text of every TextView that is not a Button into
 * upper case and making every second one bold. The dialog callbacks only dismiss the dialog and
 * run the push-dialog check.
 */
package ar.com.na8.fandanz;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ar.com.na8.fandanz.helper.dialog.NotificationDialog;

import java.util.Locale;

public class InstruccionActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Counts the TextViews changed so far, in tree order. It is never reset, so another call to
	 * overrideUppercase continues the bold pattern where the last one stopped.
	 */
	int posic=0;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruccion);
        
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        View btnBack = findViewById(R.id.button_back);
        btnBack.setOnClickListener(this);
        View btnCerrar = findViewById(R.id.button_cerrar);
        btnCerrar.setOnClickListener(this);
        View btnWeb = findViewById(R.id.button_web);
        btnWeb.setOnClickListener(this);
        
        //----------------------------------------
        View v = findViewById(android.R.id.content);
        // The walk starts at the activity's content root, so every view from the layout is
        // reached.
        overrideUppercase(this, v);
    }//----------------------------------------------------------------------------------
    //********** Esta fucnión me permite tener el texto en mayuscula sin hardcodearlo
    //********** solo tengo que llamar a esta funcion y le paso el contex que es el
    //********** InstrucctionActivity
    public void overrideUppercase(Context context, View v) {
        // Walks the tree depth first and visits children in index order, which fixes which text
        // views turn bold.
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                int cc = vg.getChildCount();
                for (int i = 0; i < cc; i++) {
                	View child = vg.getChildAt(i);
                    overrideUppercase(context, child);
                }
            } else if (v instanceof TextView && !(v instanceof Button)){
                TextView textView = (TextView) v;
                // Case conversion follows the device's default locale, so the result depends on
                // the language setting.
                String texto = textView.getText().toString().toUpperCase(Locale.getDefault());
                textView.setText(texto);
                // The first text view (posic 0) stays regular, the second turns bold, the third
                // stays regular, and so on.
                if (posic%2 != 0) {
                	textView.setTypeface(FONT_BOLD);
                }
                posic++;
            } else if (v instanceof Button) {
            }
        } catch (Exception e) {
            // An exception is caught inside the call for the view that failed, so a parent's loop
            // still goes on to the remaining siblings.
            e.printStackTrace();
        }
    }
    //------------------------------------------------------------------------------------------------------------
	@Override
    public void onDestroy() {
    	super.onDestroy();
    }//----------------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.button_back:
			// Both buttons fall through to the same action.
			case R.id.button_cerrar:
				finishAnimated();
				break;
			case R.id.button_web:
				String enlace = "http://www.studio-web.example";
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(enlace));
				startActivity(browserIntent);
				break;
		}
	}//---------------------------------------------------------------------------------
	//*************************************************************************************************************************************
	//---------
    @Override
	protected void agregarPublicidad(int tipo){ /*sin publicidad en esta vista*/
	}
    //**************************************************************************************************************************************
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog)dialog;
		Intent i = null;
		// nd is only used inside this null check.
		if (dialog!=null){
			//*************************************************************
			i = verificarSiAceptaPushDialog(nd.getTagId(), i);
			//*************************************************************
			dialog.dismiss();
		}
		// The global popup flag is cleared even when no dialog was passed.
		FandanzApplication.hayPopupAbierto=false;
		if (i != null)
			startActivityAnimated(i);
	}//----------------------------------------------------------------------------------
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
        if (dialog!=null)
			dialog.dismiss();
        FandanzApplication.hayPopupAbierto=false;
	}
}
