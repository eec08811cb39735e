/*
 * Checks that a video link goes to VideoPlayer, and that the player picks the right view for it. A
 * file link plays in the VideoView. A YouTube link plays in the YouTube player view, whose WebView
 * loads the IFrame page and talks back through a JavaScript bridge; an error from that player
 * closes the screen. Each test installs a show with an empty theme first and resets it after.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;
import com.talnora.android.followme.test_show.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	private Context context;

	@Before
	public void openTheShow() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestShows.install(context, new org.json.JSONObject());
	}

	@After
	public void tearDown() {
		TestShows.reset();
	}

	/**
	 * Robolectric only records activity starts, so this sends the link through the app's launcher
	 * and takes the recorded intent. It checks the intent targets VideoPlayer, and the test then
	 * starts the player with it.
	 */
	private Intent playerFor(String link) {
		FMUriLauncher.launchUri(context, Uri.parse(link));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/**
	 * Depth-first search of the view tree; returns the first WebView found, or null. The YouTube
	 * view holds its WebView inside its own children.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void aVideoFileLinkPlaysInTheVideoView() {
		String link = "https://video.example/acme-gripper.mp4";
		VideoPlayer player = TestShows.start(VideoPlayer.class, playerFor(link)).get();

		VideoView video = player.findViewById(R.id.videoview);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.youtube_player_view).getVisibility());
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(link, shadow.getVideoURIString());
		// Playback has started by the time the activity is set up.
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

		// Back stops playback and finishes the screen.
		player.findViewById(R.id.backBtn).performClick();
		assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
		assertTrue(player.isFinishing());
	}

	@Test
	public void aYouTubeLinkPlaysItsVideoInTheYouTubePlayerAndAPlayerErrorCloses() {
		VideoPlayer player = TestShows.start(VideoPlayer.class, playerFor("https://www.youtube.com/watch?v=dQw4w9WgXcQ")).get();
		View youTube = player.findViewById(R.id.youtube_player_view);
		assertEquals(View.VISIBLE, youTube.getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.videoview).getVisibility());

		// the player starts once the device reports its network, then loads the YouTube IFrame API
		// page, which reports to the app through its bridge
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Delivers an available network to every callback the player registered, which is what
		// lets it start.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
			callback.onAvailable(ShadowNetwork.newInstance(1));
		}
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = findWebView(youTube);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("YouTubePlayerBridge"));
		YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(web).getJavascriptInterface("YouTubePlayerBridge");
		assertNotNull(bridge);
		// These are the calls the IFrame page would make; after ready, the player loads the video
		// id taken from the link.
		bridge.sendYouTubeIFrameAPIReady();
		bridge.sendReady();
		shadowOf(Looper.getMainLooper()).idle();
		// The load call may reach the WebView as a loaded URL or as an evaluated script, so both
		// are joined and searched together.
		String js = shadowOf(web).getLastLoadedUrl() + " " + shadowOf(web).getLastEvaluatedJavascript();
		assertTrue(js, js.contains("loadVideo('dQw4w9WgXcQ'"));

		// An error reported by the player finishes the activity.
		bridge.sendError("100");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());
	}
}
