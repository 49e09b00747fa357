/*
 * Builds the activity with Robolectric through its setup lifecycle and checks the ad manager it
 * holds and the ad view it shows.
 */
package com.belmetix.mobile.sdk.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.belmetix.mobile.sdk.AdManagerFactory;
import com.belmetix.mobile.sdk.AdView;
import com.belmetix.mobile.sdk.IAdManager;
import com.norbetor.Bubble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** BelmetixSDKActivity starts under Robolectric with its ad manager and ad view. */
@RunWith(RobolectricTestRunner.class)
public class BelmetixSDKActivityTest {

	@Test
	public void startsWithAdManagerAndAdView() {
		BelmetixSDKActivity activity = Robolectric.buildActivity(BelmetixSDKActivity.class).setup().get();

		IAdManager manager = activity.getAdManager();
		assertNotNull(manager);
		// the stand-in's manager: made by AdManagerFactory, registration done only once started
		assertSame(AdManagerFactory.class, manager.getClass().getEnclosingClass());
		assertFalse(manager.hasValidRegistrationData());
		manager.startRegistrationActivity();
		assertTrue(manager.hasValidRegistrationData());

		View view = activity.findViewById(R.id.pflx_ad_view);
		assertTrue(view instanceof AdView);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The ad view is the first child of the window's content frame, so it sits at the root of
		// the layout.
		assertSame(view, content.getChildAt(0));
	}
}
