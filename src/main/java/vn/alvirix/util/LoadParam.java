/*
 * Reads the host app's settings from three sources: manifest meta-data loaded once in the
 * constructor, a QPlay preference store opened anew on every read, and a payment store opened on
 * first use and then kept. The named getters are getString or getInt with fixed keys under the
 * vn.alvirix.util prefix. A store that fails its checksum reads as null through getQPlayValue and
 * getPaymentContentLevel2.
 */
package vn.alvirix.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import vn.alvirix.util.security.InvalidChecksumException;
import vn.alvirix.util.security.PaymentPreferenceStore;
import vn.alvirix.util.security.QPlayPreferenceManager;

/**
 * The host app's settings: the <meta-data> of its manifest, the QPlay login store and the payment
 * content store. An absent key reads as null, or 0 for an int.
 */
public class LoadParam {
	private Context context;
	private Bundle metaData;
	private PaymentPreferenceStore paymentStore;

	public LoadParam(Context context) {
		this.context = context;
		// The host's own package is looked up with GET_META_DATA so the application info carries
		// its meta-data bundle.
		try {
			metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure metaData stays null, so every later getString returns null and every
			// getInt returns 0.
			e.printStackTrace();
		}
	}

	/** A number given as a value reads as its text. */
	public String getString(String key) {
		// Bundle.get accepts a value of any type, so an int entry 42 comes back as the text "42"
		// rather than null.
		Object value = metaData != null ? metaData.get(key) : null;
		return value != null ? value.toString() : null;
	}

	public int getInt(String key) {
		// Bundle.getInt gives 0 both for a missing key and for a value of another type, so 0
		// cannot be told apart from absent.
		return metaData != null ? metaData.getInt(key) : 0;
	}

	public String getAdWidgetId() {
		return getString("vn.alvirix.util.AdWidgetId");
	}

	public String getPartnerName() {
		return getString("vn.alvirix.util.PartnerName");
	}

	public String getItemProductID() {
		return getString("vn.alvirix.util.ItemProductID");
	}

	public String getChannelID() {
		return getString("vn.alvirix.util.ChannelID");
	}

	public int getQplayAdsCategory() {
		return getInt("vn.alvirix.util.QplayAdsCategory");
	}

	public String getAdsClassLauncher() {
		return getString("vn.alvirix.util.AdsLauncher.ClassLauncher");
	}

	public String getAdsLauncherBackground() {
		return getString("vn.alvirix.util.AdsLauncher.Background");
	}

	public int getLauncherAdsXPosition() {
		return getInt("vn.alvirix.util.AdsLauncher.AdsXPosition");
	}

	public int getLauncherAdsYPosition() {
		return getInt("vn.alvirix.util.AdsLauncher.AdsYPosition");
	}

	public int getLauncherButtonXPosition() {
		return getInt("vn.alvirix.util.AdsLauncher.ButtonXPosition");
	}

	public int getLauncherButtonYPosition() {
		return getInt("vn.alvirix.util.AdsLauncher.ButtonYPosition");
	}

	public String getYocityName() {
		return getQPlayValue(QPlayPreferenceManager.USERNAME_KEY);
	}

	public String getVirtualName() {
		return getQPlayValue(QPlayPreferenceManager.VIRTUAL_NAME_KEY);
	}

	public String getUserPhoneNumber() {
		return getQPlayValue(QPlayPreferenceManager.PHONE_NUMBER_KEY);
	}

	private String getQPlayValue(String key) {
		try {
			// A new manager is created for each read, so each value reflects the store as it is
			// now.
			return QPlayPreferenceManager.create(context).getStringValue(key, null);
		} catch (InvalidChecksumException e) {
			return null;
		}
	}

	public String getPaymentContentLevel1() {
		return getPaymentStore().getPaymentContent();
	}

	public String getPaymentContentLevel2() {
		try {
			// Unlike level 1, this reads a raw key with a null default and turns a checksum
			// failure into null.
			return getPaymentStore().getValue("payment_content_level2", null);
		} catch (InvalidChecksumException e) {
			return null;
		}
	}

	public String getUniqueID() {
		return getPaymentStore().getDeviceId();
	}

	/** Opened on first use: the store itself reads a LoadParam. */
	private PaymentPreferenceStore getPaymentStore() {
		if (paymentStore == null) {
			paymentStore = new PaymentPreferenceStore(context);
		}
		return paymentStore;
	}
}
