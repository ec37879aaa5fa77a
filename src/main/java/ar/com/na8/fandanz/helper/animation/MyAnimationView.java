package ar.com.na8.fandanz.helper.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A frame animation played once (the explosion of the dance screen). The frames are
 * assets/&lt;name&gt;/&lt;i&gt;.png, i from 0, as for BarraLoadAnimation.
 */
public class MyAnimationView extends ImageView {

	private static final int MILIS_POR_CUADRO = 50;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Bitmap[] cuadros = new Bitmap[0];
	private String cargada = null;
	private int actual = -1;

	private final Runnable siguiente = new Runnable() {
		@Override
		public void run() {
			actual++;
			if (actual < cuadros.length) {
				setImageBitmap(cuadros[actual]);
				handler.postDelayed(this, MILIS_POR_CUADRO);
			} else {
				actual = -1;
				setImageDrawable(null);
			}
		}
	};

	public MyAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Loads the first frames of the named animation; an animation already loaded is kept. */
	public void loadAnimation(String name, int frames) {
		if ((name + "/" + frames).equals(cargada)) {
			return;
		}
		free();
		cuadros = BarraLoadAnimation.cargarCuadros(getContext(), name, getResources().getDisplayMetrics().density, frames);
		cargada = name + "/" + frames;
	}

	/** Plays the loaded frames once, from the first, then shows nothing. */
	public void playAnimation() {
		handler.removeCallbacks(siguiente);
		actual = -1;
		siguiente.run();
	}

	/** Stops playing and releases the frames; calling it again does nothing. */
	public void free() {
		handler.removeCallbacks(siguiente);
		setImageDrawable(null);
		for (Bitmap b : cuadros) {
			b.recycle();
		}
		cuadros = new Bitmap[0];
		cargada = null;
		actual = -1;
	}
}
