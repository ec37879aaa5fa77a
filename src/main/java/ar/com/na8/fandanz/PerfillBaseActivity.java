/*
 * Base for profile screens. botoneraListener wires the bottom bar to this listener, and onClick
 * closes on back or opens ProfileEditActivity from the photo button. Subclasses return true from
 * soyPerfil to stay open after that launch; otherwise the activity finishes.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

public class PerfillBaseActivity extends BaseScrollActivity implements
		OnClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRegresar:
			finishAnimated();
			break;
		case R.id.btnFotoUp:
			Intent i = new Intent(this, ProfileEditActivity.class);
			startActivity(i);	
			if(!soyPerfil()){
	             finish();
			}
	        break;		
		}
	}
	
	protected boolean soyPerfil(){
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();		

	}	
	
	
	/**
	 * Metodo que va a tener el listener de la botonera
	 */
	protected void botoneraListener(){
		View btn1 = findViewById(R.id.btnRegresar);
		btn1.setOnClickListener(this);


		// btnFB, btnBack and btnMail have no case in this onClick, so a click on them does nothing
		// unless a subclass handles it.
		View btn2 = findViewById(R.id.btnFB);
		btn2.setOnClickListener(this);
		
		View btn3 = findViewById(R.id.btnBack);
		btn3.setOnClickListener(this);		
		
		View btn4 = findViewById(R.id.btnMail);
		btn4.setOnClickListener(this);
		
		View btn5 = findViewById(R.id.btnFotoUp);
		btn5.setOnClickListener(this);
		
	}	
	
	
}
