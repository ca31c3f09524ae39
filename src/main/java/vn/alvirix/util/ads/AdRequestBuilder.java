/*
 * Assembles the query parameters that ad requests carry (device, build, screen, network, location,
 * user nick and game settings) and signs them with a hash parameter. Callers fill a RequestParams
 * target through buildRequest or buildWidgetRequest, which both funnel into addCommonParams. The
 * target is either a QueryParams that renders a GET URL string or an AdsUrlRequest that sends
 * through HttpRequest. Screen size and the derived sizeIndex are static state, measured on first
 * use by initScreenSize and then reused by later requests. The hash has to be computed after the
 * other parameters exist, so it is added in buildUrl and beforeRequest rather than while building.
 */
package vn.alvirix.util.ads;

import android.content.Context;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.utils.NetworkTypeChecker;
import vn.alvirix.util.ads.utils.NetworkUtils;
import vn.alvirix.util.ads.utils.PermissionChecker;
import vn.alvirix.util.http.HttpRequest;

/**
 * Builder for ad request parameters.
 */
public class AdRequestBuilder {

    /**
     * Cached display size in pixels; it is zero until initScreenSize measures it, and that zero is
     * also the signal that measuring is still needed.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Index into widthSteps of the largest step not wider than the screen's shorter side; it stays
     * -1 until initScreenSize runs.
     */
    protected static int sizeIndex = -1;
    public static final int[] widthSteps = {240, 320, 480, 540, 600, 640, 720, 768, 800, 960, 1280};
    protected static final int[] bannerWidths = {240, 320, 480, 540, 600, 640, 720, 768, 800, 960, 1280};
    /**
     * Paired by index with bannerWidths; each height is the width times 5/32, rounded, so 320
     * gives 50 and 240 gives 37.5, rounded to 38.
     */
    protected static final int[] bannerHeights = {38, 50, 75, 84, 94, 100, 113, 120, 125, 150, 200};
    protected static final int[] tabletWidths = {240, 320, 480, 540, 600, 640, 720, 768, 800, 960, 1280};
    /**
     * Each entry is three quarters of the width at the same index in the width arrays, e.g. 640
     * gives 480.
     */
    protected static final int[] heightSteps = {180, 240, 360, 405, 450, 480, 540, 576, 600, 720, 960};
    protected static final int[] phoneWidths = {240, 320, 480, 540, 600, 640, 720, 768, 800, 960, 1280};
    protected static final int[] heightStepsAlt = {180, 240, 360, 405, 450, 480, 540, 576, 600, 720, 960};

    /**
     * Common surface of both request targets, so the static builders can fill either a URL string
     * builder or a live HTTP request in the same way.
     */
    private static interface RequestParams {
        public void setUrl(String url);
        public void addParam(String name, String value);
        public void removeParam(String name);
        public String getParam(String name);
        public void clearParams();
    }

    /**
     * Keeps parameters in insertion order, with duplicate names allowed, and renders them onto
     * baseUrl as a query string; the list is created lazily on the first addParam.
     */
    public static class QueryParams implements RequestParams {

        private String baseUrl;
        private ArrayList<NameValuePair> params;

        @Override
        public void setUrl(String url) {
            baseUrl = url;
        }

        @Override
        public void addParam(String name, String value) {
            if (params == null) {
                params = new ArrayList<NameValuePair>();
            }
            params.add(new BasicNameValuePair(name, value));
        }

        @Override
        public void clearParams() {
            if (params != null) {
                params.clear();
            }
        }

        /**
         * Returns the value of the first pair whose name matches, or null when none matches or the
         * stored value is null.
         */
        @Override
        public String getParam(String name) {
            String result = null;
            for (NameValuePair param : params) {
                if (param.getName() != null && param.getName().equals(name)) {
                    result = param.getValue();
                    break;
                }
            }
            return result;
        }

        /**
         * Removes only the first pair with this name; breaking right after the removal keeps the
         * for-each loop from advancing over the modified list.
         */
        @Override
        public void removeParam(String name) {
            for (NameValuePair param : params) {
                if (param.getName().equals(name)) {
                    params.remove(param);
                    break;
                }
            }
        }
        
        /**
         * Adds the hash first so it covers the final parameters, and because addHash appends one
         * pair, the result carries a '?'. Names are written raw and values URL-encoded as UTF-8,
         * so pairs a=1 and b="x y" give baseUrl + "?a=1&b=x+y". A null value yields "name=" with
         * nothing after it.
         */
        public String buildUrl() {
        	addHash(this);
            String urlModifier = "";
            if (!params.isEmpty()) {
                urlModifier += "?";
                for (NameValuePair param : params) {
                    try {
                        String str;
                        if (param.getValue() != null) {
                            str = param.getName() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
                        } else {
                            str = param.getName() + "=";
                        }
                        // Once the leading '?' is in place, the string is longer than one
                        // character, so every pair after the first is preceded by '&'.
                        if (urlModifier.length() > 1) {
                            urlModifier += "&" + str;
                        } else {
                            urlModifier += str;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            return baseUrl + urlModifier;
        }
    }
    
    /**
     * HttpRequest-backed target: addParam, getParam and clearParams are inherited from
     * HttpRequest, while removeParam works on its params list directly.
     */
    public static class AdsUrlRequest extends HttpRequest implements RequestParams {
       
        public AdsUrlRequest(String baseUrl) {
            super(baseUrl);
        }
        
        @Override
        public void setUrl(String url) {
            super.setUrl(url);
        }

        @Override
        public void removeParam(String name) {
            for (NameValuePair param : params) {
                if (param.getName().equals(name)) {
                    params.remove(param);
                    break;
                }
            }
        }

        /**
         * Recomputes the hash from the current parameters just before the superclass step, so
         * parameters changed after building are still covered.
         */
        @Override
        public void beforeRequest(HttpMethod method) {
            addHash(this);
            super.beforeRequest(method);
        }
        
    }

    /**
     * Measures the display only while screenWidth is not yet positive, so later calls reuse the
     * static values.
     */
    public static final void initScreenSize(Context context) {
        if (screenWidth <= 0) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display dp = windowManager.getDefaultDisplay();
            // Display.getSize exists from API 13; older versions fall back to the separate width
            // and height getters.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point displaySize = new Point();
                dp.getSize(displaySize);
                screenWidth = displaySize.x;
                screenHeight = displaySize.y;
            } else {
                screenWidth = dp.getWidth();
                screenHeight = dp.getHeight();
            }

            // Scans from the widest step down and stops at the first one no wider than the shorter
            // screen side. A 720x1280 screen gives a minimum of 720 and index 6. If even 240 is
            // too wide, the index stays at the last entry.
            sizeIndex = widthSteps.length - 1;
            for (int i = widthSteps.length - 1; i >= 0; --i) {
                if (getMinScreenDimension() >= widthSteps[i]) {
                    sizeIndex = i;
                    break;
                }
            }
        }
    }

    public static int getMinScreenDimension() {
        return Math.min(screenWidth, screenHeight);
    }

    /**
     * Resets the URL and clears the parameters before adding the common set, so one request object
     * can be rebuilt and reused without piling up pairs from an earlier call.
     */
    public static final RequestParams buildRequest(Context context, RequestParams requestParams, AdsRequest adsRequest, String url) {
        requestParams.setUrl(url);
        requestParams.clearParams();
        addCommonParams(requestParams, context, adsRequest);
        return requestParams;
    }

    /**
     * Picks the fullscreen endpoint for FULL_SCREEN and LIST widgets and the regular widget
     * endpoint otherwise. Unlike buildRequest, it does not clear parameters first, so pairs
     * already on the target stay alongside the common ones. adsRequest must be non-null here
     * because its widgetSize is read before anything else.
     */
    protected static final RequestParams buildWidgetRequest(Context context, RequestParams requestParams, AdsRequest adsRequest) {
        if (adsRequest.widgetSize == AlvirixAdView.WidgetSize.FULL_SCREEN || adsRequest.widgetSize == AlvirixAdView.WidgetSize.LIST) {
            requestParams.setUrl("http://cpc.adnetwork.example/index/widget-fullscreen");
        } else {
            requestParams.setUrl("http://cpc.adnetwork.example/index/widget-ad");
        }
        addCommonParams(requestParams, context, adsRequest);
        return requestParams;
    }

    /**
     * Appends the shared parameter set in a fixed order; initScreenSize has to run first because
     * screen_size is read from the static fields it fills.
     */
    private static final void addCommonParams(RequestParams requestParams, Context context, AdsRequest adsRequest) {
        initScreenSize(context);
        LoadParam loadParam = new LoadParam(context);
        requestParams.addParam("version_lib", "2");
        requestParams.addParam("device_type", "1");
        requestParams.addParam("device_model", android.os.Build.MODEL);
        requestParams.addParam("manufacturer", android.os.Build.MANUFACTURER);
        requestParams.addParam("os_version", android.os.Build.VERSION.RELEASE);
        addNickParams(requestParams, loadParam);
        requestParams.addParam("sms_code", loadParam.getPaymentContentLevel1());
        requestParams.addParam("sms_code_2", loadParam.getPaymentContentLevel2());
        
        // add infomation game
        requestParams.addParam("partner_name", loadParam.getPartnerName());
        requestParams.addParam("product_id", loadParam.getItemProductID());
        requestParams.addParam("channel_id", loadParam.getChannelID());
        
        // With a request, widget_size is the enum ordinal plus one, so the first constant sends
        // "1", and widget_code is sent only when set; without a request, the widget code comes
        // from LoadParam.
        if (adsRequest != null) {
            if (adsRequest.widgetSize != null) {
                requestParams.addParam("widget_size", (adsRequest.widgetSize.ordinal() + 1) + "");
            }
            if (adsRequest.widgetId != null) {
                requestParams.addParam("widget_code", adsRequest.widgetId);    
            }
        } else {
            requestParams.addParam("widget_code", loadParam.getAdWidgetId());
        }
        
        requestParams.addParam("widget_type", "1");
        // Height comes first, so a portrait 720x1280 display is sent as "1280x720".
        requestParams.addParam("screen_size", screenHeight + "x" + screenWidth);
        addLocation(requestParams, context);
        requestParams.addParam("session_id", "noId");
        // A positive category from LoadParam takes precedence; otherwise the request's category
        // ordinal is sent as is, zero-based, unlike widget_size.
        if (loadParam.getQplayAdsCategory() > 0) {
            requestParams.addParam("category", loadParam.getQplayAdsCategory() + "");
        } else if (adsRequest != null && adsRequest.category != null) {
            requestParams.addParam("category", adsRequest.category.ordinal() + "");
        }
        // The SIM operator is read only when READ_PHONE_STATE is granted, and a null or empty
        // operator sends "no_net" just as a missing permission does. type_network is added only
        // when connected and not roaming: "2" for Wi-Fi and "1" otherwise.
        if (PermissionChecker.hasPermission(android.Manifest.permission.READ_PHONE_STATE, context)) {
            String simOperator = NetworkUtils.getSimOperator(context);
            if (simOperator != null && ! simOperator.equals("")) {
                requestParams.addParam("net", simOperator);
            } else {
                requestParams.addParam("net", "no_net");
            }
            if (NetworkUtils.isConnectedNotRoaming(context)) {
                if (NetworkTypeChecker.isWifi(context)) {
                    requestParams.addParam("type_network", "2");
                } else {
                    requestParams.addParam("type_network", "1");
                }
            }
        } else {
            requestParams.addParam("net", "no_net");
        }
        
        // The advertising id provider is optional and looked up by name
        String advId="";
        // Class.forName looks up the provider class first; if the lookup or the call throws, the
        // exception is swallowed and advId keeps its initial value.
        try {
            Class.forName("vn.alvirix.util.ads.utils.AdvertisingIdProvider");
            advId = vn.alvirix.util.ads.utils.AdvertisingIdProvider.getAdvertisingId(context);
        } catch (Exception ex){
        }
                
        requestParams.addParam("advertising_id", advId);
        requestParams.addParam("ip_client", NetworkUtils.getLocalIpAddress());
        requestParams.addParam("package", context.getPackageName() + "");
        // Sent as the decimal text of whatever LoadParam.getInt returns for this key.
        int distributorId = loadParam.getInt("util.param.distributor_id");
        requestParams.addParam("distributor_id", distributorId + "");
        requestParams.addParam("user_agent", Utils.getDefaultUserAgentString(context));
    }

    /**
     * Sends at most one nick, trying getYocityName, then getVirtualName, then the user phone
     * number. nick_type records which source was used as 1, 2 or 3, and nothing is added when all
     * three are null.
     */
    private static final void addNickParams(RequestParams requestParams, LoadParam loadParam) {
        String nickName = loadParam.getYocityName();
        if (nickName != null) {
            requestParams.addParam("nick_qplay", nickName);
            requestParams.addParam("nick_type", "1");
        } else {
            nickName = loadParam.getVirtualName();
            if (nickName != null) {
                requestParams.addParam("nick_qplay", nickName);
                requestParams.addParam("nick_type", "2");
            } else {
                nickName = loadParam.getUserPhoneNumber();
                if (nickName != null) {
                    requestParams.addParam("nick_qplay", nickName);
                    requestParams.addParam("nick_type", "3");
                }
            }
        }
    }

    /**
     * Uses the last known fix of the best provider, enabled or not, without asking for a new one,
     * and sends longitude then latitude joined by '+'. Any exception here, such as a denied
     * location permission, is swallowed and leaves the parameter out.
     */
    private static final void addLocation(RequestParams requestParams, Context context) {
        try {
            LocationManager locationManager;
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            String bestProvider = locationManager.getBestProvider(new Criteria(), false);
            Location location = locationManager.getLastKnownLocation(bestProvider);
            if (location != null) {
                requestParams.addParam("location", location.getLongitude() + "+" + location.getLatitude());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops any earlier hash before reading the inputs, so rebuilding never yields two hash pairs.
     * The hash is taken over the current values of eight named parameters, null for any that are
     * absent, so it must run after they are set.
     */
    private static void addHash(RequestParams requestParams) {
        requestParams.removeParam("hash");
        String hash = Utils.getAlvirixHashCode(requestParams.getParam("amobicode"),
                requestParams.getParam("advertising_id"),
                requestParams.getParam("device_model"),
                requestParams.getParam("widget_code"),
                requestParams.getParam("ip_client"),
                requestParams.getParam("version_lib"),
                requestParams.getParam("package"),
                requestParams.getParam("list_package"));
        requestParams.addParam("hash", hash);
    }
}
