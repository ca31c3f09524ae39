/*
 * Runs AlvirixAdsLauncher as a real activity configured by metadata: the class to start
 * afterwards, a background image, an optional push ad and a widget size. The three tests cover the
 * enter button, closing a full-screen ad, a load error and the back key, and each of these starts
 * the configured class and finishes the launcher. Push ads are checked both when enabled and when
 * left unset.
 */
package vn.alvirix.util.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import vn.alvirix.util.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AlvirixAdsLauncherTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = StandIn.setUp();
		StandIn.setMetaData("vn.alvirix.util.AdWidgetId", "W42");
		// Activity itself is named as the class to start, so the started intent can be matched by
		// class name.
		StandIn.setMetaData("vn.alvirix.util.AdsLauncher.ClassLauncher", Activity.class.getName());
		StandIn.setMetaData("vn.alvirix.util.AdsLauncher.Background", "background.png");
		StandIn.reply("api/check-nonincent", "0|10");
	}

	@Test
	public void enterButtonStartsTheGameAndPushAdIsPosted() throws Exception {
		// With PushAds set to 1, the launcher asks /index/push-ad with the widget code and posts a
		// notification that opens the returned URL. This happens after setup returns, hence the
		// wait for the notification.
		StandIn.setMetaData("vn.alvirix.util.AdsLauncher.PushAds", 1);
		AlvirixAdsLauncher launcher = Robolectric.buildActivity(AlvirixAdsLauncher.class).setup().get();
		// The background image named in the metadata must have been loaded into the launcher's
		// ImageView.
		assertTrue(StandIn.find(launcher.getWindow().getDecorView(), ImageView.class).getDrawable() != null);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StandIn.waitFor(() -> shadowOf(notifications).size() == 1);
		Notification push = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("http://cpc.adnetwork.example/go/newgame",
				shadowOf(push.contentIntent).getSavedIntent().getDataString());
		assertEquals("W42", StandIn.requests("/index/push-ad").get(0).params.get("widget_code"));

		Button enter = StandIn.find(launcher.getWindow().getDecorView(), Button.class);
		assertEquals("V\u00c3\u00a0o game", enter.getText().toString());
		enter.performClick();
		assertEquals(Activity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void fullScreenAdShowsOverTheLauncherAndClosingEntersTheGame() throws Exception {
		// With a widget size set, the launcher shows an AlvirixAdView; the helpers from
		// AlvirixAdViewTest load and finish its page.
		StandIn.setMetaData("vn.alvirix.util.AdsLauncher.WidgetSize", 3);
		AlvirixAdsLauncher launcher = Robolectric.buildActivity(AlvirixAdsLauncher.class).setup().get();
		WebView webView = AlvirixAdViewTest.loadedWebView(
				StandIn.find(launcher.getWindow().getDecorView(), AlvirixAdView.class));
		AlvirixAdViewTest.pageLoaded(webView);
		assertTrue(webView.isShown());

		((ViewGroup) webView.getParent()).getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void loadErrorAndBackEnterTheGameAndNoPushUnlessConfigured() throws Exception {
		AlvirixAdsLauncher launcher = Robolectric.buildActivity(AlvirixAdsLauncher.class).setup().get();
		// The error callback is called directly, as the ad view would call it.
		launcher.onLoadAdError(AdEventInterface.ErrorCode.NO_ADS);
		assertEquals(Activity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		AlvirixAdsLauncher other = Robolectric.buildActivity(AlvirixAdsLauncher.class).setup().get();
		other.onBackPressed();
		assertEquals(Activity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
		// PushAds is not set here, so no push request is expected; the fixed 300 ms pause gives
		// any stray request time to arrive before the list is checked.
		Thread.sleep(300);
		assertTrue(StandIn.requests("/index/push-ad").isEmpty());
	}
}
