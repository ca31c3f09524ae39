/*
 * Drives the install-tracking receivers and the campaign launcher under Robolectric, then checks
 * the HTTP requests StandIn records and the "referrer" preferences they leave. Each test seeds
 * state first: offer store entries, manifest metadata or reply bodies. It then triggers a
 * broadcast, a direct onReceive call or an activity launch, and waits until the expected request
 * count or preference flag appears. Fixed sleeps after those waits let work that goes on past the
 * recorded request finish before the next step or assertion.
 */
package vn.alvirix.util.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vn.alvirix.util.StandIn;
import vn.alvirix.util.ads.utils.offline.Product;
import vn.alvirix.util.ads.utils.offline.request.LinkRequest;
import vn.alvirix.util.offers.OfferTicket;
import vn.alvirix.util.offers.storage.OfferStore;
import vn.alvirix.util.referrer.CampaignLauncher;

/** The receivers and the campaign launcher, started as the host app's manifest registers them. */
@RunWith(RobolectricTestRunner.class)
public class InstallTrackingTest {
	private Application app;
	private SharedPreferences referrer;

	@Before
	public void setUp() throws Exception {
		app = StandIn.setUp();
		// The widget id metadata is set before any receiver runs, in every test.
		StandIn.setMetaData("vn.alvirix.util.AdWidgetId", "W42");
		// The referrer assertions read amobicode and posted from these "referrer" preferences.
		referrer = app.getSharedPreferences("referrer", 0);
	}

	/**
	 * The package name and session code both come from linkId, so "41" yields package
	 * com.example.p41 and code code41. The package: URIs and the amobicode assertions below rely
	 * on that pairing.
	 */
	private static OfferTicket ticket(String linkId) {
		Product product = new Product();
		product.setLinkId(linkId);
		product.setPackageName("com.example.p" + linkId);
		product.setActionType(1);
		LinkRequest.LinkResult ticket = new LinkRequest.LinkResult(product);
		ticket.setSessionCode("code" + linkId);
		return ticket;
	}

	@Test
	public void installedPendingOfferAndOfflineLinkAreReported() throws Exception {
		OfferStore store = OfferStore.getInstance();
		store.addPending(ticket("41"));
		// The second ticket goes in as a non-incentivised link rather than a pending offer, so one
		// install of each kind is reported.
		store.addNonIncent((LinkRequest.LinkResult) ticket("42"));
		// Robolectric matches manifest receivers on actions alone, so a package: intent is handed over.
		// The stores are not shared safely between threads: each report ends before the next begins.
		new PackagesReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.p41")));
		StandIn.waitFor(() -> StandIn.requests("/index/update-installwl").size() == 1);
		// The pause lets the first report's bookkeeping finish before the second report starts, as
		// the thread-safety note above requires.
		Thread.sleep(300);
		new PackagesReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.p42")));
		StandIn.waitFor(() -> StandIn.requests("/index/update-installwl").size() == 2);
		Thread.sleep(300);
		// After both reports nothing is left unreported, p41 is gone from pending, and both offers
		// count as successful.
		assertTrue(store.getUnreportedOffers().isEmpty());
		assertEquals(java.util.Set.of("code41", "code42"), StandIn.requests("/index/update-installwl").stream()
				.map(r -> r.params.get("amobicode")).collect(java.util.stream.Collectors.toSet()));
		assertEquals(null, store.getPending("com.example.p41"));
		assertEquals(2, store.getSuccessfulOffers().size());
	}

	@Test
	public void networkBackReportsTrackerCampaignUnreportedOffersAndRefreshesAds() throws Exception {
		OfferStore.getInstance().addUnreported(ticket("43"));
		// One connectivity broadcast must lead to three effects: the tracker campaign post, the
		// report of unreported ticket 43, and a fetch of the offline list.
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		StandIn.waitFor(() -> referrer.getBoolean("posted", false)
				&& OfferStore.getInstance().getUnreportedOffers().isEmpty()
				&& !StandIn.requests("/index/get-listoffline").isEmpty());
		assertEquals("TRACKER-CODE", StandIn.requests("/index/update-install").get(0).params.get("amobicode"));

		// Once posted is true, a second connectivity change must not post again, so update-install
		// stays at one request.
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		Thread.sleep(300);
		assertEquals("posted once", 1, StandIn.requests("/index/update-install").size());
	}

	@Test
	public void referrerIsKeptReportedAndPostedUnlessRefused() throws Exception {
		// With reply "9" the referrer is stored and reported but posted stays false. With the
		// later reply "1" the same broadcast marks it posted, as request index 1 shows.
		StandIn.reply("index/update-install", "9");
		// The referrer extra is URL-encoded, and the stored amobicode "CAMP7" shows that it is
		// decoded and the utm_campaign value taken out.
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_campaign%3DCAMP7");
		app.sendBroadcast(intent);
		StandIn.waitFor(() -> StandIn.requests("/index/update-install").size() == 1);
		Thread.sleep(300);
		assertEquals("CAMP7", referrer.getString("amobicode", null));
		assertFalse(referrer.getBoolean("posted", false));

		StandIn.reply("index/update-install", "1");
		app.sendBroadcast(intent);
		StandIn.waitFor(() -> referrer.getBoolean("posted", false));
		assertEquals("CAMP7", StandIn.requests("/index/update-install").get(1).params.get("amobicode"));
	}

	@Test
	public void campaignLauncherReportsAndStartsTheConfiguredActivity() throws Exception {
		// The ClassLauncher metadata names the activity the launcher must start; plain Activity
		// keeps the check free of any app class.
		StandIn.setMetaData("vn.alvirix.util.campaign.ClassLauncher", Activity.class.getName());
		CampaignLauncher launcher = Robolectric.buildActivity(CampaignLauncher.class).setup().get();
		// The launcher must both start the configured activity and finish itself.
		assertEquals(Activity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		StandIn.waitFor(() -> referrer.getBoolean("posted", false));
		assertEquals("TRACKER-CODE", referrer.getString("amobicode", null));
	}
}
