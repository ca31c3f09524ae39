/*
 * Checks that AdRequestBuilder fills a QueryParams with the host's manifest metadata, the saved
 * QPlay user name and device details, and signs them with a hash. setUp registers the metadata
 * before each test. The test builds the URL, parses its query back into a map with the query
 * helper, then compares each field. Finally it recomputes the MD5 over the same fields joined by
 * "+" and compares it with the hash parameter.
 */
package vn.alvirix.util.ads;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import vn.alvirix.util.StandIn;
import vn.alvirix.util.security.QPlayPreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class AdRequestBuilderTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = StandIn.setUp();
		StandIn.setMetaData("vn.alvirix.util.AdWidgetId", "W42");
		StandIn.setMetaData("vn.alvirix.util.PartnerName", "partner");
		StandIn.setMetaData("vn.alvirix.util.ItemProductID", "P1");
		StandIn.setMetaData("vn.alvirix.util.ChannelID", "C1");
		StandIn.setMetaData("util.param.distributor_id", 7);
	}

	/**
	 * Takes the text after the first '?' (or the whole string when there is none, since indexOf
	 * gives -1), splits it on '&', splits each pair at its first '=' only, and URL-decodes the
	 * value. Each pair must contain '=', or kv[1] is out of range. The LinkedHashMap keeps
	 * parameter order, and a repeated name keeps its last value.
	 */
	static Map<String, String> query(String url) throws Exception {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		return params;
	}

	@Test
	public void requestCarriesHostSettingsQPlayNameAndHash() throws Exception {
		// A model name with non-ASCII letters checks that the value survives URL encoding and
		// decoding, and that it enters the hash as UTF-8 bytes.
		ShadowBuild.setModel("\u0110i\u1ec7n tho\u1ea1i");
		QPlayPreferenceManager.create(app).saveValue(QPlayPreferenceManager.USERNAME_KEY, "yocity");
		AdRequestBuilder.QueryParams query = new AdRequestBuilder.QueryParams();
		AdRequestBuilder.buildRequest(app, query, null, "http://cpa.example/index/get-listcam");
		String url = query.buildUrl();

		Map<String, String> p = query(url);
		assertEquals("http://cpa.example/index/get-listcam", url.substring(0, url.indexOf('?')));
		assertEquals("W42", p.get("widget_code"));
		assertEquals("partner", p.get("partner_name"));
		assertEquals("P1", p.get("product_id"));
		assertEquals("C1", p.get("channel_id"));
		assertEquals("7", p.get("distributor_id"));
		assertEquals("yocity", p.get("nick_qplay"));
		assertEquals("1", p.get("nick_type"));
		assertEquals("vn.alvirix.util", p.get("package"));
		assertEquals("\u0110i\u1ec7n tho\u1ea1i", p.get("device_model"));
		// The expected hash joins advertising_id, device_model, the widget code, ip_client, the
		// literal "2" and the package with "+", then takes the MD5 of the UTF-8 bytes.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(String.join("+", p.get("advertising_id"),
				p.get("device_model"), "W42", p.get("ip_client"), "2", "vn.alvirix.util").getBytes("UTF-8"));
		// BigInteger(1, ...) reads the digest as a positive number, and %032X pads it to 32
		// upper-case hex digits, so a digest that starts with zero bytes still compares equal.
		assertEquals(String.format("%032X", new BigInteger(1, md5)), p.get("hash"));
	}
}
