package vn.alvirix.util.ads.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The advertising id from Google Play services. AdRequestBuilder looks this class up by name and
 * sends "" when it fails.
 */
public class AdvertisingIdProvider {

	public static String getAdvertisingId(Context context) throws Exception {
		return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
	}
}
