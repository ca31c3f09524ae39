/*
 * Queues a POST to a URL on a fixed pool of five worker threads; null or empty URLs are dropped,
 * and callers never wait for the result.
 */
package vn.alvirix.util.ads.video.fetch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundFetcher {
	private final ExecutorService executor;
	
	public BackgroundFetcher() {
		executor = Executors.newFixedThreadPool(5);
	}
	
	public void fetch(String url) {
		if(url == null || url.equals("")) return;
		FetchRequest request = new FetchRequest(url);
		executor.submit(new UrlFetchTask(request));
	}
}
