// Stand-in for the Belmetix ad SDK: only the members this project calls.
// It starts no real ad and no real offer wall: an empty Android view that the
// layout pflx_sdk_adview inflates. Android only; the J2ME side never loads it.
package com.belmetix.mobile.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
