/*
 * Plays a video bundled as a raw resource, named by the "video" extra of the starting intent, full
 * screen with no title or action bar. The playback position is saved under "position". After the
 * activity is recreated, playback seeks there once the video is prepared. Touching the container
 * shows the media controls.
 */
package de.quataro.lattoflex.lattoflex;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;

public class ActivityVideoPlayer extends SherlockActivity {

	private VideoView videoView;
	private MediaController mediaController;
	private boolean videoViewReady = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
        
        // Stays 0, the start of the video, when there is no saved state or no saved position.
        int videoPosition = 0;
        if (savedInstanceState != null && savedInstanceState.containsKey("position")) {
        	videoPosition = savedInstanceState.getInt("position");
        }
		
		setContentView(R.layout.activity_video_player);
		 
		mediaController = new MediaController(this);
		
		// The intent must carry extras with a "video" string naming a resource in res/raw.
		String videoName = this.getIntent().getExtras().getString("video");
		
		// getIdentifier returns 0 when no raw resource has that name, and that 0 then ends up in
		// the URI.
		int video = getResources().getIdentifier(videoName, "raw", getPackageName());
		
		videoView = (VideoView) findViewById(R.id.videoPlayer);
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + video));
		
		Log.d("VIDEO TO PLAY:", "android.resource://" + getPackageName() + "/" + videoName + "/" + video);
		videoView.setMediaController(mediaController);
		
		videoView.requestFocus();
		
		// Final copy so the prepared listener can read the start position.
		final int videoP = videoPosition;
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer arg0) {
				Log.d(ActivityVideoPlayer.class.getName(), "Video view prepared");
				// Seeking before start resumes at the restored position; only after that is the
				// view marked ready.
				videoView.seekTo(videoP);
				videoView.start();
				videoViewReady = true;
			}
		});
		
		((RelativeLayout) findViewById(R.id.videoContainer)).setOnTouchListener(new View.OnTouchListener() {
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				mediaController.show();
		        // Returning true consumes the touch, so each touch shows the controller again.
		        return true;
		      }
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Before preparation no position is stored, so a recreation at that point starts from 0.
		if (videoViewReady) {
			outState.putInt("position", videoView.getCurrentPosition());
		}
	}
}
