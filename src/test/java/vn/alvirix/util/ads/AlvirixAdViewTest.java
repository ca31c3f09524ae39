/*
 * Drives AlvirixAdView through online and offline ads. For online ads, loadAd makes the view's
 * WebView load a widget URL. The test then fires the page callbacks by hand through pageLoaded and
 * checks visibility and the listener events collected in events. For offline ads, cacheOfflineAds
 * first fills the banner cache and check-nonincent is answered with "1|10"; the view then shows
 * cached images or a list dialog, and taps fetch a link from index/chose-linkoffline. Assertions
 * compare whole event lists, so any extra or out-of-order callback fails a test.
 */
package vn.alvirix.util.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vn.alvirix.util.StandIn;
import vn.alvirix.util.ads.utils.offline.OfflineAdCache;
import vn.alvirix.util.ads.utils.offline.cache.ImageCache;
import vn.alvirix.util.ads.utils.ui.ProgressDialog;
import vn.alvirix.util.offers.helpers.StorageUtils;
import vn.alvirix.util.offers.storage.OfferStore;

@RunWith(RobolectricTestRunner.class)
public class AlvirixAdViewTest {
	/**
	 * One of the two banners cacheOfflineAds waits for; the small offline test expects its image
	 * to be 320 wide.
	 */
	static final String BANNER = "http://cpa.adserver.example/banners/b320x50.png";
	private Application app;
	private Activity activity;
	private RelativeLayout root;
	private AlvirixAdView adView;
	/**
	 * Each callback appends exactly one entry, so tests can compare the whole list with List.of in
	 * order.
	 */
	final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = StandIn.setUp();
		StandIn.setMetaData("vn.alvirix.util.AdWidgetId", "W42");
		// Default reply for every test; the offline tests replace it with "1|10".
		// NonIncentCheckerTest shows that the first field decides isNonIncentAllowed.
		StandIn.reply("api/check-nonincent", "0|10");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new RelativeLayout(activity);
		activity.setContentView(root);
	}

	final AdEventInterface listener = new AdEventInterface() {
		public void onAdViewLoaded() { events.add("loaded"); }
		public void onAdViewClose() { events.add("close"); }
		public void onLoadAdError(ErrorCode error) {
			// The suffix marks a callback that ran off the main thread, so an equality check
			// against plain "error NO_ADS" fails in that case.
			events.add("error " + error + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
		}
	};

	/**
	 * The view is added to root and also told that root is its parent view. Full-screen and list
	 * ads are later found as root's last child. The listener is set here, before any loadAd, so no
	 * event is lost.
	 */
	private void createAdView() {
		adView = new AlvirixAdView(activity);
		root.addView(adView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		adView.setParentView(root);
		adView.setEventListener(listener);
	}

	/** The campaign list is fetched and the banners cached before an offline ad is asked for. */
	private void cacheOfflineAds() throws Exception {
		// getInstance starts the campaign fetch. waitFor then polls until both banner URLs are in
		// ImageCache; without this, an offline loadAd could find no cached banner.
		OfflineAdCache.getInstance(app);
		StandIn.waitFor(() -> ImageCache.getInstance(app).isCached(BANNER)
				&& ImageCache.getInstance(app).isCached("http://cpa.adserver.example/banners/b300x250.png"));
	}

	/** The view's WebView once the ad's URL is loaded in it. */
	static WebView loadedWebView(AlvirixAdView adView) throws Exception {
		// Reads the private webView field by reflection. The URL is loaded after loadAd returns,
		// so the helper polls until the shadow records one.
		java.lang.reflect.Field field = AlvirixAdView.class.getDeclaredField("webView");
		field.setAccessible(true);
		WebView webView = (WebView) field.get(adView);
		StandIn.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
		return webView;
	}

	/** The WebView's callbacks for a page that loaded. */
	static void pageLoaded(WebView webView) {
		// The shadow WebView does not run the client callbacks for a load, so they are called here
		// with the last URL: onPageStarted first, then onPageFinished, the same order a real page
		// load gives.
		String url = shadowOf(webView).getLastLoadedUrl();
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
	}

	@Test
	public void onlineBannerLoadsShowsAndCloses() throws Exception {
		createAdView();
		adView.loadAd(AlvirixAdView.WidgetSize.SMALL);
		WebView webView = loadedWebView(adView);
		String url = shadowOf(webView).getLastLoadedUrl();
		// SMALL maps to widget_size=1 and the widget-ad path, and the URL carries the widget code
		// and a hash.
		assertTrue(url, url.startsWith("http://cpc.adnetwork.example/index/widget-ad?"));
		assertTrue(url.contains("widget_size=1") && url.contains("widget_code=W42") && url.contains("&hash="));
		// The view stays hidden while the page loads and only becomes visible once onPageFinished
		// has run.
		assertEquals(View.GONE, adView.getVisibility());

		pageLoaded(webView);
		assertEquals(View.VISIBLE, adView.getVisibility());
		// Child 1 is the close control. Closing is posted to the main looper, so it is idled
		// before checking that the view is GONE and that "close" follows "loaded".
		adView.getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, adView.getVisibility());
		assertEquals(List.of("loaded", "close"), events);
	}

	@Test
	public void fullScreenAndListAdsShowOverTheParentViewUntilClosed() throws Exception {
		createAdView();
		adView.loadAd(AlvirixAdView.WidgetSize.FULL_SCREEN);
		WebView webView = loadedWebView(adView);
		// FULL_SCREEN uses the widget-fullscreen path with widget_size=4.
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://cpc.adnetwork.example/index/widget-fullscreen?"));
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("widget_size=4"));

		pageLoaded(webView);
		// When the page finishes, the ad is shown as a FullScreenAd added last to root, and the
		// same WebView is moved into it.
		View overlay = root.getChildAt(root.getChildCount() - 1);
		assertTrue(overlay instanceof FullScreenAd);
		assertEquals(overlay, webView.getParent());
		assertEquals(List.of("loaded"), events);
		((ViewGroup) overlay).getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("loaded", "close"), events);
		assertEquals(null, overlay.getParent());

		// The list ad reuses the same WebView, so the test waits for its URL to change to
		// widget_size=3 rather than for a first load.
		adView.loadAd(AlvirixAdView.WidgetSize.LIST);
		StandIn.waitFor(() -> shadowOf(webView).getLastLoadedUrl().contains("widget_size=3"));
		pageLoaded(webView);
		View list = root.getChildAt(root.getChildCount() - 1);
		assertEquals(list, webView.getParent());
		((ViewGroup) list).getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(null, list.getParent());
	}

	@Test
	public void pageErrorHidesSizeChangeReloadsAndRefreshReloads() throws Exception {
		createAdView();
		adView.loadAd(AlvirixAdView.WidgetSize.SMALL);
		WebView webView = loadedWebView(adView);
		// The page reaches the view through the JavaScript interface registered as
		// "AndroidWebInterface"; the test calls its methods directly, as the page script would.
		AlvirixAdView.WebInterface page = (AlvirixAdView.WebInterface) shadowOf(webView)
				.getJavascriptInterface("AndroidWebInterface");
		AdWebViewClient client = (AdWebViewClient) shadowOf(webView).getWebViewClient();

		client.onPageStarted(webView, "http://cpc.adnetwork.example/index/widget-ad", null);
		// An error reported between page start and page finish turns the finish into a NO_ADS
		// error: the view stays hidden and the page is blanked.
		page.setError("1|no ads");
		client.onPageFinished(webView, "http://cpc.adnetwork.example/index/widget-ad");
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, adView.getVisibility());
		assertEquals(List.of("error NO_ADS"), events);
		// hide() blanks the page; that page is never shown as an ad.
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		// Finishing the blank page must not make the hidden view visible again.
		client.onPageFinished(webView, "about:blank");
		assertEquals(View.GONE, adView.getVisibility());

		// change("5") from the page reloads the ad with widget_size=5.
		page.change("5");
		StandIn.waitFor(() -> shadowOf(webView).getLastLoadedUrl().contains("widget_size=5"));
		pageLoaded(webView);
		assertEquals(View.VISIBLE, adView.getVisibility());

		// Advancing the main looper by 60 seconds is enough to run the scheduled refresh, which
		// hides the ad and reloads it at the size last set.
		adView.scheduleRefresh();
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals("the refresh hides the ad", View.GONE, adView.getVisibility());
		StandIn.waitFor(() -> shadowOf(webView).getLastLoadedUrl().contains("widget_size=5"));
		pageLoaded(webView);
		assertEquals(View.VISIBLE, adView.getVisibility());
	}

	@Test
	public void offlineBannerTapInstallsItsDownloadOrToastsWhenTheLinkFails() throws Exception {
		cacheOfflineAds();
		// This is set after caching, so this view's non-incent check gets "1|10" and takes the
		// offline path.
		StandIn.reply("api/check-nonincent", "1|10");
		String apk = StorageUtils.getFilePath(app, "directgame.apk");
		// Registering archive info for the download path makes the downloaded file readable as a
		// package archive.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk, new PackageInfo());
		createAdView();
		adView.loadAd(AlvirixAdView.WidgetSize.SMALL);
		StandIn.waitFor(() -> events.contains("loaded"));
		ImageView banner = (ImageView) adView.getChildAt(0);
		assertEquals(View.VISIBLE, adView.getVisibility());
		// Child 0 is the banner image; a width of 320 shows the small cached banner was picked.
		assertEquals(320, banner.getDrawable().getIntrinsicWidth());

		// Moving the data file for index/chose-linkoffline away makes that request fail. The tap
		// then closes the ad and shows a toast instead of downloading.
		File link = new File(StandIn.DATA, "index/chose-linkoffline");
		File linkReply = new File(StandIn.DATA, "link-reply");
		assertTrue(link.renameTo(linkReply));
		banner.performClick();
		StandIn.waitFor(() -> events.contains("close"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("L\u00e1\u00bb\u2014i k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i"));

		// With the file restored, a tap downloads /files/app.apk once and opens the package
		// installer on it. It stores a pending offer for com.example.direct with session S-OFF,
		// and posts a notification that opens the saved file.
		assertTrue(linkReply.renameTo(link));
		banner.performClick();
		StandIn.waitFor(() -> {
			Intent started = shadowOf(app).peekNextStartedActivity();
			return started != null && "application/vnd.android.package-archive".equals(started.getType());
		});
		assertEquals("S-OFF", OfferStore.getInstance()
				.getPending("com.example.direct").getSessionCode());
		assertEquals(1, StandIn.requests("/files/app.apk").size());
		assertTrue(ShadowToast.showedToast("T\u00e1\u00ba\u00a3i t\u00e1\u00bb\u2021p tin th\u00c3\u00a0nh c\u00c3\u00b4ng"));
		Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals(Uri.fromFile(new File(apk)), shadowOf(done.contentIntent).getSavedIntent().getData());
	}

	@Test
	public void offlineBannersOfTwoSizesLoadTogetherAndAViewNotYetPlacedLoadsAgain() throws Exception {
		cacheOfflineAds();
		StandIn.reply("api/check-nonincent", "1|10");
		// This view is never added to a layout or given a parent view; only adView is placed.
		AlvirixAdView unplaced = new AlvirixAdView(activity);
		unplaced.setEventListener(listener);
		createAdView();
		unplaced.loadAd(AlvirixAdView.WidgetSize.SMALL);
		adView.loadAd(AlvirixAdView.WidgetSize.LARGE);
		StandIn.waitFor(() -> events.contains("loaded"));
		// Only the placed LARGE view reports loaded, and its banner is the 300-wide one.
		assertEquals(300, ((ImageView) adView.getChildAt(0)).getDrawable().getIntrinsicWidth());

		// The unplaced view's first load added no event. Its second load, after setImpressRate(0),
		// reports NO_ADS, so the list holds exactly these two entries.
		unplaced.setImpressRate(0).loadAd(AlvirixAdView.WidgetSize.SMALL);
		StandIn.waitFor(() -> events.size() > 1);
		assertEquals(List.of("loaded", "error NO_ADS"), events);
	}

	@Test
	public void offlineListTapOpensStoreLinkOutsideAndRefusedLinkShowsToast() throws Exception {
		cacheOfflineAds();
		StandIn.reply("api/check-nonincent", "1|10");
		// The reply supplies the store link and session S-2 that the tap is expected to open and
		// record.
		StandIn.reply("index/chose-linkoffline", "<response><status>Success</status>"
				+ "<url_cpa>http://cpa.adserver.example/store/storegame</url_cpa><session_code>S-2</session_code></response>");
		createAdView();
		adView.loadAd(AlvirixAdView.WidgetSize.LIST);
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ListView list = StandIn.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		StandIn.waitFor(() -> list.getAdapter().getCount() == 2);
		// The adapter order is not assumed, so the row for com.example.store is found by package
		// name and the other row is 1 - store.
		int store = "com.example.store".equals(
				((vn.alvirix.util.offers.Offer) list.getAdapter().getItem(0)).getPackageName()) ? 0 : 1;

		// The tap shows a ProgressDialog while the link is fetched and dismisses it before the
		// browser intent starts.
		list.getAdapter().getView(store, null, list).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		StandIn.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertFalse(progress.isShowing());
		assertEquals("http://cpa.adserver.example/store/storegame", shadowOf(app).getNextStartedActivity().getDataString());
		OfferStore offers = OfferStore.getInstance();
		// The tap stores a non-incent record carrying the reply's session code; removing it
		// returns true and leaves none behind.
		assertEquals("S-2", offers.getNonIncent("com.example.store").getSessionCode());
		assertTrue(offers.removeNonIncent(offers.getNonIncent("com.example.store")));
		assertEquals(null, offers.getNonIncent("com.example.store"));

		// A Fail status must show a toast and start no activity.
		StandIn.reply("index/chose-linkoffline", "<response><status>Fail</status></response>");
		list.getAdapter().getView(1 - store, null, list).performClick();
		StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Qu\u00e1\u00ba\u00a3ng c\u00c3\u00a1o"));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void offlineListShowsOnlyProductsNotInstalled() throws Exception {
		cacheOfflineAds();
		StandIn.reply("api/check-nonincent", "1|10");
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.store";
		// com.example.store is marked installed, so the offline list keeps only
		// com.example.direct.
		shadowOf(app.getPackageManager()).installPackage(installed);
		createAdView();
		adView.loadAd(AlvirixAdView.WidgetSize.LIST);
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ListView list = StandIn.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("com.example.direct",
				((vn.alvirix.util.offers.Offer) list.getAdapter().getItem(0)).getPackageName());
	}
}
