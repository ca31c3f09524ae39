/*
 * Sends requests with HttpRequest and checks them from the server side. GET puts parameters in the
 * query and POST puts them in a form body, and both decode to the original values, including a
 * space and '&'. A gzip reply is read as plain text, and an empty reply comes back as "".
 */
package vn.alvirix.util.http;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adserver.StandInAdServer;
import vn.alvirix.util.StandIn;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

	@Before
	public void setUp() throws Exception {
		StandIn.setUp();
	}

	@Test
	public void getSendsQueryAndPostSendsFormBody() throws Exception {
		HttpRequest get = new HttpRequest("http://cpa.example/index/update-install");
		// A space and an '&' check encoding; an unencoded '&' would split the value into two
		// parameters.
		get.addParam("code", "a b");
		assertEquals("1", get.request(HttpRequest.HttpMethod.GET));
		HttpRequest post = new HttpRequest("http://cpa.example/index/update-installwl");
		post.addParam("code", "x&y");
		assertEquals("1", post.post());

		StandInAdServer.Request sent = StandIn.requests("/index/update-install").get(0);
		assertEquals("GET", sent.method);
		assertEquals("cpa.example", sent.host);
		assertEquals("a b", sent.params.get("code"));
		sent = StandIn.requests("/index/update-installwl").get(0);
		assertEquals("POST", sent.method);
		assertEquals("x&y", sent.params.get("code"));
	}

	@Test
	public void gzipReplyIsReadAsTextAndNoContentAsEmpty() throws Exception {
		// This path serves a gzip-compressed body, and post() returns the decompressed text.
		assertEquals("compressed reply", new HttpRequest("http://cpa.example/index/gzip-reply").post());
		StandIn.reply("index/update-install", "");
		assertEquals("", new HttpRequest("http://cpa.example/index/update-install").post());
	}
}
