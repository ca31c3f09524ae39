/*
 * Fetches a URL over HttpURLConnection and decodes the body with BitmapFactory, with no caching
 * between calls.
 */
package vn.alvirix.util.offers.internal.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {
	public ImageLoader(Context context) {
	}

	/** The bitmap at the URL, or null when it cannot be fetched or decoded. */
	public Bitmap downloadBitmap(String url) {
		if (url == null) {
			return null;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// The 30-second connect and read timeouts limit how long a background icon task can
			// block.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			InputStream input = connection.getInputStream();
			try {
				// decodeStream returns null for data it cannot decode, and the finally block
				// closes the stream in that case too.
				return BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
		} catch (Exception e) {
			// A malformed URL, a connection failure or an error status, on which getInputStream
			// throws, all come back as null.
			e.printStackTrace();
			return null;
		}
	}
}
