/*
 * Loads OfflineAdCache with a campaign list whose banner URLs point at a path that serves nothing.
 * The load must still finish, report installed products through api/check-package, and try to
 * fetch each banner.
 */
package vn.alvirix.util.ads.utils.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.alvirix.util.StandIn;

@RunWith(RobolectricTestRunner.class)
public class OfflineAdCacheTest {

	@Test
	public void loadEndsWhenNoBannerCanBeFetchedAndReportsInstalledProducts() throws Exception {
		Application app = StandIn.setUp();
		String list = new String(Files.readAllBytes(new File(StandIn.DATA, "index/get-listoffline").toPath()), "UTF-8");
		// Only the banner paths are rewritten, so every image fetch fails while the rest of the
		// list is unchanged.
		StandIn.reply("index/get-listoffline", list.replace("/banners/", "/missing/"));
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.direct";
		shadowOf(app.getPackageManager()).installPackage(installed);

		OfflineAdCache.getInstance(app);
		// The check-package request is the signal that loading finished; its list_package names
		// the one installed product.
		StandIn.waitFor(() -> !StandIn.requests("/api/check-package").isEmpty());
		assertEquals("com.example.direct", StandIn.requests("/api/check-package").get(0).params.get("list_package"));
		// Two fetch attempts in total across the two missing banner paths.
		assertEquals(2, StandIn.requests("/missing/b320x50.png").size() + StandIn.requests("/missing/b300x250.png").size());
	}
}
