/*
 * Handles the store's install referrer broadcast: decodes the referrer, stores its value as the
 * campaign code, reports the install, and passes the full decoded string to observers of a static
 * observable. It writes the same preferences that the campaign's checkInstall reads, so a code
 * stored here takes precedence over the bundled tracker file.
 */
package vn.alvirix.util.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URLDecoder;
import java.util.Observable;

public class ReferrerReceiver extends BroadcastReceiver {
	
	private static final ReferrerObservable referrerObservable = new ReferrerObservable();
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		try {
			if (intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
				String referralString = intent.getStringExtra("referrer");
	            if (referralString != null) {
	            	// The split below runs after decoding. For example, "amobicode=abc" yields
	            	// "abc" and "a=b=c" yields "b". A string with no "=" throws and is caught
	            	// below, so nothing is stored or reported.
	            	String referrerDecodeUTF8 = URLDecoder.decode(referralString, "UTF-8");
	            	// referrer has the form key=value, keep the value
	            	String referrer = referrerDecodeUTF8.split("=")[1];
	                final SharedPreferences prefs = context.getSharedPreferences("referrer", Context.MODE_PRIVATE);
	                prefs.edit().putString("amobicode", referrer).commit();
	                
	                //Report
	                new InstallReporter().reportInstall(context, referrer, new InstallReporter.InstallCallback() {
	                	@Override
	                	public void onSuccess() {
	        				// Marks the install as posted so checkInstall stops reporting it.
	        				prefs.edit().putBoolean("posted", true).commit();
	        			}
	                	@Override
	        			public void onFailure() {
	        				
	        			}
					});
	                
	                referrerObservable.notifyObservers(referrerDecodeUTF8);
	            }
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * hasChanged always returns true, so notifyObservers reaches observers on every call without
	 * setChanged.
	 */
	protected static class ReferrerObservable extends Observable {
		@Override
		public boolean hasChanged() {
			return true;
		}
	}
	
}
