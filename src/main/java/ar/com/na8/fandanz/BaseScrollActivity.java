/*
 * Snaps a horizontal pager to whole pages when a touch ends, and handles the two buttons of
 * notification dialogs. setContentView finds the pager views after the layout is inflated and
 * registers this class as the touch listener. onTouch then tracks the scroll offset and calls
 * paginationTouch on finger-up, which picks a page from the offset and swipe direction. The dialog
 * callbacks both dismiss the dialog and clear the global FandanzApplication.hayPopupAbierto flag.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import ar.com.na8.fandanz.helper.MyHorizontalScrollView;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;

public class BaseScrollActivity extends BaseActivity implements View.OnTouchListener {

	/**
	 * Scroll offset seen on the latest non-UP touch event; every DOWN or MOVE overwrites it.
	 */
	protected float dirInicio;
	/**
	 * Scroll offset at finger-up, compared with dirInicio to tell the swipe direction.
	 */
	protected float dirFin;
	MyHorizontalScrollView hsv;
	LinearLayout myGallery;
	/**
	 * Page index chosen by the previous paginationTouch call.
	 */
	private int ultPagina = 0;

	public BaseScrollActivity() {
		dirFin = 0;
		dirInicio = 0;
		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Layouts without these ids leave hsv and myGallery null; only then is no touch listener
		// registered, so onTouch never runs on a null pager.
		hsv = (MyHorizontalScrollView)findViewById(R.id.base_hscrollview_pager);
		myGallery = (LinearLayout)findViewById(R.id.base_linearlayout_pager);
		if(hsv!=null)
			hsv.setOnTouchListener(this);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ( event.getAction() == MotionEvent.ACTION_UP ) {
			dirFin = hsv.getScrollX();
			paginationTouch();
		} else {
			dirInicio = hsv.getScrollX();
		}
		// Returning false lets the scroll view still process the event itself, so it keeps
		// scrolling normally.
		return false;
	}

	protected int paginationTouch() {
		float currentPosition = hsv.getScrollX();
		float pagesCount = myGallery.getChildCount();
		// Pages are assumed equal width: e.g. measured width 3000 with 3 children gives 1000 px
		// per page; the gallery must have at least one child.
		float pageLengthInPx = myGallery.getMeasuredWidth()/pagesCount;
		float cociente = (float)1.1;
		// A forward swipe (offset grew during the gesture) lowers the threshold to a third of a
		// page; otherwise about 91% of a page must be passed.
		if ((dirFin - dirInicio) > 0)
			cociente = 3;
		// Worked example with a 1000 px page at scrollX 1400: forward swipe gives
		// floor((1400-333)/1000)+1 = 2, snapping to 2000; otherwise floor((1400-909)/1000)+1 = 1,
		// snapping to 1000.
		int page = (int) (Math.floor((currentPosition - pageLengthInPx/cociente) / pageLengthInPx) + 1);
		if (ultPagina == page) {
			hsv.scrollTo((int) (page * pageLengthInPx), 0);
		} else {
			hsv.scrollTo((int) (page * pageLengthInPx), 0);
		}
		ultPagina = page;
		return page;
	}
	
	@Override
    public void onDialogPositiveClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;
		Intent i = null;
        if (dialog!=null) {
        	// verificarSiAceptaPushDialog may return an Intent for the dialog's tag; it is started
        	// only after the dialog is dismissed and the popup flag is cleared.
        	i = verificarSiAceptaPushDialog(nd.getTagId(), i);
       		dialog.dismiss();
        }
        FandanzApplication.hayPopupAbierto = false;
        if (i!=null)
       		startActivityAnimated(i);
	}

	@Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    	if (dialog!=null) 
    		dialog.dismiss();
    	FandanzApplication.hayPopupAbierto = false;
	}
	
}
