/*
 * Drives the music page from start to finish. It lists the albums fetched from the webservice,
 * downloads an album through the app's dialog and hands the resulting start intent to a
 * MusicService the test builds itself. It then checks play/pause, next/previous, the seek bar and
 * the sleep timer. The static helpers work on the adapter of the musicList view and read a song's
 * state from a freshly built row. ManualJobsTest's click, top and until drive the taps and wait on
 * asynchronous work.
 */
package de.quataro.lattoflex.lattoflex;

import static de.quataro.lattoflex.lattoflex.ManualJobsTest.click;
import static de.quataro.lattoflex.lattoflex.ManualJobsTest.top;
import static de.quataro.lattoflex.lattoflex.ManualJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.quataro.lattoflex.lattoflex.data.InternalStorage;
import de.quataro.lattoflex.lattoflex.data.model.MusicItem;
import de.quataro.lattoflex.lattoflex.music.MusicHeaderItem;
import de.quataro.lattoflex.lattoflex.music.MusicService;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Relax music from the manual: albums from the webservice, album download, playback through MusicService, sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class ManualMusicTest {

	/** Tells the media player a downloaded file's length as a phone reads it from the WAV header (data bytes / bytes per second). */
	static void knowFile(String path) throws Exception {
		// Reads the canonical 44-byte WAV header: the byte rate sits at offset 28 and the data
		// chunk size at offset 40. Both are little-endian, while RandomAccessFile reads
		// big-endian, hence reverseBytes. Example: 441000 data bytes at 88200 bytes per second
		// gives 441000 * 1000 / 88200 = 5000 ms.
		try (RandomAccessFile wav = new RandomAccessFile(path, "r")) {
			wav.seek(28);
			int bytesPerSecond = Integer.reverseBytes(wav.readInt());
			wav.seek(40);
			int dataBytes = Integer.reverseBytes(wav.readInt());
			// MediaInfo takes the duration in milliseconds and a preparation delay of 0, so the
			// player prepares this path without waiting.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(dataBytes * 1000 / bytesPerSecond, 0));
		}
	}

	/**
	 * Expands the group first, because a collapsed child has no flat list position. Idling the
	 * main looper runs the work the click handler posts.
	 */
	static void tapSong(ExpandableListView list, int album, int song) {
		list.expandGroup(album);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(album, song)), song);
		ShadowLooper.idleMainLooper();
	}

	/** Accepts the album download the app offers and waits until its songs are stored and marked. */
	static void download(Activity activity, int album) {
		// Checks the title before accepting, so the test fails here if some other dialog is on
		// top.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.download_album_title), shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.musicList)).getExpandableListAdapter();
		// Waits until three things hold: the latest dialog, the download progress, is closed;
		// InternalStorage has no song of the album left to download; and the first song's title is
		// drawn in opaque black, which is how the row shows a stored song.
		until("album downloaded", () -> !ShadowAlertDialog.getLatestDialog().isShowing() && InternalStorage.getMusicItemsForDownload(album).isEmpty()
				&& ((TextView) row(adapter, album, 0).findViewById(R.id.songTitle)).getCurrentTextColor() == 0xFF000000);
	}

	/** The song's row as the list shows it. */
	static View row(ExpandableListAdapter adapter, int album, int song) {
		// Passing null as convertView and parent makes the adapter build a new row on each call,
		// so the row reflects the current state.
		return adapter.getChildView(album, song, false, null, null);
	}

	/**
	 * True only when the song icon was created from play_klein, the icon the current song's row
	 * gets. A missing drawable counts as unmarked.
	 */
	static boolean marked(ExpandableListAdapter adapter, int album, int song) {
		Drawable icon = ((ImageView) row(adapter, album, song).findViewById(R.id.songIcon)).getDrawable();
		return icon != null && shadowOf(icon).getCreatedFromResId() == R.drawable.play_klein;
	}

	@Test
	public void albumsDownloadAndPlayThroughTheMusicServiceUntilTheSleepTimerPauses() throws Exception {
		// The webservice must be up before the app starts, or the album fetch would fail.
		ManualJobsTest.webservice();
		Activity activity = AppHost.start();
		click(activity.findViewById(R.id.menu_item_4));
		assertEquals(FragmentMusic.class, top(activity).getClass());
		ExpandableListView list = activity.findViewById(R.id.musicList);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Two albums and a closed loading dialog mean the fetch and its import are done.
		until("albums listed", () -> adapter.getGroupCount() == 2 && !ShadowAlertDialog.getLatestDialog().isShowing());
		assertEquals("Evening Calm|Deep Sleep", ((MusicHeaderItem) adapter.getGroup(0)).getTitle() + "|" + ((MusicHeaderItem) adapter.getGroup(1)).getTitle());

		// the system starts the service the fragment asks for and binds it
		ServiceController<MusicService> service = Robolectric.buildService(MusicService.class);
		// onBind is called on the built but not yet created service. Registering its binder makes
		// the fragment's bindService connect to this same instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, MusicService.class), service.get().onBind(null));

		// play with nothing downloaded has nothing to start
		click(activity.findViewById(R.id.mcPlay));
		// No startService call was recorded, because no song had a download location yet.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// a song that isn't downloaded offers its album
		tapSong(list, 1, 0);
		download(activity, 1);
		// Album 0 still has all 3 songs waiting, so downloading album 1 did not touch album 0.
		assertEquals(3, InternalStorage.getMusicItemsForDownload(0).size());
		for (MusicItem song : InternalStorage.getMusicItems(1)) {
			// Every stored file begins with the RIFF tag, so knowFile can read its header.
			assertEquals("RIFF", new String(Files.readAllBytes(new File(song.downloadLocation).toPath()), 0, 4, "US-ASCII"));
			// Without registered media info the shadow player would not know how long these files
			// play.
			knowFile(song.downloadLocation);
		}

		tapSong(list, 1, 0);
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The playlist holds the two songs of album 1.
		assertEquals(2, start.getStringArrayListExtra(MusicService.EXTRA_PLAY_LIST).size());
		// Robolectric only records started services, so the test delivers the recorded intent
		// itself, with start id 1.
		service.create().get().onStartCommand(start, 0, 1);
		ShadowLooper.idleMainLooper();
		assertTrue(MusicService.isPlaying() && marked(adapter, 1, 0));

		SeekBar seek = activity.findViewById(R.id.musicSeekbar);
		// Advancing the clock by 200 ms lets the periodic progress updates run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Progress strictly between 0 and 100 shows that playback moved but has not reached the
		// end.
		until("progress", () -> seek.getProgress() > 0 && seek.getProgress() < 100);

		ImageView play = activity.findViewById(R.id.mcPlay);
		click(play);
		assertEquals(false, MusicService.isPlaying());
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
		click(play);
		assertEquals(true, MusicService.isPlaying());
		assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());

		// Next moves the mark from song 0 to song 1; previous goes back to song 0.
		click(activity.findViewById(R.id.mcNext));
		assertTrue(marked(adapter, 1, 1) && !marked(adapter, 1, 0));
		click(activity.findViewById(R.id.mcPrevious));
		assertTrue(marked(adapter, 1, 0));
		// Previous from the first song wraps to the last song of the two-song album.
		click(activity.findViewById(R.id.mcPrevious));
		assertTrue(marked(adapter, 1, 1) && !marked(adapter, 1, 0));

		// the album header's icon offers the other album
		click(adapter.getGroupView(0, false, null, list).findViewById(R.id.albumDownload));
		// The download offer for album 0 works while album 1 is playing.
		download(activity, 0);

		// sleep timer: 4 minutes, then "Timer off" ends its countdown
		Button timer = activity.findViewById(R.id.buttonPickTimer);
		click(timer);
		// Item 2 of the timer dialog is the 4-minute choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowLooper.idleMainLooper();
		click(timer);
		// Item 0 is "Timer off". Ten seconds later playback still runs, so nothing pauses it
		// early.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(MusicService.isPlaying());

		// sleep timer: 2 minutes, then playback pauses
		click(timer);
		// Item 1 is the 2-minute choice. After 119 seconds playback continues, and one more second
		// reaches the 120-second mark that pauses it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals("2 min", timer.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
		assertTrue(MusicService.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(false, MusicService.isPlaying());
		// When the countdown ends, the button shows the timer_aus text again and the play control
		// shows the play icon.
		assertEquals(activity.getString(R.string.timer_aus), timer.getText().toString());
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());

		// a new music page while the service keeps its playlist: the song the service moves to is reported
		Activity again = AppHost.open(activity.getIntent());
		click(again.findViewById(R.id.menu_item_4));
		click(again.findViewById(R.id.mcNext));
		assertTrue(marked(adapter, 1, 1) && !marked(adapter, 1, 0));
		// Destroying the service ends its playback at the close of the test.
		service.destroy();
	}
}
