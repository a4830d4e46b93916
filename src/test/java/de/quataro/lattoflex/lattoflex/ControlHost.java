/*
 * Shared helpers for the screen tests. pair pauses the choreographer and clears nineoldandroids
 * animations before pairing, so it must run before main() creates the activity. open and
 * openFromMenu then click a menu item and return the fragment in the content area. All waiting
 * goes through idle, which advances the main looper's clock in 20 ms steps with short real sleeps,
 * and through until, which polls a condition between such steps against a real-time deadline. The
 * remaining helpers send touches, look up numbered row ids and read which resource an image came
 * from.
 */
package de.quataro.lattoflex.lattoflex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nineoldandroids.animation.ValueAnimator;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.stubs.GatewayStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Sets the app up as a phone paired with the gateway stand-in (settings only) and drives its bed
 * screens: the main looper's clock runs only in idle(), so held buttons repeat a known number of
 * times, while the socket threads answer in real time.
 */
public class ControlHost {

	/**
	 * Frames only when the clock is run, so a drawn frame doesn't move the clock; and no part
	 * animations left from an earlier test (the looper's queue is emptied between tests, so
	 * nineoldandroids would wait for a frame that never comes and the parts would never move again).
	 */
	public static void freshClock() {
		ShadowChoreographer.setPaused(true);
		ValueAnimator.clearAllAnimations();
	}

	/** A fresh clock, then the pairing GatewayDrive.pair stores. */
	public static GatewayStandIn pair(String alias) throws Exception {
		freshClock();
		return GatewayDrive.pair(alias);
	}

	public static SherlockFragmentActivity main() throws Exception {
		return (SherlockFragmentActivity) AppHost.open(new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class));
	}

	/** Opens the main screen and, once the menu shows the item, its screen. */
	public static Fragment openFromMenu(int menuItem) throws Exception {
		return open(main(), menuItem);
	}

	public static Fragment open(SherlockFragmentActivity main, int menuItem) throws Exception {
		View item = main.findViewById(menuItem);
		// The item must exist in the layout, or the lambda fails on null; until then idles until
		// it is visible.
		until(() -> item.getVisibility() == View.VISIBLE);
		item.performClick();
		// Lets the fragment transaction run so that findFragmentById sees the new screen.
		idle(0);
		return main.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Waits until the motor screen is connected, out of demo mode and past its delayed connect. */
	public static void settle(FragmentControlMotor f) throws Exception {
		idle(1000);
		// 63 is the engine mask with all six bits set, as the GatewayStandIn bed reports it; the
		// idles before and after give the screen's timed steps room.
		until(() -> f.connection.status == LattoConnect.ConnectingStatus.connected && !f.isDemoMode && f.avabileEngines == 63);
		idle(1500);
	}

	/** Waits until the screen's own gateway connection is up. */
	public static void untilConnected(Object screen) throws Exception {
		// getDeclaredField looks only at the exact class, so the screen's own class must declare
		// connection; a field that is only inherited throws NoSuchFieldException.
		Field field = screen.getClass().getDeclaredField("connection");
		field.setAccessible(true);
		LattoConnect connection = (LattoConnect) field.get(screen);
		until(() -> connection.status == LattoConnect.ConnectingStatus.connected);
	}

	/** Runs the main looper for ms of its clock, giving the socket threads time to answer. */
	public static void idle(long ms) throws Exception {
		// ms 0 still runs one step; ms 500 runs t = 0, 20, …, 500, which is 26 steps: 520 ms of
		// looper time against about 130 ms of real sleep.
		for (long t = 0; t <= ms; t += 20) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Idles until the condition holds; fails after 10 s. */
	public static void until(BooleanSupplier condition) throws Exception {
		// The deadline is wall-clock time, not the looper's; each failed check runs idle(20),
		// which is two steps, so the looper moves 40 ms per poll.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle(20);
		}
	}

	/** Waits until the stand-in holds these positions for the alias. */
	public static void untilEngines(GatewayStandIn gateway, String alias, int... engines) throws Exception {
		until(() -> Arrays.equals(engines, gateway.engines(alias)));
	}

	/** Presses the view, holds it for ms of the looper's clock and releases it. */
	public static void hold(View view, long ms) throws Exception {
		// Even with ms 0, idle runs one 20 ms step between DOWN and UP, so the view sees a short
		// press.
		touch(view, MotionEvent.ACTION_DOWN, 1, 1);
		idle(ms);
		touch(view, MotionEvent.ACTION_UP, 1, 1);
	}

	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** The id named name + index in the app's package. */
	public static View row(View parent, String name, int index) {
		// For example, name "cell_" and index 2 look up the id cell_2 in the app package.
		return parent.findViewById(parent.getResources().getIdentifier(name + index, "id", parent.getContext().getPackageName()));
	}

	/** The resource a view's image was made from. */
	public static int image(View imageView) {
		// The view must be an ImageView whose drawable was made from a resource; the cast fails
		// otherwise.
		return shadowOf(((android.widget.ImageView) imageView).getDrawable()).getCreatedFromResId();
	}
}
