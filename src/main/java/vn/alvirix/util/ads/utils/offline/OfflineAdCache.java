/*
 * Keeps a list of offline ad products in memory and on disk, refreshing it from an ad server once
 * the update interval has passed and otherwise re-reading the saved XML file. getInstance returns
 * a shared instance and calls refresh, which runs LoadTask in the background: it either fetches
 * and saves the XML or loads it from disk, parses campaigns into Product objects, queues their
 * banner images in ImageCache and waits until one is cached. After loading, packages of installed
 * products are sent to OfferService.checkPackagesOnServer. pickProduct filters by banner size and
 * installed state, picks one product by weight, and returns it only if a banner of that size is
 * cached.
 */
package vn.alvirix.util.ads.utils.offline;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.Utils;
import vn.alvirix.util.Utils.WeightedItem;
import vn.alvirix.util.ads.AdRequestBuilder;
import vn.alvirix.util.ads.AdsRequest;
import vn.alvirix.util.ads.AlvirixAdView;
import vn.alvirix.util.ads.utils.FileHelper;
import vn.alvirix.util.ads.utils.NetworkUtils;
import vn.alvirix.util.ads.utils.offline.Product.Banner;
import vn.alvirix.util.ads.utils.offline.Product.Banner.Size;
import vn.alvirix.util.ads.utils.offline.cache.ImageCache;
import vn.alvirix.util.offers.OfferService;
import vn.alvirix.util.offers.download.BaseAsyncTask;
import vn.alvirix.util.offers.common.xml.XmlUtils;
import vn.alvirix.util.offers.helpers.ApkHelper;
import vn.alvirix.util.security.AlvirixPreferenceManager;
import vn.alvirix.util.security.InvalidChecksumException;

public class OfflineAdCache {
	private static OfflineAdCache instance;
	/**
	 * Written by LoadTask on a background thread and read by pickProduct; null when parsing or
	 * reading the saved file fails.
	 */
	private ArrayList<Product> products;
	private Context context;
	private ImageCache cache;
	private OfferDialog callback;
	LoadParam loadParam;
	private AlvirixPreferenceManager preferences;
	/**
	 * Guards refresh so that only one LoadTask runs at a time; it is cleared in onPostExecute.
	 */
	private boolean loading;

	/**
	 * Static, in milliseconds, with a default of 30 minutes (1,800,000 ms); it is overwritten from
	 * preferences and from the server's period_time.
	 */
	private static int interval = 30 * 60 * 1000;
	/**
	 * Zero means the time is not known yet, so shouldUpdate reads the saved last_update string.
	 */
	private long lastUpdate = 0;
	private AdRequestBuilder.QueryParams queryParams;
	private boolean enabled = true;

	/**
	 * Directory passed to FileHelper; its "links" file holds the raw server XML that
	 * loadCachedProducts re-parses.
	 */
	private static final String offlineDir = File.separator + "data"
			+ File.separator + "alvirix" + File.separator + "offline"
			+ File.separator;

	public OfflineAdCache(Context ctx) {
		context = ctx;
		preferences = new AlvirixPreferenceManager(ctx, "alvirix/offline",
				"listBanner", 1);
		loadParam = new LoadParam(ctx);
		queryParams = new AdRequestBuilder.QueryParams();
		cache = ImageCache.getInstance(ctx);
		this.loading = false;

		// A saved interval replaces the static default; on a checksum failure the default is kept.
		try {
			// check if there is saved interval
			interval = preferences.getIntValue("interval", interval);
		} catch (InvalidChecksumException e) {
			e.printStackTrace();
		}
	}

	public static OfflineAdCache getInstance(Context ctx) {
		if (instance == null) {
			instance = new OfflineAdCache(ctx);
		} else {
			// A call with a different context moves the shared instance to that context and drops
			// the callback.
			if (!instance.context.equals(ctx)) {
				instance.context = ctx;
				instance.callback = null;
			}
		}

		// Every call starts a refresh unless one is already running, including the call made
		// inside pickProduct.
		instance.refresh();

		return instance;
	}

	private boolean shouldUpdate() {
		if (!NetworkUtils.isConnectedNotRoaming(context) || !enabled) {
			return false;
		}

		// A value that fails to parse leaves lastUpdate at 0, which makes an update due.
		if (lastUpdate == 0) {
			String lastUpdateStr;
			try {
				lastUpdateStr = preferences.getStringValue("last_update", "0");
			} catch (InvalidChecksumException e) {
				lastUpdateStr = "0";
				e.printStackTrace();
			}
			try {
				lastUpdate = Long.parseLong(lastUpdateStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Example: with the default interval, an update 10 minutes ago gives 600,000 < 1,800,000,
		// so false; with lastUpdate 0 the difference is the whole current time, so true.
		return (System.currentTimeMillis() - lastUpdate) >= interval;
	}

	protected ArrayList<Product> loadCachedProducts() {
		final ArrayList<Product> products = new ArrayList<Product>();
		StringBuilder sb = new StringBuilder();
		try {
			File f = FileHelper.createFile(offlineDir, "links");
			FileInputStream fileInputStream = new FileInputStream(f);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(fileInputStream, Charset
							.forName("UTF-8")));

			String line;

			// Lines are joined without separators, which is enough for the XML parser; any
			// exception makes the method return null.
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
			}

			bufferedReader.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return parseProducts(sb.toString());
	}

	public void refresh() {
		if (!loading) {
			loading = true;
			// shouldUpdate is evaluated on the calling thread before the task starts.
			new LoadTask().execute(shouldUpdate());
		}
	}

	private class LoadTask extends BaseAsyncTask<Boolean, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {

			// With no argument the task fetches from the server.
			boolean doUpdate = params.length > 0 ? params[0] : true;
			if (doUpdate) {
				products = fetchProducts();
			} else {
				products = loadCachedProducts();
			}

			// Resetting last_update makes the next refresh fetch from the server again.
			if (products == null || products.size() == 0) {
				// no cached & no result from server
				lastUpdate = 0;
				preferences.saveValue("last_update", lastUpdate + "");
			}
			// This blocks the background thread until a banner is cached or no download is left.
			cacheBanners(products);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			loading = false;
			// loading is cleared before this early return, so a later refresh can start.
			if (products == null || products.size() == 0) {
				return;
			}
			// load installed check
			ArrayList<String> toCheck = new ArrayList<String>();
			ApkHelper apkHelper = new ApkHelper(context);
			for (Product p : products) {

				String pname = p.getPackageName();
				if (apkHelper.isInstalled(pname)) {
					toCheck.add(pname);
				}

			}

			if (toCheck.size() > 0) {
				OfferService.checkPackagesOnServer(context, toCheck);
			}

			super.onPostExecute(result);
		}
	}

	private ArrayList<Product> fetchProducts() {

		ArrayList<Product> products = new ArrayList<Product>();
		AdsRequest ad = new AdsRequest();
		ad.widgetId = loadParam.getAdWidgetId();
		// buildRequest fills queryParams, from which the POST URL is then built.
		AdRequestBuilder.buildRequest(context, queryParams, ad,
				"http://cpa.adserver.example/index/get-listoffline");
		String result = NetworkUtils.sendPost(queryParams.buildUrl());
		products = parseProducts(result);

		// The update time is recorded only when products were parsed and the XML was saved;
		// otherwise shouldUpdate stays true.
		if (products != null && products.size() > 0 && saveLinks(result)) {
			lastUpdate = System.currentTimeMillis();
			preferences.saveValue("last_update", lastUpdate + "");
		}

		return products;
	}

	/**
	 * Returns null if the XML does not parse; otherwise a list, which may be empty.
	 */
	private ArrayList<Product> parseProducts(String raw) {
		ArrayList<Product> prods = null;
		Document doc = XmlUtils.parseDocument(raw);
		if (doc == null) {
			return prods;
		}
		NodeList children = doc.getElementsByTagName("campaign");

		if (children != null) {
			// get the update iterval from server
			try {
				// period_time is in minutes: 15 becomes 900,000 ms and is saved. A non-numeric
				// value leaves the static interval unchanged.
				interval = Integer.parseInt(XmlUtils.getElementText(
						doc.getDocumentElement(), "period_time"));
				interval = interval * 60 * 1000; // get minutes convert to ms
				preferences.saveValue("interval", interval);
			} catch (NumberFormatException e) {
			}

			prods = new ArrayList<Product>();
			for (int i = 0; i < children.getLength(); i++) {

				try {
					Element e = (Element) children.item(i);
					Product b = new Product();

					b.setCampaignName(XmlUtils.getElementText(e, "name_cam"));
					b.setLinkId(XmlUtils.getElementText(e, "id_link"));
					b.setName(XmlUtils.getElementText(e, "name_link"));
					b.setIconUrl(XmlUtils.getElementText(e, "icon_url"));
					b.setDescription(XmlUtils.getElementText(e, "description"));
					b.setActionType(Integer.parseInt(XmlUtils.getElementText(e,
							"type_action")));
					// type_link is 1-based in the XML and is stored 0-based, so 1 becomes 0.
					b.setLinkType(Integer.parseInt(XmlUtils.getElementText(e,
							"type_link")) - 1);
					b.setPointValue(Integer.parseInt(XmlUtils.getElementText(e,
							"alvirix_value")));
					b.setMoney(Integer.parseInt(XmlUtils
							.getElementText(e, "money")));
					b.setCurrency(XmlUtils.getElementText(e, "currency"));
					b.setPackageName(XmlUtils.getElementText(e, "package"));
					b.setFileSize(Integer.parseInt(XmlUtils.getElementText(e,
							"file_size")));
					b.setContent(XmlUtils.getElementText(e, "content"));
					// The clicked flag is true only when is_library is exactly "1".
					b.setClicked("1".equals(XmlUtils.getElementText(e,
							"is_library")));

					NodeList banners = e.getElementsByTagName("banner");
					if (banners != null) {

						for (int k = 0; k < banners.getLength(); k++) {
							Element nb = (Element) banners.item(k);
							Banner bnr = new Banner();
							bnr.setUrl(XmlUtils.getElementText(nb, "url"));
							bnr.setSize(Integer.parseInt(XmlUtils
									.getElementText(nb, "width")), Integer
									.parseInt(XmlUtils.getElementText(nb,
											"height")));
							b.addBanner(bnr);
						}

					}

					prods.add(b);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return prods;
	}

	private boolean saveLinks(String raw) {
		boolean valid = false;
		try {
			// The file is replaced with the raw XML; any exception makes the method return false.
			File f = FileHelper.recreateFile(offlineDir, "links");
			FileWriter fstream = new FileWriter(f, false);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(raw);
			out.close();

			valid = true;
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return valid;
	}

	private void cacheBanners(ArrayList<Product> products) {
		if (products == null || products.size() == 0) {
			return;
		}
		// count never changes in this loop, so each product queues only its first banner and then
		// breaks; products with no banners are skipped.
		int count = 1;
		for (Product product : products) {
			ArrayList<Banner> bnrs = product.getBanners();

			// queue the first banner of every product before the others
			for (Banner b : bnrs) {
				if (count == 1) {
					if (!cache.isCached(b.getUrl())) {
						cache.requestDownload(b.getUrl());
					}
					break;
				}
			}
		}
		for (Product product : products) {
			ArrayList<Banner> bnrs = product.getBanners();
			// Second pass: the per-product counter skips the first banner, already queued above,
			// and queues the rest.
			count = 0;
			for (Banner b : bnrs) {
				count++;
				if (count == 1) {
					continue;
				}
				if (!cache.isCached(b.getUrl())) {
					cache.requestDownload(b.getUrl());
				}
			}
		}

		// block until at least one banner is cached or no download is left
		synchronized (this) {
			// Polls every 500 ms; an interrupt is printed and the loop goes on.
			while (cache.getCachedCount() == 0 && cache.isDownloading()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public ImageCache getImageCache() {
		return cache;
	}

	/**
	 * Returns null for a null size, for an empty product list, when no product is picked, or when
	 * the picked product has no cached banner of size s.
	 */
	public Product pickProduct(Size s) {
		Product p = null;
		if (s == null) {
			return p;
		}
		if (products == null || products.size() == 0) {
			// Falls back to the saved file when the background load has not filled the list.
			products = loadCachedProducts();
		}
		if (products != null) {

			for (Product pro : products) {
				Log.e("AlvirixAdsLib", "product:" + pro.toString());
			}
			// keep products supporting this size, then drop installed ones
			ApkHelper apkHelper = new ApkHelper(context);
			List<Product> candidates = apkHelper.filterByType(products, s);
			for (Product pro : candidates) {
				Log.w("AlvirixAdsLib", "suported product:" + pro.toString());
			}
			candidates = apkHelper.removeInstalled(candidates);
			for (Product pro : candidates) {
				Log.w("AlvirixAdsLib", "non-installed product:" + pro.toString());
			}
			// pick
			ArrayList<WeightedItem> weightedItems = new ArrayList<WeightedItem>();
			// Product must be a subtype of WeightedItem for this addAll to compile; the
			// candidates' weights drive the random pick.
			weightedItems.addAll(candidates);

			p = (Product) Utils.getWeightedRandomItem(weightedItems);
			Log.e("AlvirixAdsLib", "random product:" + p);
			if (p == null) {
				return null;
			}

			// check for banner matching the current size
			ArrayList<Banner> bs = p.getBanners();

			for (Banner b : bs) {
				if (b.getSize() == s) {
					// Calling getInstance here also starts a refresh when none is running.
					if (OfflineAdCache.getInstance(context).getImageCache()
							.isCached(b.getUrl())) {
						return p;
					}
				}
			}
			// No other candidate is tried when the picked product has no cached banner of size s.
			return null;
		}

		return p;
	}

	/**
	 * Convert a widget size to banner size
	 */
	public static Size toBannerSize(AlvirixAdView.WidgetSize ws) {
		Size s = null;
		// Any other widget size yields null, which pickProduct turns into a null result.
		switch (ws) {
		case FULL_SCREEN:
			s = Size.B720x1280;
			break;
		case LARGE:
			s = Size.B300x250;
			break;
		case SMALL:
			s = Size.B320x50;
			break;
		default:
			break;
		}
		return s;
	}

}
