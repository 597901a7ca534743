package com.obvaria.sbt_integration.ui.sbt

import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.utils.socketPosition
import com.obvaria.sbt_integration.utils.textToVoice
import com.github.nkzawa.emitter.Emitter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import jp.wasabeef.blurry.Blurry
import org.json.JSONObject

class MapActivity : AppCompatActivity(),
    ChildSbtAdapter.ClickListener,
    BusSbtAdapter.ClickListener,
    NotificationsAdapter.ClickListener {

    /**
     * These request codes tell the two started screens apart in onActivityResult.
     */
    private val REQUEST_CODE_PROFILE = 2
    private val REQUEST_CODE_NOTIFICATION = 3

    private lateinit var prefs: SharedPreferences

    private lateinit var viewChild: View
    private lateinit var viewBus: View
    internal lateinit var viewCardCar: View
    private lateinit var viewCardStop: View
    private lateinit var viewBusInfo: View
    private lateinit var viewSettings: View
    private lateinit var viewMenu: View
    private lateinit var viewNotifications: View
    /**
     * This holds a View visibility constant that is applied to the menu button whenever an overlay
     * or card closes.
     */
    private var menuShow: Int = 0

    private var currentBusesId: ArrayList<Int>
    private val EVENT_LEAVE: String
    private val EVENT_POSITION: String
    private val handler: Handler
    private val runnable: Runnable
    private val onNewPosition: Emitter.Listener

    internal fun showCardStop(viewToShow: View) {
        // The delayed transition must start before the visibility and child changes in the same
        // frame. Changes made before this call are not animated.
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE
        // The card is added as a child of the root layout. closeCardStop must be given this same
        // view to remove it.
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewToShow)
    }

    private fun closeCardStop(viewToShow: View) {
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
        // The menu button goes back to the stored menuShow value rather than always VISIBLE. A
        // value of 0 equals View.VISIBLE.
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        // The alert-point button is only brought back in builds where BuildConfig.isAlertPoint is
        // true.
        if (BuildConfig.isAlertPoint) {
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.VISIBLE
        }
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewToShow)
    }

    private fun openMenuBusInfo() {
        // Nothing opens while notifications, the menu or settings is attached. This also stops
        // those three from being added a second time. Adding a view that already has a parent
        // throws IllegalStateException.
        if (!viewNotifications.isAttachedToWindow) {
            if (!viewMenu.isAttachedToWindow) {
                if (!viewSettings.isAttachedToWindow) {
                    TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
                    findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewBusInfo)
                }
            }
        }
    }

    private fun closeMenuBusInfo() {
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewBusInfo)
    }

    private fun openMenuBus() {
        if (!viewNotifications.isAttachedToWindow) {
            if (!viewMenu.isAttachedToWindow) {
                if (!viewSettings.isAttachedToWindow) {
                    TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
                    findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewBus)
                }
            }
        }
    }

    private fun closeMenuBus() {
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewBus)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = menuInflater

        if (BuildConfig.isCalendar) {
            // Which menu resource is used depends on the build flag, so the calendar item exists
            // only in calendar builds.
            menuInflater.inflate(R.menu.menu_bottom, menu)
        } else {
            menuInflater.inflate(R.menu.menu_bottom_without_calendar, menu)
        }
        // Returning true is what makes the inflated menu appear.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.app_bar_calendar ->{
                // The calendar entry is only inflated when BuildConfig.isCalendar is true.
                item.isVisible = BuildConfig.isCalendar
                startActivity(Intent(this@MapActivity, CalendarActivity::class.java))
                return true
            }

            R.id.app_bar_notification -> {
                openNotifications()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openMenu() {
        if (!viewNotifications.isAttachedToWindow) {
            if (!viewMenu.isAttachedToWindow) {
                if (!viewSettings.isAttachedToWindow) {
                    // The screen title is only spoken when the accessibility voice preference is
                    // set. The default is off.
                    if (prefs.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)){
                        textToVoice(this, "Menu")
                    }

                    // The blur layer is drawn over the whole layout and stays until Blurry.delete
                    // in the matching close method. A sampling of 2 blurs a half-size copy, and
                    // the fade-in takes 500 ms.
                    Blurry.with(this)
                        .radius(25)
                        .sampling(2)
                        .color(R.color.BlueDark)
                        .animate(500)
                        .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
                    TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.START))
                    findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewMenu)
                }
            }
        }
    }

    private fun closeMenu() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.START))
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        // This runs after the buttons are reset, so any visibility it sets overrides the values
        // above.
        checkParentOnly()
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewMenu)
    }

    private fun openNotifications() {
        if (!viewNotifications.isAttachedToWindow) {
            if (!viewMenu.isAttachedToWindow) {
                if (!viewSettings.isAttachedToWindow) {
                    if (prefs.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)){
                        textToVoice(this, "Notifications")
                    }

                    Blurry.with(this)
                        .radius(25)
                        .sampling(2)
                        .color(R.color.BlueDark)
                        .animate(500)
                        .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
                    // These buttons are hidden before the transition starts, so they vanish
                    // without animating. Only the notifications panel slides in from the end edge.
                    findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE
                    TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.END))
                    findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewNotifications)
                }
            }
        }
    }

    private fun closeNotifications() {
        // The blur is removed first and the buttons restored without animation. Only the panel's
        // removal slides out toward the end edge.
        Blurry.delete(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        // This runs after the buttons are reset, so any visibility it sets overrides the values
        // above.
        checkParentOnly()
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.END))
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewNotifications)
    }

    private fun openSettings() {
        if (!viewNotifications.isAttachedToWindow) {
            if (!viewMenu.isAttachedToWindow) {
                if (!viewSettings.isAttachedToWindow) {
                    Blurry.with(this)
                        .radius(25)
                        .sampling(2)
                        .color(R.color.BlueDark)
                        .animate(500)
                        .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
                    TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
                    findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewSettings)
                }
            }
        }
    }

    private fun closeSettings() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        if (BuildConfig.isAlertPoint) {
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.VISIBLE
        }
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewSettings)
    }

    private fun openMenuChild() {
        if (!viewNotifications.isAttachedToWindow) {
            if (!viewMenu.isAttachedToWindow) {
                if (!viewSettings.isAttachedToWindow) {
                    TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
                    findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewChild)
                }
            }
        }
    }

    private fun closeMenuChild() {
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        if (BuildConfig.isAlertPoint) {
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.VISIBLE
        }
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewChild)
    }

    /**
     * Only one layer closes per back press. The full-screen overlays (notifications, menu,
     * settings) are checked before the bottom cards. So if a card sits under an open overlay, the
     * overlay goes first. The activity only finishes once nothing is attached.
     */
    override fun onBackPressed() {
        when {
            viewNotifications.isAttachedToWindow -> closeNotifications()
            viewMenu.isAttachedToWindow -> closeMenu()
            viewSettings.isAttachedToWindow -> closeSettings()
            viewChild.isAttachedToWindow -> closeMenuChild()
            viewBus.isAttachedToWindow -> closeMenuBus()
            viewBusInfo.isAttachedToWindow -> closeMenuBusInfo()
            // Both cards share one close method, which takes the card to remove.
            viewCardCar.isAttachedToWindow -> closeCardStop(viewCardCar)
            viewCardStop.isAttachedToWindow -> closeCardStop(viewCardStop)
            else -> super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are only acted on with RESULT_OK. A cancelled profile or notification screen
        // leaves the current data as it is.
        if (requestCode == REQUEST_CODE_PROFILE && resultCode == RESULT_OK) {
            setupProfile()
        }else if (requestCode == REQUEST_CODE_NOTIFICATION && resultCode == RESULT_OK) {
            setupNotifications()
        }
    }

    override fun onPause() {
        super.onPause()
        // Any queued run of the runnable is dropped, so it does not fire while the activity is
        // paused.
        handler.removeCallbacks(runnable)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The position listener is removed before the leave events are sent. That way no position
        // update is handled for a bus that is being left.
        socketPosition?.off(EVENT_POSITION, onNewPosition)

        // Leave every bus room joined on the position socket
        for (bus in currentBusesId) {
            val data = JSONObject()
            data.put("idBus", bus)
            socketPosition?.emit(EVENT_LEAVE, data)
        }
        socketPosition?.disconnect() // Disconnect the socket connection
        // Clearing the shared socket turns every later socketPosition?. call into a no-op until it
        // is assigned again.
        socketPosition = null
    }

}
