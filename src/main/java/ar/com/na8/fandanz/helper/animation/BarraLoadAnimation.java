package ar.com.na8.fandanz.helper.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The loading bar of the splash screen and of the loading overlay: cycles through the frames of an
 * animation until it is freed. The frames are assets/&lt;name&gt;/&lt;i&gt;.png, i from 0, drawn for
 * a 240 dpi screen and scaled to the screen's density.
 */
public class BarraLoadAnimation extends ImageView {

	private static final int MILIS_POR_CUADRO = 100;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Bitmap[] cuadros = new Bitmap[0];
	private int actual = -1;

	private final Runnable siguiente = new Runnable() {
		@Override
		public void run() {
			if (cuadros.length > 0) {
				actual = (actual + 1) % cuadros.length;
				setImageBitmap(cuadros[actual]);
				handler.postDelayed(this, MILIS_POR_CUADRO);
			}
		}
	};

	public BarraLoadAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Loads the frames of the named animation, scaled by the screen density. */
	public void loadAnimation(String name, float density) {
		free();
		cuadros = cargarCuadros(getContext(), name, density, Integer.MAX_VALUE);
	}

	/** Shows the frames in a loop, from the first. */
	public void playAnimation() {
		handler.removeCallbacks(siguiente);
		actual = -1;
		siguiente.run();
	}

	/** Stops the loop and releases the frames; calling it again does nothing. */
	public void free() {
		handler.removeCallbacks(siguiente);
		setImageDrawable(null);
		for (Bitmap b : cuadros) {
			b.recycle();
		}
		cuadros = new Bitmap[0];
	}

	/** Decodes assets/name/0.png, 1.png... up to the first one missing, at most maximo of them. */
	static Bitmap[] cargarCuadros(Context ctx, String name, float density, int maximo) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDensity = DisplayMetrics.DENSITY_HIGH;
		opts.inTargetDensity = Math.round(density * DisplayMetrics.DENSITY_DEFAULT);
		ArrayList<Bitmap> rta = new ArrayList<Bitmap>();
		try {
			for (int i = 0; i < maximo; i++) {
				InputStream in = ctx.getAssets().open(name + "/" + i + ".png");
				try {
					Bitmap b = BitmapFactory.decodeStream(in, null, opts);
					if (b != null) {
						rta.add(b);
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			// no more frames
		}
		return rta.toArray(new Bitmap[rta.size()]);
	}
}
