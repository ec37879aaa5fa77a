package ar.com.na8.fandanz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric: the game server stand-in up, activities built as
 * the system would start them, the main looper run while background work finishes.
 */
public final class AppHost {

	private AppHost() {
	}

	/** A fresh process for each test: the statics that live as long as the app's process are cleared. */
	public static void freshProcess() {
		try {
			java.lang.reflect.Field db = ar.com.na8.fandanz.helper.MyDbHelper.class.getDeclaredField("instance");
			db.setAccessible(true);
			db.set(null, null);
			java.lang.reflect.Field loaded = LoadingActivity.class.getDeclaredField("LOADED");
			loaded.setAccessible(true);
			loaded.set(null, false);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		FandanzApplication.setCurrentActivity(null);
		FandanzApplication.modoOffline = false;
		FandanzApplication.hayPopupAbierto = false;
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		GameServerStandIn.ensureRunning();
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that {@code from} asked the system to start, or returns null. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper, its clock and the background threads until the condition holds. */
	public static void runUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts of the visible text views under {@code view}, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
