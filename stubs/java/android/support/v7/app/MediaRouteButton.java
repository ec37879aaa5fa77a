/*
 * Stand-in for the mediarouter-v7 MediaRouteButton (a library no registry serves): a plain View a
 * layout can hold. A click opens the route chooser, which selects the stand-in Cast device's
 * route, or unselects it when it is selected (see MediaRouter).
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

	private MediaRouteSelector selector;

	public MediaRouteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setRouteSelector(MediaRouteSelector selector) {
		this.selector = selector;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (selector != null)
			MediaRouter.getInstance(getContext()).chooseRoute(selector);
		return true;
	}
}
