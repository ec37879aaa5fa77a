/*
 * Runs a render thread only while two conditions hold together: the screen is not paused and the
 * surface exists. Pausing or destroying the surface stops the thread, and resuming or recreating
 * it starts a new one, which every entry point checks through iniciar. The frames are decoded
 * once, on the first start, and kept across pauses. The lifecycle methods are synchronized, so the
 * flags and the thread reference change together.
 */
package ar.com.na8.fandanz.helper.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The animated monster: a render thread draws the frames assets/monster/&lt;i&gt;.png (i from 0) in
 * a loop while the activity is resumed and the surface exists.
 */
public class MonsterSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private static final String ANIMACION = "monster";
	private static final int MILIS_POR_CUADRO = 100;

	private Bitmap[] cuadros = null;
	private Thread hilo = null;
	/**
	 * Volatile because the render thread reads it while the UI thread clears it.
	 */
	private volatile boolean corriendo = false;
	private boolean pausada = false;
	private boolean hayPantalla = false;

	public MonsterSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The surface is drawn above the window with a transparent format, so only the monster
		// covers what lies behind it.
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		getHolder().addCallback(this);
	}

	/** Stops the render thread (activity paused). */
	public synchronized void pauseSurface() {
		pausada = true;
		detener();
	}

	/** Starts the render thread again (activity resumed). */
	public synchronized void resumeSurface() {
		pausada = false;
		iniciar();
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		hayPantalla = true;
		iniciar();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		hayPantalla = false;
		detener();
	}

	private void iniciar() {
		if (hilo != null || pausada || !hayPantalla) {
			return;
		}
		if (cuadros == null) {
			cuadros = BarraLoadAnimation.cargarCuadros(getContext(), ANIMACION, getResources().getDisplayMetrics().density, Integer.MAX_VALUE);
		}
		corriendo = true;
		hilo = new Thread(this);
		hilo.start();
	}

	private void detener() {
		if (hilo == null) {
			return;
		}
		// Interrupting wakes the thread from its sleep so that join returns quickly. The join
		// makes sure nothing draws after surfaceDestroyed returns.
		corriendo = false;
		hilo.interrupt();
		try {
			hilo.join();
		} catch (InterruptedException e) {
		}
		hilo = null;
	}

	@Override
	public void run() {
		int actual = 0;
		while (corriendo) {
			Canvas canvas = getHolder().lockCanvas();
			if (canvas != null) {
				// The canvas is cleared first, otherwise the previous frame would stay visible
				// under the new one.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				if (cuadros.length > 0) {
					Bitmap b = cuadros[actual++ % cuadros.length];
					// Each frame is centred in the view.
					canvas.drawBitmap(b, (getWidth() - b.getWidth()) / 2f, (getHeight() - b.getHeight()) / 2f, null);
				}
				getHolder().unlockCanvasAndPost(canvas);
			}
			try {
				Thread.sleep(MILIS_POR_CUADRO);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
