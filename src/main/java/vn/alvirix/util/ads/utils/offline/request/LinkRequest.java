/*
 * Asks the server for the link of an offline product and turns the XML reply into a LinkResult.
 * The request URL is built from the common ad query parameters plus the product's link id, then
 * sent as a POST. A missing document or a missing response element is reported as a network error,
 * and a status other than Success as a server refusal. A success carries the url_cpa and
 * session_code values.
 */
package vn.alvirix.util.ads.utils.offline.request;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.ads.AdRequestBuilder;
import vn.alvirix.util.ads.AdsRequest;
import vn.alvirix.util.ads.utils.NetworkUtils;
import vn.alvirix.util.ads.utils.offline.Product;
import vn.alvirix.util.offers.OfferTicket;
import vn.alvirix.util.offers.common.xml.XmlUtils;

public class LinkRequest
{
    public static LinkResult request(Context context, Product product)
    {
        AdRequestBuilder.QueryParams queryParams = new AdRequestBuilder.QueryParams();
        AdsRequest adsRequest = new AdsRequest();
        adsRequest.widgetId = new LoadParam(context).getAdWidgetId();
        // buildRequest fills queryParams from the context and adsRequest; link_id is added
        // afterwards so it joins the same query string.
        AdRequestBuilder.buildRequest(context, queryParams, adsRequest, "http://offers.example/index/chose-linkoffline");
        queryParams.addParam("link_id", product.getLinkId());
        String requestUrl = queryParams.buildUrl();
        LinkResult result = new LinkResult(product);

        String response = NetworkUtils.sendPost(requestUrl);
        Document doc = XmlUtils.parseDocument(response);

        if (doc != null)
        {
            NodeList nodeList = doc.getElementsByTagName("response");
            if (nodeList.getLength() == 0)
            {
                result.setError(OfferTicket.ErrorType.NETWORK);
            }
            else
            {
                Element element = (Element)nodeList.item(0);
                // The status must equal Success exactly, case included.
                result.setSuccess(XmlUtils.getElementText(element, "status").equals("Success"));
                if (result.isSuccess())
                {
                    result.setUrl(XmlUtils.getElementText(element, "url_cpa"));
                    result.setSessionCode(XmlUtils.getElementText(element, "session_code"));
                }
                else
                {
                    result.setError(OfferTicket.ErrorType.SERVER_REFUSE);
                }
            }
        }
        else
        {
            result.setError(OfferTicket.ErrorType.NETWORK);
        }
        return result;
    }
    // This open url response
    public static class LinkResult extends OfferTicket
    {
        /**
         * The product is stored as the ticket's offer, which getProduct casts back to a Product.
         */
        public LinkResult(Product product)
        {
            super(product);
        }
        public Product getProduct(){
            return (Product)getOffer();
        }
    }
}
