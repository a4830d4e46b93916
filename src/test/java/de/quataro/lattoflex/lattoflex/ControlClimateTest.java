/*
 * Runs the light and heating screens end to end and checks both the screen and what GatewayStandIn
 * holds for the bed's alias. drive does the shared part: pair, open the screen from the menu, wait
 * for its connection, set the level, pick a timer, save a memory, back out, reopen and switch off.
 * Each test then waits for the gateway's answer and compares its lamp array and the
 * MemoryLattoflex preference. It also checks what the screen still shows after switching off.
 */
package de.quataro.lattoflex.lattoflex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.quataro.stubs.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Light and heating screens against the gateway stand-in: level, timer, memory, read back, off and on again. */
@RunWith(RobolectricTestRunner.class)
public class ControlClimateTest {

	/**
	 * Drawables are compared by the resource they were made from, so the bar and the indicator are
	 * told apart by resource id.
	 */
	private static void assertShows(View screen, int bar, int indicator, String timer) {
		assertEquals(bar, ControlHost.image(screen.findViewById(R.id.imgLevel)));
		assertEquals(indicator, ControlHost.image(screen.findViewById(R.id.indicatorLight)));
		assertEquals(timer, ((TextView) screen.findViewById(R.id.buttonPickTimer)).getText().toString());
	}

	/** Sets level 4 and a 10 minute timer, saves a memory, opens the screen again and switches off. */
	private static View drive(String alias, int menuItem) throws Exception {
		ControlHost.pair(alias);
		SherlockFragmentActivity main = ControlHost.main();
		Fragment first = ControlHost.open(main, menuItem);
		ControlHost.untilConnected(first);
		View screen = first.getView();

		View bar = screen.findViewById(R.id.imgLevel);
		// DOWN and UP land on the same point, 60% across the bar; the checks after reopening
		// expect that spot to give bar_4.
		ControlHost.touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.6f, 5);
		ControlHost.touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.6f, 5);
		screen.findViewById(R.id.buttonPickTimer).performClick();
		ControlHost.idle(0);
		// The idle(0) above lets the timer dialog show; the entry at index 5 is the one the screen
		// later reads back as "10 min".
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
		ControlHost.idle(0);
		screen.findViewById(R.id.button_memory).performClick();
		ControlHost.idle(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ControlHost.idle(500);

		// Reopening makes a new fragment, so the level has to come back from the gateway; until
		// waits because that answer arrives on a socket thread.
		main.onBackPressed();
		Fragment again = ControlHost.open(main, menuItem);
		View reopened = again.getView();
		ControlHost.until(() -> ControlHost.image(reopened.findViewById(R.id.imgLevel)) == R.drawable.bar_4);
		assertShows(reopened, R.drawable.bar_4, R.drawable.button_indicator_an, "10 min");
		// This click switches the light or heating off; each caller checks the off state.
		reopened.findViewById(R.id.indicatorLight).performClick();
		return reopened;
	}

	@Test
	public void light() throws Exception {
		GatewayStandIn gateway = StandIns.gateway();
		View screen = drive("light-bed", R.id.menu_item_2);
		// The flag changes only once the gateway has handled the off, so it is polled before the
		// whole array is compared.
		ControlHost.until(() -> gateway.lamp("light-bed")[0] == 0);
		assertArrayEquals(new int[] {0, 4, 10}, gateway.lamp("light-bed"));
		// The row holds the name, a field that differs from heating (17 here, 53 there), then 1, 4
		// and 10, matching level 4 and the 10 minute timer, all as strings.
		assertEquals("[[\"Light 1\",\"17\",\"1\",\"4\",\"10\"]]", AppHost.prefs().getString("MemoryLattoflex", ""));
		ControlHost.idle(500);
		assertShows(screen, R.drawable.bar_4, R.drawable.button_indicator_aus, "10 min");
		// on again restores the level kept while off
		screen.findViewById(R.id.indicatorLight).performClick();
		ControlHost.until(() -> gateway.lamp("light-bed")[0] == 1);
		assertArrayEquals(new int[] {1, 4, 10}, gateway.lamp("light-bed"));
	}

	@Test
	public void heating() throws Exception {
		GatewayStandIn gateway = StandIns.gateway();
		View screen = drive("heating-bed", R.id.menu_item_3);
		// off keeps the level on the screen; the lamp is left alone
		ControlHost.idle(500);
		assertShows(screen, R.drawable.bar_4, R.drawable.button_indicator_aus, "10 min");
		// The heating alias never reaches the lamp array, so all three entries stay 0.
		assertArrayEquals(new int[] {0, 0, 0}, gateway.lamp("heating-bed"));
		assertEquals("[[\"Heating 1\",\"53\",\"1\",\"4\",\"10\"]]", AppHost.prefs().getString("MemoryLattoflex", ""));
	}
}
