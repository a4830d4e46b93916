/*
 * Lists albums and their songs in an expandable list, plays downloaded songs through a bound
 * playback service, downloads missing albums and runs a sleep timer. Tapping a downloaded song
 * builds a playlist of file paths and starts and binds MusicService; tapping any other song offers
 * to download its album through DownloadTask. Commands go to the service through mServiceMessenger
 * once onServiceConnected has run, and replies come back through IncomingMessageHandler into
 * handleMessage, which moves the seek bar and the playing row. List refreshes go through
 * notifyDatasetChanged, which rebuilds the header and child data from InternalStorage. The sleep
 * timer is a chain of delayed runnables on the main thread that re-post themselves until the time
 * runs out and then pause playback.
 */
package de.quataro.lattoflex.lattoflex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;

import de.quataro.lattoflex.lattoflex.data.InternalStorage;
import de.quataro.lattoflex.lattoflex.data.model.MusicItem;
import de.quataro.lattoflex.lattoflex.music.DownloadTask;
import de.quataro.lattoflex.lattoflex.music.MusicAdapter;
import de.quataro.lattoflex.lattoflex.music.MusicHeaderItem;
import de.quataro.lattoflex.lattoflex.music.MusicInterface;
import de.quataro.lattoflex.lattoflex.music.MusicListItem;
import de.quataro.lattoflex.lattoflex.music.MusicService;
import de.quataro.lattoflex.lattoflex.net.UpdateService;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own ServiceConnection, header callback and download delegate, so this same instance
 * is handed to bindService, to every MusicHeaderItem and to DownloadTask.
 */
public class FragmentMusic extends CustomFragment implements ServiceConnection, MusicHeaderItem.MusicHeaderInterface, DownloadTask.DownloadTaskInterface {

    private static final String LOG_TAG = "de.quataro.lattoflex.lattoflex.FragmentMusic";

    private ExpandableListView expListview;
    private MusicAdapter adapter;
    /**
     * The adapter receives these two collections by reference in onCreateView;
     * prepareExpandableListview clears and refills them in place so the adapter keeps seeing
     * current data.
     */
    private List<MusicInterface> listDataHeader;
    private HashMap<String, List<MusicInterface>> listDataChild;

    private ImageView mcNext;
    private ImageView mcPlay;
    private ImageView mcPrevious;
    private SeekBar mcSeek;
    private Button buttonPickTimer;

    /**
     * File paths of downloaded songs sent to the service; the next list is a parallel list where
     * the same index gives that song's group and child row. buildPlaylist replaces both on every
     * call.
     */
    private ArrayList<String> playList;
    private ArrayList<ListPosition> playListWithListViewPositions;

    private boolean mIsPlaying = false;
    /**
     * Set to true as soon as bindService is called, before the connection arrives, which is why
     * senders also check mServiceMessenger for null.
     */
    private boolean mIsBound = false;
    /**
     * Null means no timer tick is pending; a non-null value holds the handler of the pending tick.
     */
    private Handler timerHandler = null;
    /**
     * Communication between the playback service and this fragment
     */
    private Messenger mMessenger = new Messenger(new IncomingMessageHandler(this));
    /**
     * Null until onServiceConnected wraps the binder, and reset to null on disconnect.
     */
    private Messenger mServiceMessenger = null;
    private ServiceConnection mConnection = this; // a reference to this fragments connection
    /**
     * Remaining sleep-timer time in seconds; values below 1 mean the timer is off.
     */
    private int timerTime = 0;
    /**
     * Both are -1 when no song is marked; prepareExpandableListview compares them against its
     * group and song loop indices.
     */
    private int currentPlayingGroup = -1;    // A reference to the group that is playing
    private int currentPlayingChild = -1;    // A reference to the child that is playing
    /**
     * Timer tick in seconds. countdownTick subtracts this amount per tick, so the countdown moves in
     * 5-second steps.
     */
    private static int timerTickSeconds = 5;

    private CustomDialogs dialog;
    /**
     * Kept in a field because the download dialog's click callback runs later, after onChildClick
     * has returned.
     */
    private int selectedGroupIdForDownload;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_music, container, false);

        // Used only for the progress dialog shown while updateUserRequest runs.
        dialog = new CustomDialogs(getSherlockActivity());

        expListview = (ExpandableListView) view.findViewById(R.id.musicList);
        playList = new ArrayList<>();
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();
        adapter = new MusicAdapter(getSherlockActivity(), listDataHeader, listDataChild);

        expListview.setAdapter(adapter);

        expListview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                MusicItem item = InternalStorage.getMusicItem(groupPosition, childPosition);

                // A song with an empty download location is not yet on the device, so instead of
                // playing it the user is offered a download of the whole album for that group.
                if(item.downloadLocation.length() > 0){

                    playMusicForGroupAndChild(groupPosition, childPosition);
                }
                else {

                    selectedGroupIdForDownload = groupPosition;

                    Resources res = getSherlockActivity().getResources();
                    CustomDialogs dialog = new CustomDialogs(getSherlockActivity());
                    dialog.showDialogWithPositiveButton(res.getString(R.string.download_album_title), res.getString(R.string.download_album_text),
                            new CustomDialogs.CustomDialogsClickListener() {
                                @Override
                                public void onClick(int click) {
                                    Log.d(LOG_TAG, "Click: " + click + " Group ID: " + selectedGroupIdForDownload);

                                    // Reads the stored group id rather than the click's
                                    // groupPosition, so the album asked about is the one
                                    // downloaded.
                                    List<MusicItem> items = InternalStorage.getMusicItemsForDownload(selectedGroupIdForDownload);
                                    Log.d(LOG_TAG, "Number of items: " + items);

                                    downloadSong(items);
                                }
                            });
                }

                // Returning true marks the click as handled by this listener.
                return true;
            }
        });

        mcNext = (ImageView) view.findViewById(R.id.mcNext);
        mcPrevious = (ImageView) view.findViewById(R.id.mcPrevious);
        mcPlay = (ImageView) view.findViewById(R.id.mcPlay);
        mcSeek = (SeekBar) view.findViewById(R.id.musicSeekbar);
        buttonPickTimer = (Button) view.findViewById(R.id.buttonPickTimer);

        if (mIsPlaying) {
            mcSeek.setEnabled(true);
        }
        else{
            mcSeek.setEnabled(false);
        }

        buttonPickTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                List<String> listItems = new ArrayList<>();
                // Builds 31 entries: index 0 is the off label, and indices 1 to 30 read 2 to 60
                // minutes in 2-minute steps.
                for(int step=0;step<31;step++) {
                    String min = "" + step*2 + " "+getActivity().getString(R.string.min);
                    if (step==0) {
                        min = getActivity().getString(R.string.timer_aus);
                    }
                    listItems.add(min);
                }
                CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);

                builder.setTitle(R.string.SleepTimer)
                        .setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // The list index converts to seconds: for example which =
                                        // 5 gives 10 minutes, so timerTime = 600; which = 0 gives
                                        // 0, which makes startTimerHandler cancel any pending
                                        // tick.
                                        timerTime = (which * 2) * 60;
                                        setTimerButtonLabel();
                                        startTimerHandler();
                                    }
                                }
                        );

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // The listener only logs; seeking by the user sends nothing to the service.
        mcSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                Log.d(LOG_TAG, "On progress changed: " + progress + ", " + fromUser);
            }
        });

        mcNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reaches the service only while bound; the refresh below redraws from
                // currentPlayingGroup and currentPlayingChild, which this click does not change.
                sendMessageToService(null, MusicService.MSG_NEXT);
                notifyDatasetChanged();
            }
        });

        mcPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessageToService(null, MusicService.MSG_PREV);
                notifyDatasetChanged();
            }
        });

        /**
         * sends request to the playback service
         */
        mcPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(LOG_TAG, "PLAY BTN PRESSED");

                // Asks the service's static state rather than mIsPlaying, so the button reflects
                // playback that was started elsewhere.
                if (MusicService.isPlaying()) {
                    sendMessageToService(null, MusicService.MSG_PAUSE);
                    mcPlay.setImageResource(R.drawable.play);
                }
                else {
                    // An empty playlist while the service is not running means nothing has been
                    // started yet. Playback then starts from the first song of the first album.
                    if ((playList == null || playList.size() == 0) && !MusicService.isRunning())
                    {
                        /**
                         * Start the playback service, if the playlist has not yet been loaded.
                         */

                        // Start music from beginning, if music is starting from idle
                        if (listDataChild != null && listDataChild.size() > 0) {

                            // Starts from group 0, child 0. If that song is not downloaded,
                            // buildPlaylist falls back to index 0, the first downloaded song in
                            // storage order.
                            playMusicForGroupAndChild(0, 0);
                        }
                        // Only starts a countdown if a time was already picked and no tick is
                        // pending.
                        startTimerHandler();
                    }
                    else {
                        /**
                         * The playlist is already loaded, tell the service to resume playing.
                         */
                        sendMessageToService(null, MusicService.MSG_RESUME);
                        // The pause icon is set without waiting for the service, since the resume
                        // message gets no reply here.
                        mcPlay.setImageResource(R.drawable.pause);
                    }
                }

                notifyDatasetChanged();
            }
        });

        /**
         * Checks if the playback service is running and rebinds if necessary
         */
        automaticBind();

        // A service that is not running means the song list is fetched anew through UpdateService;
        // otherwise the list is rebuilt from stored data right away.
        if (!MusicService.isRunning()) {
            updateUserRequest();
        }
        else {
            notifyDatasetChanged();    // passes new data to the list view
        }

        // MSG_SEEK_POS values in handleMessage are applied directly as progress on this 0 to 100
        // scale.
        mcSeek.setMax(100);
        mcSeek.setActivated(false);
        mcSeek.setClickable(false);

        return view;
    }


    /**
     * Runs a DownloadTask for the given songs behind a cancelable progress dialog; when the task
     * reports completion, the delegate callbacks refresh the list to show the new download states.
     */
    public void downloadSong(List<MusicItem> musicItems) {

        final DownloadTask downloadTask;

        final ProgressDialog mProgressDialog = new ProgressDialog(getSherlockActivity());
        mProgressDialog.setMessage("Download");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);

        downloadTask = new DownloadTask(getSherlockActivity(), mProgressDialog);
        // The delegate is set before execute so that completion callbacks reach this fragment.
        downloadTask.delegate = this;
        downloadTask.execute(musicItems);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog cancels the task with interruption allowed; downloadTask
                // is final so this listener can capture it.
                downloadTask.cancel(true);
            }
        });
    }

    /**
     * Order matters: the playlist is built first, since its index locates the chosen song, then
     * any current playback is stopped, the service is started with the new list, and finally it is
     * bound.
     */
    public void playMusicForGroupAndChild(int groupPosition, int childPosition) {

        Log.d(LOG_TAG, "Group Position: " + groupPosition + " Child Position: " + childPosition);
        // The returned index is where the chosen song sits among downloaded songs only, not its
        // list row.
        int startPosition = buildPlaylist(groupPosition, childPosition);
        // With no song downloaded there is nothing the service could play.
        if (playList.isEmpty()) {
            return;
        }

        currentPlayingChild = childPosition;
        currentPlayingGroup = groupPosition;

        adapter.setIsPlayingForChild(groupPosition, childPosition);

        if (MusicService.isRunning()) {
            Log.d(LOG_TAG, "isRunning");

            // The stop message only goes out if already bound; otherwise sendMessageToService
            // drops it.
            sendMessageToService(null, MusicService.MSG_STOP);
        }

        Bundle extras = new Bundle();
        // The playlist and start index travel to the service as Intent extras under these two
        // keys.
        extras.putStringArrayList("extras_play_list", playList);
        extras.putInt("startWithPosition", startPosition);
        getSherlockActivity().startService(new Intent(getSherlockActivity(), MusicService.class).putExtras(extras));

        // Binds on every start, even when already bound, and mIsBound is set at once.
        doBindService();

        mcSeek.setEnabled(false);
        mcPlay.setImageResource(R.drawable.pause);

        notifyDatasetChanged();
    }

    private void setTimerButtonLabel() {
        // Rounds seconds up to whole minutes by integer division: 605 seconds gives (605 + 59) /
        // 60 = 11, shown as "11 min"; Math.floor has no effect on the int.
        buttonPickTimer.setText(""+ (int)(Math.floor((timerTime+59) / 60))+" min");
        // Zero or negative time replaces the minute text with the off label.
        if (timerTime < 1){
            buttonPickTimer.setText(R.string.timer_aus);
        }
    }

    private void startTimerHandler() {

        Log.d(LOG_TAG,"stratTimer");
        // Starts a chain only when none is pending. Picking a new time while a chain runs just
        // changes timerTime, which the running chain then counts down.
        if (timerHandler == null && timerTime > 0) {
            timerHandler = new Handler();
            Runnable tickRunnable = new Runnable() {
                public void run() {
                    countdownTick();
                }
            };
            timerHandler.postDelayed(tickRunnable, timerTickSeconds * 1000);
        }

        // A time of 0 cancels the pending tick and clears the handler, which turns the timer off.
        if (timerTime < 1) {
            if (timerHandler != null) {
                timerHandler.removeCallbacksAndMessages(null);
            }
            timerHandler = null;
        }
    }

    /**
     * Each tick takes 5 seconds off; 120 seconds takes 24 ticks, and the 24th reaches 0 and pauses
     * playback.
     */
    private void countdownTick(){

        timerTime = timerTime - timerTickSeconds;
        Log.d(LOG_TAG,"testTimer timerTime:"+ timerTime);
        setTimerButtonLabel();

        if (timerTime < 1) {
            Log.d(LOG_TAG,"!!!!!! TIMER AUS !!!!!!! Music sollte eigentlich auch aus sein "  );
            // Cleared so that a later startTimerHandler call may start a new chain.
            timerHandler = null;

            // Sends the pause directly, checking only for a messenger and not mIsBound as
            // sendMessageToService does.
            if (mServiceMessenger != null) {
                try {

                    Log.d(LOG_TAG,"Send MsG");
                    Message msg = Message.obtain(null, MusicService.MSG_PAUSE, null);
                    msg.replyTo = mMessenger;
                    mServiceMessenger.send(msg);

                    mcPlay.setImageResource(R.drawable.play);
                } catch (RemoteException e) {/* */

                }
            }

        }
        else{
            // A new Handler is created for each tick and replaces the previous one, whose runnable
            // has already run.
            timerHandler = new Handler();
            Runnable tickRunnable = new Runnable() {
                public void run() {
                    countdownTick();
                }
            };
            timerHandler.postDelayed(tickRunnable, timerTickSeconds * 1000);
        }

    }


    /**
     * Walks all songs in storage order and keeps only downloaded ones, matching the selected song
     * by uid. For example A (downloaded), B (not), C (downloaded) with C selected gives playList
     * [A, C] and returns 1; a selected song that is not downloaded returns 0.
     */
    private int buildPlaylist(int groupPosition, int childPosition) {

        int uidIndex = -1;
        int indexIn = 0;


        MusicItem selectedItem = InternalStorage.getMusicItem(groupPosition, childPosition);
        Log.d(LOG_TAG, "SelectedSong: " + selectedItem.title);

        List<MusicItem> li = InternalStorage.getMusicItems();
        playList = new ArrayList<>();
        playListWithListViewPositions = new ArrayList<>();

        for (int ii = 0; ii < li.size(); ii++) {
            MusicItem mi = li.get(ii);

            ListPosition posi = new ListPosition();
            // The row is recomputed from the song itself: the group comes from cdIndex and the
            // child from its position within its album.
            posi.groupPosition = mi.cdIndex;
            posi.childPosition = InternalStorage.getMusicItemPositionInAlbum(mi);

            if (mi.downloadLocation != null && !mi.downloadLocation.isEmpty()) {
                playList.add(mi.downloadLocation);

                if (mi.uid == selectedItem.uid) {
                    uidIndex = indexIn;
                }
                indexIn++;
                // One entry per playlist song, so the index the service reports finds its row.
                playListWithListViewPositions.add(posi);
            }
        }

        Log.d(LOG_TAG, " PLaylist: "+ playListWithListViewPositions.toString());
        int returnInt = uidIndex;
        if (returnInt == -1){
            returnInt =0;
        }
        return returnInt;
    }

    /**
     * rebinds the service if it is running
     */
    private void automaticBind() {
        // Rebinding after the view is recreated lets control messages reach a service that is
        // still playing.
        if (MusicService.isRunning()) {
            doBindService();
        }
    }

    /**
     * sends a message with the given bundle to the service only if mIsBound is true
     */
    private void sendMessageToService(Bundle bundle, int message) {

        Log.d(LOG_TAG, "sendMessageToService");

        if (mIsBound) {
            Log.d(LOG_TAG, "mIsBound");
            if (mServiceMessenger != null) {

                try {
                    Log.d(LOG_TAG, "Send MsG");

                    // The bundle travels as the message's obj, and replyTo lets the service answer
                    // this fragment.
                    Message msg = Message.obtain(null, message, bundle);
                    msg.replyTo = mMessenger;
                    mServiceMessenger.send(msg);

                } catch (RemoteException e) {/* */
                }
            }
        }
    }


    /**
     * Attempts to bind the playback service
     */
    private void doBindService() {

        Log.d(LOG_TAG, "doBindService()");
        // BIND_AUTO_CREATE creates the service if it is not running; the result is only logged,
        // and mIsBound is set whatever it was.
        boolean isBounded = getSherlockActivity().bindService(new Intent(getSherlockActivity(), MusicService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.d(LOG_TAG, "isBounded: " + (isBounded ? "JA" : "NEIN"));
    }

    /**
     * Unbinds from the playback service
     */
    private void doUnbindService() {

        // Sends MSG_UNREGISTER_CLIENT with this fragment's messenger before unbinding, and only
        // when a messenger exists.
        if (mIsBound) {
            if (mServiceMessenger != null) {
                try {
                    Message msg = Message.obtain(null, MusicService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mServiceMessenger.send(msg);
                } catch (RemoteException e) {/* */}
            }

            getSherlockActivity().unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Updates user's songs list
     */
    private void updateUserRequest() {

        // Both outcomes refresh the list and close the progress dialog, so after an error the list
        // shows whatever storage holds.
        UpdateService.UpdateServiceListener listener = new UpdateService.UpdateServiceListener() {
            @Override
            public void updateServiceFinished() {
                Log.d(LOG_TAG, "Update service finished");
                notifyDatasetChanged();
                dialog.closeProgressDialog();
            }

            @Override
            public void updateServiceFinishedWithError() {
                notifyDatasetChanged();
                dialog.closeProgressDialog();
            }
        };

        dialog.showProgressDialog();

        UpdateService updateService = new UpdateService(listener);
        updateService.updateMusic();
    }

    /**
     * Prepare the list data
     */
    private void prepareExpandableListview() {

        // Cleared in place, since the adapter holds references to these exact collections.
        listDataChild.clear();
        listDataHeader.clear();

        int count = InternalStorage.getAlbumCount();

        for (int ii = 0; ii < count; ii++) {

            List<MusicInterface> listItems = new ArrayList<>();

            List<MusicItem> mItems = InternalStorage.getMusicItems(ii);

            // Get song title, download state, set isPlaying flags
            for (int xx = 0; xx < mItems.size(); xx++) {

                String title = mItems.get(xx).title;
                boolean isDownloaded = (mItems.get(xx).downloadLocation.length() > 0);
                MusicListItem songItem = new MusicListItem(title, false, isDownloaded);

                // Marks at most one row, by group and song index, as playing.
                if (currentPlayingChild == xx && currentPlayingGroup == ii) {
                    songItem.isPlaying = true;
                }
                listItems.add(songItem);
            }

            // mItems.get(0) requires every album to contain at least one song.
            String cdTitle = mItems.get(0).cdTitle;

            listDataHeader.add(new MusicHeaderItem(cdTitle, mItems.get(0).cdIndex, this));
            // Keyed by album title, so two albums with the same title share one entry and the
            // later one overwrites the earlier.
            listDataChild.put(cdTitle, listItems); // Header, Child data
        }
    }

    private void notifyDatasetChanged() {

        prepareExpandableListview();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        Log.d(LOG_TAG, "onServiceConnected");
        // Registers right away with replyTo set so the service can send seek and completion
        // messages back.
        mServiceMessenger = new Messenger(service);
        try {
            Message msg = Message.obtain(null, MusicService.MSG_REGISTER_CLIENT);
            msg.replyTo = mMessenger;
            mServiceMessenger.send(msg);
        }
        catch (RemoteException e) { /* */}
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mServiceMessenger = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any throwable from unbinding is swallowed so destruction always completes;
            // unbindService throws when the connection is not registered.
            doUnbindService();
        } catch (Throwable t) { /* */ }
    }

    /**
     * Moves the seekbar to a specific value or updates the playing song
     */
    public void handleMessage(Message msg) {

        // Messages with any other what value are ignored.
        switch (msg.what) {
            case MusicService.MSG_SEEK_POS:
                mcSeek.setProgress(msg.arg1);
                break;

            case MusicService.MSG_COMPLETION:
                Log.d(LOG_TAG, "MSG_COMPLETION: "+ msg.what+", "+ msg.arg1);

                // arg1 holds a position in the playlist
                int index = msg.arg1;
                // The list is only set by buildPlaylist. An instance that has not built a playlist
                // cannot tell the row, so it marks none.
                if (playListWithListViewPositions == null) {
                    break;
                }
                // An out-of-range position falls back to the first entry.
                if (index < 0 || playListWithListViewPositions.size() <= index) {
                    index = 0;
                }

                ListPosition posi = playListWithListViewPositions.get(index);

                // The new row is stored, and the refresh below moves the playing mark to it.
                currentPlayingChild = posi.childPosition;
                currentPlayingGroup = posi.groupPosition;

                notifyDatasetChanged();
                break;
        }
    }

    @Override
    public void downloadCompletedHeader() {

        Log.d(LOG_TAG, "downloadCompleted");

        notifyDatasetChanged();
    }

    @Override
    public void downloadCompleted() {

        notifyDatasetChanged();
    }


    /**
     * Update UI when music keeps playing
     */
    @Override
    public void onResume(){

        super.onResume();
        Log.d(LOG_TAG,"onResume");

        if (mcPlay != null && MusicService.isPlaying()) {
            mcPlay.setImageResource(R.drawable.pause);
        }

        setTimerButtonLabel();

    }



    /**
     * Nested class that handles communication between Service and UI
     */
    private static class IncomingMessageHandler extends Handler {

        /**
         * A weak reference keeps the handler from holding a destroyed fragment in memory; messages
         * arriving after it is collected are dropped.
         */
        private final WeakReference<FragmentMusic> fragment;

        public IncomingMessageHandler(FragmentMusic instance) {
            fragment = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message msg) {

            FragmentMusic fm = fragment.get();
            if (fm != null) {
                fm.handleMessage(msg);
            }
        }
    }

    /**
     * The group and child row of one playlist entry, stored at the same index as its path.
     */
    private class ListPosition {
        public int groupPosition;
        public int childPosition;
    }

}
