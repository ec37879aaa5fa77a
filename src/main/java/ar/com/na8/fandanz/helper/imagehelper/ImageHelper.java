/*
 * Makes a rounded-corner copy of a bitmap by drawing a rounded mask on a transparent canvas, then
 * painting the source only where the mask is.
 */
package ar.com.na8.fandanz.helper.imagehelper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap helpers.
 */
public class ImageHelper {

	/** A copy of bitmap with its corners rounded by the given radius in pixels (0 keeps them square). */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// The canvas starts fully transparent, so the corners cut off by the mask show nothing.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		// With SRC_IN, the source's pixels are kept only where the black rounded rectangle was
		// drawn, so everything outside the curve stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
}
