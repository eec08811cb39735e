// Stand-in for DefaultPlayerUiController of the YouTube player library's custom-ui artifact
// (com.pierfrancescosoffritti.androidyoutubeplayer:custom-ui 12.1.0), which is not served. Only
// what VideoPlayer calls: the constructor and getRootView(). Its view is a single Play/Pause
// button over the player, where the library draws its full control bar.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.customui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class DefaultPlayerUiController {

	private final FrameLayout rootView;
	private boolean playing = false;

	public DefaultPlayerUiController(YouTubePlayerView youTubePlayerView, final YouTubePlayer youTubePlayer) {
		Context ctx = youTubePlayerView.getContext();
		rootView = new FrameLayout(ctx);

		final TextView playPause = new TextView(ctx);
		playPause.setText("Play");
		playPause.setTextColor(Color.WHITE);
		playPause.setBackgroundColor(0x99000000);
		playPause.setPadding(24, 12, 24, 12);
		playPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playing) {
					youTubePlayer.pause();
				} else {
					youTubePlayer.play();
				}
			}
		});
		youTubePlayer.addListener(new AbstractYouTubePlayerListener() {
			@Override
			public void onStateChange(YouTubePlayer player, PlayerConstants.PlayerState state) {
				playing = state == PlayerConstants.PlayerState.PLAYING || state == PlayerConstants.PlayerState.BUFFERING;
				playPause.setText(playing ? "Pause" : "Play");
			}
		});
		rootView.addView(playPause, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
	}

	public View getRootView() {
		return rootView;
	}
}
