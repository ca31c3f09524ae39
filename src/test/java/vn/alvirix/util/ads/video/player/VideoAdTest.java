/*
 * Plays VAST video ads through AlvirixVideoAd. showAd with a VAST URL starts VideoActivity, which
 * the test builds from that intent. The test then drives the shadow VideoView by hand and checks
 * that each tracking URL under /track/ is requested exactly once. The listener on the
 * AlvirixVideoAd singleton is set in setUp and records "started" and "finished".
 */
package vn.alvirix.util.ads.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import vn.alvirix.util.StandIn;
import vn.alvirix.util.ads.video.AdManager;
import vn.alvirix.util.ads.video.AlvirixVideoAd;
import vn.alvirix.util.ads.video.AlvirixVideoAdListener;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
	private Activity host;
	final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		StandIn.setUp();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		AlvirixVideoAd.getInstance().setVideoAdListener(new AlvirixVideoAdListener() {
			public void onAdStarted() { events.add("started"); }
			public void onAdFinished() { events.add("finished"); }
		});
	}

	/** The public call starts VideoActivity; the activity as Android would create it. */
	private VideoActivity start(String vast) throws Exception {
		// The intent appears after showAd returns, so the helper polls before taking it and builds
		// the activity Android would create from it.
		AlvirixVideoAd.getInstance().showAd(host, "http://cpa.example/video/" + vast);
		StandIn.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
	}

	private static void tracked(String... events) throws Exception {
		for (String event : events) {
			// Waits until each event has been requested exactly once; a duplicate send would keep
			// the count above 1, and the wait would not be met.
			StandIn.waitFor(() -> StandIn.requests("/track/" + event).size() == 1);
		}
	}

	@Test
	public void playbackSendsItsTrackingsAndFinishes() throws Exception {
		VideoActivity video = start("vast.xml");
		ShadowVideoView player = shadowOf(video.playerView.videoView);
		// The media file named in vast.xml becomes the player's URI.
		assertEquals("http://cpa.example/video/ad.mp4", player.getVideoURIString());

		// Preparing the player reports started and sends the impression, creativeView and start
		// trackings.
		player.getOnPreparedListener().onPrepared(null);
		assertEquals(List.of("started"), events);
		tracked("impression", "creativeView", "start");

		// Playing 9000 ms of 30000 ms is 30%, past the first quarter at 7500 ms. Drawing the
		// countdown view is what makes the player check progress, so it is drawn into a bitmap.
		player.setDuration(30000);
		video.playerView.videoView.seekTo(9000);
		View countdown = video.playerView.countdownView;
		countdown.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		tracked("firstQuartile");
		assertEquals("past the skip offset", View.VISIBLE, video.playerView.skipButton.getVisibility());

		// Tapping the player opens the landing page and pauses playback; resume() then sends the
		// resume tracking.
		video.playerView.performClick();
		tracked("click", "pause");
		assertEquals("http://cpa.example/landing", shadowOf(video).getNextStartedActivity().getDataString());
		video.playerView.resume();
		tracked("resume");

		// Completion sends complete, finishes the activity, clears the AdManager session and
		// reports finished.
		player.getOnCompletionListener().onCompletion(null);
		tracked("complete");
		assertTrue(video.isFinishing());
		assertNull(AdManager.getInstance().getSession());
		assertEquals(List.of("started", "finished"), events);
		assertTrue("an event VAST names but the SDK does not send", StandIn.requests("/track/mute").isEmpty());
	}

	@Test
	public void skipButtonSkipsAndUnplayableMediaReportsItsError() throws Exception {
		VideoActivity video = start("vast.xml");
		shadowOf(video.playerView.videoView).getOnPreparedListener().onPrepared(null);
		// The skip button starts hidden, but performClick still runs its handler, which sends skip
		// and finishes.
		assertEquals(View.GONE, video.playerView.skipButton.getVisibility());
		video.playerView.skipButton.performClick();
		tracked("skip");
		assertTrue(video.isFinishing());

		// A VAST file without playable media sends the error tracking and finishes. The impression
		// count stays at 1 from the first playback, so none is sent for the broken ad.
		VideoActivity broken = start("vast-nomedia.xml");
		tracked("error");
		assertTrue(broken.isFinishing());
		assertTrue(StandIn.requests("/track/impression").size() == 1);
	}
}
