/*
 * Polls the launched main screen after a search until it either starts another screen or shows a
 * titled alert. It then prints whichever came: the result table row by row as label and value, or
 * the dialog's title and message. The server used here is the same one the tests use, so its
 * prints of app-server posts appear in the output too.
 */
package com.prilador.gjvehicleownerdetails

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import de.codecrafters.tableview.TableView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer

/**
 * The app's start under Robolectric, not part of the test run: starts the site and app server
 * stand-in, launches the manifest's launcher activity and prints its screen. With -Dreg1 and -Dreg2
 * it also searches that number and prints what the app shows then.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val server = StandInServer(System.getProperty("data", "stubs/vehicles.txt"))
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher is loaded by name from the manifest, and the cast on the next line fails if
        // it is not MainActivity.
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get() as MainActivity
        val reg1 = activity.findViewById<EditText>(R.id.reg1)
        val reg2 = activity.findViewById<EditText>(R.id.reg2)
        println("== ${activity.javaClass.simpleName}: ${activity.supportActionBar?.title}")
        println("[${reg1.hint}] [${reg2.hint}] (${activity.findViewById<Button>(R.id.btn_search).text})")
        // Without -Dreg1, the server is stopped and the run ends after printing the start screen.
        val number1 = System.getProperty("reg1") ?: return server.stop()
        reg1.setText(number1)
        // -Dreg2 defaults to empty, which the app refuses with a field error and no dialog, so the
        // loop then runs its full 20 seconds.
        reg2.setText(System.getProperty("reg2", ""))
        activity.findViewById<Button>(R.id.btn_search).performClick()
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Taking the intent consumes it, and the result screen is built from that same intent.
            val next = shadowOf(activity).nextStartedActivity
            if (next != null) {
                val result = Robolectric.buildActivity(Result::class.java, next).setup().get()
                println("== Result")
                val rows = result.findViewById<TableView<Array<String>>>(R.id.tableView).getChildAt(0) as LinearLayout
                for (i in 0 until rows.childCount) {
                    val row = rows.getChildAt(i) as LinearLayout
                    println("${(row.getChildAt(0) as TextView).text}: ${(row.getChildAt(1) as TextView).text}")
                }
                break
            }
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
            if (dialog != null && shadowOf(dialog).title.isNotEmpty()) {
                println("== Dialog: ${shadowOf(dialog).title}: ${shadowOf(dialog).message}")
                break
            }
            Thread.sleep(50)
        }
        // A second's grace before stopping lets requests still under way, such as app-server
        // posts, reach the server.
        Thread.sleep(1000)
        server.stop()
    }
}
