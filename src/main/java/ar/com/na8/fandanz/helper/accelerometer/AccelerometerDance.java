package ar.com.na8.fandanz.helper.accelerometer;

import android.content.Context;

import java.util.ArrayList;

/**
 * Expert mode: keeps the accelerometer samples of a dance and turns the movement into a bonus on
 * the dance's score. The movement is how far the acceleration vector travels between samples
 * (gravity cancels out), per second danced.
 */
public class AccelerometerDance {

	/** Movement per second (m/s² per s) that earns the whole bonus. */
	private static final double MOVIMIENTO_MAXIMO = 25.0;

	/** The whole bonus, as a share of the score. */
	private static final double BONUS_MAXIMO = 0.1;

	private final ArrayList<float[]> muestras = new ArrayList<float[]>();

	/** Drops the samples of the previous round. */
	public void initialize() {
		muestras.clear();
	}

	/** Keeps one sample: the raw values in m/s² and the seconds since the previous one. */
	public void addAccelerometerValues(float x, float y, float z, float dtSeconds) {
		muestras.add(new float[] { x, y, z, dtSeconds });
	}

	/**
	 * The expert bonus for the given score, from 0 to a tenth of it. Example: samples 0.2 s apart
	 * whose acceleration changes by 2.5 m/s² each give 12.5 per second, so half the bonus: 50 on
	 * a score of 1000.
	 */
	public double calcDistanceScore(double currentScore, Context ctx) {
		double distancia = 0;
		double tiempo = 0;
		for (int i = 1; i < muestras.size(); i++) {
			float[] a = muestras.get(i - 1);
			float[] b = muestras.get(i);
			distancia += Math.sqrt((b[0] - a[0]) * (b[0] - a[0]) + (b[1] - a[1]) * (b[1] - a[1]) + (b[2] - a[2]) * (b[2] - a[2]));
			tiempo += Math.max(b[3], 0);
		}
		if (tiempo <= 0 || currentScore <= 0) {
			return 0;
		}
		double movimiento = Math.min(distancia / tiempo, MOVIMIENTO_MAXIMO);
		return currentScore * BONUS_MAXIMO * movimiento / MOVIMIENTO_MAXIMO;
	}
}
