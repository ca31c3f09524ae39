/*
 * Decides for each widget size whether non-incentivised ads may be shown, caching the server's
 * answer in a WidgetPool entry, and picks offline ad content from OfflineAdCache.
 * isNonIncentAllowed reuses one AdsUrlRequest, rebuilt through AdRequestBuilder.buildRequest on
 * each server check, while getAdContent reads only the local cache.
 */
package vn.alvirix.util.ads;

import android.content.Context;
import android.graphics.Bitmap;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.ads.pool.WidgetPool;
import vn.alvirix.util.ads.utils.NetworkUtils;
import vn.alvirix.util.ads.utils.offline.OfflineAdCache;
import vn.alvirix.util.ads.utils.offline.Product;
import vn.alvirix.util.security.AlvirixPreferenceManager;

public class NonIncentChecker {
    
    Context context;
    AlvirixPreferenceManager prefs;
    WidgetPool widgetPool;
    private LoadParam params;
    /**
     * Reused across checks; buildRequest clears its parameters each time, so pairs from the
     * previous check do not carry over.
     */
    private AdRequestBuilder.AdsUrlRequest nonIncentRequest;
    
    public NonIncentChecker(Context context) {
        this.context = context;
        this.params = new LoadParam(context);
        this.prefs = new AlvirixPreferenceManager(context, "vn.alvirix", "nonincent", 1);
        this.widgetPool = new WidgetPool();
        this.nonIncentRequest = new AdRequestBuilder.AdsUrlRequest("http://cpa.adnetwork.example/api/check-nonincent");
    }
    
    /**
     * Returns true when offline or roaming, and false when the pool has no entry for the size.
     * Otherwise the entry is trusted for count minutes after its timestamp: a count of 5 stored at
     * time T serves the cached flag until T + 300000 ms, after which the server is asked again.
     */
    public boolean isNonIncentAllowed(AlvirixAdView.WidgetSize widgetSize) {
        boolean result = true;
        if (NetworkUtils.isConnectedNotRoaming(context)) {
            WidgetPool.Entry entry = widgetPool.findEntry(widgetSize);
            if (entry == null) {
                result = false;
            } else if (entry.getCount() * 60000 + entry.getTimestamp() > System.currentTimeMillis()) {
                result = entry.getActive();
            } else {
                AdsRequest adsRequest = new AdsRequest();
                adsRequest.widgetId = params.getAdWidgetId();
                adsRequest.widgetSize = widgetSize;
                AdRequestBuilder.buildRequest(context, nonIncentRequest, adsRequest, "http://cpa.adnetwork.example/api/check-nonincent");
                String responseStr = null;
                try {
                    responseStr = nonIncentRequest.post();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null or empty reply, including a failed post, marks the size inactive. A reply
                // like "1|10" sets it active with a ten-minute window. A reply without '|' leaves
                // both values as they were, and a non-numeric count keeps the old count.
                if (responseStr == null || "".equals(responseStr)) {
                    entry.setActive(false);
                } else {
                    String[] subStr = responseStr.split("\\|");
                    if (subStr.length > 1) {
                        entry.setActive("1".equals(subStr[0]));
                        try {
                            entry.setCount(Integer.parseInt(subStr[1]));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
                // The timestamp is refreshed after every server check, whatever the reply, so the
                // next call waits out the window before asking again.
                entry.setTimestamp(System.currentTimeMillis());
                result = entry.getActive();
            }
        }
        return result;
    }
    
    /**
     * The product is null when the cache has none for this size. The bitmap stays null unless a
     * banner of the matching size has a cached image, and with several such banners the last one
     * found wins.
     */
    public AdContent getAdContent(AlvirixAdView.WidgetSize widgetSize) {
        Product.Banner.Size size = OfflineAdCache.toBannerSize(widgetSize);
        Product product = OfflineAdCache.getInstance(context).pickProduct(size);
        AdContent result = new AdContent();
        result.setProduct(product);
        if (product != null) {
            for (Product.Banner banner : product.getBanners()) {
                if (banner.getSize() == size) {
                    Bitmap bitmap = OfflineAdCache.getInstance(context).getImageCache().getBitmap(banner.getUrl());
                    if (bitmap != null) {
                        result.setBitmap(bitmap);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Pairs a cached product with its banner image; either may be null.
     */
    public static class AdContent {
        
        private Bitmap bitmap;
        private Product product;
        
        public Bitmap getBitmap() {
            return bitmap;
        }
        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
        public Product getProduct() {
            return product;
        }
        public void setProduct(Product product) {
            this.product = product;
        }
        
    }
}
