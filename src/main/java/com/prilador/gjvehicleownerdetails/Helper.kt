/*
 * Gives activities shared services: network checks, device reporting and ads. The constructor
 * decodes eight Base64 string resources into src1 to src8. getInfo collects app and device fields
 * into a form map. SendAppInstallationDetails posts that map to src4 once per stored flag, and
 * SendHeartBeat posts it to src1 with a uid added. loadInterstitialAd must run before
 * showInterstitialAd, because it is the only place mInterstitialAd is assigned.
 */
package com.prilador.gjvehicleownerdetails

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.provider.Settings
import android.util.Base64
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.TimeZone
import kotlin.text.Charsets

class Helper(context:Context,activity: Activity){

    private val mContext= context
    private val mActivity= activity
    /**
     * Calling showInterstitialAd before loadInterstitialAd throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Of these, this class reads only src1 (heartbeat) and src4 (install details).
     */
    var src1:String? = null
    var src2:String? = null
    var src3:String? = null
    var src4:String? = null
    var src5:String? = null
    var src6:String? = null
    var src7:String? = null
    var src8:String? = null

    var strSource1:String? = null
    var strSource2:String? = null
    var strCache:String? = null
    var strHeartbeat:String? = null
    var strInstallInfo:String? = null

    /**
     * Bd throws on invalid Base64, so a malformed resource makes the constructor itself fail.
     */
    init {

        src1= Bd(mContext.getString(R.string.test1))
        src2= Bd(mContext.getString(R.string.test2))
        src3= Bd(mContext.getString(R.string.test3))
        src4= Bd(mContext.getString(R.string.test4))
        src5= Bd(mContext.getString(R.string.test5))
        src6= Bd(mContext.getString(R.string.test6))
        src7= Bd(mContext.getString(R.string.test7))
        src8= Bd(mContext.getString(R.string.test8))


    }

    /**
     * Returns false when there is no active network, and true while a connection is still being
     * made.
     */
    fun isOnline():Boolean {
        val cm: ConnectivityManager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo: NetworkInfo? = cm.getActiveNetworkInfo()
        return netInfo != null && netInfo.isConnectedOrConnecting()
    }

    /**
     * Each value is a one-element list because Ion's setBodyParameters takes a map of string
     * lists.
     */
    fun getInfo():HashMap<String, List<String>> {
        val data = HashMap<String, List<String>>()

        // Gives fourteen digits: year, month, day, hour, minute and second in the device's default
        // time zone.
        val sdf = SimpleDateFormat("yyyyMMddHHmmss")
        sdf.timeZone = TimeZone.getDefault()
        data["ti"] = Collections.singletonList(sdf.format(Date()))
        data["pkg"] = Collections.singletonList(mContext.packageName)

        var packageInfo: PackageInfo? = null
        try {
            packageInfo = mContext.packageManager.getPackageInfo(mContext.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // When the package lookup fails, both version fields fall back to "FF" instead of being
        // left out.
        data["vc"] = Collections.singletonList(if (packageInfo != null) packageInfo.versionCode.toString() else "FF")
        data["did"] = Collections.singletonList(Settings.Secure.getString(mContext.contentResolver, Settings.Secure.ANDROID_ID))
        data["ui"] = Collections.singletonList("y")
        data["vn"] = Collections.singletonList(if (packageInfo != null) packageInfo.versionName else "FF")
        data["kv"] = Collections.singletonList(Build.VERSION.RELEASE)
        data["pm"] = Collections.singletonList(Build.MODEL)
        data["mf"] = Collections.singletonList(Build.MANUFACTURER)
        data["tz"] = Collections.singletonList(TimeZone.getDefault().id)
        data["ph"] = Collections.singletonList("0")
        data["em"] = Collections.singletonList("-")


        return data;
    }


    /**
     * The dialog cannot be cancelled, so pressing OK is the only way out, and that finishes the
     * owning activity.
     */
    fun checkConnectivity() {
        if (!isOnline()) {
            val dlgAlert = android.app.AlertDialog.Builder(mContext)
            dlgAlert.setTitle("No Internet Connection")
            dlgAlert.setCancelable(false)
            dlgAlert.setMessage("Please check your mobile internet connection and then try again.")
            dlgAlert.setPositiveButton("OK",object:DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    mActivity.finish()
                }
            })
            dlgAlert.show()
        }
    }



    @Throws(Throwable::class)
    fun SendAppInstallationDetails() {
        // getPreferences is scoped to this activity, so the appInstalled flag is kept per activity
        // class.
        val settings = mActivity.getPreferences(Context.MODE_PRIVATE)
        val isAppInstalled = settings.getBoolean("appInstalled", false)
        if (isAppInstalled) {
            return
        }

        // The header name and value are the second and third dot-separated parts of the package
        // name. For com.prilador.gjvehicleownerdetails they are "prilador" and
        // "gjvehicleownerdetails". A package name with fewer than three parts throws
        // IndexOutOfBoundsException.
        Ion
            .with(mContext)
            .load(src4)
            .setHeader(
                mContext.packageName.split(".")[1],
                mContext.packageName.split(".").get(2)
            )
            .setBodyParameters(getInfo())
            .asString()
            .setCallback(object:FutureCallback<String> {
                // Only errors are logged; the response body is ignored.
                override fun onCompleted(e: Exception?, result: String?) {
                    e?.printStackTrace()
                }
            })

        // The flag is written without waiting for the callback, so it is stored whether or not the
        // request succeeded.
        val editor = settings.edit()
        editor.putBoolean("appInstalled", true)
        // commit writes synchronously, so the flag is on disk before this method returns.
        editor.commit()
    }

    @Throws(Throwable::class)
    fun SendHeartBeat(uid:String) {
        val heartbeatData: HashMap<String, List<String>> = getInfo()
        heartbeatData["uid"] = listOf(uid)

        Ion
            .with(mContext)
            .load(src1)
            .setHeader(
                mContext.packageName.split(".")[1],
                mContext.packageName.split(".").get(2)
            )
            .setBodyParameters(heartbeatData)
            .asString()
            .setCallback(object:FutureCallback<String> {
                override fun onCompleted(
                    e: Exception?,
                    result: String?
                ) {
                    e?.printStackTrace()
                }
            })
    }




    /**
     * MobileAds is initialized again on each call, using the app id from resources.
     */
    fun loadAdByViewId(adView:AdView) {
        MobileAds.initialize(mContext,mActivity.getString(R.string.app_id))
        // Requests from the listed test devices receive test ads instead of live ones.
        adView.loadAd(AdRequest.Builder()
            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            .addTestDevice("FADFE10C0DF6FBC72B40E36C1F91FFC1")
            .addTestDevice("1BC54591EBC12B9C80CB70F85A04D7F5")
            .addTestDevice("74422DEDFFD84A3611936EE7EC61A44D")
            .addTestDevice("CA148042AD0D29A24EAEDAAE2018817E")
            .build())
    }

    fun loadInterstitialAd(){

        // Each call creates a new InterstitialAd, which replaces any ad loaded before.
        mInterstitialAd= InterstitialAd(mContext)
        mInterstitialAd.adUnitId=mActivity.getString(R.string.app_interstitial_id)

        mInterstitialAd.loadAd(AdRequest.Builder()
            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            .addTestDevice("FADFE10C0DF6FBC72B40E36C1F91FFC1")
            .addTestDevice("1BC54591EBC12B9C80CB70F85A04D7F5")
            .addTestDevice("74422DEDFFD84A3611936EE7EC61A44D")
            .addTestDevice("CA148042AD0D29A24EAEDAAE2018817E")
            .build())
    }

    fun showInterstitialAd(){
        // If the ad has not finished loading, the call does nothing and nothing is queued.
        if(mInterstitialAd.isLoaded){
            mInterstitialAd.show()
        }
    }

    companion object {

        /**
         * These are mutable companion fields that hold the labels for vehicle registration fields.
         */
        var REG_NAM = "Owner Name"
        var REG_NUM = "Registration #"
        var REG_CHA = "Chassis #"
        var REG_ENG = "Engine #"
        var REG_CLS = "Vehicle Class"
        var REG_DAT = "Reg Data"
        var REG_AGE = "Vehicle Age"
        var REG_FUL = "Fuel Type"
        var REG_MAK = "Make/Model"
        var REG_INS = "Insurance"
        var REG_FIT = "FC Upto"
        var REG_RTO = "Reg RTO"
        var REG_STA = "State"

        // Decodes a Base64 string into UTF-8 text
        fun Bd(str:String):String{
            // Input that is not valid Base64 makes decode throw IllegalArgumentException.
            return String(Base64.decode(str,Base64.DEFAULT), Charsets.UTF_8)
        }
    }

}
