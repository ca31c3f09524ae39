package vn.alvirix.util;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

import adserver.StandInAdServer;

/**
 * The tests' host: the stand-in ad server on port 80 (stubs/hosts points the SDK's hosts here),
 * the host app's settings and a clean SDK state for each test.
 */
public final class StandIn {
	public static final File DATA = new File("target/adserver-data");
	private static StandInAdServer server;

	/** Lays out the stand-in's replies, starts it once and resets the SDK's singletons; returns the app. */
	public static Application setUp() throws Exception {
		Path source = Paths.get("src/test/resources/adserver");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : files.collect(Collectors.toList())) {
				Path target = DATA.toPath().resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		if (server == null) {
			server = new StandInAdServer(DATA, 80).start();
		}
		server.getRequests().clear();
		for (String singleton : new String[] {"vn.alvirix.util.offers.storage.OfferStore#instance",
				"vn.alvirix.util.ads.utils.offline.OfflineAdCache#instance",
				"vn.alvirix.util.ads.utils.offline.cache.ImageCache#instance",
				"vn.alvirix.util.offers.OfferManager#instance", "vn.alvirix.util.Utils#preferenceManager",
				"vn.alvirix.util.ads.video.AdManager#instance", "vn.alvirix.util.ads.video.AlvirixVideoAd#instance"}) {
			String[] parts = singleton.split("#");
			Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		return app;
	}

	/** The requests that reached the stand-in at this path. */
	public static List<StandInAdServer.Request> requests(String path) {
		return server.getRequests().stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
	}

	/** Replaces a reply of the stand-in for the rest of the test. */
	public static void reply(String path, String body) throws IOException {
		Files.write(new File(DATA, path).toPath(), body.getBytes("UTF-8"));
	}

	/** A <meta-data> entry of the host app's manifest. */
	public static void setMetaData(String key, Object value) {
		Application app = RuntimeEnvironment.getApplication();
		android.content.pm.ApplicationInfo info =
				shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		if (info.metaData == null) {
			info.metaData = new Bundle();
		}
		if (value instanceof Integer) {
			info.metaData.putInt(key, (Integer) value);
		} else {
			info.metaData.putString(key, (String) value);
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	/** The first view of the type in the tree. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts shown in the tree, in order. */
	public static void collectTexts(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private StandIn() {
	}
}
