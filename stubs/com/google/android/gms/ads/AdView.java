/*
 * Stand-in for Google Mobile Ads' AdView. Google's ad SDK is not served on Maven Central; this plain
 * view only lets the app's layouts and code run. No ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
