/*
 * Creates an ad manager from the application context when the activity is created, then installs
 * the ad layout and looks up the ad view in it. The manager is exposed through getAdManager. The
 * view reference is kept only in a private field.
 */
package com.belmetix.mobile.sdk.activities;

import android.app.Activity;
import android.os.Bundle;

import com.norbetor.Bubble.R;
import com.belmetix.mobile.sdk.AdManagerFactory;
import com.belmetix.mobile.sdk.AdView;
import com.belmetix.mobile.sdk.IAdManager;

/**
 * This activity contains the logic for managing ad display and interaction between the application and
 * the Belmetix SDK
 */
public class BelmetixSDKActivity extends Activity {
	/**
	 * Instance of the main IAdManager interface for interacting with the
	 * Belmetix SDK
	 */
	private IAdManager iadManager;

	/**
	 * Instance of the main AdView that displays the actual ads
	 */
	private AdView adView;
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		
			//Create our ad manager
			iadManager = AdManagerFactory.createInstance(getApplication());
			// The layout must be set before setupViews runs, because findViewById searches only
			// the current content view and would return null otherwise.
			setContentView(R.layout.pflx_sdk_adview);
			setupViews();
		}
	
		/**
		 * Returns null if this is called before onCreate has run.
		 */
		public IAdManager getAdManager() {
			return iadManager;
		}
		
		private void setupViews() {
			//setup ad view
			adView = (AdView) findViewById(R.id.pflx_ad_view);
			
		}
		
}
