/*
 * Tests the app's Bluetooth LE features through Robolectric's Bluetooth shadows. phone() enables
 * the adapter and grants permissions, and device registers a remote device. bedAccepts serves the
 * GATT service on the app's newest link and reports the connection. bedSays injects notifications,
 * and sent reads the last bytes the app wrote. Callbacks are delivered on a separate thread, and
 * idle advances the main looper clock in steps. Some tests start the app from its launcher intent
 * with a bed stored in prefs and click through its screens. Others build LattoConnect in Bluetooth
 * mode directly and compare its frames and listener calls.
 */
package de.quataro.lattoflex.lattoflex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.lattoconnect.LattoConnectionListenerInterface;
import de.quataro.lattoflex.lattoflex.bluetooth.LattoflexBluetooth;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Beds reached over Bluetooth LE, driven as a user would. The phone's radio and the bed are only
 * Robolectric's own Bluetooth shadows, set up with what a phone and a bed provide.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	/**
	 * SERVICE holds COMMAND, written without response, and RESPONSE, which notifies. CONFIG is
	 * RESPONSE's descriptor, and pairing is seen writing ENABLE_NOTIFICATION_VALUE to it.
	 */
	static final UUID SERVICE = UUID.fromString("00001525-9f03-0de5-96c5-b8f4f3081186");
	static final UUID COMMAND = UUID.fromString("00001550-9f03-0de5-96c5-b8f4f3081186");
	static final UUID RESPONSE = UUID.fromString("00001551-9f03-0de5-96c5-b8f4f3081186");
	static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Set afresh in phone() before each test, so every test starts with an enabled adapter.
	 */
	BluetoothAdapter adapter;

	/** A phone with Bluetooth on and the app's Bluetooth permissions granted. */
	@Before
	public void phone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
		adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	/** A device in radio range as the phone's stack knows it. */
	BluetoothDevice device(String address, String name, int type) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(name);
		shadow.setType(type);
		// BluetoothClass is built by reflection, as it offers no public constructor taking a
		// value.
		shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ReflectionHelpers.ClassParameter.from(int.class, 0x1F00)));
		return device;
	}

	/** The bed takes the newest GATT link the app opened and shows its service (command and notifying response). */
	static BluetoothGatt bedAccepts(final BluetoothDevice bed) {
		// Takes the last GATT link opened to this device, so after a reconnect the new link is the
		// one served. This throws if the app has opened none.
		List<BluetoothGatt> gatts = shadowOf(bed).getBluetoothGatts();
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(RESPONSE, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		response.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(response);
		// Making the service discoverable and allowing notification on RESPONSE is what the app's
		// discovery and subscription need to succeed.
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(response);
		// The connected state is reported on a separate thread and joined, so everything the app
		// does synchronously in that callback has happened before this returns.
		binder(new Runnable() {
			public void run() {
				shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
			}
		});
		return gatt;
	}

	/** The bed notifies on its response characteristic; the stack hands it to the app's GATT callback. */
	static void bedSays(final BluetoothGatt gatt, int... values) {
		final byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// Values are narrowed to signed bytes, so 250 becomes -6. The app's written frames
			// show the same narrowing, where 250, 175, 140 become -6, -81, -116.
			bytes[i] = (byte) values[i];
		}
		final BluetoothGattCharacteristic response = gatt.getService(SERVICE).getCharacteristic(RESPONSE);
		// The value is also stored on the characteristic, so code reading it from there sees the
		// same bytes as the callback's argument.
		response.setValue(bytes);
		binder(new Runnable() {
			public void run() {
				shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, response, bytes);
			}
		});
	}

	/** The bed drops the link. */
	static void bedDrops(final BluetoothGatt gatt) {
		// Reports a disconnect with success status, as when the bed goes out of range, rather than
		// a failed connection.
		binder(() -> shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
				BluetoothProfile.STATE_DISCONNECTED));
	}

	/** GATT callbacks reach an app on a binder thread, not on its main thread. */
	static void binder(Runnable event) {
		// The event runs on its own thread and is joined, so it completes before the caller goes
		// on. Anything it posts to the main looper still waits for idle. An exception thrown
		// inside does not reach the caller.
		Thread thread = new Thread(event);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gives the frame as Arrays.toString, for example "[0, 61, 17]", or "null" when the app has
	 * written nothing yet.
	 */
	static String sent(BluetoothGatt gatt) {
		return Arrays.toString(shadowOf(gatt).getLatestWrittenBytes());
	}

	/** Lets the main looper run for ms of its clock. */
	static void idle(long ms) throws InterruptedException {
		// Advances 50 ms of looper clock per step, rounding ms up to a multiple of 50 (700 gives
		// 14 steps). The 2 ms real sleep lets background threads run between steps.
		for (long t = 0; t < ms; t += 50) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(2);
		}
	}

	static void press(View view, int action) {
		// A single touch at (1,1) with zero times. Only the action differs between the down and up
		// calls.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	/**
	 * Writes what pairing leaves behind: a JSON map from address to alias, the selected address
	 * and the Bluetooth flag. commit() writes synchronously, so the app reads them when it starts.
	 */
	static void storeBed(String address, String alias) {
		AppHost.prefs().edit()
				.putString(LattoflexBluetooth.prefKeyConnectedBluetoothDevice, "{\"" + address + "\":\"" + alias + "\"}")
				.putString(LattoflexBluetooth.prefKeySelectedBluetoothDevice, address)
				.putBoolean(LattoConnect.prefKeyisBluetooth, true).commit();
	}

	/**
	 * Returns the resource id that the view's current drawable was created from, for comparison
	 * with R.drawable ids.
	 */
	static int shownDrawable(Activity activity, int imageViewId) {
		return shadowOf(((ImageView) activity.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
	}

	/** Opens a light or heating screen from the menu, answers its info request and switches it off. */
	static void switchOff(Activity main, BluetoothGatt gatt, int menuItem, int[] info, String timer) throws Exception {
		// info[0] is the info code, 17 for lamp or 53 for heating, so the request frame is [0, 61,
		// info[0]]. After the answer, the timer button shows info[3] minutes. Switching off sends
		// level 0 and keeps the timer, so {17, 1, 3, 10} gives [0, 17, 0, 10].
		main.findViewById(menuItem).performClick();
		idle(1000);
		assertEquals("[0, 61, " + info[0] + "]", sent(gatt));
		bedSays(gatt, info);
		idle(100);
		assertEquals(timer, ((Button) main.findViewById(R.id.buttonPickTimer)).getText().toString());
		main.findViewById(R.id.indicatorLight).performClick();
		assertEquals("[0, " + info[0] + ", 0, " + info[3] + "]", sent(gatt));
		// Going back and idling returns to the menu, so the next call can open the other screen.
		main.onBackPressed();
		idle(1000);
	}

	/** Opens the Bluetooth pairing screen from the connection tab and starts a scan. */
	static Button startScan(SherlockFragmentActivity start) throws InterruptedException {
		ActionBar bar = start.getSupportActionBar();
		// Tab 0 is the connection tab, which holds the Bluetooth selection button.
		bar.selectTab(bar.getTabAt(0));
		idle(100);
		start.findViewById(R.id.buttonSelectBluetooth).performClick();
		idle(100);
		Button scan = (Button) start.findViewById(R.id.btnScan);
		scan.performClick();
		return scan;
	}

	@Test
	public void pairingListsLeBedsOnceStoresTheChosenOneAndOpensTheMainScreen() throws Exception {
		SherlockFragmentActivity start = (SherlockFragmentActivity) AppHost.start();
		Button scan = startScan(start);
		assertEquals("Stop", scan.getText().toString());

		// An LE bed and a dual-mode headset are both reported, and the bed twice. Only the bed is
		// listed, and only once.
		BluetoothDevice bed = device("C0:FF:EE:00:00:01", "Lattoflex", BluetoothDevice.DEVICE_TYPE_LE);
		BluetoothDevice headset = device("C0:FF:EE:00:00:02", "Headset", BluetoothDevice.DEVICE_TYPE_DUAL);
		// getSingleLeScanCallback also checks that exactly one scan is registered.
		BluetoothAdapter.LeScanCallback radio = shadowOf(adapter).getSingleLeScanCallback();
		radio.onLeScan(bed, -50, new byte[0]);
		radio.onLeScan(headset, -40, new byte[0]);
		radio.onLeScan(bed, -52, new byte[0]);
		idle(100);
		ListView list = (ListView) start.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Lattoflex", ((TextView) row.findViewById(R.id.firstLine)).getText().toString());
		assertEquals("C0:FF:EE:00:00:01", ((TextView) row.findViewById(R.id.secondLine)).getText().toString());
		// Pressing the button again stops the scan, relabels it and unregisters its callback.
		scan.performClick();
		assertEquals("Scan", scan.getText().toString());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		// Choosing a row asks for an alias. Confirming it starts the connection, which bedAccepts
		// then serves.
		list.performItemClick(row, 0, 0);
		AlertDialog alias = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(alias).getView()).setText("Bedroom");
		alias.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		BluetoothGatt gatt = bedAccepts(bed);

		// After discovering the service, the app's last write is the notification descriptor
		// value.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		SharedPreferences prefs = AppHost.prefs();
		assertEquals("{\"C0:FF:EE:00:00:01\":\"Bedroom\"}", prefs.getString(LattoflexBluetooth.prefKeyConnectedBluetoothDevice, ""));
		assertEquals("C0:FF:EE:00:00:01", prefs.getString(LattoflexBluetooth.prefKeySelectedBluetoothDevice, ""));
		assertTrue(prefs.getBoolean(LattoConnect.prefKeyisBluetooth, false));
		// The main screen is started only after a delay, released by 5.1 s of looper clock.
		idle(5100);
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aLateScanResultAfterARestartAndLeavingRightAfterPairingDoNotCrash() throws Exception {
		SherlockFragmentActivity start = (SherlockFragmentActivity) AppHost.start();
		Button scan = startScan(start);
		BluetoothDevice bed = device("C0:FF:EE:00:00:51", "Lattoflex", BluetoothDevice.DEVICE_TYPE_LE);
		BluetoothAdapter.LeScanCallback radio = shadowOf(adapter).getSingleLeScanCallback();
		// found on the scan thread, shown only after the user has restarted the scan
		binder(() -> radio.onLeScan(bed, -50, new byte[0]));
		scan.performClick();
		scan.performClick();
		idle(100);
		ListView list = (ListView) start.findViewById(R.id.listView);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(bed.getAddress(), ((TextView) row.findViewById(R.id.secondLine)).getText().toString());

		// A second report of the same bed after the restart must not add a row or crash.
		radio.onLeScan(bed, -50, new byte[0]);
		idle(100);
		list.performItemClick(row, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		bedAccepts(bed);
		idle(100);
		// the user goes back before the main screen opens
		start.onBackPressed();
		idle(5100);
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void aStoredBedOpensTheMainScreenIsListedUnderItsAliasAndCanBeRemoved() throws Exception {
		// With a bed stored, the splash goes straight to ActivityMain, which connects to that bed.
		BluetoothDevice bed = device("C0:FF:EE:00:00:11", "Lattoflex", BluetoothDevice.DEVICE_TYPE_LE);
		storeBed(bed.getAddress(), "Guest room");
		SherlockFragmentActivity main = (SherlockFragmentActivity) AppHost.start();
		assertEquals(ActivityMain.class, main.getClass());
		BluetoothGatt gatt = bedAccepts(bed);
		idle(700);
		ActionBar bar = main.getSupportActionBar();
		bar.selectTab(bar.getTabAt(0));
		idle(500);
		Button bedButton = (Button) main.findViewById(R.id.buttonSelectSystem);
		assertEquals("Guest room", bedButton.getText().toString());

		// Confirming removal closes the link, empties both stored values to "{}" and "", and
		// resets the button text.
		main.findViewById(R.id.layoutRemove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(500);
		assertTrue(shadowOf(gatt).isClosed());
		SharedPreferences prefs = AppHost.prefs();
		assertEquals("{}", prefs.getString(LattoflexBluetooth.prefKeyConnectedBluetoothDevice, null));
		assertEquals("", prefs.getString(LattoflexBluetooth.prefKeySelectedBluetoothDevice, null));
		assertEquals("Choose bed", bedButton.getText().toString());
	}

	@Test
	public void theScreensControlTheBedAndShowItsInfo() throws Exception {
		BluetoothDevice bed = device("C0:FF:EE:00:00:21", "Lattoflex", BluetoothDevice.DEVICE_TYPE_LE);
		storeBed(bed.getAddress(), "Master");
		SherlockFragmentActivity main = (SherlockFragmentActivity) AppHost.start();
		BluetoothGatt gatt = bedAccepts(bed);
		idle(700);
		// menu: bed info (engine mask 31, lamp 6, heating 49) shows light and heating
		assertEquals("[0, 61, 61]", sent(gatt));
		bedSays(gatt, 61, 31, 6, 49, 0, 0, 0, 0, 0);
		idle(100);
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_item_2).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_item_3).getVisibility());
		assertEquals("Motor", ((TextView) main.findViewById(R.id.motorTitleTextView)).getText().toString());

		// motor: bed info, then engine positions; a held arrow moves the back, undo moves all back
		main.findViewById(R.id.menu_item_1).performClick();
		idle(2000);
		// The motor screen asks for bed info again, and only after its answer does it ask for
		// engine positions with 63.
		bedSays(gatt, 61, 31, 6, 49, 0, 0, 0, 0, 0);
		idle(1000);
		assertEquals("[0, 61, 63]", sent(gatt));
		bedSays(gatt, 63, 1, 100, 50, 20, 10, 0, 0);
		idle(100);
		View up = main.findViewById(R.id.buttonMoveUp);
		press(up, MotionEvent.ACTION_DOWN);
		// Touch down on the up arrow sends code 11 at once, with no parameters.
		assertEquals("[0, 11]", sent(gatt));
		press(up, MotionEvent.ACTION_UP);
		View undo = main.findViewById(R.id.buttonMotorDisplayUndo);
		press(undo, MotionEvent.ACTION_DOWN);
		// Undo resends the positions just reported, after 1 and 63, as one code-14 frame.
		assertEquals("[0, 14, 1, 63, 100, 50, 20, 10, 0]", sent(gatt));
		press(undo, MotionEvent.ACTION_UP);
		main.onBackPressed();
		idle(1000);

		// light and heating: their info shows (on, level, timer); switching off sends level 0
		switchOff(main, gatt, R.id.menu_item_2, new int[] { 17, 1, 3, 10 }, "10 min");
		switchOff(main, gatt, R.id.menu_item_3, new int[] { 53, 1, 2, 30 }, "30 min");

		// memory: engines, lamp and heating are asked in turn and mark the memories they match
		ActionBar bar = main.getSupportActionBar();
		// Tab 2 is the memory screen. It asks for engines, lamp and heating one after another,
		// each only after the previous answer.
		bar.selectTab(bar.getTabAt(2));
		idle(1000);
		assertEquals("[0, 61, 63]", sent(gatt));
		bedSays(gatt, 63, 1, 100, 0, 238, 213, 0, 0);
		idle(1000);
		assertEquals("[0, 61, 17]", sent(gatt));
		bedSays(gatt, 17, 1, 3, 60);
		idle(1000);
		assertEquals("[0, 61, 53]", sent(gatt));
		bedSays(gatt, 53, 1, 6, 15);
		idle(100);
		// The memories matching these answers show their icons in images 1, 3 and 4.
		assertEquals(R.drawable.menu_item_motorverstellung, shownDrawable(main, R.id.img_1));
		assertEquals(R.drawable.menu_item_licht, shownDrawable(main, R.id.img_3));
		assertEquals(R.drawable.menu_item_klima, shownDrawable(main, R.id.img_4));
		main.findViewById(R.id.img_0).performClick();
		View apply = main.findViewById(R.id.buttonApply);
		press(apply, MotionEvent.ACTION_DOWN);
		// Memory 0's positions 250, 175, 140, 30, 0 go out as signed bytes, the same frame
		// moveAllEngineforAlias produces below.
		assertEquals("[0, 14, 1, 63, -6, -81, -116, 30, 0]", sent(gatt));
		press(apply, MotionEvent.ACTION_UP);
	}

	/** A LattoConnect in Bluetooth mode on a fresh shared Bluetooth instance (as the splash leaves it); heard records its listener calls. */
	LattoConnect bluetoothConnection(String address, final List<String> heard) {
		storeBed(address, "Bed");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new LattoflexBluetooth(activity, null);
		LattoConnectionListenerInterface listener = (LattoConnectionListenerInterface) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { LattoConnectionListenerInterface.class },
				(proxy, method, args) -> {
					heard.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					return null;
				});
		return new LattoConnect(activity, activity, listener);
	}

	@Test
	public void commandsGoOutAsFramesOnlyOnceTheServicesAreKnown() throws Exception {
		BluetoothDevice bed = device("C0:FF:EE:00:00:31", "Lattoflex", BluetoothDevice.DEVICE_TYPE_LE);
		String a = bed.getAddress();
		LattoConnect connection = bluetoothConnection(a, new ArrayList<String>());
		// In Bluetooth mode, this call opens a GATT link to the stored bed, as the first entry of
		// its GATT list shows.
		connection.connectToSocketUri("");
		BluetoothGatt gatt = shadowOf(bed).getBluetoothGatts().get(0);
		// while the link opens, commands are dropped and an info request waits for the services
		connection.headUpForAlias(a);
		connection.loadLampInfoFromAlias(a);
		assertNull(shadowOf(gatt).getLatestWrittenBytes());
		bedAccepts(bed);
		idle(700);
		assertEquals("[0, 61, 17]", sent(gatt));

		// Frames are [0, code, parameters...]. The lamp call (6, 60) gives [0, 17, 6, 60], and the
		// climate call (3, 15) gives [0, 53, 3, 15]. moveAll sends 1 and 63 and then only its
		// first five positions as signed bytes, so the sixth argument, 9, never appears.
		String[] frames = { "[0, 3]", "[0, 2]", "[0, 11]", "[0, 10]", "[0, 9]", "[0, 8]", "[0, 5]", "[0, 4]", "[0, 7]", "[0, 6]",
				"[0, 0]", "[0, 62, 1]", "[0, 17, 6, 60]", "[0, 53, 3, 15]", "[0, 14, 1, 63, -6, -81, -116, 30, 0]" };
		Runnable[] commands = { () -> connection.headUpForAlias(a), () -> connection.headDownForAlias(a),
				() -> connection.backUpForAlias(a), () -> connection.backDownForAlias(a), () -> connection.legUpForAlias(a),
				() -> connection.legDownForAlias(a), () -> connection.foodUpForAlias(a), () -> connection.foodDownForAlias(a),
				() -> connection.bedUpForAlias(a), () -> connection.bedDownForAlias(a), () -> connection.resetOrInitBedWithAlias(a),
				() -> connection.initBedWithAlias(a), () -> connection.setLampForAlias(a, 6, 60), () -> connection.setKlimaForAlias(a, 3, 15),
				() -> connection.moveAllEngineforAlias(a, 250, 175, 140, 30, 0, 9) };
		List<String> out = new ArrayList<String>();
		for (Runnable command : commands) {
			command.run();
			out.add(sent(gatt));
		}
		assertEquals(Arrays.asList(frames), out);

		// Info requests go out only after time passes, so each is idled 700 ms before its frame is
		// read.
		Runnable[] asks = { () -> connection.loadBedInfoForAlias(a), () -> connection.loadEngineInfoFromAlias(a),
				() -> connection.loadHeadingInfoFromAlias(a) };
		out.clear();
		for (Runnable ask : asks) {
			ask.run();
			idle(700);
			out.add(sent(gatt));
		}
		assertEquals("[[0, 61, 61], [0, 61, 63], [0, 61, 53]]", out.toString());
	}

	@Test
	public void aDroppedOrRepeatedLinkIsClosedAndReopenedAndReportsSuccessAgain() throws Exception {
		BluetoothDevice bed = device("C0:FF:EE:00:00:61", "Lattoflex", BluetoothDevice.DEVICE_TYPE_LE);
		String a = bed.getAddress();
		List<String> heard = new ArrayList<String>();
		LattoConnect connection = bluetoothConnection(a, heard);
		List<BluetoothGatt> gatts = shadowOf(bed).getBluetoothGatts();
		// connecting again while the first link still opens
		connection.connectToSocketUri("");
		connection.connectToSocketUri("");
		assertTrue(shadowOf(gatts.get(0)).isClosed());
		BluetoothGatt gatt = bedAccepts(bed);
		connection.loadBedInfoForAlias(a);
		idle(700);
		assertEquals("[0, 61, 61]", sent(gatt));

		// after the bed drops the link, an info request opens a new one
		bedDrops(gatt);
		// After the drop, the info request opens a third link by itself.
		connection.loadLampInfoFromAlias(a);
		assertEquals(3, gatts.size());
		gatt = bedAccepts(bed);
		idle(700);
		assertEquals("[0, 61, 17]", sent(gatt));
		// a later reconnection reports success, not the old request
		bedDrops(gatt);
		connection.connectToSocketUri("");
		bedAccepts(bed);
		idle(700);
		// Only the repeated connect and the final connect report success. The link opened by the
		// info request reports nothing.
		assertEquals(Arrays.asList("connectionToGatewaySuccess", "connectionToGatewaySuccess"), heard);
	}

	@Test
	public void requestsWithoutAnAliasGoToTheSelectedBedAndABedWithoutTheServiceIsNoCrash() throws Exception {
		BluetoothDevice bed = device("C0:FF:EE:00:00:71", "Lattoflex", BluetoothDevice.DEVICE_TYPE_LE);
		LattoConnect connection = bluetoothConnection(bed.getAddress(), new ArrayList<String>());
		// no bed selected: nothing to connect to
		AppHost.prefs().edit().remove(LattoflexBluetooth.prefKeySelectedBluetoothDevice).commit();
		connection.loadLampInfoFromAlias("");
		assertTrue(shadowOf(bed).getBluetoothGatts().isEmpty());

		storeBed(bed.getAddress(), "Bed");
		// With the selection restored, the empty alias goes to the selected bed.
		connection.loadLampInfoFromAlias("");
		assertFalse(connection.bluetoothConnection.changeBluetoothDeviceName("Bed"));
		BluetoothGatt gatt = bedAccepts(bed);
		idle(700);
		assertEquals("[0, 61, 17]", sent(gatt));

		// another bed whose discovery fails
		BluetoothDevice other = device("C0:FF:EE:00:00:72", "Lattoflex", BluetoothDevice.DEVICE_TYPE_LE);
		connection.loadLampInfoFromAlias(other.getAddress());
		BluetoothGatt failed = shadowOf(other).getBluetoothGatts().get(0);
		// Failed discovery must leave that link unwritten and throw nothing. The held lamp request
		// is not sent on it.
		shadowOf(failed).getGattCallback().onServicesDiscovered(failed, BluetoothGatt.GATT_FAILURE);
		idle(700);
		assertNull(shadowOf(failed).getLatestWrittenBytes());
	}

	@Test
	public void notificationsAreRoutedByTheirFirstByteWithTheBedsAddress() throws Exception {
		BluetoothDevice bed = device("C0:FF:EE:00:00:41", "Lattoflex", BluetoothDevice.DEVICE_TYPE_LE);
		List<String> heard = new ArrayList<String>();
		LattoConnect connection = bluetoothConnection(bed.getAddress(), heard);
		connection.connectToSocketUri("");
		BluetoothGatt gatt = bedAccepts(bed);
		// Success is already recorded here because bedAccepts joins the thread that delivered the
		// connection.
		assertEquals(Arrays.asList("connectionToGatewaySuccess"), heard);
		heard.clear();
		bedSays(gatt, 61, 31, 6, 49, 0, 0, 0, 0, 0);
		bedSays(gatt, 63, 1, 250, 175, 140, 30, 0, 0);
		bedSays(gatt, 17, 1, 3, 60);
		// 255 arrives as byte -1, yet the listener's array shows 255, so the notification bytes
		// are read as unsigned.
		bedSays(gatt, 53, 0, 6, 255);
		bedSays(gatt, 1, 1);
		// Routing goes by the first byte. 239 alone gives receivedInitSuccess, while 99 and an
		// empty notification produce no call.
		bedSays(gatt, 239);
		bedSays(gatt, 99, 1);
		bedSays(gatt);
		String a = bed.getAddress();
		assertEquals(Arrays.asList("receivedBedInfoForAlias[" + a + ", [61,31,6,49,0,0,0,0,0]]",
				"receivedEngineInfoForAlias[" + a + ", [63,1,250,175,140,30,0,0]]",
				"receivedLampInfoForAlias[" + a + ", [17,1,3,60]]",
				"receivedHeadingInfoForAlias[" + a + ", [53,0,6,255]]",
				"receivedPowerSocketInfoForAlias[" + a + ", [1,1]]",
				"receivedInitSuccess"), heard);
	}
}
