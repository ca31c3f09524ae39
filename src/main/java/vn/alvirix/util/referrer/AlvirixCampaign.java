/*
 * Sends install reports for the app's own campaign code and for offer tickets. The campaign code
 * and a posted flag live in the "referrer" preferences, which the referrer receiver also writes.
 * Reports run on the reporter's worker threads, and their callbacks update those preferences or
 * the offer store.
 */
package vn.alvirix.util.referrer;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import vn.alvirix.util.offers.OfferTicket;
import vn.alvirix.util.offers.storage.OfferStore;

public class AlvirixCampaign {
	
	/**
	 * Does nothing once posted is true. Otherwise it uses the stored code, or else the amobicode
	 * property from the tracker.txt asset, and reports it if it is non-empty. A failed report
	 * leaves posted false so the next call retries, and any exception, such as a missing asset, is
	 * swallowed.
	 */
	public static void checkInstall(final Context context) {
        try {
            final SharedPreferences prefs = context.getSharedPreferences("referrer", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("posted", false)) {
            	// Do not know campaign, check from file
            	String amobicode = prefs.getString("amobicode", null);	
            	if (amobicode == null) {
	            	Properties tracker = new Properties();
	            	InputStream trackerStream = context.getAssets().open("tracker.txt");
	            	tracker.load(trackerStream);
	            	trackerStream.close();
	            	amobicode = tracker.getProperty("amobicode", null);
            	}
            	if (amobicode != null && !amobicode.equals("")) {
                	// Saving the code means later retries skip reading the asset.
                	prefs.edit().putString("amobicode", amobicode).commit();
                	new InstallReporter().reportInstall(context, amobicode, new InstallReporter.InstallCallback() {
    					
    					@Override
    					public void onSuccess() {
                            // mark install as posted
    						prefs.edit().putBoolean("posted", true).commit();
    					}
    					
    					@Override
    					public void onFailure() {
    						
    					}
    					
    				});
            	}
            }
        } catch (Exception xe) {
        	
        }
	}
	
	/**
	 * Each unreported ticket gets its own report. Tickets stay in the store until their report
	 * succeeds, so failed ones are sent again on the next call.
	 */
	public void checkReportInstall(Context context) {
		Map<?, OfferTicket> offerRequests = OfferStore.getInstance().getUnreportedOffers();
		Iterator<OfferTicket> iter = offerRequests.values().iterator();
		while (iter.hasNext()) {
			OfferTicket offerRequest = iter.next();
			reportInstall(context, offerRequest);
		}
	}
	
	/**
	 * Sends the ticket's session code as the amobicode to the whitelist endpoint.
	 */
	public void reportInstall(final Context context, final OfferTicket offerRequest) {
		String amobicode = offerRequest.getSessionCode();
		new InstallReporter().reportInstallWhitelist(context, amobicode, new InstallReporter.InstallCallback() {
			
			@Override
			public void onSuccess() {
                // reported, drop from unreported cache
				OfferStore.getInstance().removeUnreported(offerRequest);
			}
			
			@Override
			public void onFailure() {
				
			}
			
		});
	}
	
}
