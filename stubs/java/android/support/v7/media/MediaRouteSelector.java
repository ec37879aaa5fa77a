/*
 * Stand-in for the mediarouter-v7 MediaRouteSelector (a library no registry serves): the control
 * categories of the routes a MediaRouter callback wants to hear of.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {

	final List<String> controlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		this.controlCategories = controlCategories;
	}

	public static final class Builder {

		private final List<String> controlCategories = new ArrayList<String>();

		public Builder() {
		}

		public Builder addControlCategory(String category) {
			controlCategories.add(category);
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<String>(controlCategories));
		}
	}
}
