package de.quataro.lattoflex.lattoflex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** WLAN pairing: the connection selector's WLAN button, FragmentConnection and the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class GatewayPairingTest {

	private static Activity connectionScreen() throws Exception {
		// Opens the start activity, switches to the connection tab and presses the WLAN button,
		// leaving the connection screen as its content.
		Activity start = AppHost.start();
		GatewayDrive.clickTab(start, "TAB_CONNECTION");
		GatewayDrive.click(start, R.id.buttonSelectWlan);
		return start;
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.connection_view_title)).getText().toString();
	}

	@Test
	public void wlanPairingTeachesInABedAndOpensTheMainScreen() throws Exception {
		GatewayDrive.clearGateway();
		GatewayDrive.wifi(true);
		final Activity start = connectionScreen();

		AlertDialog gateways = GatewayDrive.searchGateway(start);
		assertArrayEquals(new CharSequence[] {"GatewayStandIn"}, shadowOf(gateways).getItems());
		shadowOf(gateways).clickOnItem(0);
		// the gateway is stored only once setup succeeds
		assertNull(AppHost.prefs().getString("SocketUri", null));
		// no bed known yet: step two, teach one in
		GatewayDrive.until("step two", () -> start.findViewById(R.id.buttonFindSystem).getVisibility() == View.VISIBLE);
		assertEquals(start.getString(R.string.connection_system_title_info), title(start));

		GatewayDrive.click(start, R.id.buttonFindSystem);
		AlertDialog empty = GatewayDrive.dialog();
		// The first dialog appears when no bed is known, and its positive button leads to the
		// alias input.
		empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final AlertDialog alias = GatewayDrive.nextDialog(empty);
		assertEquals(start.getString(R.string.dialog_alias_input_title), shadowOf(alias).getTitle());
		((EditText) shadowOf(alias).getView()).setText("pair-bed");
		alias.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AlertDialog done = GatewayDrive.nextDialog(alias);
		assertEquals(start.getString(R.string.dialog_lattoflex_found_title), shadowOf(done).getTitle());
		assertNotNull(StandIns.gateway().engines("pair-bed"));
		assertEquals("[\"pair-bed\"]", AppHost.prefs().getString("SelectedAliasList", null));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The host is written only after the success dialog is confirmed.
		assertEquals("127.0.0.1", AppHost.prefs().getString("SocketUri", null));
		assertEquals(ActivityMain.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		// Pairing starts ActivityMain and finishes the start activity.
		assertTrue(start.isFinishing());
	}

	@Test
	public void withoutWifiOnlyTheNoticeShowsAndWithBedsKnownThePairingGoesToTheMainScreen() throws Exception {
		StandIns.gateway().teachIn("pair-known");
		GatewayDrive.wifi(false);
		final Activity start = connectionScreen();
		assertEquals(start.getString(R.string.connection_no_wifi_info), title(start));
		assertEquals(View.INVISIBLE, start.findViewById(R.id.buttonFindGateway).getVisibility());
		// Without Wi-Fi both search buttons are hidden and only the notice title shows.
		assertEquals(View.INVISIBLE, start.findViewById(R.id.buttonFindSystem).getVisibility());

		// Wi-Fi switched on in the settings: back on the screen, the search shows again
		GatewayDrive.wifi(true);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(start);
		// Pausing and resuming makes the screen check Wi-Fi again.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(start);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, start.findViewById(R.id.buttonFindGateway).getVisibility());
		shadowOf(GatewayDrive.searchGateway(start)).clickOnItem(0);
		assertEquals(ActivityMain.class.getName(),
				GatewayDrive.until("the main screen", () -> shadowOf(start).getNextStartedActivity()).getComponent().getClassName());
	}
}
