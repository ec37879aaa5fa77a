package ar.com.na8.fandanz.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/** The help's paged horizontal scroll; BaseScrollActivity snaps it to whole pages. */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
