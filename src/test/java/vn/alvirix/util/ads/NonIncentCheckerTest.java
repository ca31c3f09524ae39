/*
 * Tests NonIncentChecker's per-size caching of api/check-nonincent replies of the form
 * "flag|minutes". The first check for a size sends its widget_size, and later checks reuse that
 * reply, while another size asks again. A zero-minute reply is not reused, an empty reply counts
 * as not allowed, and without permission to read the network state the check allows without
 * asking.
 */
package vn.alvirix.util.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.alvirix.util.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NonIncentCheckerTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = StandIn.setUp();
	}

	@Test
	public void firstCheckOfASizeAsksLaterOnesReuseTheReply() throws Exception {
		StandIn.reply("api/check-nonincent", "1|10");
		NonIncentChecker checker = new NonIncentChecker(app);
		assertTrue(checker.isNonIncentAllowed(AlvirixAdView.WidgetSize.SMALL));
		StandIn.reply("api/check-nonincent", "0|10");
		// The reply now says "0", but the cached "1" still answers, and only one request has been
		// made.
		assertTrue(checker.isNonIncentAllowed(AlvirixAdView.WidgetSize.SMALL));
		assertEquals(1, StandIn.requests("/api/check-nonincent").size());
		assertEquals("1", StandIn.requests("/api/check-nonincent").get(0).params.get("widget_size"));

		// LARGE has its own cache entry, so it asks again and gets the new "0".
		assertFalse(checker.isNonIncentAllowed(AlvirixAdView.WidgetSize.LARGE));
		assertEquals(2, StandIn.requests("/api/check-nonincent").size());
	}

	@Test
	public void expiredOrEmptyReplyIsInactiveAndOfflineIsAllowed() throws Exception {
		StandIn.reply("api/check-nonincent", "1|0");
		NonIncentChecker checker = new NonIncentChecker(app);
		// With "1|0" the first check is still allowed.
		assertTrue(checker.isNonIncentAllowed(AlvirixAdView.WidgetSize.SMALL));
		StandIn.reply("api/check-nonincent", "");
		// The zero-minute reply is not reused, so this check asks again and the empty reply counts
		// as not allowed.
		assertFalse("a zero-minute reply is asked again", checker.isNonIncentAllowed(AlvirixAdView.WidgetSize.SMALL));

		// Without ACCESS_NETWORK_STATE, the check allows the ad without sending a request, so the
		// count stays at 2.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		assertTrue(checker.isNonIncentAllowed(AlvirixAdView.WidgetSize.LARGE));
		assertEquals(2, StandIn.requests("/api/check-nonincent").size());
	}
}
