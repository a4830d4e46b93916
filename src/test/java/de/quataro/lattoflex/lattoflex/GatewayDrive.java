package de.quataro.lattoflex.lattoflex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.stubs.GatewayStandIn;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Drives the app against the gateway stand-in as a user would: the Wi-Fi settings, the looper
 * clock while the socket and mDNS threads answer, the open screen and dialog.
 */
public class GatewayDrive {

	/**
	 * Controllers opened by mainScreen; the list is static, so it lasts across tests until
	 * closeAll empties it.
	 */
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** Wi-Fi on or off; the address Robolectric reports for it is this machine's loopback. */
	static void wifi(boolean on) throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(on);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Runs the main looper, 50 ms of its clock per step, until the condition gives something other than null or false. */
	static <T> T until(String what, Callable<T> condition) throws Exception {
		// The 20 s limit is wall-clock time, while each step moves the looper clock by 50 ms, so
		// the total looper time depends on how fast the machine runs.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			T value = condition.call();
			// Only null and Boolean.FALSE mean "not yet"; any other value, such as Boolean.TRUE or
			// a found object, is returned as the result.
			if (value != null && !Boolean.FALSE.equals(value)) return value;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Lets the threads and the looper work for some steps (a second of the looper's clock for 20). */
	static void settle(int steps) throws Exception {
		for (int i = 0; i < steps; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	/** The newest showing dialog. */
	static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives null when the latest dialog is not an AlertDialog or has been dismissed, so
		// callers can poll on it.
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Waits for a showing dialog other than the given one. */
	static AlertDialog nextDialog(final Dialog old) throws Exception {
		// Compares by identity, so a dialog shown again with the same object does not count as a
		// new one.
		return until("a dialog", () -> dialog() != old ? dialog() : null);
	}

	static void clickTab(Activity activity, String tag) {
		ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			// The click goes to the parent of the tab's custom view; every tab whose tag matches
			// is clicked.
			if (tag.equals(bar.getTabAt(i).getTag())) ((View) bar.getTabAt(i).getCustomView().getParent()).performClick();
		}
		// Runs the work the tab switch posted, so the new content fragment is in place when this
		// returns.
		ShadowLooper.idleMainLooper();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	static Fragment content(Activity activity) {
		// The fragment currently held in android.R.id.content; tests use it as "the open screen".
		return ((SherlockFragmentActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** A field of a screen (or its superclass) the screen shows nowhere. */
	static Object field(Object screen, String name) throws Exception {
		// Walks up the class chain and returns the first declared field with that name; a missing
		// field at one level just moves on to the superclass.
		for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(screen);
			} catch (NoSuchFieldException e) {
			}
		}
		// Reached only when no class up to Object declares the field.
		throw new NoSuchFieldException(name);
	}

	static LattoConnect connection(Object screen) throws Exception {
		return (LattoConnect) field(screen, "connection");
	}

	/** Waits, without moving the looper clock, until the screen's connection is up. */
	static void connected(Object screen) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The field is read again on every pass, so a connection object the screen assigns later
		// is still seen.
		while (connection(screen).status != LattoConnect.ConnectingStatus.connected) {
			if (System.currentTimeMillis() > end) throw new AssertionError("not connected: " + screen);
			// Runs only tasks already due, leaving the looper clock where it is while the socket
			// thread connects.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/** Taps "search gateway" on the open FragmentConnection and lets the 25 s search end once the stand-in is found. */
	static AlertDialog searchGateway(Activity activity) throws Exception {
		click(activity, R.id.buttonFindGateway);
		final LattoConnect search = connection(content(activity));
		until("the gateway by mDNS", () -> {
			try {
				// An out-of-range index means the search has not found a service yet, and the
				// catch turns that into "keep waiting".
				return search.getService(0);
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
		});
		// Jumping 25 s of looper time lets the search's timer end at once, after which the chooser
		// dialog is read.
		ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
		return dialog();
	}

	/** Forgets every alias the stand-in has taught in (it runs once for all tests). */
	static void clearGateway() throws Exception {
		GatewayStandIn gateway = StandIns.gateway();
		synchronized (gateway) {
			((Map<?, ?>) field(gateway, "beds")).clear();
		}
	}

	/** Teaches the alias in and stores the gateway host and the selection as pairing does. */
	static GatewayStandIn pair(String alias) throws Exception {
		GatewayStandIn gateway = StandIns.gateway();
		gateway.teachIn(alias);
		// commit writes at once, so a screen built right after this reads the host and the
		// selection.
		AppHost.prefs().edit().putString("SocketUri", "127.0.0.1").putString("SelectedAliasList", new JSONArray().put(alias).toString()).commit();
		return gateway;
	}

	/**
	 * Opens the main screen with the stored gateway and the alias (taught in on the stand-in)
	 * selected, and waits till its first tab is connected.
	 */
	static Activity mainScreen(String alias, Class<? extends Activity> type) throws Exception {
		// Pairing and Wi-Fi must be in place before the activity is built, since it reads them
		// while starting.
		pair(alias);
		wifi(true);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type));
		// Recorded before setup, so closeAll also ends a controller whose start later fails a
		// check.
		opened.add(controller);
		controller.setup().visible();
		ShadowLooper.idleMainLooper();
		connected(content(controller.get()));
		return controller.get();
	}

	/** Ends the screens mainScreen opened, so their connections close before the next test. */
	static void closeAll() {
		// Runs the lifecycle down in the order pause, stop, destroy for each recorded controller.
		for (ActivityController<?> c : opened) c.pause().stop().destroy();
		opened.clear();
	}
}
