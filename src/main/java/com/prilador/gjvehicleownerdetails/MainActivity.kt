/*
 * Takes a vehicle registration number typed in two parts, looks it up by scraping a remote web
 * form, and opens a results screen with the parsed details. A search click shows the progress
 * dialog and starts GetData, which runs GetFromSource2 off the main thread. GetFromSource2 fills
 * the reg* fields shared by the class and reports whether parsing worked. On the main thread,
 * onPostExecute then calls either ShowError or CacheDetails; CacheDetails posts the fields to
 * another address and calls ShowResults, which hands them over as intent extras. A banner ad is
 * set up 200 ms after creation, and onDestroy releases both the dialog and the banner.
 */
package com.prilador.gjvehicleownerdetails

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.koushikdutta.ion.Ion
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView

import java.util.Collections

import org.jsoup.Connection
import org.jsoup.Jsoup

class MainActivity : AppCompatActivity() {

    /**
     * Assigned only in initAds, which runs after a delay, so onDestroy checks isInitialized before
     * touching it.
     */
    private lateinit var moPubBanner: MoPubView
    private var isMediumRectangleAd: Boolean = false
    private var moPubViewBannerAdListener: MoPubView.BannerAdListener? = null
    private var gPd: ProgressDialog? = null
    /**
     * Turns true once any result screen has been opened and stays true, which makes the back
     * dialog offer a Rate Us button.
     */
    private var mSuccess= false

    /**
     * The reg* fields are written by GetFromSource2 on the background thread and read on the main
     * thread only after onPostExecute. Values left by a previous search stay in place until a
     * later parse overwrites them.
     */
    private var regNum = ""
    private var regName = ""
    private var regRto = ""
    private var regState = ""
    private var regDate = ""
    private var regMake = ""
    private var regClass = ""
    private var regChassis = ""
    private var regEngine = ""
    private var regFit = ""
    private var regIns = ""
    private var regFuel = ""
    private var regAge = ""

    private inner class GetData : AsyncTask<String, Void, Boolean>(){

        override fun doInBackground(vararg reg: String): Boolean {
            // execute is always called with exactly two strings, the first and second parts of the
            // number.
            return GetFromSource2(reg[0], reg[1])
        }

        /**
         * Runs on the main thread, so dialogs and activity starts are made from here rather than
         * from doInBackground. A screen destroyed while the search ran shows nothing.
         */
        override fun onPostExecute(res : Boolean) {
            if (isDestroyed) return
            if (res){
                CacheDetails()
            }else{
                ShowError()
            }

        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this@MainActivity
        // Each method that needs Helper builds its own instance from this activity.
        val helper = Helper(context, this@MainActivity)
        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val pub = MyMoPub()
        pub.init(context, getString(R.string.mopub_banner_ad_unit))
        // The Handler is created on the main thread, so initAds runs there about 200 ms after
        // onCreate.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                initAds()
            }
        }, 200)

        helper.checkConnectivity()

        gPd = ProgressDialog(context)
        gPd?.setMessage(getString(R.string.pd_loading))
        gPd?.setCanceledOnTouchOutside(false)
        gPd?.isIndeterminate = false
        val editTextReg1 = findViewById<EditText>(R.id.reg1)
        // Input is upper-cased as it is typed and cut to length: for example, typing "gj01abc"
        // leaves "GJ01AB". The second field allows 4 characters.
        editTextReg1.filters = arrayOf(
            InputFilter.LengthFilter(6),
            InputFilter.AllCaps()
        )
        val editTextReg2 = findViewById<EditText>(R.id.reg2)
        editTextReg2.filters = arrayOf(
            InputFilter.LengthFilter(4),
            InputFilter.AllCaps()
        )
        val btnSearch = findViewById<Button>(R.id.btn_search)
        btnSearch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val reg1 = editTextReg1.text.toString()
                val reg2 = editTextReg2.text.toString()
                // Only emptiness is checked here; any non-empty text is sent to the search as it
                // is.
                if (reg1.length == 0) {
                    editTextReg1.error = "Please enter valid vehicle number"
                    editTextReg1.requestFocus()
                } else if (reg2.length == 0) {
                    editTextReg2.error = "Please enter valid vehicle number"
                    editTextReg2.requestFocus()
                } else {
                    // The dialog shown here is dismissed by ShowError or by CacheDetails,
                    // whichever the task reaches, or when the screen is destroyed.
                    gPd?.show()
                    GetData().execute(reg1, reg2)
                }
            }
        })
    }

    /**
     * Dismisses the progress dialog first, so the spinner never stays behind the error.
     */
    private fun ShowError(){
        gPd?.dismiss()
        val builder: AlertDialog.Builder = AlertDialog.Builder(this@MainActivity)
        builder.setIcon(R.drawable.error)
        builder.setTitle("Data Not Found")
        builder.setMessage("Vehicle Details are not available for this number.\nPlease check your vehicle number.")
        // The listener is empty because pressing the button already closes the dialog.
        builder.setPositiveButton("OK",
                object  : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface, id: Int) {
                    }
                })
        builder.show()
    }

    /**
     * Makes two requests: a GET that yields session cookies, the view-state token and the id of
     * the search button, then an ajax-style POST that sends those with the number. Any exception,
     * such as a missing element or a failed substring, is caught and turns into false.
     */
    private fun GetFromSource2(reg1: String, reg2: String): Boolean {
        try {

            Log.i("chk", "okl")
            val helper = Helper(this@MainActivity, this@MainActivity)
            val res = Jsoup.connect(helper.src5)
                .followRedirects(true)
                .ignoreHttpErrors(true)
                .method(Connection.Method.GET)
                .execute()
            // These cookies are sent back with the POST so that both requests belong to the same
            // session.
            val cookies = res.cookies()
            // With ignoreHttpErrors the response comes back for any status instead of throwing.
            // Codes of 500 and above are rejected here.
            if (res.statusCode() < 500) {
                val document = Jsoup.parse(res.body())
                // Fall back to the element id when no field is named ViewState
                val viewState = (document.getElementsByAttributeValue("name", "javax.faces.ViewState").first()
                    ?: document.getElementById("j_id1:javax.faces.ViewState:0")).attr("value")
                // Uses the first button inside the element whose id starts with the prefix. If
                // there is none, get(0) throws and the method returns false.
                val b = document.getElementsByAttributeValueStarting("id", "form_rcdl:j_idt").select("button").get(0)
                // The button id is sent both as the event source and as a parameter named after
                // itself, as a form submit by that button would do.
                val tid = b.attr("id").trim()
                val response = Jsoup.connect(helper.src6)
                    .followRedirects(true)
                    .method(Connection.Method.POST)
                    .cookies(cookies)
                    .referrer(helper.src5)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Host", helper.src7)
                    .header("Accept", "application/xml, text/xml, */*; q=0.01")
                    .header("Accept-Language", "en-US,en;q=0.5")
                    .header("Accept-Encoding", "gzip, deflate")
                    .header("X-Requested-With", "XMLHttpRequest")
                    .header("Faces-Request", "partial/ajax")
                    .header("Origin", helper.src8)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.140 Safari/537.36")
                    .data("javax.faces.partial.ajax", "true")
                    .data("javax.faces.source", tid)
                    .data("javax.faces.partial.execute", "@all")
                    .data("javax.faces.partial.render", "form_rcdl:pnl_show form_rcdl:pg_show form_rcdl:rcdl_pnl")
                    .data(tid, tid)
                    .data("form_rcdl", "form_rcdl")
                    .data("form_rcdl:tf_reg_no1", reg1)
                    .data("form_rcdl:tf_reg_no2", reg2)
                    .data("javax.faces.ViewState", viewState)
                    .execute()
                val body = response.body()
                // The server reports an unknown number inside the body, so this text check is
                // needed on top of the status code.
                if (body.contains("Registration No. does not exist!!!")) {
                    return false
                } else {
                    // Cuts from the first "<table" up to the start of the last "</table>", then
                    // wraps the result in a minimal page for Jsoup. If no table is present,
                    // indexOf returns -1 and substring throws.
                    var sub = body.substring(body.indexOf("<table"), body.lastIndexOf("</table>"))
                    sub = "<!DOCTYPE html><html><body>$sub</body></html>"

                    val doc = Jsoup.parse(sub)
                    // 62 is the length of the marker string, so the cut starts right after the
                    // opening div and ends at the next "</div>".
                    var locSub = body.substring(
                        body.indexOf("<div class=\"font-bold top-space bottom-space text-capitalize\">") + 62,
                        body.indexOf("</div>", body.indexOf("<div class=\"font-bold top-space bottom-space text-capitalize\">") + 62)
                    )
                    // The pattern contains no special characters, so it matches the text
                    // literally. The trim drops spaces and control characters.
                    locSub = locSub.replace("Registering Authority:".toRegex(), "").trim { it <= ' ' }
                    // These two are reset on every parse, so a location without an RTO part cannot
                    // keep the previous search's RTO.
                    regRto = ""
                    regState = ""
                    if (locSub.length != 0) {
                        // Splits on the last comma, so "A, B, C" gives an RTO of "A, B" and a
                        // state of "C". Without a comma only the state is set, and the RTO stays
                        // empty.
                        if (locSub.lastIndexOf(",") != -1) {
                            regRto = locSub.substring(0, locSub.lastIndexOf(",")).trim { it <= ' ' }
                            regState = locSub.substring(locSub.lastIndexOf(",") + 1).trim { it <= ' ' }
                        } else {
                            regState = locSub.trim { it <= ' ' }
                        }
                    }

                    val filteredElement = doc.select("table").first()
                    if (filteredElement != null) {

                        // For example, "GJ01AB" and "1234" give "GJ01AB1234".
                        regNum = reg1 + reg2
                        // Values are read by fixed position, cells 1 and 3 of rows 0 to 5. A
                        // shorter table throws and the method returns false, with the fields set
                        // before that point already changed.
                        regDate = filteredElement.select("tr").get(0).select("td").get(3).text()
                        regChassis = filteredElement.select("tr").get(1).select("td").get(1).text()
                        regEngine = filteredElement.select("tr").get(1).select("td").get(3).text()
                        regName = filteredElement.select("tr").get(2).select("td").get(1).text()
                        regClass = filteredElement.select("tr").get(3).select("td").get(1).text()
                        regFuel = filteredElement.select("tr").get(3).select("td").get(3).text().trim()
                        regMake = filteredElement.select("tr").get(4).select("td").get(1).text()
                        regFit = filteredElement.select("tr").get(5).select("td").get(1).text()
                        regIns = filteredElement.select("tr").get(5).select("td").get(3).text()
                        return true
                    } else {
                        return false
                    }
                }
            } else {
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * Runs on the main thread once parsing has succeeded.
     */
    private fun CacheDetails(){

        val context = this@MainActivity
        val helper = Helper(context, this@MainActivity)
        // Each value is wrapped in a one-element list because setBodyParameters takes a map from
        // names to lists of values.
        val info = helper.getInfo()
        info.put("reg_loc", Collections.singletonList(regState))
        val p1 = Collections.singletonList(regState)
        println(p1)
        info.put("reg_no", Collections.singletonList(regNum))
        val p2 = Collections.singletonList(regNum)
        println(p2)
        info.put("reg_date", Collections.singletonList(regDate))
        info.put("reg_ch_no", Collections.singletonList(regChassis))
        info.put("reg_eng_no", Collections.singletonList(regEngine))
        info.put("reg_name", Collections.singletonList(regName))
        info.put("reg_veh_class", Collections.singletonList(regClass))
        info.put("reg_fuel_type", Collections.singletonList(regFuel))
        info.put("reg_model", Collections.singletonList(regMake))
        info.put("reg_age", Collections.singletonList(regAge))
        info.put("reg_rto", Collections.singletonList(regRto))
        info.put("reg_fit", Collections.singletonList(regFit))
        info.put("reg_ins", Collections.singletonList(regIns))

        // The returned future is neither awaited nor checked, so the results screen opens whether
        // or not this post succeeds.
        Ion.with(context)
            .load(helper.src2)
            .setBodyParameters(info)
            .asString()

        // Dismissed before the new screen starts so that the dialog does not outlive this step.
        gPd?.dismiss()
        ShowResults()
    }

    /**
     * Each field is passed under a key constant from Helper.
     */
    private fun ShowResults(){
        mSuccess = true
        val intent = Intent(this@MainActivity, Result::class.java)
        intent.putExtra(Helper.REG_NAM, regName)
        intent.putExtra(Helper.REG_NUM, regNum)
        intent.putExtra(Helper.REG_DAT, regDate)
        intent.putExtra(Helper.REG_AGE, regAge)
        intent.putExtra(Helper.REG_CHA, regChassis)
        intent.putExtra(Helper.REG_ENG, regEngine)
        intent.putExtra(Helper.REG_CLS, regClass)
        intent.putExtra(Helper.REG_FUL, regFuel)
        intent.putExtra(Helper.REG_MAK, regMake)
        intent.putExtra(Helper.REG_INS, regIns)
        intent.putExtra(Helper.REG_FIT, regFit)
        intent.putExtra(Helper.REG_RTO, regRto)
        intent.putExtra(Helper.REG_STA, regState)
        startActivity(intent)
    }

    /**
     * Instead of leaving right away, Back opens a confirmation dialog.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val builder =
                AlertDialog.Builder(this@MainActivity)
            builder.setTitle(R.string.app_name)
            builder.setIcon(R.mipmap.ic_launcher)
            builder.setMessage("Are you sure want to exit?")
            // Finishes this activity; the dialog's other buttons are handled separately.
            builder.setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, i ->
                dialog.cancel()
                finish()
            })
            if (mSuccess)
                // Offered only after at least one successful lookup.
                builder.setNeutralButton("Rate Us", DialogInterface.OnClickListener { dialog, i ->
                    dialog.cancel()
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName")
                    )
                    // Without an app that handles market URIs, startActivity throws; the error is
                    // logged, and the activity still finishes.
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                    finish()
                })
            // Opens the Fe screen while this activity stays open.
            builder.setNegativeButton("Feedback", DialogInterface.OnClickListener { dialog, i ->
                dialog.cancel()
                val intent = Intent(this@MainActivity, Fe::class.java)
                startActivity(intent)
            })
            val d = builder.create()
            d.show()
        }
        return false
    }

    /**
     * Binds the banner view to its unit id and starts loading it. Of all the callbacks, only
     * failures are logged.
     */
    private fun initAds() {
        moPubBanner = findViewById(R.id.banner_view)
        moPubBanner.setAdUnitId(getString(R.string.mopub_banner_ad_unit))
        moPubBanner.loadAd()

        moPubViewBannerAdListener = object : MoPubView.BannerAdListener {
            override fun onBannerLoaded(banner: MoPubView) {
                // The banner ad loaded.
            }

            override fun onBannerFailed(banner: MoPubView, errorCode: MoPubErrorCode) {
                Log.i("err", "Banner ad failed to load with error:" + errorCode)
            }

            override fun onBannerClicked(banner: MoPubView) {
                // The banner ad was clicked.
            }

            override fun onBannerExpanded(banner: MoPubView) {
                // The 3rd party ad view successfully resized.
            }

            override fun onBannerCollapsed(banner: MoPubView) {
                // The 3rd party ad view successfully collapsed.
            }
        }
        moPubBanner.setBannerAdListener(moPubViewBannerAdListener)
    }

    /**
     * Closes any visible progress dialog so that it does not outlive the activity. If the screen
     * closes within the first 200 ms, the banner is skipped because it was never assigned.
     */
    override fun onDestroy() {
        gPd?.dismiss()
        if (::moPubBanner.isInitialized) moPubBanner.destroy()
        super.onDestroy()
    }
}
