/*
 * Plays a list of file paths with MediaPlayer and is driven by clients through a Messenger. A
 * start intent supplies the playlist and start index, and onStartCommand begins playback. Bound
 * clients register their replyTo messenger and then send command codes that handleMessage maps to
 * play, pause, resume, stop and navigation. The service pushes MSG_COMPLETION with the new index
 * whenever a song is started, and once a second a timer sends the progress percentage. Most
 * methods that touch the player or client list are synchronized on the service, and the static
 * flags let other code query state without binding.
 */
package de.quataro.lattoflex.lattoflex.music;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * MSG_SEEK_POS and MSG_COMPLETION are only sent to clients; handleMessage drops them through
     * its default branch.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_NEXT = 3;
    public static final int MSG_PREV = 4;
    public static final int MSG_PAUSE = 5;
    public static final int MSG_RESUME = 6;
    public static final int MSG_PLAY_NEW =7;
    public static final int MSG_SEEK_POS = 8;
    public static final int MSG_STOP = 9;
    public static final int MSG_COMPLETION = 10;

    /**
     * Extra keys read in onStartCommand; a missing START_WITH_POSITION makes getInt return 0, so
     * playback starts at the first song.
     */
    public static final String START_WITH_POSITION = "startWithPosition";
    public static final String EXTRA_PLAY_LIST = "extras_play_list";

    private NotificationManager mNM;
    /**
     * Static so isRunning() and isPlaying() can be read without a service instance.
     */
    private static boolean isRunning = false;
    private static boolean isPlaying = false;
    private static final String LOGTAG = "MusicService";
    private int currentAlbumIndex = -1;
    /**
     * Index into playlist; playNext and playPrev wrap it at both ends.
     */
    private int currentSongIndex = -1;
    /**
     * Last progress value, 0 to 100 while a song with known duration plays.
     */
    float seekPos = 0;


    /**
     * Its binder is what onBind returns, so every bound client talks through this one handler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingMessageHandler(this));
    protected MediaPlayer mp = null;
    private Timer mTimer = new Timer();

    /**
     * Null until a start intent supplies it; navigation and play commands need it set first.
     */
    private ArrayList<String> playlist = null;

    private List<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.


    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Progress updates start at once and repeat every 1000 ms until onDestroy cancels the timer.
        mTimer.scheduleAtFixedRate(new SeekTask(), 0, 1000);
        isRunning = true; // set to true
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOGTAG, "Received start id " + startId + ": " + intent);
        // A restart after the system killed the service brings no intent and so no playlist.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The intent must carry extras, since getExtras is dereferenced directly.
        playlist = intent.getExtras().getStringArrayList(EXTRA_PLAY_LIST);
        currentSongIndex = intent.getExtras().getInt(START_WITH_POSITION);
        playSong();
        // START_STICKY lets the system recreate the service, which is the null-intent path above.
        return START_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        isRunning = false; // set to false
        // Cancelling the timer stops further progress runs before the player is released.
        mTimer.cancel();
        stopMediaPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Reports progress to every client. A client whose send fails is removed through the iterator,
     * so the list stays consistent during the loop. It runs on the timer thread, so it shares the
     * service's lock with the methods that change the clients or the player.
     */
    private synchronized void sendSeekPosition() {

        Iterator<Messenger> messengerIterator = mClients.iterator();
        while(messengerIterator.hasNext()) {

            Messenger messenger = messengerIterator.next();
            try
            {
                // Example: 30000 ms of 120000 ms gives 25.0, sent as arg1 25. A null player throws
                // a NullPointerException, which is not caught here and ends the loop early.
                float current = mp.getCurrentPosition();
                float duration = mp.getDuration();
                seekPos = (current/duration)*100;
                messenger.send(Message.obtain(null, MSG_SEEK_POS,(int) Math.floor(seekPos), 42));
            }
            catch (RemoteException e)
            {
                // If we get here, it means the client has somehow
                // died without unregistering. So just unregister.
                messengerIterator.remove();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs after prepareAsync completes, so playback only starts once the data source is
        // ready.
        mp.start();
        this.isPlaying = mp.isPlaying();
    }

    /**
     * Static with a weak reference so pending messages do not keep the service alive; messages
     * arriving after it is collected are dropped.
     */
    private static class IncomingMessageHandler extends Handler { // Handler of incoming messages from clients.
        private final WeakReference<MusicService> mService;

        public IncomingMessageHandler(MusicService service)
        {
            mService = new WeakReference<MusicService>(service);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Log.d(LOGTAG,"Service received message: " + msg.what);
            MusicService service = mService.get();
            if(service != null)
                service.handleMessage(msg);
        }
    }

    /**
     * Synchronized so client commands never interleave with the timer's progress run.
     */
    public synchronized void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REGISTER_CLIENT:
            {
                Log.d(LOGTAG, " ON MSG_REGISTER_CLIENT");
                // There is no duplicate check, so a client registered twice receives every update
                // twice; remove drops one occurrence.
                mClients.add(msg.replyTo);
                break;
            }
            case MSG_UNREGISTER_CLIENT:
            {
                Log.d(LOGTAG," ON MSG_REGISTER_CLIENT");
                mClients.remove(msg.replyTo);
                break;
            }
            case MSG_NEXT:
            {
                Log.d(LOGTAG," ON MSG_NEXT MSG_NEXT");
                playNext();
                break;
            }
            case MSG_PREV:
            {
                Log.d(LOGTAG," ON MSG_PREV MSG_PREV");
                playPrev();
                break;
            }
            case MSG_PAUSE:
            {
                Log.d(LOGTAG," ON MSG_PAUSE MSG_PAUSE");
                pauseMediaPlayer();
                break;
            }
            case MSG_RESUME:
            {
                Log.d(LOGTAG," ON RESUME PLAY");
                resumeMediaPlayer();
                break;
            }
            case MSG_PLAY_NEW:
            {
                Log.d(LOGTAG," ON MSG_PLAY_NEW MSG_PLAY_NEW");
                // Message arguments are not read; the song replayed is the one at
                // currentSongIndex.
                stopMediaPlayer();
                playSong();
                break;
            }
            case MSG_STOP:
                Log.d(LOGTAG," ON STOP");
                // Playlist and index are kept, so MSG_RESUME now does nothing because mp is null,
                // while MSG_PLAY_NEW restarts the current song.
                stopMediaPlayer();
                // release media player
                break;

            default:
                break;
        }
    }


    public static boolean isRunning() {
        return isRunning;
    }

    public static boolean isPlaying() {
        return isPlaying;
    }


    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        Log.d(LOGTAG,"onCompletion()");
        stopMediaPlayer();
        playNext();
    }

    /**
     * Replaces the player on every call, with listeners attached before prepareAsync so onPrepared
     * and onCompletion fire. A null or empty path, or an IOException, leaves nothing playing, but
     * clients are still notified. An index outside the list throws from playlist.get.
     */
    protected void playSong() {


        stopMediaPlayer();

        this.mp = new MediaPlayer();
        this.mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mp.setOnPreparedListener(this);
        this.mp.setOnCompletionListener(this);
        Log.d(LOGTAG, "CurrentSongToPlay:" + currentSongIndex);
        try {

            if (this.playlist.get(currentSongIndex) != null && !this.playlist.get(currentSongIndex).equals("")) {
                Log.d(LOGTAG, "SongFile:" + this.playlist.get(currentSongIndex));
                this.mp.setDataSource(this.playlist.get(currentSongIndex));
                this.mp.prepareAsync();

            }
        } catch (IOException e) {
            //TODO raise IO Exception
        }

        // Sent right after preparation is requested, before the song is audible; arg1 is the new
        // index.
        Iterator<Messenger> messengerIterator = mClients.iterator();
        while(messengerIterator.hasNext()) {

            Messenger messenger = messengerIterator.next();
            try
            {

                messenger.send(Message.obtain(null, MSG_COMPLETION, currentSongIndex, 0));
            }
            catch (RemoteException e)
            {
                // If we get here, it means the client has somehow
                // died without unregistering. So just unregister.
                messengerIterator.remove();
            }
        }
    }

    /**
     * The null guard makes repeated calls harmless, which matters because playSong, onCompletion
     * and the stop commands all call this.
     */
    protected void stopMediaPlayer() {
        if (this.mp != null) {
            this.mp.stop();
            this.mp.release();
            this.mp = null;
            this.isPlaying = false;
        }
    }

    /**
     * Pausing only when playing leaves the flag untouched for a player that is already idle.
     */
    protected void pauseMediaPlayer() {
        if (this.mp != null) {
            if (this.mp.isPlaying()) {
                this.mp.pause();

                this.isPlaying = false;
            }
        }
    }

    /**
     * Sets the flag without checking the player's state first.
     */
    protected void resumeMediaPlayer() {
        if (this.mp != null) {
            this.mp.start();
            this.isPlaying = true;
        }
    }

    protected void playNext(){

        // Wraps forward: with five songs, index 4 becomes 5, which is not below size, so it
        // becomes 0.
        int nextSongIndex = currentSongIndex + 1;


        Log.d(LOGTAG,"NextSongIndex:"+nextSongIndex);

        if(nextSongIndex < this.playlist.size()) {
            currentSongIndex = nextSongIndex;
            this.playSong();
        } else {
            currentSongIndex = 0;
            this.playSong();
        }
    }

    protected void playPrev(){

        // Wraps backward: index 0 becomes -1 and then size-1, which is 4 for five songs. An empty
        // playlist yields 0 or -1, which playlist.get rejects.
        int prevSongIndex = currentSongIndex - 1;

        Log.d(LOGTAG,"PrevSongIndex:"+prevSongIndex);

        if(prevSongIndex > -1) {
            currentSongIndex = prevSongIndex;
            this.playSong();
        } else {
            currentSongIndex = this.playlist.size()-1;
            this.playSong();
        }
    }


    private class SeekTask extends TimerTask {

        @Override
        public void run() {
           // An uncaught throwable would end java.util.Timer's thread and all later progress
           // updates, so every failure is swallowed here.
           try {
               sendSeekPosition();
           } catch(Throwable t) {

           }

        }
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        MusicService getService() {
            // Return this instance so clients can call public methods
            return MusicService.this;
        }
    }

}
