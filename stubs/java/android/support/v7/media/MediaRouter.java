/*
 * Stand-in for the mediarouter-v7 MediaRouter (a library no registry serves): one router per
 * application, whose only route is that of the stand-in Cast device (CastDevice.DEVICE). A newly
 * added callback whose selector asks for a Cast category hears of the route with onRouteAdded on
 * the main thread. The route chooser of MediaRouteButton selects it, or unselects it when it is
 * selected, calling onRouteSelected / onRouteUnselected on every callback.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

public final class MediaRouter {

	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

	private static MediaRouter instance;

	private final Context application;
	private final RouteInfo castRoute = new RouteInfo(CastDevice.DEVICE.getRouteExtras());
	private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<Callback, MediaRouteSelector>();
	private RouteInfo selectedRoute;

	private MediaRouter(Context application) {
		this.application = application;
	}

	public static synchronized MediaRouter getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.application != application)
			instance = new MediaRouter(application);
		return instance;
	}

	public void addCallback(MediaRouteSelector selector, final Callback callback, int flags) {
		boolean isNew = !callbacks.containsKey(callback);
		callbacks.put(callback, selector);
		if (isNew && isCast(selector)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (callbacks.containsKey(callback))
						callback.onRouteAdded(MediaRouter.this, castRoute);
				}
			});
		}
	}

	public void removeCallback(Callback callback) {
		callbacks.remove(callback);
	}

	/** Stand-in only: what the user does in the route chooser that MediaRouteButton opens. */
	public void chooseRoute(MediaRouteSelector selector) {
		RouteInfo unselected = selectedRoute;
		selectedRoute = unselected == null && isCast(selector) ? castRoute : null;
		for (Callback callback : new ArrayList<Callback>(callbacks.keySet())) {
			if (unselected != null)
				callback.onRouteUnselected(this, unselected);
			else if (selectedRoute != null)
				callback.onRouteSelected(this, selectedRoute);
		}
	}

	private static boolean isCast(MediaRouteSelector selector) {
		for (String category : selector.controlCategories)
			if (category.startsWith(CastMediaControlIntent.categoryForCast("")))
				return true;
		return false;
	}

	public static class Callback {

		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}

		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
		}

		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteChanged(MediaRouter router, RouteInfo route) {
		}

		public void onProviderAdded(MediaRouter router, ProviderInfo provider) {
		}

		public void onProviderChanged(MediaRouter router, ProviderInfo provider) {
		}
	}

	public static final class RouteInfo {

		private final Bundle extras;

		private RouteInfo(Bundle extras) {
			this.extras = extras;
		}

		public Bundle getExtras() {
			return extras;
		}
	}

	/** A route provider; the stand-in's only provider is its Cast device, of which nothing is told. */
	public static final class ProviderInfo {
		private ProviderInfo() {
		}
	}
}
