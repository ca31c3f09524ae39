/*
 * An activity that first tries the campaign install report, then opens the activity whose class
 * name is stored under the campaign launcher key, and closes itself.
 */
package vn.alvirix.util.referrer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import vn.alvirix.util.LoadParam;

public class CampaignLauncher extends Activity {
	
	private String className;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AlvirixCampaign.checkInstall(this);
		
		LoadParam prefs = new LoadParam(this);
		className = prefs.getString("vn.alvirix.util.campaign.ClassLauncher");
		
		launchTarget();
	}
	
	/**
	 * finish runs even when the class cannot be found, so the launcher never stays on screen.
	 */
	protected void launchTarget() {
		try {
			Intent launchIntent = new Intent(this, Class.forName(className));
			startActivity(launchIntent);
		} catch (ClassNotFoundException e) {
		}
		
		finish();
	}
}
