package de.quataro.lattoflex.lattoflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import de.quataro.lattoconnect.LattoConnect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen against the stand-in gateway: live connection, menu and power sockets. */
@RunWith(RobolectricTestRunner.class)
public class GatewayMainScreenTest {

	@After
	public void close() {
		GatewayDrive.closeAll();
	}

	private static int image(Activity activity, int id) {
		// The resource id the ImageView's drawable was created from, so icons can be compared
		// against R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void okay(AlertDialog dialog) {
		// Presses the positive button and runs what it posted, such as the next dialog or a
		// fragment change.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens a tab and waits till its screen is connected. */
	private static Fragment tab(Activity main, String tag) throws Exception {
		GatewayDrive.clickTab(main, tag);
		Fragment screen = GatewayDrive.content(main);
		GatewayDrive.connected(screen);
		return screen;
	}

	/** The menu once the live connection tab has stored the aliases with their gid. */
	private static void menuAfterAliasList(final Activity main, final String socket) throws Exception {
		tab(main, "TAB_CONNECTION_LIVE");
		// The live tab stores its aliases under prefKeyAListListGID; the wait ends once the given
		// socket alias appears there, and until then the menu cannot show the power item.
		GatewayDrive.until("the gid list", () -> AppHost.prefs().getString("prefKeyAListListGID", "").contains(socket));
		tab(main, "TAB_MENU");
		// Item 4 only becomes visible once that stored list is read, so the menu tab must be
		// opened after the wait above.
		GatewayDrive.until("the power item", () -> visibility(main, R.id.menu_item_4) == View.VISIBLE);
	}

	private static void hold(View view, int action) {
		// A single event at point (1, 1) with event time 0, enough for a view that reacts to down
		// and up.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	@Test
	public void tabsAndLiveConnectionChooseRemoveAndInitialiseTheBed() throws Exception {
		StandIns.gateway().teachIn("live-other");
		final Activity main = GatewayDrive.mainScreen("live-bed", ActivityMain.class);
		assertEquals(FragmentMemory.class, tab(main, "TAB_MEMORY").getClass());
		// Settle for 20 steps, about a second of looper time, before leaving the memory tab.
		GatewayDrive.settle(20);
		GatewayDrive.clickTab(main, "TAB_HELP");
		assertEquals(FragmentManual.class, GatewayDrive.content(main).getClass());
		GatewayDrive.clickTab(main, "TAB_FEEDBACK");
		assertEquals(FragmentFeedback.class, GatewayDrive.content(main).getClass());
		tab(main, "TAB_CONNECTION_LIVE");
		GatewayDrive.until("the bed info", () -> visibility(main, R.id.initLayout) == View.VISIBLE);
		assertEquals(R.drawable.button_indicator_ja, image(main, R.id.indicatorLight));
		assertEquals(R.drawable.button_indicator_ja, image(main, R.id.indicatorHeating));
		assertEquals("live-bed", text(main, R.id.buttonSelectSystem));

		GatewayDrive.click(main, R.id.buttonSelectSystem);
		AlertDialog chooser = GatewayDrive.dialog();
		CharSequence[] items = shadowOf(chooser).getItems();
		// The chooser opens with the current selection already checked.
		assertEquals(Arrays.asList(items).indexOf("live-bed"), chooser.getListView().getCheckedItemPosition());
		shadowOf(chooser).clickOnItem(Arrays.asList(items).indexOf("live-other"));
		okay(chooser);
		// Confirming the chooser replaces the stored selection with only the chosen alias.
		assertEquals("[\"live-other\"]", AppHost.prefs().getString("SelectedAliasList", null));
		assertEquals("live-other", text(main, R.id.buttonSelectSystem));

		GatewayDrive.click(main, R.id.imageButtonInit);
		// The popup is read from the application's shadow, since it is not a dialog.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(main.getString(R.string.init_system_txt), ((TextView) popup.getContentView().findViewById(R.id.textView1)).getText().toString());
		popup.getContentView().findViewById(R.id.close).performClick();
		assertFalse(popup.isShowing());

		// held: init commands every 100 ms; the alert comes with the sixth "init done"
		hold(main.findViewById(R.id.btnInitSystem), MotionEvent.ACTION_DOWN);
		// Waits for any dialog other than the chooser, which is still the latest one shown until
		// the alert comes.
		AlertDialog alert = GatewayDrive.nextDialog(chooser);
		hold(main.findViewById(R.id.btnInitSystem), MotionEvent.ACTION_UP);
		assertEquals(main.getString(R.string.init_system_msg), shadowOf(alert).getMessage());
		okay(alert);

		GatewayDrive.click(main, R.id.layoutRemove);
		okay(GatewayDrive.dialog());
		GatewayDrive.until("the alias deleted", () -> StandIns.gateway().engines("live-other") == null);
		// After removal the stored selection is an empty list and the button falls back to the
		// "choose bed" text.
		assertEquals("[]", AppHost.prefs().getString("SelectedAliasList", null));
		assertEquals(main.getString(R.string.choose_bed), text(main, R.id.buttonSelectSystem));
		// a bed-info reply asked for before the removal comes in afterwards
		((FragmentLiveConnection) GatewayDrive.content(main)).receivedBedInfoForAlias("live-other", new JSONArray("[61,63,6,49]"));
	}

	@Test
	public void aChooserThatDropsAGoneBedFromTheSelectionHidesTheInitButtons() throws Exception {
		final Activity main = GatewayDrive.mainScreen("kept-bed", ActivityMain.class);
		AppHost.prefs().edit().putString("SelectedAliasList", "[\"kept-bed\",\"gone-bed\"]").commit();
		final Fragment live = tab(main, "TAB_CONNECTION_LIVE");
		// Both the init layout and the screen's aliasList field must be ready, or the chooser
		// would open without aliases to check against.
		GatewayDrive.until("the bed info and aliases", () -> visibility(main, R.id.initLayout) == View.VISIBLE && GatewayDrive.field(live, "aliasList") != null);
		GatewayDrive.click(main, R.id.buttonSelectSystem);
		// Cancelling, not confirming, still leaves the init buttons hidden once the gone alias is
		// dropped.
		GatewayDrive.dialog().cancel();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, visibility(main, R.id.initLayout));
	}

	@Test
	public void addBedTeachesInAndChangeGatewayPairsAgain() throws Exception {
		final Activity main = GatewayDrive.mainScreen("add-bed", ActivityMain.class);
		tab(main, "TAB_CONNECTION_LIVE");
		GatewayDrive.click(main, R.id.layoutAddBed);
		// The add-bed screen opens its own connection, which must be up before its button is used.
		GatewayDrive.connected(GatewayDrive.content(main));
		assertEquals(View.VISIBLE, visibility(main, R.id.buttonFindSystem));

		// an alias the gateway knows already fails
		GatewayDrive.click(main, R.id.buttonFindSystem);
		AlertDialog alias = GatewayDrive.dialog();
		((EditText) shadowOf(alias).getView()).setText("add-bed");
		okay(alias);
		AlertDialog failed = GatewayDrive.nextDialog(alias);
		assertEquals(main.getString(R.string.dialog_lattoflex_not_found_title), shadowOf(failed).getTitle());
		okay(failed);

		GatewayDrive.click(main, R.id.buttonFindSystem);
		alias = GatewayDrive.dialog();
		((EditText) shadowOf(alias).getView()).setText("add-bed2");
		okay(alias);
		// The success dialog is confirmed; the app then returns to the live connection screen with
		// the new alias selected.
		okay(GatewayDrive.nextDialog(alias));
		assertTrue(GatewayDrive.content(main) instanceof FragmentLiveConnection);
		assertEquals("add-bed2", text(main, R.id.buttonSelectSystem));
		GatewayDrive.connected(GatewayDrive.content(main));

		GatewayDrive.click(main, R.id.buttonSelectGateway);
		GatewayDrive.click(main, R.id.buttonSelectWlan);
		// Opened from the live screen, the connection screen is flagged as a gateway change rather
		// than a first pairing.
		assertTrue(((FragmentConnection) GatewayDrive.content(main)).changeGateway);
		shadowOf(GatewayDrive.searchGateway(main)).clickOnItem(0);
		GatewayDrive.until("the live connection", () -> GatewayDrive.content(main) instanceof FragmentLiveConnection);
		GatewayDrive.connected(GatewayDrive.content(main));
	}

	@Test
	public void menuRevealsItemsByBedInfoAndPowerAliasesAndOpensTheirScreens() throws Exception {
		StandIns.gateway().teachIn("socket-menu");
		final Activity main = GatewayDrive.mainScreen("menu-bed", ActivityMain.class);
		// Before bed info comes in, the motor item shows its demo title; it switches to the plain
		// title once the info arrives.
		assertEquals(main.getString(R.string.Motor_demo), text(main, R.id.motorTitleTextView));
		assertEquals(View.GONE, visibility(main, R.id.menu_item_2));
		GatewayDrive.until("the lamp item", () -> visibility(main, R.id.menu_item_2) == View.VISIBLE);
		assertEquals(View.VISIBLE, visibility(main, R.id.menu_item_3));
		assertEquals(View.GONE, visibility(main, R.id.menu_item_4));
		assertEquals(main.getString(R.string.Motor), text(main, R.id.motorTitleTextView));

		menuAfterAliasList(main, "socket-menu");
		// Items and screens are parallel arrays; item 5 comes before item 4 in this order, and the
		// index pairs each item with the fragment class it must open.
		int[] items = {R.id.menu_item_1, R.id.menu_item_2, R.id.menu_item_3, R.id.menu_item_5, R.id.menu_item_4};
		Class<?>[] screens = {FragmentControlMotor.class, FragmentControlLight.class, FragmentControlKlima.class,
				FragmentPositionFinder.class, FragmentPowerSockets.class};
		for (int i = 0; i < items.length; i++) {
			GatewayDrive.click(main, items[i]);
			// 300 ms of looper time lets the menu's fragment change finish before the content is
			// read.
			ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
			Fragment screen = GatewayDrive.content(main);
			assertEquals(screens[i], screen.getClass());
			GatewayDrive.connected(screen);
			// Settle for 30 steps before going back, so the screen's early traffic has run.
			GatewayDrive.settle(30);
			// Back returns to the menu so the next item can be tapped.
			main.onBackPressed();
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletMenuRevealsItemsAndOpensThePowerSockets() throws Exception {
		StandIns.gateway().teachIn("socket-tablet");
		final Activity main = GatewayDrive.mainScreen("tablet-bed", ActivityMainTablet.class);
		// On a tablet the content is the tablet menu fragment, not the tab set.
		assertTrue(GatewayDrive.content(main) instanceof FragmentMenuTablet);
		// turned: the activity keeps its content and the menu its own view
		Configuration turned = new Configuration(main.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_PORTRAIT;
		main.onConfigurationChanged(turned);
		// After the configuration change the menu's view is still attached to the window.
		assertTrue(GatewayDrive.content(main).getView().isAttachedToWindow());
		GatewayDrive.until("the heating item", () -> visibility(main, R.id.menu_item_3) == View.VISIBLE);
		assertEquals(View.VISIBLE, visibility(main, R.id.menu_item_2));
		// The tablet menu also needs the stored alias list before it shows the power item.
		menuAfterAliasList(main, "socket-tablet");
		GatewayDrive.click(main, R.id.menu_item_4);
		assertTrue(GatewayDrive.content(main) instanceof FragmentPowerSockets);
	}

	@Test
	public void powerSocketsShowTheirStateAndATapTogglesOne() throws Exception {
		StandIns.gateway().teachIn("socket-a");
		StandIns.gateway().teachIn("socket-b");
		final Activity main = GatewayDrive.mainScreen("plugs-bed", ActivityMain.class);
		menuAfterAliasList(main, "socket-b");
		GatewayDrive.click(main, R.id.menu_item_4);
		final Fragment sockets = GatewayDrive.content(main);
		// Captured right after opening, since the screen shows its spinner while it reads the
		// socket states.
		final Dialog spinner = ShadowDialog.getLatestDialog();
		final ListView list = (ListView) main.findViewById(android.R.id.list);
		// the rows are the gid-4 aliases only
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Null adapter items are kept as null labels so the index still matches the list
			// position.
			labels.add(item == null ? null : ((Map<?, ?>) item).get("label").toString());
		}
		assertTrue(labels.contains("socket-a"));
		assertFalse(labels.contains("plugs-bed"));
		final int tapped = labels.indexOf("socket-b");
		// Two rounds: the first expects the socket to show aus, taps it and waits for an; the
		// second expects an, taps it and waits for aus, so the socket ends as it started.
		for (int icon : new int[] {R.drawable.button_indicator_an, R.drawable.button_indicator_aus}) {
			// a tap toggles the state the list has read; it shows once the spinner is gone
			GatewayDrive.until("the state", () -> !spinner.isShowing() && ((JSONObject) GatewayDrive.field(sockets, "onOffList")).has("socket-b"));
			assertEquals(icon == R.drawable.button_indicator_an ? R.drawable.button_indicator_aus : R.drawable.button_indicator_an,
					((Map<?, ?>) list.getAdapter().getItem(tapped)).get("icon"));
			list.performItemClick(list.getChildAt(tapped), tapped, 0);
			GatewayDrive.until("the toggled state", () -> Integer.valueOf(icon).equals(((Map<?, ?>) list.getAdapter().getItem(tapped)).get("icon")));
		}
		// once the last round is done, paused and resumed, the screen connects again and reads every socket anew
		GatewayDrive.settle(30);
		// Kept by reference, so the wait below can tell when the screen has replaced the object
		// rather than changed it.
		final Object before = GatewayDrive.field(sockets, "onOffList");
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		// Done once a new object holds a state for every entry in powerSocketList.
		GatewayDrive.until("every state again", () -> GatewayDrive.field(sockets, "onOffList") != before
				&& ((JSONObject) GatewayDrive.field(sockets, "onOffList")).length() == ((JSONArray) GatewayDrive.field(sockets, "powerSocketList")).length());
		// left as the answer to a tap comes in, the screen opens no connection while paused
		final int state = ((JSONObject) GatewayDrive.field(sockets, "onOffList")).getJSONArray("socket-b").getInt(1);
		list.performItemClick(list.getChildAt(tapped), tapped, 0);
		for (int i = 0; i < 500 && ((JSONObject) GatewayDrive.field(sockets, "onOffList")).getJSONArray("socket-b").getInt(1) == state; i++) {
			Thread.sleep(10);
		}
		// The pause comes straight after the answer, and settling for 10 steps gives any reconnect
		// a chance to happen before the status is checked.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		GatewayDrive.settle(10);
		assertEquals(LattoConnect.ConnectingStatus.noConnection, GatewayDrive.connection(sockets).status);
		// Resumed again so the activity is in a normal state when closeAll ends it.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
	}
}
