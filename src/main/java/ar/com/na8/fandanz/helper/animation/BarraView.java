package ar.com.na8.fandanz.helper.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The score bar of the dance screen: 21 positions, 0 at the bottom and 20 at the top, starting in
 * the middle. Position i shows frame assets/&lt;name&gt;/&lt;i&gt;.png, as for BarraLoadAnimation.
 */
public class BarraView extends ImageView {

	public static final int POSICION_MAXIMA = 20;

	private Bitmap[] cuadros = new Bitmap[0];
	private int posicion = POSICION_MAXIMA / 2;

	public BarraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Loads the frame of each position of the named animation; n is not used. */
	public void loadAnimation(String name, int n) {
		free();
		cuadros = BarraLoadAnimation.cargarCuadros(getContext(), name, getResources().getDisplayMetrics().density, Integer.MAX_VALUE);
		mostrar();
	}

	/**
	 * Moves the bar by step positions (up when positive, down when negative) and returns the new
	 * position, kept within 0 to 20.
	 */
	public int playAnimation(int step) {
		posicion = Math.max(0, Math.min(POSICION_MAXIMA, posicion + step));
		mostrar();
		return posicion;
	}

	/** Releases the frames; calling it again does nothing. */
	public void free() {
		setImageDrawable(null);
		for (Bitmap b : cuadros) {
			b.recycle();
		}
		cuadros = new Bitmap[0];
	}

	private void mostrar() {
		if (posicion < cuadros.length) {
			setImageBitmap(cuadros[posicion]);
		}
	}
}
