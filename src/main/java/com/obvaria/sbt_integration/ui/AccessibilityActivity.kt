/*
 * Shows three accessibility switches, restores their checked state from the SHARED_PREFERENCES
 * store and saves each change back through putBoolPref. onCreate restores the switches, may speak
 * the screen title, then calls clicks() to attach the listeners.
 */
package com.obvaria.sbt_integration.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.putBoolPref
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.textToVoice

class AccessibilityActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accessibility)

        val prefs        = getSharedPreferences("SHARED_PREFERENCES", MODE_PRIVATE)
        findViewById<Switch>(R.id.swContrast).isChecked = prefs.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST",      false)
        findViewById<Switch>(R.id.swVoiceScreen).isChecked = prefs.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)
        findViewById<Switch>(R.id.swVoiceMessage).isChecked = prefs.getBoolean("ACCESSIBILITY_TOAST_VOICE",        false)

        // The key must match the one the swVoiceScreen listener writes, including its spelling, or
        // the title is never spoken.
        if(prefs.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)){
            val s: String = getString(R.string.accessibility)
            textToVoice(this, s)
        }


        // Must run after the switches are restored; listeners attached earlier would fire on those
        // isChecked assignments, re-saving prefs and showing the contrast toast.
        clicks()
    }

    private fun clicks() {

        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }


        // This activity only saves the contrast setting and does not apply it, so the toast asks
        // the user to restart the app.
        findViewById<Switch>(R.id.swContrast).setOnCheckedChangeListener { _, isChecked ->
            putBoolPref("ACCESSIBILITY_CHANGE_CONTRAST", isChecked, this)
            showSuccessToast(this, "Please, close the app and open it again")
        }

        findViewById<Switch>(R.id.swVoiceScreen).setOnCheckedChangeListener { _, isChecked ->
            putBoolPref("ACCESSIBILITY_SCREEN_TITTLE_VOICE", isChecked, this)
        }

        findViewById<Switch>(R.id.swVoiceMessage).setOnCheckedChangeListener { _, isChecked ->
            putBoolPref("ACCESSIBILITY_TOAST_VOICE", isChecked, this)
        }

        findViewById<TextView>(R.id.lblStatement).setOnClickListener {
            // Opens the statement page in whichever app handles ACTION_VIEW for this URL.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://transit-portal.example/accessibility-statement.html")))
        }

    }

}
