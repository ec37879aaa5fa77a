/*
 * Runs a five-page help tutorial inside the horizontal gallery provided by the base class.
 * onCreate inflates five pages, each the size of the screen, and fills in the dot on page 0 and
 * the text and images on page 1. A Handler chain then scrolls one page every 2600 ms until it
 * reaches page 4, or until a touch, click, back press or onDestroy sets cancelAutoScroll.
 * preloadPage sets the text of the page that was reached and loads the next page's images once,
 * tracked in pageLoaded. On the last page it shows a start button that closes the screen.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ar.com.na8.fandanz.helper.dialog.NotificationDialog;

import com.squareup.picasso.Picasso;

public class HelpActivity extends BaseScrollActivity implements View.OnClickListener, View.OnTouchListener {
	TextView pageText;
	/**
	 * Records whether a page's images have been loaded; preloadPage only reads indices 2 to 4.
	 */
	boolean pageLoaded[] = new boolean[]{true,false,false,false,false};
	/**
	 * The page index the auto-scroll last moved to, from 0 to 4.
	 */
	int currPageAnimated=0;
	/**
	 * Nothing in this class resets it, so once the user interacts the auto-scroll never resumes.
	 */
	boolean cancelAutoScroll=false;
	/**
	 * Serves both as the width of each page and as the scroll step between pages.
	 */
	float windowWidth=0;
	float windowHeight=0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	        
		View btnBack = findViewById(R.id.button_back);
        btnBack.setOnClickListener(this);
        
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        windowWidth = outMetrics.widthPixels;
        windowHeight = outMetrics.heightPixels;
        //primero inicializo la galería con 5 vistas
        for (int i=0; i<5; i++) {
        	View pageView = LayoutInflater.from(getBaseContext()).inflate(R.layout.manual_page,null);
        	// Every page is exactly one screen wide, so page n starts at x = n * windowWidth.
        	myGallery.addView(pageView, (int)windowWidth, (int) windowHeight);
        }
        //luego seteo las propiedades de c/ u ahora con getChildAt()
        RelativeLayout firstPage = (RelativeLayout)myGallery.getChildAt(0);
		int pathDot = R.drawable.circle;
		int pathActiveDot = R.id.ic_circle1;
        ImageView imageView = (ImageView)firstPage.findViewById(pathActiveDot);
        imageView.setScaleType(ImageView.ScaleType.FIT_START);
        Picasso.with(context).load(pathDot).into(imageView);
        
        //page 2 (position 1)
        RelativeLayout secondPage = (RelativeLayout)myGallery.getChildAt(1);
	    // pageText has to be non-null before any call to preloadPage, because preloadPage does
	    // nothing while it is null.
	    pageText = (TextView)secondPage.findViewById(R.id.manual_text);
    	int resId = R.string.manual_3;
		String text = getString(resId);
		pageText.setText(text);
        setImages(1, secondPage);
        
        autoAnimarPorInactividad();
    }//----------------------------------------------------------------------------------
    private void autoAnimarPorInactividad() {
    	// The Handler is bound to the looper of the thread calling this, which is the main thread
    	// when called from onCreate, so the scroll runs on the UI thread.
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable(){
		    public void run() {
		    	// Each run reschedules the next one, so pages 1, 2, 3 and 4 are reached at about
		    	// 2.6, 5.2, 7.8 and 10.4 seconds; after that currPageAnimated is 4 and the chain
		    	// ends. With a 1080 px wide screen, page 3 scrolls to x = 3240.
		    	if (!cancelAutoScroll && currPageAnimated<4) {
		    		currPageAnimated++;
		    		preloadPage(currPageAnimated);
		    		hsv.scrollTo((int) (currPageAnimated*windowWidth),0);
		    		autoAnimarPorInactividad();
		    	} else {
		    		//terminó la animación
		    	}
		    }
    	}, 2600);
    }//----------------------------------------------------------------------------------
    
	@Override
    public void onDestroy() {
    	// Stops the pending auto-scroll from running on the closed screen.
    	cancelAutoScroll=true;
    	super.onDestroy();
    }//----------------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		// Any click, not only the back button, stops the auto-scroll.
		cancelAutoScroll=true;
		switch(v.getId()){
			case R.id.button_back:
				onBackPressed();
				break;
		}
	}
	@Override
	public void onBackPressed() {
		cancelAutoScroll=true;
		super.onBackPressed();
	}//---------------------------------------------------------------------------------

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the gallery stops the auto-scroll.
		cancelAutoScroll=true;
		if(event.getAction() == MotionEvent.ACTION_UP) {
	        // On release, the end offset is recorded and paginationTouch returns the page index to
	        // prepare. Every other action, including each move, overwrites the start offset.
	        dirFin = hsv.getScrollX();
	        int posic = paginationTouch();
	        preloadPage(posic);
	    } else {
	        dirInicio = hsv.getScrollX();
	    }
		// Returning false leaves the event unconsumed, so the scroll view still handles the
		// gesture.
		return false;
	}

    //Actualiza el texto de la página y precarga las imágenes de la siguiente
  	private boolean preloadPage(int position) {
  		// Position 0 has no case below, so going back to page 0 writes manual_1 into that page's
  		// text view.
  		int resId = R.string.manual_1;
  		RelativeLayout vistaActual = (RelativeLayout)myGallery.getChildAt(position);
  		// getChildAt returns null for a position outside 0 to 4, and the method then does nothing.
  		if (vistaActual!=null && pageText!=null) {
  			// pageText is moved to the current page's text view, so later calls keep passing the
  			// null check.
  			pageText = (TextView)vistaActual.findViewById(R.id.manual_text);
	  		switch(position) {
		  		case 1:
		  			resId = R.string.manual_3;
		  			// Images for the next page are loaded at most once, the first time its
		  			// neighbour is reached.
		  			if (!pageLoaded[position+1] ) {
			  			pageLoaded[position+1] = true;
			  			RelativeLayout vistaNext = (RelativeLayout)myGallery.getChildAt(position+1);
			  			setImages(position+1, vistaNext);
		  			}
		  			break;
		  		case 2:
		  			resId = R.string.manual_4;
		  			if (!pageLoaded[position+1] ) {
			  			pageLoaded[position+1] = true;
			  			RelativeLayout vistaNext = (RelativeLayout)myGallery.getChildAt(position+1);
			  			setImages(position+1, vistaNext);
		  			}
		  			break;
		  		case 3:
		  			resId = R.string.manual_5;
		  			if (!pageLoaded[position+1] ) {
			  			pageLoaded[position+1] = true;
			  			RelativeLayout vistaNext = (RelativeLayout)myGallery.getChildAt(position+1);
			  			setImages(position+1, vistaNext);
		  			}
		  			break;
		  		case 4:
		  			resId = R.string.manual_6;
		  			// Only the last page shows the start button, and it closes the tutorial.
		  			View btnStart = vistaActual.findViewById(R.id.button_start);
		  			btnStart.setVisibility(View.VISIBLE);
		  			btnStart.setOnClickListener(new View.OnClickListener(){
	  					public void onClick(View v) {
	  						finishAnimated();
	  					}
	  				});
		  			break;
	  		}
	  		
	  		String text = getString(resId);
	  		pageText.setText(text);
  		}
  	    return false;
  	}//---------------------------------------------------------------------------------
  	
  	private void setImages(int position, RelativeLayout vista) {
		// These defaults are used only when the position matches no case; the callers here pass 1
		// to 4.
		int pathNumber=R.drawable.manual_3;
		int pathMonster=R.drawable.manual_3_monster;
		int pathDot = R.drawable.circle;
		int pathActiveDot = R.id.ic_circle1;
		switch(position) {
			case 1:
				pathNumber=R.drawable.manual_4;
				pathMonster=R.drawable.manual_4_monster;
				pathDot = R.drawable.circle2;
				pathActiveDot = R.id.ic_circle2;
				break;
			case 2:
				pathNumber=R.drawable.manual_5;
				pathMonster=R.drawable.manual_5_monster;
				pathDot = R.drawable.circle3;
				pathActiveDot = R.id.ic_circle4;
				break;
			case 3:
				pathNumber=R.drawable.manual_6;
				pathMonster=R.drawable.manual_6_monster;
				pathDot = R.drawable.circle4;
				pathActiveDot = R.id.ic_circle5;
				break;
			case 4:
				pathNumber=R.drawable.manual_7;
				pathMonster=R.drawable.manual_7_monster;
				pathDot = R.drawable.circle5;
				pathActiveDot = R.id.ic_circle6;
				break;
		}
		ImageView imageView = (ImageView)vista.findViewById(R.id.manual_image);
		Picasso.with(context).load(pathNumber).into(imageView);
             
        imageView = (ImageView)vista.findViewById(pathActiveDot);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Picasso.with(context).load(pathDot).into(imageView);
        
        imageView = (ImageView)vista.findViewById(R.id.image_monster);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // windowHeight is cast to int before the division, so a height of 1921 gives 960 px.
        imageView.getLayoutParams().height = (int) windowHeight/2;
        Picasso.with(context).load(pathMonster).into(imageView);
	}
    //----------------------------------------------------------------------------------------------------------------------------------------    
    //***************************************************************************************************************************************
    //--------------------------------------AdMOB-----------------------------------------
    @Override
	protected void agregarPublicidad(int tipo){/*sin AdMOB en esta vista*/}
	
	//***************************************************************************************************************************************
	//****************************************************************************************************************************************
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog)dialog;
		Intent i = null;
		//La lógica para el intent
		if (dialog!=null){
			//*************************************************************
			i = verificarSiAceptaPushDialog(nd.getTagId(), i);
			//*************************************************************
			dialog.dismiss();
		}
		// The flag is cleared whether or not a dialog was passed.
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
