/*
 * Checks the result and feedback screens on their own, started with hand-made intents rather than
 * through a search. The result screen gets one extra per Helper key, whose value names that key,
 * so each table row can be matched to its label and value. Its table is read through TableView's
 * single child, the vertical layout of rows. The feedback test follows the email chooser intent
 * that Submit starts.
 */
package com.prilador.gjvehicleownerdetails

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import de.codecrafters.tableview.TableView
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Expected row order of the result table, top to bottom.
     */
    private val labels = listOf(Helper.REG_NAM, Helper.REG_NUM, Helper.REG_DAT, Helper.REG_FIT, Helper.REG_CHA,
        Helper.REG_ENG, Helper.REG_CLS, Helper.REG_FUL, Helper.REG_MAK, Helper.REG_INS, Helper.REG_RTO, Helper.REG_STA)

    private fun result(): Result {
        val intent = Intent(RuntimeEnvironment.getApplication(), Result::class.java)
        labels.forEach { intent.putExtra(it, "value of $it") }
        return Robolectric.buildActivity(Result::class.java, intent).setup().get()
    }

    @Test
    fun resultShowsTwelveAlternatelyColouredRowsAndUpAndBackClose() {
        val activity = result()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val rows = activity.findViewById<TableView<Array<String>>>(R.id.tableView).getChildAt(0) as LinearLayout
        assertEquals(12, rows.childCount)
        val altColour = activity.resources.getColor(R.color.tablealtclr)
        for (i in labels.indices) {
            val row = rows.getChildAt(i) as LinearLayout
            // The label cell shows the key string itself.
            assertEquals(labels[i], (row.getChildAt(0) as TextView).text)
            assertEquals("value of ${labels[i]}", (row.getChildAt(1) as TextView).text)
            assertEquals(1f, (row.getChildAt(0).layoutParams as LinearLayout.LayoutParams).weight)
            // Weights 1 and 2 give the label a third of the row's width and the value two thirds.
            assertEquals(2f, (row.getChildAt(1).layoutParams as LinearLayout.LayoutParams).weight)
            // Index 0, the first row, takes the table colour and index 1 takes white, alternating
            // down all twelve rows.
            assertEquals(if (i % 2 == 0) altColour else Color.WHITE, (row.background as ColorDrawable).color)
        }
        assertTrue(activity.onSupportNavigateUp())
        assertTrue(activity.isFinishing)
        // A second screen is built for the back press, as the first one is already finishing.
        val other = result()
        other.onBackPressed()
        assertTrue(other.isFinishing)
    }

    @Test
    fun feedbackSubmitStartsTheEmailChooserAndCloses() {
        val activity = Robolectric.buildActivity(Fe::class.java).setup().get()
        activity.findViewById<EditText>(R.id.editTextMessage).setText("Works well")
        activity.findViewById<Button>(R.id.btnSubmit).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, email.action)
        assertArrayEquals(arrayOf("feedback@example.com"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // The subject joins the app name with the version name and, in brackets, the version code.
        assertEquals("[Feedback] GJ Vehicle Owner Details - 1.0 (1)", email.getStringExtra(Intent.EXTRA_SUBJECT))
        // The body is the typed message, two blank lines, a rule line, then the device model and
        // Android release.
        assertEquals("Works well\n\n\n______________________________________\n" +
            Build.MODEL + " / Android " + Build.VERSION.RELEASE, email.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, activity.supportParentActivityIntent!!.component!!.className)
    }
}
