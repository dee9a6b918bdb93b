/*
 * Drives the main screen end to end under Robolectric against a StandInServer that each test
 * creates fresh. Tests launch the manifest's launcher activity, fill the two number fields and
 * click Search. The search runs as background work, so tests then pump the main looper through
 * waitFor until a started activity, a dialog or an app-server post appears. Started intents are
 * read back through the activity's shadow, and posts through server.posts. Dialog buttons are
 * pressed with click, which idles the looper so their handlers run.
 */
package com.prilador.gjvehicleownerdetails

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.mopub.mobileads.MoPubView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Created before every test and stopped after it; it binds the fixed port 18080, so a server
     * left running would make the next test's bind fail.
     */
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        // The path is resolved against the working directory; the tests expect this file to hold
        // GJ01AB1234 and GJ05CD0042 but not GJ01AB9999.
        server = StandInServer("stubs/vehicles.txt")
    }

    @After
    fun stopServer() {
        server.stop()
    }

    private fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // Takes the activity from the manifest's launcher entry, which the assert checks is
        // MainActivity; setup() then creates, starts and resumes it.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun waitFor(done: () -> Boolean) {
        // Polls for up to 20 seconds, idling the main looper so results posted back from
        // background work run; the final assert fails the test on timeout.
        val end = System.currentTimeMillis() + 20000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(done())
    }

    private fun search(activity: MainActivity, reg1: String, reg2: String) {
        activity.findViewById<EditText>(R.id.reg1).setText(reg1)
        activity.findViewById<EditText>(R.id.reg2).setText(reg2)
        activity.findViewById<Button>(R.id.btn_search).performClick()
    }

    private fun click(button: View) {
        button.performClick()
        // An AlertDialog button hands its click to the main looper as a message, so the looper is
        // idled before the effect is checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun exitDialog(activity: MainActivity): AlertDialog {
        // The back key goes straight to onKeyDown, which is expected to show the exit
        // confirmation.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        val dialog = latestDialog()!!
        assertEquals("Are you sure want to exit?", shadowOf(dialog).message)
        return dialog
    }

    @Test
    fun startShowsTitleFieldsAndSearch() {
        val activity = launch()
        assertEquals("GJ Vehicle Owner Details", activity.supportActionBar!!.title)
        val reg1 = activity.findViewById<EditText>(R.id.reg1)
        val reg2 = activity.findViewById<EditText>(R.id.reg2)
        reg1.setText("gj01abcd")
        reg2.setText("12345")
        // Typing gj01abcd reads back as GJ01AB, so the first field upper-cases and keeps six
        // characters; 12345 reads back as 1234, so the second keeps four.
        assertEquals("GJ01AB", reg1.text.toString())
        assertEquals("1234", reg2.text.toString())
        assertEquals("Search", activity.findViewById<Button>(R.id.btn_search).text)
        // 200 ms of main-looper time runs first, so work scheduled after launch is done before the
        // banner's ad unit is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(activity.getString(R.string.mopub_banner_ad_unit), activity.findViewById<MoPubView>(R.id.banner_view).adUnitId)
    }

    @Test
    fun foundNumberIsPostedAndOpensResult() {
        val activity = launch()
        search(activity, "GJ01AB", "1234")
        // peek leaves the intent queued for the next line to take; the record arrives as extras
        // under Helper's keys.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val result = shadowOf(activity).nextStartedActivity
        assertEquals(Result::class.java.name, result.component!!.className)
        assertEquals("RAMESH K PATEL", result.getStringExtra(Helper.REG_NAM))
        assertEquals("GJ01AB1234", result.getStringExtra(Helper.REG_NUM))
        assertEquals("12-Mar-2015", result.getStringExtra(Helper.REG_DAT))
        assertEquals("MA3EWDE1S00123456", result.getStringExtra(Helper.REG_CHA))
        assertEquals("D13A1234567", result.getStringExtra(Helper.REG_ENG))
        assertEquals("MOTOR CAR (LMV)", result.getStringExtra(Helper.REG_CLS))
        assertEquals("DIESEL", result.getStringExtra(Helper.REG_FUL))
        assertEquals("MARUTI SUZUKI / SWIFT VDI", result.getStringExtra(Helper.REG_MAK))
        assertEquals("11-Mar-2030", result.getStringExtra(Helper.REG_FIT))
        assertEquals("15-Mar-2027", result.getStringExtra(Helper.REG_INS))
        assertEquals("AHMEDABAD RTO", result.getStringExtra(Helper.REG_RTO))
        assertEquals("GUJARAT", result.getStringExtra(Helper.REG_STA))
        // Awaited separately, as this post may arrive after the result screen starts; reg_no is
        // both fields joined, and reg_loc is the state.
        waitFor { server.posts.isNotEmpty() }
        assertEquals("/app/cache", server.posts[0].path)
        assertEquals("GJ01AB1234", server.posts[0].fields["reg_no"])
        assertEquals("GUJARAT", server.posts[0].fields["reg_loc"])
    }

    @Test
    fun unknownNumberShowsDataNotFound() {
        val activity = launch()
        search(activity, "GJ01AB", "9999")
        // The null check covers the rounds before any dialog exists; only the titled Data Not
        // Found dialog ends the wait.
        waitFor { latestDialog()?.let { shadowOf(it).title } == "Data Not Found" }
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun searchEndingAfterTheScreenIsDestroyedShowsNothing() {
        // Background work now runs inline on the clicking thread, while its result still goes to
        // the paused main looper, so destroying before idling delivers it to a gone screen.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        search(controller.get(), "GJ01AB", "9999")
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        // The search's progress dialog stays the latest dialog and is closed, so no result dialog
        // appeared.
        assertTrue(dialog is ProgressDialog)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun emptyFieldIsRefusedAndNothingSent() {
        val activity = launch()
        search(activity, "GJ01AB", "")
        assertEquals("Please enter valid vehicle number", activity.findViewById<EditText>(R.id.reg2).error)
        search(activity, "", "1234")
        assertEquals("Please enter valid vehicle number", activity.findViewById<EditText>(R.id.reg1).error)
        // Half a second plus an idle gives any request that did start time to reach the server
        // before asserting that none did.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.posts.isEmpty())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun offlineShowsNoInternetAndOkCloses() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the app finds itself offline at launch, so the dialog is already
        // up once setup returns.
        shadowOf(cm).setActiveNetworkInfo(null)
        val activity = launch()
        val dialog = latestDialog()!!
        assertEquals("No Internet Connection", shadowOf(dialog).title)
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exitDialogClosesOrOpensFeedbackWithoutRateUsBeforeASearch() {
        val activity = launch()
        val dialog = exitDialog(activity)
        assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
        assertEquals(Fe::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        click(exitDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun afterAFoundNumberRateUsOpensTheStorePage() {
        val activity = launch()
        search(activity, "GJ05CD", "0042")
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // The neutral button, hidden before any search, is read after a found number and carries
        // Rate Us.
        val rateUs = exitDialog(activity).getButton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("Rate Us", rateUs.text)
        click(rateUs)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.prilador.gjvehicleownerdetails", store.dataString)
    }

    @Test
    fun installReportIsSentOnceAndHeartbeatCarriesUid() {
        val activity = launch()
        val helper = Helper(activity, activity)
        helper.SendAppInstallationDetails()
        // The second install call must not post again: after two posts and another half second,
        // exactly two are expected.
        helper.SendAppInstallationDetails()
        helper.SendHeartBeat("user-7")
        waitFor { server.posts.size >= 2 }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, server.posts.size)
        val install = server.posts.single { it.path == "/app/install" }
        val heartbeat = server.posts.single { it.path == "/app/heartbeat" }
        for (post in listOf(install, heartbeat)) {
            assertEquals("gjvehicleownerdetails", post.headers.getFirst("prilador"))
            assertEquals("com.prilador.gjvehicleownerdetails", post.fields["pkg"])
            assertEquals("1.0", post.fields["vn"])
            assertEquals("1", post.fields["vc"])
        }
        // Only the heartbeat carries a uid, the one passed in.
        assertEquals(null, install.fields["uid"])
        assertEquals("user-7", heartbeat.fields["uid"])
    }
}
