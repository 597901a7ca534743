package com.obvaria.sbt_integration.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R

/**
 * About the app: its name, its version and a short text.
 */
class AboutUsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)

        // The version comes from the manifest; without one the label stays hidden.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        val lblVersion = findViewById<TextView>(R.id.lblVersion)
        if (versionName != null) {
            lblVersion.text = getString(R.string.version, versionName)
        } else {
            lblVersion.visibility = View.GONE
        }

        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }
    }
}
