/*
 * Shows a feedback screen and turns the typed message into an email. onCreate sets up the toolbar
 * with an up arrow, loads a banner ad through Helper and reads the app's version name and code
 * once. The click listener captures those values. On submit it builds a send intent with a subject
 * and body, opens a mail-client chooser and then closes the activity.
 */
package com.prilador.gjvehicleownerdetails

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class Fe : AppCompatActivity() {

    private var btnSubmit: Button?=null
    private var textMessage:EditText?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fe)

        val myToolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(myToolbar)
        // Get a support ActionBar corresponding to this toolbar
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)

        val objHelper = Helper( this,this)

        objHelper.loadAdByViewId(findViewById(R.id.home_top_adView))



        btnSubmit=findViewById(R.id.btnSubmit)

        // If the package lookup throws, packageInfo stays null, so both version and vc below
        // become null.
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = this.packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val version = if (packageInfo != null) packageInfo.versionName else null
        val vc: Int? = if (packageInfo != null) packageInfo.versionCode else null

        textMessage=findViewById(R.id.editTextMessage)




        btnSubmit?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View) {


                val toAddress = getString(R.string.email_id)
                // With app name "App", version "1.2" and code 5, the subject reads "[Feedback] App
                // - 1.2 (5)".
                val subject = "[Feedback] " + getString(R.string.app_name) + " - " + version + " (" + vc!!.toString() + ")"
                // The user's message comes first, then blank lines, a separator line and a "model
                // / Android release" line, so each report carries the sending device.
                val text=textMessage?.text.toString() + "\n\n\n" +
                        "______________________________________" + "\n" +
                        Build.MODEL + " / Android " + Build.VERSION.RELEASE
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(toAddress))
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                emailIntent.putExtra(Intent.EXTRA_TEXT, text)
                // The message/rfc822 type limits the chooser to apps that handle email messages.
                emailIntent.type = "message/rfc822"
                startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"))
                // The activity finishes as soon as the chooser starts, so leaving the mail app
                // does not return to this form.
                finish()


            }
        })
    }

}
