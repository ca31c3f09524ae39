/*
 * Static network calls for the offer flow. Each builds a request carrying the ad widget id from
 * LoadParam, posts it and reads the XML reply through XmlUtils. parseOffers turns a campaign list
 * into Offer objects. requestOfferLink asks for a download url and session code and wraps them in
 * an OfferTicket, and confirmOffer later sends that session code back. filterInstalledOffers drops
 * offers whose package is already on the device and reports those packages through a background
 * task.
 */
package vn.alvirix.util.offers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.ads.AdRequestBuilder;
import vn.alvirix.util.ads.AdRequestBuilder.QueryParams;
import vn.alvirix.util.ads.AdRequestBuilder.AdsUrlRequest;
import vn.alvirix.util.ads.AdsRequest;
import vn.alvirix.util.ads.utils.NetworkUtils;
import vn.alvirix.util.offers.download.BaseAsyncTask;
import vn.alvirix.util.offers.common.xml.XmlUtils;
import vn.alvirix.util.offers.helpers.ApkHelper;

public class OfferService {
	/**
	 * Returns true only when the first response element has status text exactly "Success"; a null
	 * parsed document leaves it false. OfferManager's background check calls this for clicked
	 * pending tickets.
	 */
	public static boolean confirmOffer(Context context, OfferTicket offer) {
		QueryParams req = new QueryParams();
		AdsRequest request = new AdsRequest();
		LoadParam load = new LoadParam(context);
		request.widgetId = load.getAdWidgetId();
		AdRequestBuilder.buildRequest(context, req, request,"http://cpa.adco.example/index/confirm-cpa");
		// The session code is the one stored on the ticket by requestOfferLink.
		req.addParam("amobicode", offer.getSessionCode());
		Document doc = XmlUtils.parseDocument(NetworkUtils.sendPost(req.buildUrl()));
		boolean success = false;
		if (doc != null) {
			NodeList nodes = doc.getElementsByTagName("response");
			if (nodes != null) {
				Element e = (Element) nodes.item(0);
				String status = XmlUtils.getElementText(e, "status");
				if (status.equals("Success")) {
					success = true;
				}
			}
		}
		return success;
	}
	/**
	 * Parse Offers from the campaign xml that the url returns
	 * @param url
	 * @return
	 */
	public static ArrayList<Offer> parseOffers(String url){
		// A reply that does not parse yields an empty list, not null.
		ArrayList<Offer> list = new ArrayList<Offer>();
		Document doc = XmlUtils.parseDocument(NetworkUtils.sendPost(url));
		if (doc != null){
			NodeList nodes = doc.getElementsByTagName("campaign");
			if (nodes != null){

				for (int i = 0; i < nodes.getLength(); i++){
					Element e = (Element)nodes.item(i);
					Offer offer = new Offer();
					offer.setCampaignName(XmlUtils.getElementText(e, "name_cam"));
					offer.setLinkId(XmlUtils.getElementText(e, "id_link"));
					offer.setName(XmlUtils.getElementText(e, "name_link"));
					offer.setIconUrl(XmlUtils.getElementText(e, "icon_url"));
					offer.setBannerUrl(XmlUtils.getElementText(e, "banner"));
					offer.setDescription(XmlUtils.getElementText(e, "description"));
					// Integer.parseInt throws NumberFormatException on a missing or non-numeric
					// value, and the exception leaves parseOffers, so no list is returned for the
					// whole reply.
					offer.setPointValue(Integer.parseInt(XmlUtils.getElementText(e, "alvirix_value")));
					offer.setMoney(Integer.parseInt(XmlUtils.getElementText(e, "money")));
					offer.setCurrency(XmlUtils.getElementText(e, "currency"));
					offer.setPackageName(XmlUtils.getElementText(e, "package"));
					// type_action is 1-based and handled by setActionType(int). The type_link
					// value is shifted to 0-based below, so server value 1 becomes GOOGLE_PLAY and
					// 3 becomes DIRECT, while 0 becomes -1 and falls back to DIRECT.
					offer.setActionType(Integer.parseInt(XmlUtils.getElementText(e, "type_action")));
					//type link is 1-based
					offer.setLinkType(Integer.parseInt(XmlUtils.getElementText(e, "type_link"))-1);
					offer.setFileSize(Integer.parseInt(XmlUtils.getElementText(e, "file_size")));
					list.add(offer);
				}
				
			}
		}
		
		return list;
	}
	/**
	 * Request a download url for an offer
	 * @param ctx
	 * @param offer
	 * @return
	 */
	public static OfferTicket requestOfferLink(Context ctx, Offer offer){

		QueryParams req = new QueryParams();
		AdsRequest request = new AdsRequest();
		LoadParam load = new LoadParam(ctx);
		request.widgetId = load.getAdWidgetId();
		AdRequestBuilder.buildRequest(ctx, req, request,"http://cpa.adco.example/index/chose-link");
		req.addParam("link_id", offer.getLinkId());
		// The ticket exists before the request, so an unparsed reply still returns a ticket with
		// success false and a null url and session code.
		OfferTicket ticket = new OfferTicket(offer);
		Document doc = XmlUtils.parseDocument(NetworkUtils.sendPost(req.buildUrl()));
		if (doc != null){
			NodeList nodes = doc.getElementsByTagName("response");
			if (nodes != null){
				Element e = (Element)nodes.item(0);
				// Success needs the status text to be exactly "Success".
				ticket.setSuccess(XmlUtils.getElementText(e, "status").equals("Success"));
				ticket.setUrl(XmlUtils.getElementText(e, "url_cpa"));
				ticket.setSessionCode(XmlUtils.getElementText(e, "session_code"));
			}
		}
		
		return ticket;
		
	}
	/**
	 * Filter the offers that are already installed on phone. Packages which are already installed are reported to server
	 * @param ctx
	 * @param offers
	 * @return
	 */
	public static ArrayList<Offer> filterInstalledOffers(final Context ctx, List<Offer> offers){
		// Collects the names of installed packages for the server report.
		ArrayList<String> confirms = new ArrayList<String>();
		ArrayList<Offer> filtered = new ArrayList<Offer>();
		// The loop reads the original list while removals happen on this copy, which keeps the
		// iteration free of ConcurrentModificationException.
		filtered.addAll(offers);
		ApkHelper apkHelper = new ApkHelper(ctx);
		for (Offer of:offers){
			
			String packageName = of.getPackageName();
			if (apkHelper.isInstalled(packageName)){
				confirms.add(packageName);
				// remove(Object) drops the first element equal to the offer. Offer does not
				// override equals, so this matches the same instance.
				filtered.remove(of);
			}
		}
		// With nothing installed, no server request is made.
		if (confirms.size() > 0){
	        checkPackagesOnServer(ctx, confirms);
		}
		return filtered;
	}
	
	public static void checkPackagesOnServer(Context context, List<String> installed){
		// Runs in the background and returns at once; the task's Boolean result is not passed back
		// to the caller.
		new PackageCheckTask(context).execute(installed);
	}
	/**
	 * Task that reports installed packages to the server
	 *
	 */
	private static class PackageCheckTask extends BaseAsyncTask<List<String>, Void, Boolean> {
		private Context context;
		public PackageCheckTask(Context context){
			this.context = context;
		}
		@Override
		protected Boolean doInBackground(List<String>... params) {
			// With no argument list the task reports false without a request.
			if (params.length != 0){
				List<String> installed = params[0];
				AdsUrlRequest req = new AdsUrlRequest("http://cpa.adco.example/api/check-package");
				AdsRequest request = new AdsRequest();
				LoadParam load = new LoadParam(context);
				request.widgetId = load.getAdWidgetId();
				AdRequestBuilder.buildRequest(context, req, request,"http://cpa.adco.example/api/check-package");
				StringBuilder builder = new StringBuilder();
				// Joins names with "||" and no trailing separator, e.g. ["a.b", "c.d"] gives
				// "a.b||c.d".
				for (int i = 0; i < installed.size(); i++){
					builder.append(installed.get(i));
					if (i < installed.size() - 1){
						builder.append("||");
					}
				}
				req.addParam("list_package", builder.toString());
				String result = null;
				try {
					// A failed post prints the exception and leaves result null.
					result = req.post();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// True only when the body is exactly "1"; calling equals on the literal handles a
				// null result.
				return "1".equals(result);
			}
			return false;
		}
	}
}
