/*
 * Tests OfferManager's offer wall and its success checks. setUp prepares the manager with a 1.5
 * factor and the "VND" currency, link type 2 and a listener that records each event. showOffers
 * opens a dialog filled from index/get-listcam that leaves out installed packages, and tapping a
 * row fetches its link and stores a pending ticket. checkSuccessOffer confirms clicked pending
 * tickets, sums them with stored successful ones and reports the total.
 */
package vn.alvirix.util.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import vn.alvirix.util.StandIn;
import vn.alvirix.util.offers.storage.OfferStore;

@RunWith(RobolectricTestRunner.class)
public class OfferManagerTest {
	private Application app;
	private Activity activity;
	final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = StandIn.setUp();
		StandIn.setMetaData("vn.alvirix.util.AdWidgetId", "W42");
		// The link type metadata is sent as type_link on the list request.
		StandIn.setMetaData("vn.alvirix.offer.link_type", 2);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		OfferManager.prepare(activity, 1.5f, "VND");
		OfferManager.setOfferEventListener(new OfferManager.OfferEventListener() {
			public void onOffersSuccess(int money) { events.add("success " + money); }
			public void onOfferViewOpen() { events.add("open"); }
			public void onOfferViewClosed() { events.add("closed"); }
			public void onNoOfferLoaded() { events.add("none"); }
			public void onCheckOfferFail(OfferManager.FailCode code) { events.add("fail " + code); }
		});
	}

	private static <T extends View> T find(Dialog dialog, Class<T> type) {
		return StandIn.find(dialog.getWindow().getDecorView(), type);
	}

	@Test
	public void offerWallListsOffersNotInstalledAndTapOpensItsLink() throws Exception {
		PackageInfo owned = new PackageInfo();
		owned.packageName = "com.example.owned";
		shadowOf(app.getPackageManager()).installPackage(owned);
		OfferManager.getInstance(activity).showOffers();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = find(dialog, ListView.class);
		// com.example.owned is installed and reported through check-package, so only one row
		// remains.
		StandIn.waitFor(() -> list.getAdapter().getCount() == 1 && !StandIn.requests("/api/check-package").isEmpty());
		assertEquals("2", StandIn.requests("/index/get-listcam").get(0).params.get("type_link"));
		assertEquals("com.example.owned", StandIn.requests("/api/check-package").get(0).params.get("list_package"));

		View row = list.getAdapter().getView(0, null, list);
		List<String> texts = new ArrayList<>();
		StandIn.collectTexts(row, texts);
		// The row shows the offer name and its amount with a thousands separator and the currency
		// set in prepare.
		assertTrue(texts.toString(), texts.contains("wallgame") && texts.contains("3,000 VND"));
		row.performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The tap shows a separate progress dialog while the link is fetched and dismisses it
		// before the link opens.
		assertTrue(progress != dialog && progress.isShowing());
		StandIn.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertFalse(progress.isShowing());
		assertEquals("http://cpa.adco.example/store/wallgame", shadowOf(app).getNextStartedActivity().getDataString());
		// The tap stores a pending ticket carrying the reply's session code and marks its offer
		// clicked.
		OfferTicket pending = OfferStore.getInstance().getPending("com.example.wall");
		assertEquals("S-WALL", pending.getSessionCode());
		assertTrue(pending.getOffer().isClicked());

		OfferManager.getInstance(activity).hideOffersDialog();
		assertFalse(dialog.isShowing());
		// hideOffersDialog closes the wall without firing any listener event.
		assertTrue("hiding is quiet", events.isEmpty());
	}

	@Test
	public void emptyOrOfflineWallTellsTheHost() throws Exception {
		// An empty response element means no offers, so the host is told through onNoOfferLoaded.
		StandIn.reply("index/get-listcam", "<response></response>");
		OfferManager.getInstance(activity).showOffers();
		StandIn.waitFor(() -> events.contains("none"));

		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		// Without network access, a fresh manager shows an alert and sends no second list request.
		OfferManager.getInstance(Robolectric.buildActivity(Activity.class).setup().get()).showOffers();
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(1, StandIn.requests("/index/get-listcam").size());
	}

	@Test
	public void checkSuccessOfferCollectsSuccessfulAndConfirmsClickedPending() throws Exception {
		// With nothing stored, the check fails with NO_PENDING_OFFER.
		OfferManager.getInstance(activity).checkSuccessOffer();
		StandIn.waitFor(() -> events.contains("fail NO_PENDING_OFFER"));

		// 31 is already successful (2000), 32 is pending and clicked (3000), and 33 is pending but
		// not clicked (5000).
		OfferStore.getInstance().addSuccessful(ticket("31", 2000, false));
		OfferStore.getInstance().addPending(ticket("32", 3000, true));
		OfferStore.getInstance().addPending(ticket("33", 5000, false));
		OfferManager.getInstance(activity).checkSuccessOffer();
		// Only clicked ticket 32 is confirmed, so the total is 2000 + 3000 = 5000. Unclicked
		// ticket 33 stays pending, and the successful list is emptied.
		StandIn.waitFor(() -> events.contains("success 5000"));
		assertEquals("code32", StandIn.requests("/index/confirm-cpa").get(0).params.get("amobicode"));
		assertEquals(1, StandIn.requests("/index/confirm-cpa").size());
		assertEquals(1, OfferStore.getInstance().getPendingOffers().size());
		assertTrue(OfferStore.getInstance().getSuccessfulOffers().isEmpty());
	}

	/**
	 * Builds a ticket whose package is com.example.p plus the link id and whose session code is
	 * "code" plus the link id, so confirm-cpa requests can be matched to tickets.
	 */
	static OfferTicket ticket(String linkId, int money, boolean clicked) {
		Offer offer = new Offer();
		offer.setLinkId(linkId);
		offer.setMoney(money);
		offer.setPackageName("com.example.p" + linkId);
		offer.setActionType(1);
		offer.setClicked(clicked);
		OfferTicket ticket = new OfferTicket(offer);
		ticket.setSessionCode("code" + linkId);
		return ticket;
	}
}
