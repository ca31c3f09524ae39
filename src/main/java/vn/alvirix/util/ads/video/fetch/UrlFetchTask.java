/*
 * Runs on the fetcher's pool and POSTs once to the request's URL; any failure is printed and
 * swallowed, with no retry.
 */
package vn.alvirix.util.ads.video.fetch;

import vn.alvirix.util.http.HttpRequest;

public class UrlFetchTask implements Runnable {
	private FetchRequest request;
	
	public UrlFetchTask(FetchRequest request) {
		this.request = request;
	}

	@Override
	public void run() {
		HttpRequest httpRequest = new HttpRequest(request.getUrl());
		try {
			httpRequest.post();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
