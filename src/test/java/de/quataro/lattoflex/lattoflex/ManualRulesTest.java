/*
 * Tests the rules beneath the screens directly: InternalStorage imports, Validator's e-mail check,
 * HttpConnection's messages, UpdateService's error callback and MusicService's playlist wrap.
 * Inputs are built inline. song() writes one song's JSON object, and titles() joins stored titles
 * for a compact comparison. Tests that need the network use ManualJobsTest.webservice or
 * serverDown, and until waits for results that arrive asynchronously.
 */
package de.quataro.lattoflex.lattoflex;

import static de.quataro.lattoflex.lattoflex.ManualJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.activeandroid.query.Select;

import de.quataro.lattoflex.lattoflex.data.InternalStorage;
import de.quataro.lattoflex.lattoflex.data.Validator;
import de.quataro.lattoflex.lattoflex.data.model.MusicItem;
import de.quataro.lattoflex.lattoflex.data.model.SleepTipItem;
import de.quataro.lattoflex.lattoflex.data.model.UpdateItem;
import de.quataro.lattoflex.lattoflex.music.MusicService;
import de.quataro.lattoflex.lattoflex.net.UpdateService;
import de.quataro.lattoflex.lattoflex.net.httpclient.HttpConnection;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The rules the manual's jobs rest on: storage, the update's error path, e-mail check, http outcomes, playlist wrap. */
@RunWith(RobolectricTestRunner.class)
public class ManualRulesTest {

	/**
	 * The link is built from the uid. The title is inserted without escaping, so callers pass
	 * titles without quotes.
	 */
	static String song(int uid, String title, int sorting) {
		return "{\"uid\":" + uid + ",\"title\":\"" + title + "\",\"sorting\":" + sorting + ",\"link\":\"http://app.example/" + uid + "\"}";
	}

	/**
	 * Joins titles with single spaces and trims the trailing one. An empty list gives an empty
	 * string.
	 */
	static String titles(List<MusicItem> songs) {
		StringBuilder sb = new StringBuilder();
		for (MusicItem song : songs) sb.append(song.title).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void musicIsStoredAllOrNothingByAlbumAndSortingAndKeepsItsDownloads() throws Exception {
		// Album A lists a2 (sorting 2) before a1 (sorting 1). The stored order follows sorting, so
		// album 0's first song is a1.
		InternalStorage.setMusic(new JSONArray("[{\"title\":\"A\",\"songs\":[" + song(1, "a2", 2) + "," + song(2, "a1", 1) + "]},"
				+ "{\"title\":\"B\",\"songs\":[" + song(3, "b1", 1) + "]}]"));
		assertEquals(2, InternalStorage.getAlbumCount());
		assertEquals("a1", InternalStorage.getMusicItem(0, 0).title);
		// Uid 1 is a2, the second song of album A by sorting, so its position is 1.
		assertEquals(1, InternalStorage.getMusicItemPositionInAlbum(InternalStorage.getMusicItem(1)));
		// An unknown uid yields null rather than an exception.
		assertNull(InternalStorage.getMusicItem(9));

		// Uid 2 (a1) gets a location, which leaves only a2 waiting in album 0.
		InternalStorage.saveSongDownloadLocation("/songs/a1", InternalStorage.getMusicItem(2));
		assertEquals("a2", titles(InternalStorage.getMusicItemsForDownload(0)));
		// a new import keeps stored songs as they are and adds the new ones
		InternalStorage.setMusic(new JSONArray("[{\"title\":\"A\",\"songs\":[" + song(2, "renamed", 1) + "," + song(4, "a3", 3) + "]}]"));
		// The second import names uid 2 "renamed", yet the stored title and location stay.
		assertEquals("a1", InternalStorage.getMusicItem(2).title);
		assertEquals("/songs/a1", InternalStorage.getMusicItem(2).downloadLocation);
		// Uid 4 (a3) joins album 0 and, with sorting 3, follows a2.
		assertEquals("a2 a3", titles(InternalStorage.getMusicItemsForDownload(0)));
		// an album without songs rolls back the whole import
		InternalStorage.setMusic(new JSONArray("[{\"title\":\"C\",\"songs\":[" + song(5, "c1", 1) + "]},{\"title\":\"D\"}]"));
		// Song c1 of the valid album C is not kept either.
		assertNull(InternalStorage.getMusicItem(5));
		// Uids 1 to 4 remain, as before the failed import.
		assertEquals(4, InternalStorage.getMusicItems().size());
	}

	@Test
	public void tipsAndFunctionsAreReplacedByUidAndOneUpdateTimeIsKeptPerType() throws Exception {
		InternalStorage.setTips(new JSONArray("[{\"title\":\"Late\",\"uid\":1,\"sorting\":2,\"bodytext\":\"\",\"image\":\"\"},"
				+ "{\"title\":\"Early\",\"uid\":2,\"sorting\":1,\"bodytext\":\"b\",\"image\":\"\"}]"));
		// A tip with uid 1 replaces the earlier uid 1, and uid 2 stays. Sorted by sorting, Early
		// (1) comes before Latest (3).
		InternalStorage.setTips(new JSONArray("[{\"title\":\"Latest\",\"uid\":1,\"sorting\":3,\"bodytext\":\"\",\"image\":\"\"}]"));
		List<SleepTipItem> tips = InternalStorage.getTipsItems();
		assertEquals("Early Latest", tips.get(0).title + " " + tips.get(1).title);
		assertEquals(2, tips.size());

		InternalStorage.setAppFunctions(new JSONArray("[{\"title\":\"f\",\"uid\":1,\"sorting\":1,\"text\":\"t\"}]"));
		// Uid 1 becomes g and uid 2 is added, giving two functions with g first by sorting.
		InternalStorage.setAppFunctions(new JSONArray("[{\"title\":\"g\",\"uid\":1,\"sorting\":1,\"text\":\"t\"},{\"title\":\"h\",\"uid\":2,\"sorting\":2,\"text\":\"t\"}]"));
		assertEquals(2, InternalStorage.getAppFunctionsItems().size());
		assertEquals("g", InternalStorage.getAppFunctionsItems().get(0).title);
		InternalStorage.deleteAppFunctions();
		assertTrue(InternalStorage.getAppFunctionsItems().isEmpty());

		InternalStorage.setLastUpdate(new Date(1000), "music");
		// The second time for the same type overwrites the first, so exactly one row holds 2000.
		InternalStorage.setLastUpdate(new Date(2000), "music");
		List<UpdateItem> updates = new Select().from(UpdateItem.class).where("type = ?", "music").execute();
		assertEquals(1, updates.size());
		assertEquals(2000, updates.get(0).timestamp);
	}

	@Test
	public void aFailedUpdateReportsTheErrorAndKeepsTheStoredList() throws Exception {
		// Seeds one tip so the test can show that the failed update leaves it in place.
		InternalStorage.setTips(new JSONArray("[{\"title\":\"Kept\",\"uid\":1,\"sorting\":1,\"bodytext\":\"\",\"image\":\"\"}]"));
		final List<String> outcome = new ArrayList<String>();
		// The update runs inside ManualJobsTest.serverDown. The listener records which callback
		// fires, and until waits for the first one.
		ManualJobsTest.serverDown(() -> {
			new UpdateService(new UpdateService.UpdateServiceListener() {
				public void updateServiceFinished() {
					outcome.add("finished");
				}

				public void updateServiceFinishedWithError() {
					outcome.add("error");
				}
			}).updateSleepTips();
			until("outcome", () -> !outcome.isEmpty());
		});
		// Exactly one callback fired, and it was the error one.
		assertEquals("[error]", outcome.toString());
		assertEquals("Kept", InternalStorage.getTipsItems().get(0).title);
		assertEquals(1, InternalStorage.getTipsItems().size());
	}

	@Test
	public void onlyAddressesOfTheFormNameAtDomainPassTheEmailCheck() {
		// The only accepted case: local part, @, and a domain with a dot.
		assertTrue(Validator.validateEmail("anna.berg+bed@mail.example.com"));
		// Rejected inputs cover null, empty, a missing part, a domain without a dot, a space and a
		// doubled @.
		for (String bad : new String[] { null, "", "anna", "anna@", "@example.com", "anna@example", "anna berg@example.com", "anna@@example.com" }) {
			assertFalse(bad, Validator.validateEmail(bad));
		}
	}

	@Test
	public void anHttpConnectionReportsTextAFileOrTheError() throws Exception {
		ManualJobsTest.webservice();
		final List<Message> messages = new ArrayList<Message>();
		// The handler runs on the main looper. Message.obtain(msg) keeps a copy, because the
		// looper recycles a message after handleMessage returns.
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		};
		// A POST reports DID_START and then DID_SUCCEED, with the response body as a String in
		// obj.
		new HttpConnection(handler).post("http://app.example/index.php?id=1&tx_webservice_pi1%5Btype%5D=appfunctions", "language=de");
		until("text", () -> messages.size() == 2);
		assertEquals(HttpConnection.DID_START, messages.get(0).what);
		assertEquals(HttpConnection.DID_SUCCEED, messages.get(1).what);
		assertEquals("Bett verbinden", new JSONArray((String) messages.get(1).obj).getJSONObject(0).getString("title"));

		messages.clear();
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "music.json");
		// postToFile writes the response body into the given file and reports DID_SAVE, with that
		// File in obj.
		new HttpConnection(handler).postToFile("http://app.example/index.php?id=1&tx_webservice_pi1%5Btype%5D=music", "", file);
		until("file", () -> messages.size() == 2);
		assertEquals(HttpConnection.DID_SAVE, messages.get(1).what);
		assertEquals(file, messages.get(1).obj);
		assertEquals("Evening Calm", new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONObject(0).getString("title"));

		messages.clear();
		int closedPort;
		// Port 0 lets the system pick a free port. Closing the socket normally leaves nothing
		// listening there, so the request below fails to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		new HttpConnection(handler).get("http://127.0.0.1:" + closedPort + "/");
		until("error", () -> messages.size() == 2);
		// A failed request reports DID_ERROR, with the exception itself in obj.
		assertEquals(HttpConnection.DID_ERROR, messages.get(1).what);
		assertTrue(messages.get(1).obj instanceof Exception);
	}

	@Test
	public void thePlaylistWrapsAfterItsLastSongOnNextAndWhenASongEnds() throws Exception {
		ArrayList<String> playlist = new ArrayList<String>();
		for (String name : new String[] { "/songs/one", "/songs/two", "/songs/three" }) {
			// Each path plays for 1000 ms with no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name), new ShadowMediaPlayer.MediaInfo(1000, 0));
			playlist.add(name);
		}
		final List<Integer> started = new ArrayList<Integer>();
		Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Records the position the service reports in arg1 each time it starts a song.
				if (msg.what == MusicService.MSG_COMPLETION) started.add(msg.arg1);
			}
		});
		Bundle extras = new Bundle();
		extras.putStringArrayList(MusicService.EXTRA_PLAY_LIST, playlist);
		// Playback starts at position 2, the last of the three songs.
		extras.putInt(MusicService.START_WITH_POSITION, 2);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicService.class).putExtras(extras);
		ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class, intent).create();
		Messenger service = new Messenger(controller.get().onBind(intent));
		// Registering the client before startCommand makes the first report reach it.
		Message register = Message.obtain(null, MusicService.MSG_REGISTER_CLIENT);
		register.replyTo = client;
		service.send(register);
		ShadowLooper.idleMainLooper();
		controller.startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		service.send(Message.obtain(null, MusicService.MSG_NEXT));
		ShadowLooper.idleMainLooper();
		service.send(Message.obtain(null, MusicService.MSG_PREV));
		ShadowLooper.idleMainLooper();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Start at 2 reports 2; next wraps to 0; previous from 0 wraps to 2; the 1000 ms song then
		// ends and playback wraps to 0.
		assertEquals("[2, 0, 2, 0]", started.toString());
		assertTrue(MusicService.isPlaying());
		controller.destroy();
		// Destroying the service stops its playback.
		assertFalse(MusicService.isPlaying());

		// a sticky restart after the system killed the service brings no intent
		ServiceController<MusicService> restarted = Robolectric.buildService(MusicService.class).create();
		// A null intent with start id 2 makes the service stop itself instead of playing.
		restarted.get().onStartCommand(null, 0, 2);
		assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
		restarted.destroy();
	}
}
