/*
 * A full-screen activity that plays either a YouTube video or a plain video URI, and finishes when
 * the user leaves it. onCreate picks the mode once: an extra named videoExternalId selects the
 * YouTube player, and otherwise the intent's data URI plays in a VideoView with a MediaController.
 * isYouTubeVideo then sends the back button, back press, onStop pausing and orientation handling
 * to the matching player. The lifecycle callbacks also report resume, pause and stop to
 * FMApplication.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import com.talnora.android.followme.test_show.R;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.customui.DefaultPlayerUiController;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class VideoPlayer extends Activity {
	/**
	 * Set to false only when the extras are missing or lack videoExternalId, and never changed
	 * after onCreate.
	 */
	private boolean isYouTubeVideo = true;
	private YouTubePlayerView youTubePlayerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.videoview);
        
        youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
        
        final Bundle extras = getIntent().getExtras();
        if (extras == null || !extras.containsKey("videoExternalId")) {
        	isYouTubeVideo = false;
        	playNonYoutubeVideo();
        }
        else {
        	youTubePlayerView.setVisibility(View.VISIBLE);
        	// Native player controls are off. The DefaultPlayerUiController added once the player
        	// is ready supplies the controls instead.
        	IFramePlayerOptions options = new IFramePlayerOptions.Builder().controls(0).build();
        	youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
				@Override
				public void onReady(YouTubePlayer initializedYouTubePlayer) {
					DefaultPlayerUiController customPlayerUiController = new DefaultPlayerUiController(youTubePlayerView, initializedYouTubePlayer);
					youTubePlayerView.setCustomPlayerUi(customPlayerUiController.getRootView());
					
					// Starts the video at 0 seconds once the player reports that it is ready.
					initializedYouTubePlayer.loadVideo(extras.getString("videoExternalId"), 0f);
				}
        		@Override
        		public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
        			// Any player error closes the activity.
        			finish();
        		}
        		
        	}, options);
        }
                        
        ((ImageButton) findViewById(R.id.backBtn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the VideoView needs stopping here. The YouTube view is released in
				// onDestroy.
				if (!isYouTubeVideo) {
					((VideoView)findViewById(R.id.videoview)).stopPlayback();
				}
				finish();
			}
		});
    }
    
	void playNonYoutubeVideo() {
		VideoView videoview = (VideoView) findViewById(R.id.videoview);
		videoview.setVisibility(VideoView.VISIBLE);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoview);
        mediaController.setMediaPlayer(videoview);
        Uri video = getIntent().getData();
        videoview.setVideoURI(video);
        videoview.setMediaController(mediaController);
        videoview.start();
        
	}
    
    @Override
    public void onBackPressed() {
    	if (!isYouTubeVideo) {
    		((VideoView)findViewById(R.id.videoview)).stopPlayback();
    	}
		finish();

    }
    
    @Override
 	protected void onStop() {
 		super.onStop();
 		if (isYouTubeVideo) {
 			// The pause is queued until the YouTube player is ready, so a stop that comes before
 			// initialization ends still reaches the player.
 			youTubePlayerView.getYouTubePlayerWhenReady(player -> player.pause());
 		}
 		else {
 			((VideoView)findViewById(R.id.videoview)).pause();
 		}
         FMApplication.activityStopped(this);
 	}
 	
 	@Override
 	protected void onPostResume() {
 		super.onPostResume();
         FMApplication.activityResumed(this, true);
 		SplashScreenFragment.handleResume(this);
 	}
 	
 	@Override
 	protected void onPause() {
 		super.onPause();
 		FMApplication.activityPaused();
 	}

    @Override
	public void onDestroy() {
		super.onDestroy();
		// Called in both modes, since the YouTube view is looked up in onCreate even when it is
		// unused.
		youTubePlayerView.release();
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(isYouTubeVideo) {
			// Landscape makes the player fill its parent, and portrait shrinks it to its content
			// size. Other orientations leave it as it is.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				youTubePlayerView.matchParent();
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				youTubePlayerView.wrapContent();
			}
        }
    }
}
