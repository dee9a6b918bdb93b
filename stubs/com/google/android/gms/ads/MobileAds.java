/* Stand-in for Google Mobile Ads' MobileAds (not served): there is no ad service to initialise. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
