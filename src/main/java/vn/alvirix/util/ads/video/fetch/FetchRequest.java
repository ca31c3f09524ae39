/*
 * Holds the URL that an UrlFetchTask posts to, set once at construction.
 */
package vn.alvirix.util.ads.video.fetch;

public class FetchRequest {
	private String url;
	
	public FetchRequest(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
}
