/*
 * Shows one image full screen, loaded with Picasso from the "image" extra and turned 90 degrees
 * when the "rotate" extra equals 1. onCreate sets the layout, adjusts the window for the current
 * orientation through setAcionBar, then starts the load into the detail image view. The close icon
 * and the close menu item both end the screen. Orientation is judged only once, at creation, from
 * the display's width versus its height.
 */
package com.obvaria.sbt_integration.ui.news.Activities

import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.obvaria.sbt_integration.R
import com.squareup.picasso.Picasso

class ShowImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_image)
        setAcionBar()

        val imageUrl = intent.extras?.getString("image")
        // Bundle.getInt gives 0 for a missing key, so null arises only when there are no extras at
        // all; both cases take the unrotated load.
        val rotate = intent.extras?.getInt("rotate")
        val imageEdit = findViewById<ImageView>(R.id.detail_galery_image)
        if (rotate != null && rotate == 1) Picasso.get().load(imageUrl).rotate(90f).into(
            imageEdit
        )
        else Picasso.get().load(imageUrl).into(imageEdit)

        val menuBtnClose: ImageView = findViewById(R.id.imgClose)
        menuBtnClose.setOnClickListener { finish() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.news_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        if (item.itemId == R.id.close_menu_button) onBackPressed()
        // The superclass still receives every selection, so its result is returned even after the
        // close item was handled.
        return super.onOptionsItemSelected(item)
    }

    private fun setAcionBar() {
        val display = windowManager.defaultDisplay
        val point = Point()
        display.getSize(point)
        // Width below height counts as portrait, e.g. 1080 by 2340 colours the status bar, while a
        // square display takes the fullscreen branch.
        if (point.x < point.y) {
            //colour the status bar in portrait mode
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.screenBackground)
            Log.d(this.javaClass.canonicalName, "ORIENTATION PORTRAIT")
        } else {
            //go fullscreen and hide the navigation bar in landscape mode
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            Log.d(this.javaClass.canonicalName, "ORIENTATION Landscape")
        }
    }
}
