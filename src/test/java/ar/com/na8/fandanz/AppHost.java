package ar.com.na8.fandanz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The host's part of a run under Robolectric: the game server stand-in up, activities built as
 * the system would start them, the main looper run while background work finishes.
 */
public final class AppHost {

	private AppHost() {
	}

	/** The app's static fields as a new process holds them, read before any test ran. */
	private static final Map<Field, Object> STATICS = new HashMap<>();

	/**
	 * A fresh process for each test: the app's statics get their first values again, and no
	 * Facebook session is open yet.
	 */
	public static void freshProcess() {
		try {
			if (STATICS.isEmpty()) {
				Path dir = Paths.get(AppHost.class.getClassLoader().getResource("ar/com/na8/fandanz/FandanzApplication.class").toURI()).getParent();
				try (Stream<Path> files = Files.walk(dir)) {
					for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
						String name = "ar.com.na8.fandanz." + dir.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
						for (Field field : Class.forName(name, true, AppHost.class.getClassLoader()).getDeclaredFields()) {
							if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
								field.setAccessible(true);
								STATICS.put(field, field.get(null));
							}
						}
					}
				}
			}
			for (Map.Entry<Field, Object> field : STATICS.entrySet()) {
				field.getKey().set(null, field.getValue());
			}
			com.facebook.Session.setActiveSession(null);
		} catch (ReflectiveOperationException | URISyntaxException | IOException e) {
			throw new IllegalStateException(e);
		}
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

	/**
	 * Lets the AsyncTasks the test started end and delivers their results while the test's app
	 * still runs: a late result would otherwise reach the next test's app (its dialogs, its
	 * preferences).
	 */
	public static void endBackgroundWork() {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (asyncTasksIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				if (asyncTasksIdle()) {
					return;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the test's AsyncTasks still run after 30 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static boolean asyncTasksIdle() {
		try {
			java.lang.reflect.Field active = android.os.AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
			active.setAccessible(true);
			java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
			return active.get(android.os.AsyncTask.SERIAL_EXECUTOR) == null && pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the search (one the app filters on the filter's own thread), then waits, the main
	 * looper held, until the filter's result waits there; returns the list's count meanwhile.
	 */
	public static int countWhileFiltering(android.widget.ListView list, Runnable search) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		search.run();
		for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		return list.getAdapter().getCount();
	}

	/** The app's preferences, as its screens read them. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("FanDanzPrefs", Context.MODE_PRIVATE);
	}

	/** The first web view under {@code view}, or null. */
	public static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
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
