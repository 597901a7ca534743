package com.obvaria.sbt_integration.ui.sbt

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R

/**
 * The privacy policy, opened from the side menu of the bus map.
 */
class PrivacyPolicy : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }
    }
}
