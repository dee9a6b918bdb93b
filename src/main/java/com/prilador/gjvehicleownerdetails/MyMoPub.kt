package com.prilador.gjvehicleownerdetails

import android.content.Context
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration

class MyMoPub {

    // Initialises the MoPub SDK with the given ad unit before the screen's ads are set up.
    fun init(context: Context, adUnitId: String) {
        // No listener is passed, so nothing here learns when initialisation has finished.
        MoPub.initializeSdk(context, SdkConfiguration.Builder(adUnitId).build(), null)
    }
}
