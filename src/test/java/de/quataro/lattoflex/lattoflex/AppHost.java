/*
 * Launches the app's activities under Robolectric the way a launcher would. start builds
 * ActivitySplash from a launcher intent and runs the main looper until the splash starts another
 * activity, then opens that activity. prefs exposes the app's settings file, and screenshot
 * renders a window to PNG.
 */
package de.quataro.lattoflex.lattoflex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The host's part: starts the app from the launcher intent as Android does, under Robolectric. */
public class AppHost {

	/** The app's settings, where pairing stores the gateway, the beds and the memories. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("LattoflexPref", Context.MODE_PRIVATE);
	}

	/** Starts ActivitySplash from the launcher intent, lets the splash finish and starts the screen it chose. */
	public static Activity start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("de.quataro.lattoflex.lattoflex", ActivitySplash.class.getName());
		// setup() takes the splash through create, start and resume before polling begins.
		Activity splash = Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();
		Intent next = null;
		// Polls for up to 100 × 50 ms = 5 s of real time, running posted main-looper work each
		// round. If nothing is started, next stays null and open fails on getComponent.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			next = shadowOf(splash).getNextStartedActivity();
		}
		return open(next);
	}

	/** Starts the activity an intent names and lets its fragments settle. */
	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) throws Exception {
		// The class is loaded by name from the intent's component, so the intent must name its
		// activity explicitly.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Draws the activity's window into a PNG. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Sizes are clamped to at least 1, because createBitmap rejects zero width or height, as
		// an unlaid-out view would have.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect on the result.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
