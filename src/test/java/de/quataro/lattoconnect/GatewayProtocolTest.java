/*
 * Tests LattoConnect in socket mode by driving its commands, requests, events and acks while
 * recording both of its sides. Before each test, a SocketIOClient subclass replaces the real
 * client, and its emitType only records each emit in sent. A dynamic proxy listener records each
 * callback in heard. Delayed info requests are released by advancing Robolectric's main looper
 * clock. Gateway searches and Bluetooth mode run on shadowed Wi-Fi and a Robolectric activity. The
 * last test instead opens a real SocketIOClient to a local gateway and checks which Handler method
 * gets each ack.
 */
package de.quataro.lattoconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.quataro.lattoflex.lattoflex.StandIns;
import de.quataro.lattoflex.lattoflex.bluetooth.LattoflexBluetooth;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jmdns.impl.JmDNSImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/** What LattoConnect sends for each job and how the gateway's answers reach its listener; SocketIOClient's ack routing. */
@RunWith(RobolectricTestRunner.class)
public class GatewayProtocolTest {

	/** the listener calls, as "method alias data" */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	/** the emits, as "event args type" */
	private final List<String> sent = new ArrayList<String>();
	/**
	 * A new instance is built before every test, so the status and client changes a test makes do
	 * not carry over.
	 */
	private LattoConnect connect;

	@Before
	public void socketModeLattoConnect() {
		// Any interface method call is logged as its name plus Arrays.toString of its arguments.
		// The result is trimmed, so a call without arguments is just its name, for example
		// "receivedInitSuccess". A call with an empty JSONArray logs as "receivedAliasList [[]]".
		LattoConnectionListenerInterface listener = (LattoConnectionListenerInterface) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {LattoConnectionListenerInterface.class}, (proxy, method, args) -> {
					heard.add((method.getName() + " " + (args == null ? "" : Arrays.toString(args))).trim());
					return null;
				});
		connect = new LattoConnect(listener);
		// The port-1 URI is never connected to, because emitType is overridden and nothing reaches
		// the network. Each emit becomes "event args type", for example "V2G4GetAliasList []
		// aliasList".
		connect.soClient = new SocketIOClient(URI.create("http://127.0.0.1:1"), connect) {
			@Override
			public void emitType(String event, JSONArray args, SendType type) {
				sent.add(event + " " + args + " " + type);
			}
		};
		connect.status = LattoConnect.ConnectingStatus.connected;
	}

	@Test
	public void commandsGoOutAsFramesWithTheirCodesAndNothingWhileNotConnected() throws Exception {
		// Each bed command becomes one V2G4SendCmd with [alias, code as a string, parameter
		// strings]. Commands without parameters carry [""], and headUpForAlias, for example, gives
		// code "3".
		connect.headUpForAlias("a");
		connect.headDownForAlias("a");
		connect.backUpForAlias("a");
		connect.legDownForAlias("a");
		connect.foodUpForAlias("a");
		connect.bedDownForAlias("a");
		connect.resetOrInitBedWithAlias("a");
		// The six positions are preceded by "1" and "63" in the parameters, giving
		// ["1","63","1","2","3","4","5","6"].
		connect.moveAllEngineforAlias("a", 1, 2, 3, 4, 5, 6);
		connect.setLampForAlias("a", 5, 10);
		connect.setKlimaForAlias("a", 2, 30);
		connect.setPowerSocketForAlias("a", 1);
		connect.initBedWithAlias("a");
		// The alias list calls carry no arguments and differ only in event name and SendType,
		// which later picks the ack handler.
		connect.loadAliasList();
		connect.loadAliasListAndGID();
		connect.deleteAlias("a");
		connect.teachinAlias("b");
		// After this switch, the last headUp call adds nothing, so the expected list ends at the
		// teach-in emit.
		connect.status = LattoConnect.ConnectingStatus.isConneting;
		connect.headUpForAlias("a");
		assertEquals(Arrays.asList(
				"V2G4SendCmd [\"a\",\"3\",[\"\"]] normal",
				"V2G4SendCmd [\"a\",\"2\",[\"\"]] normal",
				"V2G4SendCmd [\"a\",\"11\",[\"\"]] normal",
				"V2G4SendCmd [\"a\",\"8\",[\"\"]] normal",
				"V2G4SendCmd [\"a\",\"5\",[\"\"]] normal",
				"V2G4SendCmd [\"a\",\"6\",[\"\"]] normal",
				"V2G4SendCmd [\"a\",\"0\",[\"\"]] normal",
				"V2G4SendCmd [\"a\",\"14\",[\"1\",\"63\",\"1\",\"2\",\"3\",\"4\",\"5\",\"6\"]] normal",
				"V2G4SendCmd [\"a\",\"17\",[\"5\",\"10\"]] normal",
				"V2G4SendCmd [\"a\",\"53\",[\"2\",\"30\"]] normal",
				"V2G4SendCmd [\"a\",\"32769\",[\"1\"]] normal",
				"V2G4SendCmd [\"a\",\"62\",[\"1\"]] normal",
				"V2G4GetAliasList [] aliasList",
				"V2G4GetAliasListAndGID [] aliasListGID",
				"V2G4DeleteAlias [\"a\"] aliasList",
				"V2G4TeachIn [{\"alias\":\"b\",\"master\":\"1\"}] teachin"), sent);
	}

	@Test
	public void anInfoRequestIsSentFiveTimesAsCommand61WithItsCode() throws Exception {
		// The request is deferred: nothing is emitted until the main looper runs.
		connect.loadLampInfoFromAlias("a");
		assertEquals(0, sent.size());
		// Two seconds of looper clock release all five repeats, each code 61 with the lamp's info
		// code 17 as its parameter.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(Collections.nCopies(5, "V2G4SendCmd [\"a\",\"61\",[\"17\"]] normal"), sent);
		sent.clear();
		connect.loadPowerSocketInfoFromAlias("s");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(Collections.nCopies(5, "V2G4SendCmd [\"s\",\"61\",[\"32769\"]] normal"), sent);
		sent.clear();
		// requested back to back, as the climate screen loads lamp and heating: each is sent five times
		connect.loadLampInfoFromAlias("a");
		connect.loadHeadingInfoFromAlias("a");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(5, Collections.frequency(sent, "V2G4SendCmd [\"a\",\"61\",[\"17\"]] normal"));
		assertEquals(5, Collections.frequency(sent, "V2G4SendCmd [\"a\",\"61\",[\"53\"]] normal"));
	}

	/** LattoConnectOld: info requests sent back to back each go out, an event without its info array is passed over. */
	@Test
	public void theOldLinkSendsEachInfoRequestAndPassesOverAnEventWithoutItsInfo() throws Exception {
		// The old link shares the new one's listener and recording client, so its emits also land
		// in sent.
		LattoConnectOld old = new LattoConnectOld(connect.delegate);
		old.soClient = connect.soClient;
		old.status = LattoConnectOld.ConnectingStatus.connected;
		old.loadBedInfoForAlias("a");
		old.loadEngineInfoFromAlias("a");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// This event has no third element to route by. It must not throw, and only the emits are
		// checked afterwards.
		old.on("V2G4Info", new JSONArray("[1,\"a\"]"));
		// Unlike LattoConnect, each request goes out once: code 61 with info code 61 (bed) and
		// then 63 (engines).
		assertEquals(Arrays.asList("V2G4SendCmd [\"a\",\"61\",[\"61\"]] normal", "V2G4SendCmd [\"a\",\"61\",[\"63\"]] normal"), sent);
	}

	/** Both links: the 25 s gateway search ends with its multicast lock released and its mDNS discovery closed. */
	@Test
	public void aGatewaySearchEndsWithItsLockReleasedAndItsDiscoveryClosed() throws Exception {
		// The shadowed Wi-Fi manager reports a loopback address, so both searches find a
		// connection info to start from.
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		LattoConnectOld old = new LattoConnectOld(connect.delegate);
		connect.searchForGateway(wifi);
		old.searchForGateway(wifi);
		// serviceFinder is set from another thread. This loop polls for up to 500 × 20 ms = 10 s
		// until both links have one.
		for (int i = 0; i < 500 && (connect.serviceFinder == null || old.serviceFinder == null); i++) Thread.sleep(20);
		// Advancing the looper 25 s runs the search's end, which releases the multicast lock.
		ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
		assertEquals(Arrays.asList(false, false), Arrays.asList(connect.lock.isHeld(), old.lock.isHeld()));
		// closing takes seconds on a thread of its own: enough that it has begun
		for (int i = 0; i < 100 && !(closing(connect.serviceFinder) && closing(old.serviceFinder)); i++) Thread.sleep(20);
		assertEquals(Arrays.asList(true, true), Arrays.asList(closing(connect.serviceFinder), closing(old.serviceFinder)));
	}

	/**
	 * Counts a finder as done if it is closing or already closed, since the close continues in the
	 * background. The cast assumes the field holds a JmDNSImpl.
	 */
	private static boolean closing(Object serviceFinder) {
		return ((JmDNSImpl) serviceFinder).isClosing() || ((JmDNSImpl) serviceFinder).isClosed();
	}

	/** Bluetooth mode with no bed connected: the alias lists come as empty lists. */
	@Test
	public void bluetoothModeWithoutBedsGivesEmptyAliasLists() throws Exception {
		// The Bluetooth flag is saved before LattoConnect is built. The LattoflexBluetooth
		// instance is created and discarded, for what its construction does.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LattoConnect.saveIsBluetooth(true, activity);
		new LattoflexBluetooth(activity, null);
		LattoConnect bluetooth = new LattoConnect(activity, activity, connect.delegate);
		bluetooth.loadAliasList();
		bluetooth.loadAliasListAndGID();
		// With no bed connected, both lists arrive at once as empty arrays, with no emit or wait.
		assertEquals(Arrays.asList("receivedAliasList [[]]", "receivedAliasListGID [[]]"), heard);
	}

	@Test
	public void infoEventsReachTheListenerByTheirCode() throws Exception {
		// Each event is [1, alias, info], and routing follows the info's first number. 61 goes to
		// bed info, 63 to engines, 53 to heating, 17 to lamp, 1 to the power socket, and 239 to
		// init success with no arguments. 99 and an empty info produce no call.
		for (String info : new String[] {"[61,63,6,49]", "[63,1,10,20,30,40,50,0]", "[53,1,2,30]", "[17,0,3,10]", "[1,1]", "[239]", "[99,1]", "[]"}) {
			connect.on("V2G4Info", new JSONArray("[1,\"a\"," + info + "]"));
		}
		// An event with no arguments at all is passed over as well.
		connect.on("V2G4Info", new JSONArray());
		assertEquals(Arrays.asList(
				"receivedBedInfoForAlias [a, [61,63,6,49]]",
				"receivedEngineInfoForAlias [a, [63,1,10,20,30,40,50,0]]",
				"receivedHeadingInfoForAlias [a, [53,1,2,30]]",
				"receivedLampInfoForAlias [a, [17,0,3,10]]",
				"receivedPowerSocketInfoForAlias [a, [1,1]]",
				"receivedInitSuccess"), heard);
	}

	@Test
	public void acksReachTheListenerAsListsAndTeachInResults() throws Exception {
		// Acks come as "1+" followed by JSON. The null in the alias array is dropped, leaving
		// ["a","b"].
		connect.onAckAliasList("1+[[\"a\",null,\"b\"]]");
		connect.onAckAliasListGID("1+[[{\"alias\":\"s\",\"gid\":4}]]");
		// Only the success status gives teachinSuccess; "alias already exists" gives
		// teachinFailed.
		connect.onAckTeachin("1+[{\"Status\":\"teach-in successfull\"}]");
		connect.onAckTeachin("1+[{\"Status\":\"alias already exists\"}]");
		// A plain ack with an empty array produces no listener call.
		connect.onAck("1+[]");
		// An error sets the status to noConnection and reports connectionToGatewayFailed.
		// onConnect then restores connected and reports success.
		connect.onError(new Exception("gone"));
		assertEquals(LattoConnect.ConnectingStatus.noConnection, connect.status);
		connect.onConnect();
		assertEquals(LattoConnect.ConnectingStatus.connected, connect.status);
		assertEquals(Arrays.asList(
				"receivedAliasList [[\"a\",\"b\"]]",
				"receivedAliasListGID [[{\"alias\":\"s\",\"gid\":4}]]",
				"teachinSuccess",
				"teachinFailed",
				"connectionToGatewayFailed",
				"connectionToGatewaySuccess"), heard);
	}

	/** Against the stand-in gateway: each ack goes to the Handler method of its emit's SendType, in order; events to on(). */
	@Test
	public void socketIOClientRoutesEachAckByTheSendTypeOfItsEmit() throws Exception {
		// Teaching the alias in first means the teach-in emitted below is answered "alias already
		// exists".
		StandIns.gateway().teachIn("ack-bed");
		SocketIOClient client = new SocketIOClient(URI.create("http://127.0.0.1:8080"), new SocketIOClient.Handler() {
			public void onConnect() {
				heard.add("connect");
			}
			public void on(String event, JSONArray arguments) {
				// the gateway pushes every state change to every connection: keep this alias' only
				if (arguments.toString().contains("ack-bed")) heard.add(event + " " + arguments);
			}
			public void onDisconnect(int code, String reason) {
				heard.add("disconnect");
			}
			public void onError(Exception error) {
				heard.add("error");
			}
			public void onAck(String ack) {
				heard.add("ack " + ack);
			}
			public void onAckTeachin(String ack) {
				heard.add("teachin " + ack);
			}
			public void onAckAliasList(String ack) {
				heard.add("aliasList " + ack);
			}
			public void onAckAliasListGID(String ack) {
				heard.add("aliasListGID " + ack);
			}
		});
		// connect is asynchronous, so waitFor(1) holds the test until the "connect" callback has
		// been logged.
		client.connect();
		waitFor(1);
		// The four emits use four different SendTypes. Each ack must reach the Handler method
		// matching its emit's type, in emit order.
		client.emitType("V2G4TeachIn", new JSONArray().put(new JSONObject().put("alias", "ack-bed")), SocketIOClient.SendType.teachin);
		client.emitType("V2G4SendCmd", new JSONArray("[\"ack-bed\",\"61\",[\"17\"]]"), SocketIOClient.SendType.normal);
		client.emitType("V2G4GetAliasList", new JSONArray(), SocketIOClient.SendType.aliasList);
		client.emitType("V2G4GetAliasListAndGID", new JSONArray(), SocketIOClient.SendType.aliasListGID);
		// Six entries are expected: connect, the teach-in ack, the plain ack, the V2G4Info event
		// and the two list acks. The event arrives between the plain ack and the alias list ack.
		waitFor(6);
		// what answers after a disconnect asked for here reaches no one
		client.emitType("V2G4SendCmd", new JSONArray("[\"ack-bed\",\"61\",[\"17\"]]"), SocketIOClient.SendType.normal);
		client.disconnect();
		// A short grace period for any late callback, so that the size check at the end would
		// catch it.
		Thread.sleep(200);
		assertEquals("connect", heard.get(0));
		assertEquals("teachin 1+[{\"Status\":\"alias already exists\"}]", heard.get(1));
		assertEquals("ack 1+[]", heard.get(2));
		// The gateway answers info request 17 with an event whose info array starts with 17.
		assertEquals("V2G4Info [1,\"ack-bed\",[17,0,0,0]]", heard.get(3));
		assertEquals(true, heard.get(4).startsWith("aliasList 1+[[") && heard.get(4).contains("\"ack-bed\""));
		assertEquals(true, heard.get(5).startsWith("aliasListGID 1+[[") && heard.get(5).contains("{\"alias\":\"ack-bed\",\"gid\":1}"));
		assertEquals(6, heard.size());
	}

	/**
	 * Polls up to 500 × 20 ms = 10 s and returns silently on timeout, leaving any failure to the
	 * assertions that follow.
	 */
	private void waitFor(int calls) throws InterruptedException {
		for (int i = 0; i < 500 && heard.size() < calls; i++) Thread.sleep(20);
	}
}
