/*
 * Shows a vehicle registration record, passed in as Intent string extras, as a two-column
 * label/value table, and runs full-screen ads on the same screen. onCreate copies twelve extras
 * into rows and binds them to a TableView through the nested LocalSimpleTableDataAdapter, which
 * builds one styled TextView per cell. For ads, a MoPub interstitial is created and loaded 100 ms
 * after onCreate and shown as soon as its listener reports it loaded. A separate AdMob
 * interstitial has its own load and show pair. onDestroy releases the MoPub interstitial only if
 * the delayed setup has already run.
 */
package com.prilador.gjvehicleownerdetails

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import de.codecrafters.tableview.TableDataAdapter
import de.codecrafters.tableview.TableView
import de.codecrafters.tableview.model.TableColumnWeightModel
import de.codecrafters.tableview.toolkit.SimpleTableDataAdapter
import de.codecrafters.tableview.toolkit.TableDataRowBackgroundProviders

class Result :AppCompatActivity(){

    private var textMessage: EditText? = null
    private var btnSubmit: Button? = null
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Assigned only inside initAds, so it stays uninitialized until the delayed callback fires.
     */
    private lateinit var moPubInterstitial: MoPubInterstitial
    private lateinit var moPubInterstitialInterstitialAdListener: MoPubInterstitial.InterstitialAdListener


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        val my_toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(my_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        MyMoPub().init(this,getString(R.string.mopub_fullscreen_ad_unit))
        // The runnable goes on the main thread's queue and runs after onCreate returns. If the
        // activity finishes before then, initAds never runs.
        Handler().postDelayed({
            initAds()
        }, 100)


        val i = intent

        // Rows appear in the order they are added. Column 0 holds the Helper key as the label and
        // column 1 holds the matching extra.
        val data = ArrayList<Array<String>>()

        val row1  = arrayOf(Helper.REG_NAM, i.getStringExtra(Helper.REG_NAM))
        data.add(row1)
        val row2  = arrayOf(Helper.REG_NUM, i.getStringExtra(Helper.REG_NUM))
        data.add(row2)
        val row3  = arrayOf(Helper.REG_DAT, i.getStringExtra(Helper.REG_DAT))
        data.add(row3)
        val row4  = arrayOf(Helper.REG_FIT, i.getStringExtra(Helper.REG_FIT))
        data.add(row4)
        val row5 = arrayOf(Helper.REG_CHA, i.getStringExtra(Helper.REG_CHA))
        data.add(row5)
        val row6 = arrayOf(Helper.REG_ENG, i.getStringExtra(Helper.REG_ENG))
        data.add(row6)
        val row7 = arrayOf(Helper.REG_CLS, i.getStringExtra(Helper.REG_CLS))
        data.add(row7)
        val row8 = arrayOf(Helper.REG_FUL, i.getStringExtra(Helper.REG_FUL))
        data.add(row8)
        val row9 = arrayOf(Helper.REG_MAK, i.getStringExtra(Helper.REG_MAK))
        data.add(row9)
        val row10 = arrayOf(Helper.REG_INS, i.getStringExtra(Helper.REG_INS))
        data.add(row10)
        val row11 = arrayOf(Helper.REG_RTO, i.getStringExtra(Helper.REG_RTO))
        data.add(row11)
        val row12 = arrayOf(Helper.REG_STA, i.getStringExtra(Helper.REG_STA))
        data.add(row12)

        // Writes the name extra to standard output, which ends up in logcat.
        val text = i.getStringExtra(Helper.REG_NAM)
        println(text)

        // Constructed for what its constructor does with the activity; the instance is not stored.
        Helper(this@Result,this)

        // The row background provider alternates this color with white, starting from this color
        // on the first data row.
        val bgAltColor = resources.getColor(R.color.tablealtclr)
        // The generic type is unchecked at runtime; the adapter below supplies
        // Array<String> rows to match it.
        val simpleTableView = findViewById<TableView<Array<String>>>(R.id.tableView)
        simpleTableView.dataAdapter = LocalSimpleTableDataAdapter(this@Result,data)
        simpleTableView.setDataRowBackgroundProvider(TableDataRowBackgroundProviders.alternatingRowColors(bgAltColor, Color.WHITE))
        // The header is hidden because each row carries its own label in column 0.
        simpleTableView.setHeaderVisible(false)
        // With weights 1 and 2 out of a total of 3, the label column gets one third of the width
        // and the value column gets two thirds.
        val columnModel = TableColumnWeightModel(2)
        columnModel.setColumnWeight(0, 1)
        columnModel.setColumnWeight(1, 2)
        simpleTableView.columnModel = columnModel
    }



    /**
     * Each call replaces mInterstitialAd with a new instance and starts a new load. Requests from
     * the listed test devices receive test ads instead of live ones.
     */
    fun loadInterstitialAd() {

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.app_interstitial_id)
        val adRequest = AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("FADFE10C0DF6FBC72B40E36C1F91FFC1")
                .addTestDevice("1BC54591EBC12B9C80CB70F85A04D7F5")
                .addTestDevice("74422DEDFFD84A3611936EE7EC61A44D")
                .addTestDevice("CA148042AD0D29A24EAEDAAE2018817E")
                .build()
        mInterstitialAd.loadAd(adRequest)
    }

    /**
     * Must not run before loadInterstitialAd, because reading the lateinit mInterstitialAd first
     * throws UninitializedPropertyAccessException. If the ad has not finished loading, nothing is
     * shown and no retry is scheduled.
     */
    fun showInterstitialAd() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show()
        }
    }


    /**
     * The toolbar's up arrow and the back button both just finish this activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onBackPressed() {
        finish()
    }


    private fun initAds() {


        moPubInterstitial = MoPubInterstitial(this, getString(R.string.mopub_fullscreen_ad_unit))


        moPubInterstitial.load()
        moPubInterstitialInterstitialAdListener = object : MoPubInterstitial.InterstitialAdListener {
            /*
             * Your ad has loaded and is ready to be shown
             */
            override fun onInterstitialLoaded(mopubInterstitial: MoPubInterstitial) {
                // Shows the ad straight away, with no user action needed. Failure, show, click and
                // dismiss events below are ignored, so a failed load is never retried.
                showMoPubInterstitial()

            }

            /*
             * Your ad has failed to load.
             */
            override fun onInterstitialFailed(mopubInterstitial: MoPubInterstitial,
                                              errorCode: MoPubErrorCode) {
            }

            /*
             * Your ad has shown on the screen
             */
            override fun onInterstitialShown(mopubInterstitial: MoPubInterstitial) {
            }

            /*
             * Your ad has been clicked
             */
            override fun onInterstitialClicked(mopubInterstitial: MoPubInterstitial) {
            }

            /*
             * Your ad has been dismissed. This will be called when your user
             * no longer sees the ad and has returned to your application.
             */
            override fun onInterstitialDismissed(mopubInterstitial: MoPubInterstitial) {
            }
        }

        moPubInterstitial.setInterstitialAdListener(moPubInterstitialInterstitialAdListener)


    }

    private fun showMoPubInterstitial() {
        // The isReady check skips show() if the ad is not ready by the time this runs.
        if (moPubInterstitial.isReady) {
            moPubInterstitial.show()
        }
    }

    override fun onDestroy() {
        // the interstitial is only created once the delayed initAds() has run
        if (::moPubInterstitial.isInitialized) {
            moPubInterstitial.destroy()
        }
        super.onDestroy()
    }

    /**
     * Creates a fresh TextView for every cell and reuses no views. The style fields are read each
     * time a cell is built, so setter calls only affect cells created afterwards.
     */
    private class LocalSimpleTableDataAdapter : TableDataAdapter<Array<String>> {

        private var paddingLeft: Int = 0
        private var paddingTop: Int = 0
        private var paddingRight: Int = 0
        private var paddingBottom: Int = 0
        private var textSize: Float = 0f
        /**
         * Style flag passed to setTypeface; NORMAL keeps the base style of the TextView's current
         * typeface.
         */
        private var typeface: Int = Typeface.NORMAL
        private var textColor: Int = 0

        /**
         * Logs under the library SimpleTableDataAdapter's class name, so warnings from this
         * adapter appear under that tag.
         */
        private val LOG_TAG = SimpleTableDataAdapter::class.java.name

        /**
         * Defaults: 20 px horizontal and 15 px vertical padding, text size 15 in the TextView
         * default unit (sp), black text, normal style.
         */
        constructor(context: Context, data: List<Array<String>>) : super(context, data) {
            paddingLeft = 20
            paddingTop = 15
            paddingRight = 20
            paddingBottom = 15
            textSize = 15f
            textColor = Color.BLACK
        }

        override fun getCellView(rowIndex: Int, columnIndex: Int, parentView: ViewGroup): View {
            val textView = TextView(context)
            textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            // Keeps the TextView's current typeface and applies only the style flag stored in
            // this.typeface.
            val typeface = textView.typeface
            textView.setTypeface(typeface, this.typeface)
            textView.textSize = textSize
            textView.setTextColor(textColor)
            // Every cell gets a fixed 150 px height, whatever its text length.
            textView.height = 150

            // A row with fewer entries than columnIndex + 1 throws an array index exception, which
            // this catch handles. The cell is then left without text and a warning is logged.
            try {
                val rowData = this.getRowData(rowIndex)
                textView.text = rowData[columnIndex].toString()
            } catch (e: IndexOutOfBoundsException) {
                Log.w(LOG_TAG, "12 No Sting given for row $rowIndex, column $columnIndex. Caught exception: $e")
            }

            return textView
        }

        /**
         * Sets all four paddings at once, in the same left, top, right, bottom order as
         * View.setPadding.
         */
        fun setPaddings(left: Int, top: Int, right: Int, bottom: Int) {
            this.paddingLeft = left
            this.paddingTop = top
            this.paddingRight = right
            this.paddingBottom = bottom
        }

        fun setPaddingLeft(paddingLeft: Int) {
            this.paddingLeft = paddingLeft
        }

        fun setPaddingTop(paddingTop: Int) {
            this.paddingTop = paddingTop
        }

        fun setPaddingRight(paddingRight: Int) {
            this.paddingRight = paddingRight
        }

        fun setPaddingBottom(paddingBottom: Int) {
            this.paddingBottom = paddingBottom
        }

        fun setTextSize(textSize: Float) {
            this.textSize = textSize
        }

        fun setTypeface(typeface: Int) {
            this.typeface = typeface
        }

        fun setTextColor(textColor: Int) {
            this.textColor = textColor
        }
    }
}
