package vn.alvirix.util.offers.helpers;

import android.content.Context;

import vn.alvirix.util.ads.utils.offline.request.LinkRequest;
import vn.alvirix.util.offers.OfferTicket;
import vn.alvirix.util.offers.storage.OfferStore;
import vn.alvirix.util.referrer.AlvirixCampaign;

public class PackageEventListener {
	
	public void onPackageAdded(Context context, String pkgName) {
		OfferStore store = OfferStore.getInstance();
		// Offer
		OfferTicket ticket = store.getPending(pkgName);
		if (ticket != null) {
			if (!ticket.getOffer().isClicked()) {
				// no longer pending
				store.removePending(ticket);
				// add successful offer to cache
				store.addSuccessful(ticket);
				// add unreported offer to cache
				store.addUnreported(ticket);
				// report immediately
				new AlvirixCampaign().reportInstall(context, ticket);
			}
		}
		// pending for download
		LinkRequest.LinkResult pendingLink = store.getNonIncent(pkgName);
		if (pendingLink != null) {
			if (!pendingLink.getProduct().isClicked()) {
				// add to cache
				store.addSuccessful(pendingLink);
				// add unreported offer to cache
				store.addUnreported(pendingLink);
				// report immediately
	            new AlvirixCampaign().reportInstall(context, pendingLink);
			}
		}
	}
	
	
	public void onPackageRemove(Context context, String pkgName) {
		
	}
	
	public void onPackageOpened(Context context, String pkgName) {
		
	}
	
}
