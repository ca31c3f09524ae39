/*
 * Shows an ad inside a RelativeLayout: either an online ad page in a WebView, an offline banner
 * image, or a list or full-screen offer view. A load call starts LoadTask. Its background step
 * chooses between online and offline content. Its UI step lays out the chosen view for the
 * requested size, then loads the page or shows the image. A Handler on the view's thread handles
 * the close, error, refresh and resize messages that come from buttons, the page's JavaScript
 * bridge and timers. All these paths share the adLoading and canShowView flags: adLoading blocks
 * overlapping loads, and canShowView stops showing once hide() has run.
 */
package vn.alvirix.util.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Random;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.utils.NetworkUtils;
import vn.alvirix.util.ads.utils.offline.ListBannerView;
import vn.alvirix.util.ads.utils.offline.OfferDialog;
import vn.alvirix.util.ads.utils.offline.OfflineAdCache;
import vn.alvirix.util.ads.utils.offline.Product;
import vn.alvirix.util.ads.utils.offline.task.LinkOpener;
import vn.alvirix.util.ads.utils.offline.request.LinkRequest;
import vn.alvirix.util.ads.utils.ui.ProgressDialogHolder;
import vn.alvirix.util.ads.utils.ui.ProgressView;
import vn.alvirix.util.offers.OfferManager;
import vn.alvirix.util.offers.OfferTicket;
import vn.alvirix.util.offers.download.BaseAsyncTask;
import vn.alvirix.util.offers.download.DownloadTask;
import vn.alvirix.util.offers.download.NotificationDownloadListener;
import vn.alvirix.util.offers.helpers.ApkHelper;
import vn.alvirix.util.offers.helpers.FontManager;
import vn.alvirix.util.offers.helpers.StorageUtils;
import vn.alvirix.util.offers.internal.imagecache.ImageLoader;
import vn.alvirix.util.offers.storage.OfferStore;

/**
 * The view is also the listener for offline link lookups and APK downloads started from a clicked
 * offline banner, so those callbacks come back here.
 */
public class AlvirixAdView extends RelativeLayout implements ListBannerView.LoadListener,
        LinkOpener.LinkListener, DownloadTask.DownloadListener{

	public static final String VERSION_STRING = "1.01";
	public static final int VERSION_CODE = 2;
    /**
     * Entrance effects for the ad; the text field is what fromString compares against.
     */
    public static enum AnimationType {NONE("NONE"), SCALE("SCALE"), ALPHA("ALPHA");
        private String text;
        private AnimationType (String text) {
            this.text = text;
        }

        /**
         * The lookup ignores case, so "scale" or "Scale" both give SCALE. Null or unmatched text
         * gives null, which loadAd(WidgetSize) replaces with ALPHA.
         */
        public static AnimationType fromString(String text) {
            if (text != null) {
                for (AnimationType type : AnimationType.values()) {
                    if (text.equalsIgnoreCase(type.text)) {
                        return type;
                    }
                }
            }
            return null;
        }
    }
    /**
     * True while a load is in progress; loadWithSize drops new requests while it is set. Every way
     * a load can end must clear it, or later loads are blocked.
     */
    protected boolean adLoading;
    /**
     * Pixel size of the last banner or large layout; it also gives the pivot of the scale
     * animation.
     */
    private int adWidth = 0;
    private int adHeight = 0;
    /**
     * Created on the constructing thread, so its messages run there. JavaScript bridge calls and
     * click handlers route view changes through it, and every message first clears adLoading.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            adLoading = false;
            switch (msg.what) {
                // Plain hide with no listener callback.
                case 1:
                    hide();
                    break;
                // close button or offer view closed
                case 2:
                    if (eventListener != null) {
                        eventListener.onAdViewClose();
                    }
                    hide();
                    break;
                // error reported by the web page
                case 3:
                    hide();
                    if (eventListener != null) {
                        eventListener.onLoadAdError((AdEventInterface.ErrorCode)msg.obj);
                    }
                    break;
                // Closes only when hideAfterClick is set, and then notifies the listener the same
                // way a close does.
                case 4:
                    if (hideAfterClick) {
                        if (eventListener != null) {
                            eventListener.onAdViewClose();
                        }
                        hide();
                    }
                    break;
                // scheduled refresh
                case 100:
                    // Refresh runs only while the view is on screen; otherwise the chain of
                    // refresh messages ends here. The next message is queued after hide(), because
                    // hide() calls stopRefresh() and would remove it.
                    if (isShown()) {
                        hide();
                        loadWithSize(request.widgetSize, AnimationType.ALPHA, true);
                        handler.sendEmptyMessageDelayed(100, refreshInterval);
                    }
                    break;
                // size change requested by the web page
                case 101:
                    // arg1 is a 1-based index into WidgetSize: 1 SMALL, 2 OLD_LARGE, 3 LIST, 4
                    // FULL_SCREEN, 5 LARGE. Values outside 1..5 are ignored. loadAd(WidgetSize)
                    // then reads the stored animation type.
                    if (msg.arg1 > 0 && msg.arg1 <= WidgetSize.values().length) {
                        hide();
                        request.widgetSize = WidgetSize.values()[msg.arg1 - 1];
                        loadAd(request.widgetSize);
                    }
                default:
                    break;
            }
        }
    };
    private boolean showCloseButton;
    private boolean hideAfterClick;
	private boolean showBorder;
	/**
	 * Width in pixels for the large layout; 0 or less lets the layout work it out from the screen.
	 */
	private int fixedWidth;
	/**
	 * When true, detaching from the window blanks the WebView page.
	 */
	private boolean autoDispose;
    /**
     * Shared request state. Its widgetSize is also what hide() and showAdView() check to choose
     * between this view and fullScreenAd.
     */
    private AdsRequest request;
    private Animation animation;
    /**
     * Milliseconds between refreshes; scheduleRefresh never stores less than 60000.
     */
    private long refreshInterval;
    private Context context;
    private String adContent;
    private WebView webView;
    private ImageView imageView;
    private ViewGroup parentView;
    private LoadTask loadTask;
    /**
     * Cleared by hide() and set again by each new load; results that arrive while it is false are
     * not shown.
     */
    private boolean canShowView;
    private ImageLoader imageLoader;
    private OfferDialog listBanner;
    private FullScreenAd fullScreenAd;
    LoadParam loadParam;
    private LinkOpener.OpenLinkTask offlineProductLoader;
    private ProgressDialogHolder loadingDialog;
    private AdEventInterface eventListener;
    /**
     * Decides whether offline content may be used for a size, and supplies that content.
     */
    private NonIncentChecker offlineSelector;
    private ApkHelper downloadHelper;
    private AdWebViewClient webClient;
    /**
     * Percent chance, 0..100, that an offline load actually shows something.
     */
    private int impressRate;

    public AlvirixAdView(Context context) {
        super(context);
        // isInEditMode is true in the layout editor preview, where WebView and preference setup is
        // skipped.
        if (!this.isInEditMode()) {
            init(context);
        }
    }

    public AlvirixAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!this.isInEditMode()) {
            init(context);
        }
    }

    private void init(Context ctx) {
        this.context = ctx;
        // Screen size is measured here. The layout methods later read AdRequestBuilder's size
        // index and shorter screen side from it.
        AdRequestBuilder.initScreenSize(context);
        FontManager.init();
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialogHolder(context);
            loadingDialog.setTitle("\u00c4\ufffdang x\u00e1\u00bb\u00ad l\u00c3\u00bd th\u00c3\u00b4ng tin...");
            loadingDialog.setDialogEventListener(new DialogListener());
        }
        request = new AdsRequest();
        webView = new WebView(context);
        webClient = new AdWebViewClient(this, webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.setWebViewClient(webClient);
        // Exposes WebInterface to page scripts under this name, so the ad page can report errors
        // and ask for a size change.
        webView.addJavascriptInterface(new WebInterface(context), "AndroidWebInterface");
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // Ad pages bypass the WebView cache; showResult also clears the cache before each online
        // load.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Consuming ACTION_MOVE stops the page from scrolling or panning inside the fixed ad
        // frame, while taps still reach it.
        webView.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        webView.setBackgroundColor(0xFFFFFFFF);
        
        OfflineAdCache.getInstance(context).refresh();
        webView.setLongClickable(false);
        
        imageView = new ImageView(context);
        imageView.setBackgroundColor(0xFFFFFFFF);
        
        request.category = Category.DEFAULT;
        request.widgetSize = WidgetSize.SMALL;
        canShowView = true;
        loadParam = new LoadParam(context);
        // The widget id starts from the stored load parameters; setWidgetId overrides it and
        // resetWidgetId restores it.
        request.widgetId = loadParam.getAdWidgetId();
        this.setVisibility(View.GONE);
        adLoading = false;
        hideAfterClick = true;
        imageView = new ImageView(context);
        offlineSelector = new NonIncentChecker(context);
        // Defaults: every offline load shows (100 percent), border and close button are on, width
        // is derived from the screen, and the page is blanked on detach.
        impressRate = 100;
        showBorder = true;
        showCloseButton = true;
        fixedWidth = 0;
        autoDispose = true;
    }

    /**
     * The configuration setters return this, so calls can be chained before loadAd.
     */
    public AlvirixAdView setBorder(boolean show) {
    	showBorder = show;
    	return this;
    }
    
    public AlvirixAdView setCloseButton(boolean show) {
    	showCloseButton = show;
    	return this;
    }
    
    public AlvirixAdView setFixedWidth(int width) {
    	this.fixedWidth = width;
    	return this;
    }

    public AlvirixAdView setAutoDispose(boolean autoDispose) {
    	this.autoDispose = autoDispose;
    	return this;
    }
    
    /**
     * The progress dialog and any full-screen container attach to this parent instead of the ad
     * view. When no parent is set, layoutFullScreen falls back to this view.
     */
    public void setParentView(ViewGroup parentView) {
        this.parentView = parentView;
        loadingDialog.setParentView(parentView);
        if (fullScreenAd != null) {
            fullScreenAd.setParentView(parentView);
        }
    }

    public AlvirixAdView setHideAfterClick(boolean hide) {
        this.hideAfterClick = hide;
        return this;
    }

    public AlvirixAdView setEventListener(AdEventInterface listener) {
        this.eventListener = listener;
        return this;
    }

    public void setCategory(Category category) {
        request.category = category;
    }

    public AlvirixAdView setWidgetId(String widgetId) {
        request.widgetId = widgetId;
        return this;
    }

    public void scheduleRefresh() {
        this.scheduleRefresh(60000L);
    }

    /**
     * Clamps to at least one minute: 30000 becomes 60000, while 90000 stays 90000. Any pending
     * refresh is removed first, so at most one refresh message is queued.
     */
    public void scheduleRefresh(long interval) {
        refreshInterval = (interval >= 60000) ? interval : 60000;
        if (handler.hasMessages(100)) {
            handler.removeMessages(100);
        }
        handler.sendEmptyMessageDelayed(100, refreshInterval);
    }
    
    public void stopRefresh() {
        if (handler.hasMessages(100)) {
            handler.removeMessages(100);
        }
    }

    /**
     * Clamps to 0..100: -5 becomes 0, and 150 becomes 100.
     */
    public AlvirixAdView setImpressRate(int rate) {
        if (rate < 0) {
            impressRate = 0;
        } else if (rate > 100) {
            impressRate = 100;
        } else {
            impressRate = rate;
        }
        return this;
    }
    
    /**
     * Uses SMALL with a null animation type, so no entrance animation is built.
     */
    public void loadAd() {
    	this.loadWithSize(WidgetSize.SMALL, null, true);
    }

    /**
     * Takes the animation type from stored preferences; a missing or unknown name falls back to
     * ALPHA.
     */
    public void loadAd(WidgetSize widgetSize) {
        LoadParam prefs = new LoadParam(context);
        String animTypeName = prefs.getString("vn.alvirix.util.AdsLauncher.AnimType");
        AnimationType type = AnimationType.fromString(animTypeName);
        if (type == null) {
        	type = AnimationType.ALPHA;
        }
        this.loadWithSize(widgetSize, type, true);
    }

    public void loadAd(WidgetSize widgetSize, AnimationType animType) {
    	this.loadWithSize(widgetSize, animType, true);
    }

    /**
     * Single entry point for loads. The adLoading guard drops calls made while another load runs.
     * A null size keeps the current size. checkNonIncent false is used for retries: it skips the
     * non-incent check in prepareAd, so only a missing connection can make that retry offline.
     */
    private void loadWithSize(WidgetSize size, AnimationType animType, boolean checkNonIncent) {
    	if (!adLoading) {
        	adLoading = true;
	        setVisibility(View.GONE);
	        canShowView = true;
	        if (size != null) {
	        	request.widgetSize = size;
	        }
	        request.animType = animType;
	        request.checkNonIncent = checkNonIncent;
	        loadTask = new LoadTask();
	        loadTask.execute(new AdsRequest[]{request});
        }
    }

    public boolean isCanShowView() {
        return canShowView;
    }

    protected void notifyAdLoaded() {
        if (eventListener != null) {
            eventListener.onAdViewLoaded();
        }
    }

    /**
     * Stops any running load and hides whichever container the current size uses. It then blanks
     * the page, stops the refresh timer and clears canShowView so pending results are not shown. A
     * NullPointerException from the WebView calls is ignored.
     */
    public void hide() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if ((request.widgetSize == WidgetSize.FULL_SCREEN ||
                request.widgetSize == WidgetSize.LIST) && fullScreenAd != null) {
            fullScreenAd.hide();
        } else {
            setVisibility(View.GONE);
        }
        try {
            webView.stopLoading();
            loadUrl("about:blank");
        } catch (NullPointerException e) {
        }
        stopRefresh();
        canShowView = false;
        adLoading = false;
    }

    /**
     * Null urls are ignored.
     */
    protected void loadUrl(String url) {
        Log.i("AlvirixAdsLib", "load url:" + url);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    protected void stopLoading() {
        webView.stopLoading();
    }

    public static enum Category {
        DEFAULT
    };

    /**
     * The declaration order matters, because the page's change() call selects a size by ordinal
     * plus one. getName returns a readable label.
     */
    public static enum WidgetSize {
        SMALL("320x50"),
        OLD_LARGE("320x240"),
        LIST("list banner"),
        FULL_SCREEN("fullscreen"),
        LARGE("300x250");
        private String label;
        private WidgetSize(String name) {
            label = name;
        }
        public String getName() {
            return label;
        }
    };

    /**
     * Result of prepareAd, handed to the UI step. valid false means nothing is shown. offline
     * chooses the image or offer dialog over the WebView. url holds the online page address, and
     * content holds the offline banner.
     */
    private class AdData {
        public boolean valid;
        public AdsRequest request;
        public boolean offline;
        public String url;
        public NonIncentChecker.AdContent content;
    }

    /**
     * Runs prepareAd off the UI thread and showResult on it. A cancellation from hide() goes to
     * finishLoading instead.
     */
    private class LoadTask extends BaseAsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            return prepareAd((AdsRequest[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((AdData) result);
        }

        @Override
        protected void onCancelled(Object result) {
            finishLoading((AdData) result);
        }

        /**
         * offline is true when the non-incent check is requested and allowed for this size, or
         * when there is no non-roaming connection. If hide() already ran or the task was
         * cancelled, nothing is prepared and valid stays false.
         */
        protected AdData prepareAd(AdsRequest... params) {
            AdsRequest request = params[0];
            Log.w("AlvirixAdsLib", "start load ad:" + request.widgetSize);
            AdData result = new AdData();
            result.request = request;
            result.valid = false;
            result.offline = (request.checkNonIncent && offlineSelector.isNonIncentAllowed(request.widgetSize)) ||
            		!NetworkUtils.isConnectedNotRoaming(context);
            if (canShowView && !isCancelled()) {
	            if (!result.offline) {
	                AdRequestBuilder.QueryParams query = new AdRequestBuilder.QueryParams();
	                AdRequestBuilder.buildWidgetRequest(getContext(), query, AlvirixAdView.this.request);
	                adContent = query.buildUrl();
	                result.url = adContent;
	                result.valid = true;
	            } else if (Utils.random.nextInt(100) >= impressRate) {
	        		if (eventListener != null) {
	        			handler.post(new Runnable() {
	        				@Override
	        				public void run() {
	        					eventListener.onLoadAdError(AdEventInterface.ErrorCode.NO_ADS);
	        				}});
	        		}
	            } else {
	                // LIST and FULL_SCREEN get no content here; showResult builds an offer dialog
	                // for them instead.
	                result.valid = true;
	                if (AlvirixAdView.this.request.widgetSize != WidgetSize.LIST &&
	                		AlvirixAdView.this.request.widgetSize != WidgetSize.FULL_SCREEN) {
	                	result.content = offlineSelector.getAdContent(AlvirixAdView.this.request.widgetSize);
	                }
	            }
            }
            return result;
        }
        
        /**
         * A cancelled load only ends the loading state; nothing is shown.
         */
        protected void finishLoading(AdData data) {
            adLoading = false;
        }

        /**
         * Online results lay out the WebView and then load the url. Offline list or full-screen
         * results open the offer dialog. Other offline results show the banner bitmap in
         * imageView.
         */
        protected void showResult(AdData data) {
            if (data == null || !data.valid) {
                adLoading = false;
                return;
            }
            if (!data.offline) {
                Log.i("AlvirixAdsLib", "load online ads");
                // showAd returns false when this view has no layout params yet; the load then ends
                // without showing anything.
                if (showAd(webView, data.request)) {
                    webView.clearCache(true);
                    loadUrl(data.url);
                } else {
                    adLoading = false;
                }
            } else if (data.request.widgetSize == WidgetSize.LIST ||
            		   data.request.widgetSize == WidgetSize.FULL_SCREEN) {
                // The dialog is created even after hide(), but it is shown only while canShowView
                // holds. Its close event and an empty offer list come back through OfferListener.
                listBanner = new OfferDialog(context, new OfferListener());
                listBanner.setTitle("Gi\u00e1\u00bb\u203ai thi\u00e1\u00bb\u2021u s\u00e1\u00ba\u00a3n ph\u00e1\u00ba\u00a9m hay");
                Log.i("AlvirixAdsLib", "show list banner");
                if (canShowView) {
                    listBanner.show();
                }
                adLoading = false;
            } else {
                // Cleared before showAd so that the retry through loadWithSize further down is not
                // dropped by its guard.
                adLoading = false;
                if (showAd(imageView, data.request)) {
                    Bitmap bitmap = data.content.getBitmap();
                    if (bitmap != null) {
                        Log.i("AlvirixAdsLib", "show offline banner");
                        imageView.setImageBitmap(bitmap);
                        imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Product product = data.content.getProduct();
                                // Clicks on a product already marked ready do nothing. Otherwise a
                                // recently downloaded APK is installed directly, a connected
                                // device fetches the product link, and an offline device gets an
                                // alert.
                                if (!product.isReady()) {
                                    if (downloadHelper == null) {
                                        downloadHelper = new ApkHelper(context);
                                    }
                                    if (downloadHelper.isRecentApk(
                                            StorageUtils.getFilePath(context, product.getApkFileName()),
                                            new Date())) {
                                        downloadHelper.install(
                                                StorageUtils.getFilePath(context, product.getApkFileName()));
                                    } else if (NetworkUtils.isConnectedNotRoaming(context)) {
                                        // An open dialog means a link request is already running,
                                        // so repeated taps do not start a second request.
                                        if (!loadingDialog.isShowing()) {
                                            loadingDialog.show();
                                            offlineProductLoader = new LinkOpener.OpenLinkTask(context);
                                            offlineProductLoader.setListener(AlvirixAdView.this);
                                            offlineProductLoader.execute(new Product[]{data.content.getProduct()});
                                        }
                                    } else {
                                        Utils.showNetworkOfflineAlertDialog(context);
                                    }
                                }
                            }
                        });
                        // Posted to run on a later pass of the UI loop, after the image view is
                        // added; it is skipped if hide() ran in between.
                        post(new Runnable(){
                            @Override
                            public void run() {
                                if (canShowView) {
                                    notifyAdLoaded();
                                    showAdView();
                                }
                            }});
                    } else {
                        // No bitmap: retry the same size and animation without the non-incent
                        // check. With a connection, that retry takes the online path.
                        if (NetworkUtils.isConnectedNotRoaming(context)) {
                            loadWithSize(request.widgetSize, request.animType, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Events from the offer dialog. Closing it goes through handler message 2, the same as the
     * close button.
     */
    private class OfferListener implements OfferManager.OfferEventListener {
        @Override
        public void onOfferViewOpen() {
            adLoading = false;
        }

        @Override
        public void onOfferViewClosed() {
            handler.sendEmptyMessage(2);
        }

        @Override
        public void onNoOfferLoaded() {
            // adLoading is cleared first so the retry without the non-incent check is accepted.
            adLoading = false;
            loadWithSize(request.widgetSize, request.animType, false);
        }

        @Override
        public void onCheckOfferFail(OfferManager.FailCode errorCode) {
        }

        @Override
        public void onOffersSuccess(int money) {
        }
    }

    /**
     * Clears previous children, the animation and any full-screen container, then lays out the
     * given view by size. The layout methods return false only when this view has no layout
     * params.
     */
    private boolean showAd(View view, AdsRequest request) {
        removeAllViews();
        animation = null;
        if (fullScreenAd != null) {
            fullScreenAd.close();
            fullScreenAd = null;
        }
        switch (request.widgetSize) {
            case SMALL:
                return layoutBanner(view, request);
            case OLD_LARGE:
                return layoutOldLarge(view, request);
            case LIST:
            case FULL_SCREEN:
                return layoutFullScreen(view, request);
            case LARGE:
                return layoutLarge(view, request);
            default:
                return true;
        }
    }

    /**
     * Banner size comes from AdRequestBuilder's tables for the current screen index. The initial
     * scale fits a 320-wide page: a 480-pixel width gives 480*100/320 = 150 percent.
     */
    private boolean layoutBanner(View view, AdsRequest request) {
        adWidth = AdRequestBuilder.bannerWidths[AdRequestBuilder.sizeIndex];
        adHeight = AdRequestBuilder.bannerHeights[AdRequestBuilder.sizeIndex];
        if (view instanceof WebView) {
            ((WebView)view).setInitialScale(adWidth * 100 / 320);
        }
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            return false;
        }
        lp.width = adWidth;
        lp.height = adHeight;
        setLayoutParams(lp);
        view.setLayoutParams(new RelativeLayout.LayoutParams(adWidth, adHeight));
        if (request.animType == AnimationType.SCALE) {
            animation = new ScaleAnimation(0, 1, 0, 1,
                    adWidth / 2, adHeight / 2);
            animation.setDuration(1000);
        } else if (request.animType == AnimationType.ALPHA) {
            animation = new AlphaAnimation(0, 1);
            animation.setDuration(1500);
        }
        if (animation != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    view.invalidate();
                }
            });
        }
        // A random nonzero id (1..10000) lets the close button align to this view with ALIGN_RIGHT
        // and ALIGN_TOP, so it must be set before addCloseButton.
        view.setId(new Random().nextInt(10000) + 1);
        addView(view);
        // Ratio 0.5 makes the banner's close button half the size used for the larger formats.
        addCloseButton(view, 0.5f);
        return true;
    }

    /**
     * 300x250 format. In portrait, the width is fixedWidth or 95 percent of the banner width: 480
     * gives 456, height 456/300*250 = 380, and initial scale (456+1)*100/300 = 152. In landscape
     * without fixedWidth, the height is 95 percent of the shorter side: 720 gives 684, width
     * 684/250*300 = 820, scale 273.
     */
    private boolean layoutLarge(View view, AdsRequest request) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            return false;
        }
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        setLayoutParams(lp);
        if (context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
        	if (fixedWidth <= 0) {
        		adWidth = (int) (0.95 * AdRequestBuilder.bannerWidths[AdRequestBuilder.sizeIndex]);
        	} else {
        		adWidth = fixedWidth;
        	}
            adHeight = (int) (adWidth / 300f * 250);
            LayoutParams viewLp = new LayoutParams(adWidth, adHeight);
            viewLp.addRule(CENTER_IN_PARENT);
            view.setLayoutParams(viewLp);
            if (view instanceof WebView) {
                ((WebView)view).setInitialScale((adWidth + 1) * 100 / 300);
            }
        } else {
        	if (fixedWidth <= 0) {
	            adHeight = (int) (0.95 * AdRequestBuilder.getMinScreenDimension());
	            adWidth = (int) (adHeight / 250f * 300);
        	} else {
        		adWidth = fixedWidth;
        		adHeight = (int) (adWidth / 300f * 250);
        	}
            LayoutParams viewLp = new LayoutParams(adWidth, adHeight);
            viewLp.addRule(CENTER_IN_PARENT);
            view.setLayoutParams(viewLp);
            if (view instanceof WebView) {
                ((WebView)view).setInitialScale(adWidth * 100 / 300);
            }
        }
        view.setId(new Random().nextInt(10000) + 1);
        if (request.animType == AnimationType.SCALE) {
            animation = new ScaleAnimation(0, 1, 0, 1,
                    adWidth / 2, adHeight / 2);
            animation.setDuration(1500);
        } else if (request.animType == AnimationType.ALPHA) {
            animation = new AlphaAnimation(0, 1);
            animation.setDuration(1500);
        }
        if (animation != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                // Makes the container visible again once the animation ends.
                @Override public void onAnimationEnd(Animation animation) {
                    setVisibility(View.VISIBLE);
                }
            });
        }
        // The border is drawn on this container, whose padding frames the centred ad view.
        addBorder(this);
        addView(view);
        webView.setBackgroundColor(0xffffffff);
        addCloseButton(view, 1);
        return true;
    }

    /**
     * 320x240 format, sized like layoutLarge but without fixedWidth. Portrait: 480 gives 456 by
     * 342, scale 456*100/320 = 142. Landscape: the height is 95 percent of the shorter side, and
     * width = height/240*320.
     */
    private boolean layoutOldLarge(View view, AdsRequest request) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            return false;
        }
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        setLayoutParams(lp);
        ScaleAnimation scaleAnimation;
        if (context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            int viewWidth = (int) (0.95 * AdRequestBuilder.bannerWidths[AdRequestBuilder.sizeIndex]);
            LayoutParams viewLp = new LayoutParams(viewWidth,
                    (int)(viewWidth / 320f * 240));
            viewLp.addRule(CENTER_IN_PARENT);
            view.setLayoutParams(viewLp);
            if (view instanceof WebView) {
                ((WebView)view).setInitialScale(viewLp.width * 100 / 320);
            }
            scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                    viewLp.width / 2, viewLp.height / 2);
        } else {
            int viewHeight = (int) (0.95 * AdRequestBuilder.getMinScreenDimension());
            LayoutParams viewLp = new LayoutParams(
                    (int)(viewHeight / 240f * 320), viewHeight);
            viewLp.addRule(CENTER_IN_PARENT);
            view.setLayoutParams(viewLp);
            if (view instanceof WebView) {
                ((WebView)view).setInitialScale(viewLp.width * 100 / 320);
            }
            scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                    viewLp.width / 2, viewLp.height / 2);
        }
        view.setId(new Random().nextInt(10000) + 1);
        // The scale animation is always built but used only for SCALE; ALPHA replaces it, and any
        // other type leaves no animation.
        scaleAnimation.setDuration(1500);
        if (request.animType == AnimationType.SCALE) {
            animation = scaleAnimation;
        } else if (request.animType == AnimationType.ALPHA) {
            animation = new AlphaAnimation(0, 1);
            animation.setDuration(1500);
        }
        addBorder(this);
        addView(view);
        addCloseButton(view, 1);
        if (animation != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {          
                }

                @Override
                public void onAnimationRepeat(Animation animation){
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
        }
        return true;
    }

    /**
     * Full-screen and list sizes: this view fills its parent, and the ad goes into a FullScreenAd
     * attached to parentView, or to this view when none is set. showAd always clears fullScreenAd
     * first, so a call through it builds a new container.
     */
    @SuppressLint("NewApi")
	private boolean layoutFullScreen(View view, AdsRequest request) {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        int displayWidth = 0;
        int displayHeight = 0;
        // Display.getSize exists from API 13; older versions use the deprecated width and height
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point point = new Point();
            display.getSize(point);
            displayWidth = point.x;
            displayHeight = point.y;
        } else {
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();
        }

        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            return false;
        }
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;
        setLayoutParams(lp);
        if (fullScreenAd == null) {
            fullScreenAd = new FullScreenAd(context);
            if (parentView != null) {
                fullScreenAd.setParentView(parentView);
            } else {
                fullScreenAd.setParentView(this);
            }
            LayoutParams viewLp = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            viewLp.addRule(CENTER_IN_PARENT);
            view.setLayoutParams(viewLp);
            // The page is scaled to a 768-wide layout by the shorter screen side: 720 gives
            // 720*100/768 = 93 percent.
            if (view instanceof WebView) {
                ((WebView)view).setInitialScale(
                    AdRequestBuilder.getMinScreenDimension() * 100 / 768);
            }
            view.setId(new Random().nextInt(10000) + 1);
            addBorder(fullScreenAd);
            if (request.animType == AnimationType.SCALE) {
                animation = new ScaleAnimation(0, 1, 0, 1,
                        displayWidth / 2, displayHeight / 2);
                animation.setDuration(1500);
            } else if (request.animType == AnimationType.ALPHA) {
                animation = new AlphaAnimation(0, 1);
                animation.setDuration(1000);
            }
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {
                        view.invalidate();
                    }
                });
            }
            fullScreenAd.attachView(view);
            // The close button goes into the same full-screen container, so it can align with the
            // ad view's id there.
            addCloseButtonTo(view, fullScreenAd, 1);
        }
        return true;
    }

    private void addCloseButton(View view, float ratio) {
    	addCloseButtonTo(view, null, ratio);
    }

    /**
     * When enabled, places a close button at the ad view's top-right corner, in target when given
     * or in this view otherwise. Its scale is the shorter screen side over 480, times ratio: 720
     * with 0.5 gives 0.75. Without close images it falls back to a bold X on a white rounded box.
     * A click sends message 2, which notifies onAdViewClose and hides.
     */
    @SuppressLint("NewApi")
	private void addCloseButtonTo(View view, FullScreenAd target, float ratio) {
    	if (showCloseButton) {
	        float scaleRatio = (AdRequestBuilder.getMinScreenDimension() / 480f) * ratio;
	        Drawable background = this.loadCloseDrawable(scaleRatio);
	        View closeButton;
            if (background != null) {
                closeButton = new ImageView(context);
                ((ImageView)closeButton).
                        setImageDrawable(background);
            } else {
                closeButton = new TextView(context);
                
                ((TextView)closeButton).setTextColor(Color.BLACK);
    			((TextView)closeButton).setTextSize(15 * scaleRatio);
    			((TextView)closeButton).setTextScaleX(2f);
    			((TextView)closeButton).setText("X");
    			((TextView)closeButton).setText(Html.fromHtml("<b>X</b>"));
    			GradientDrawable rectangle = new GradientDrawable();
    			rectangle.setCornerRadius(5 * scaleRatio);
                rectangle.setColor(0xffffffff);
    			rectangle.setStroke(FontManager.dp(2), Color.BLACK);
    			// setBackground exists only from API 16, so older versions use
    			// setBackgroundDrawable.
    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	    			((TextView)closeButton).setBackgroundDrawable(rectangle);
	    		} else {
	    			((TextView)closeButton).setBackground(rectangle);
	    		}
            }
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    handler.sendEmptyMessage(2);
                }});
            LayoutParams closeLp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            closeLp.addRule(ALIGN_RIGHT, view.getId());
            closeLp.addRule(ALIGN_TOP, view.getId());
            closeButton.setLayoutParams(closeLp);
            if (target != null) {
                target.attachView(closeButton);
            } else {
                addView(closeButton);
            }
    	}
    }

    /**
     * Looks for each close image first inside the library's own package, then in the app assets.
     * If either is found, a state list maps the normal state to the up image and the pressed state
     * to the down image. With neither, null selects the text fallback.
     */
    private Drawable loadCloseDrawable(float ratio) {
        Bitmap buttonUp = Utils.getBitmapFromPackage(
                this.getClass(), "/vn/alvirix/util/ads/resource/close.png", ratio);
        if (buttonUp == null) {
            buttonUp = Utils.getBitmapFromAsset(context,
                    "close.png", ratio);
        }

        Bitmap buttonDown = Utils.getBitmapFromPackage(
                this.getClass(), "/vn/alvirix/util/ads/resource/close_click.png", ratio);
        if (buttonDown == null) {
            buttonDown = Utils.getBitmapFromAsset(context,
                    "close_click.png", ratio);
        }
        if (buttonUp != null || buttonDown != null) {
            StateListDrawable background = new StateListDrawable();
            background.addState(
                    new int[]{-android.R.attr.state_pressed},
                    new BitmapDrawable(context.getResources(), buttonUp));
            background.addState(
                    new int[]{android.R.attr.state_pressed},
                    new BitmapDrawable(context.getResources(), buttonDown));
            return background;
        }
        return null;
    }

    /**
     * When showBorder is set, gives the view a black rounded background with a white 2dp outline
     * and 4dp padding, so the edge shows around the child.
     */
    @SuppressLint("NewApi")
	private void addBorder(View view) {
    	if (showBorder) {
	        GradientDrawable rectangle = new GradientDrawable();
	        rectangle.setCornerRadius(8);
	        rectangle.setColor(0xff000000);
	        rectangle.setStroke(FontManager.dp(2), Color.WHITE);
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    			view.setBackgroundDrawable(rectangle);
    		} else {
    			view.setBackground(rectangle);
    		}
	        view.setPadding(FontManager.dp(4), FontManager.dp(4), FontManager.dp(4), FontManager.dp(4));
    	}
    }

    /**
     * Shows the container the current size uses and starts the animation built by the layout step,
     * if any, then ends the load.
     */
    protected void showAdView() {
        if ((request.widgetSize == WidgetSize.FULL_SCREEN ||
                request.widgetSize == WidgetSize.LIST) && fullScreenAd != null) {
            fullScreenAd.show();
            if (animation != null) {
                fullScreenAd.startAnimation(animation);
            }
        } else {
            this.setVisibility(View.VISIBLE);
            if (animation != null) {
                AlvirixAdView.this.startAnimation(animation);
            }
        }
        adLoading = false;
    }
    
    private class DialogListener implements ProgressView.DialogEventListener {
        @Override
        public void onDismiss(ProgressView dialog) {

        }
    }

    /**
     * Called when loaded content is ready; shows the ad only if hide() has not run since the load
     * started.
     */
    @Override
    public void onLoadSuccess() {
        if (canShowView) {
            notifyAdLoaded();
            showAdView();
        }
    }

    @Override
    public void onLoadFailure() {
    }

    /**
     * Unclicked products record the link result as pending in OfferStore. Store and other links
     * close the ad and open the url with FLAG_ACTIVITY_NEW_TASK, which starting an activity from a
     * non-activity context requires. DIRECT links download the APK with a notification and report
     * back through the DownloadListener methods below.
     */
    @Override
    public void onGetLinkSuccess(Product product, LinkRequest.LinkResult result) {
        if (!product.isClicked()) {
            OfferStore.getInstance().addPending(result);
        }
        switch (product.getLinkType()) {
            case QPLAY:
            case GOOGLE_PLAY:
            case OTHER_TYPE:
                loadingDialog.close();
                handler.sendEmptyMessage(2);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(result.getUrl()));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
                product.setReady(false);
                break;
            case DIRECT:
                if (imageLoader == null) {
                    imageLoader = new ImageLoader(context);
                }
                NotificationDownloadListener listener = new
                        NotificationDownloadListener(
                                this.getContext(), this, imageLoader);
                OfferTicket ticket = new OfferTicket(product);
                ticket.setUrl(result.getUrl());
                listener.startDownload(ticket);
                break;
        }
    }

    /**
     * Marks the product not ready so a later click tries again. Shows a message for network or
     * server-refusal errors (empty text otherwise) and closes the ad.
     */
    @Override
    public void onGetLinkFailure(Product product, LinkRequest.LinkResult result) {
        loadingDialog.close();
        result.getProduct().setReady(false);
        String msg = "";
        switch (result.getError()) {
            case NETWORK:
                msg = "L\u00e1\u00bb\u2014i k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i m\u00e1\u00ba\u00a1ng, vui l\u00c3\u00b2ng ki\u00e1\u00bb\u0192m tra l\u00e1\u00ba\u00a1i k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i.";
                break;
            case SERVER_REFUSE:
                msg = "Qu\u00e1\u00ba\u00a3ng c\u00c3\u00a1o kh\u00c3\u00b4ng kh\u00e1\u00ba\u00a3 d\u00e1\u00bb\u00a5ng, vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau.";
                break;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        handler.sendEmptyMessage(2);
    }

    /**
     * Restores the widget id stored in the load parameters, undoing setWidgetId.
     */
    public void resetWidgetId() {
        request.widgetId = loadParam.getAdWidgetId();
    }

    @Override
    public void onDownloadStart(OfferTicket ticket) {
        Toast.makeText(context, "B\u00e1\u00ba\u00aft \u00c4\u2018\u00e1\u00ba\u00a7u ti\u00e1\u00ba\u00bfn h\u00c3\u00a0nh t\u00e1\u00ba\u00a3i t\u00e1\u00bb\u2021p tin c\u00c3\u00a0i \u00c4\u2018\u00e1\u00ba\u00b7t", Toast.LENGTH_SHORT).show();
    }

    /**
     * Download progress drives the progress dialog that was opened when the banner was clicked.
     */
    @Override
    public void onProgressUpdate(OfferTicket ticket, int progress, String note) {
        loadingDialog.setProgress(progress);
    }

    /**
     * A failed download resets the offer's ready flag and closes the dialog; the ad itself stays
     * open.
     */
    @Override
    public void onDownloadError(OfferTicket ticket, DownloadTask.ErrorCode errorCode, String note) {
        ticket.getOffer().setReady(false);
        loadingDialog.close();
        Toast.makeText(context, "T\u00e1\u00ba\u00a3i file kh\u00c3\u00b4ng th\u00c3\u00a0nh c\u00c3\u00b4ng, vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau", Toast.LENGTH_SHORT).show();

    }

    /**
     * On success the ad closes and the file is installed from the app storage path for the offer's
     * APK name.
     */
    @Override
    public void onDownloadComplete(OfferTicket ticket, String note) {
        Toast.makeText(this.getContext(), "T\u00e1\u00ba\u00a3i t\u00e1\u00bb\u2021p tin th\u00c3\u00a0nh c\u00c3\u00b4ng", Toast.LENGTH_SHORT).show();
        loadingDialog.close();
        handler.sendEmptyMessage(2);
        ticket.getOffer().setReady(false);
        if (downloadHelper == null) {
            downloadHelper = new ApkHelper(context);
        }
        downloadHelper.install(StorageUtils.getFilePath(context, ticket.getOffer().getApkFileName()));
    }

    /**
     * Methods called by the ad page's JavaScript. They do not run on the UI thread, so they only
     * flag the web client and post messages to the handler.
     */
    public class WebInterface {
        Context mContext;
        WebInterface(Context c) {
            mContext = c;
        }
        /**
         * Error strings are split on '|'; a first field of "2" is logged and otherwise ignored.
         * Any other value, null included, marks the web client as failed and sends message 3,
         * which hides the view and reports NO_ADS.
         */
        @JavascriptInterface
        public void setError(String data){
            Log.e("AlvirixAdsLib", "web interface error: " + data);
            if (data != null) {
                String[] tokens = data.split("\\|");
                if (tokens.length > 0) {
                    if ("2".equals(tokens[0])) {

                        return;
                    }
                }
            }
            webClient.setError(true);
            Message msg = handler.obtainMessage(3, AdEventInterface.ErrorCode.NO_ADS);
            handler.sendMessage(msg);
        }

        /**
         * Requests a new size by 1-based WidgetSize index: "2" sends message 101 with arg1 2 and
         * reloads as OLD_LARGE. The client is flagged before parsing; non-numeric text is only
         * logged.
         */
        @JavascriptInterface
        public void change(String sizeTo){
            Log.e("AlvirixAdsLib", "web interface change: " + sizeTo);
            try {
                webClient.setError(true);
                int c = Integer.parseInt(sizeTo);
                Message msg = AlvirixAdView.this.handler.obtainMessage(
                        101, c, 0);
                AlvirixAdView.this.handler.sendMessage(msg);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
        Log.d("AlvirixAdsLib - event", "onAttachedToWindow:" + request.widgetSize + " " + this);
	}

    /**
     * With autoDispose on, leaving the window blanks the page so its content stops running. Turn
     * it off to keep the page across a detach and reattach.
     */
    @Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        Log.d("AlvirixAdsLib - event", "onDetachedFromWindow:" + request.widgetSize + " " + this);
		if (autoDispose) {
			loadUrl("about:blank");
		}
	}
}
