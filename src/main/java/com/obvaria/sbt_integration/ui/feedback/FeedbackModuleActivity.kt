/*
 * Shows the logged-in user's feedback surveys and hosts two overlay panels, a navigation menu and
 * a notification list, over the root layout clFeedback. onCreate inflates both panels once and
 * wires their rows. It then makes the bottom app bar the action bar and starts the survey request,
 * whose success callback builds the list adapter. loadQuestions fetches one survey's questions and
 * opens the channel screen with them. A panel counts as open only while its view is attached to
 * clFeedback. Both open methods do nothing while either panel is attached, so the back handler and
 * the close methods can assume at most one is showing.
 */
package com.obvaria.sbt_integration.ui.feedback

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.model.Survey
import com.obvaria.sbt_integration.model.SurveyFC
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.FeedbackChannelActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.joooonho.SelectableRoundedImageView
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso
import es.alesagal.recycleradapter.RecyclerAdapter
import java.io.Serializable
import java.text.SimpleDateFormat
import jp.wasabeef.blurry.Blurry
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implementing NotificationsAdapter.ClickListener lets the notification rows report taps back to
 * onBookingClick.
 */
class FeedbackModuleActivity : AppCompatActivity(), NotificationsAdapter.ClickListener {

    /**
     * SimpleDateFormat keeps mutable parsing state, so these shared public instances should only
     * be used from one thread, such as the main thread.
     */
    val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Formats a day and a short month name in the default locale; day 5 of the third month gives
     * "05 Mar" in English.
     */
    val simplePretty = SimpleDateFormat("dd MMM")

    /**
     * Assigned only in the success callback of loadSurveys, so reading it before a successful
     * response throws UninitializedPropertyAccessException.
     */
    private lateinit var mAdapter: RecyclerAdapter<FeedbackModuleActivity.ViewHolderImpl>
    /**
     * Both panels are inflated once and reused; attaching one to clFeedback is what opens it, and
     * removing it closes it.
     */
    private var viewMenu: View? = null
    private var viewNotifications: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_module)
        // Passing the bottom app bar as parent with attachToRoot false gives the panel layout
        // params while keeping it detached until openMenu or openNotifications adds it.
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, findViewById<BottomAppBar>(R.id.bottom_appbar), false)
        viewNotifications = LayoutInflater.from(this).inflate(R.layout.nav_notifications, findViewById<BottomAppBar>(R.id.bottom_appbar), false)
        // Must come after both inflations, because these methods dereference viewMenu and
        // viewNotifications with !!.
        setupProfile()
        setupNotifications()
        // After this call, onCreateOptionsMenu inflates menu_bottom into the bottom app bar, and
        // its navigation icon opens the side menu.
        setSupportActionBar(findViewById<BottomAppBar>(R.id.bottom_appbar))
        findViewById<BottomAppBar>(R.id.bottom_appbar).setNavigationOnClickListener { openMenu() }

        // The floating button leaves the screen by finishing this activity.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            finish()
        }

        // The layout manager is in place before the asynchronous survey response assigns the
        // adapter.
        setupRecycler()
        loadSurveys()
    }

    /**
     * When buildApiClient returns null, no request is made. An unsuccessful status or a network
     * failure leaves the list empty without any message.
     */
    private fun loadSurveys() {
        val apiClient = buildApiClient(this)
        apiClient?.getSurveys()?.enqueue(object : Callback<List<SurveyFC>> {
            override fun onResponse(call: Call<List<SurveyFC>>, response: Response<List<SurveyFC>>) {
                if (response.isSuccessful) {
                    // A successful response with no body throws a NullPointerException here.
                    val surveysQueried = response.body()!!
                    // Each successful response builds a new adapter from the returned list and
                    // this activity, then installs it in both mAdapter and the RecyclerView.
                    mAdapter = LoadSurveysAdapter(surveysQueried, this@FeedbackModuleActivity, ViewHolderImpl::class.java)
                    findViewById<RecyclerView>(R.id.rcSurveys).adapter = mAdapter
                }
            }

            override fun onFailure(call: Call<List<SurveyFC>>, t: Throwable) {
            }
        })
    }

    /**
     * Opens the channel screen with the survey list passed as a Serializable extra under "survey".
     * A null body makes the cast throw, and failures show a connection error toast.
     */
    fun loadQuestions(idSurvey: Int) {
        // A null client skips the request, so neither the new screen nor the error toast appears.
        val apiClient = buildApiClient(this)
        apiClient?.postInfoSurvey(idSurvey)?.enqueue(object : Callback<List<Survey>> {
            override fun onResponse(call: Call<List<Survey>>, response: Response<List<Survey>>) {

                // Only network failures show the toast; a non-2xx status is silently ignored.
                if (response.isSuccessful) {
                    val intent = Intent(this@FeedbackModuleActivity, FeedbackChannelActivity::class.java)
                    intent.putExtra("survey", response.body() as Serializable)
                    startActivity(intent)
                }
            }

            override fun onFailure(call: Call<List<Survey>>, t: Throwable) {
                StyleableToast.Builder(this@FeedbackModuleActivity).text(getString(R.string.connect_error))
                        .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        })
    }

    private fun setupRecycler() {
        // Vertical and not reversed, so surveys are shown top to bottom in response order.
        val llm = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rcSurveys).setLayoutManager(llm)

    }

    /**
     * Its Class object is handed to LoadSurveysAdapter; the two labels are looked up once when
     * each holder is created, not on every bind.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblTitle: TextView = view.findViewById(R.id.lblNoteTittle)
        val lblDate: TextView = view.findViewById(R.id.lblNoteDate)
    }

    // region MENU

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The safe call tolerates a menu resource that lacks the calendar item; when present, it
        // shows only if BuildConfig.isCalendar is set.
        menuInflater.inflate(R.menu.menu_bottom, menu)
        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.app_bar_calendar -> {
                item.isVisible = BuildConfig.isCalendar
                val intent = Intent(this, CalendarActivity::class.java)
                startActivity(intent)
                return true
            }
            // If the menu or notification panel is already attached, openNotifications returns
            // without doing anything, but the tap is still reported as handled.
            R.id.app_bar_notification -> {
                openNotifications()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Cases: if notifications are open, they are closed, and the menu cannot be attached, so the
     * last line returns. If neither panel is open, the default back behaviour runs. If the menu is
     * open, the first two branches are skipped and closeMenu runs.
     */
    override fun onBackPressed() {
        if (viewNotifications!!.isAttachedToWindow) closeNotifications()
        else if (!viewMenu!!.isAttachedToWindow) super.onBackPressed()
        if (!viewMenu!!.isAttachedToWindow) return else closeMenu()
    }

    /**
     * All views are looked up in the detached menu panel, so this works before the panel is ever
     * shown; texts and images come from userLogged at creation time.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        // This id comes from the hurst package's R class rather than this module's R.
        val lblName = viewMenu!!.findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblName)
        val lblUsername = viewMenu!!.findViewById<TextView>(R.id.lblUsername)
        val rlHome = viewMenu!!.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact)
        val rlAbout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout)
        val facebook = viewMenu!!.findViewById<ImageView>(R.id.facebook)
        val twitter = viewMenu!!.findViewById<ImageView>(R.id.twitter)
        val instagram = viewMenu!!.findViewById<ImageView>(R.id.instagram)
        val linkedin = viewMenu!!.findViewById<ImageView>(R.id.linkedin)
        val rlLogout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotificationSettings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlBooking = viewMenu!!.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu!!.findViewById<ConstraintLayout>(R.id.linearSocial)

        val rlMyBookings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlMyBookings)
        val rlAccessibility = viewMenu!!.findViewById<RelativeLayout>(R.id.rlAccessibility)

        rlAccessibility.setOnClickListener {
            val intent = Intent(this, AccessibilityActivity::class.java)
            startActivity(intent)
        }
        // Each build flag decides whether its menu row or the social block is shown at all.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE
        Picasso.get().load(userLogged?.img).into(imgProfile)

        imgBackWhite.setOnClickListener { closeMenu() }
        rlMyBookings.setOnClickListener {
            val intent = Intent(this, MyBookingsActivity::class.java)
            startActivity(intent)
        }
        lblName.text = userLogged?.name
        // With userLogged null, or a surname null, the string template prints the word null in its
        // place.
        lblUsername.text = "${userLogged?.surname1} ${userLogged?.surname2}"

        rlHome.setOnClickListener {
            finish()
        }
        rlCalendar.setOnClickListener {
            val intent = Intent(this, CalendarActivity::class.java)
            startActivity(intent)
        }
        // Runs after the isBookingService check, so a corporate passenger never sees the booking
        // row, whatever that flag is.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type)
            rlBooking.visibility = View.GONE
        // Target choice: permission "corporate" opens BookingActivity. Otherwise, a null idSchool
        // or any value other than 48, such as 12, opens BookingServiceActivity. Exactly 48 opens
        // BookingRGSActivity.
        rlBooking.setOnClickListener {
            if (userLogged?.permission == "corporate") {
                val intent = Intent(this, BookingActivity::class.java)
                startActivity(intent)
            } else if (BuildConfig.idSchool == null || BuildConfig.idSchool!! != 48) {

                val intent = Intent(this, BookingServiceActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, BookingRGSActivity::class.java)
                startActivity(intent)
            }
        }
        rlEditProfile.setOnClickListener {
            val intent = Intent(this, EditProfileActivity::class.java)
            // Request code 2 marks the result coming back from the profile editor.
            startActivityForResult(intent, 2)
        }

        rlContact.setOnClickListener {
            // ACTION_SENDTO with a mailto: URI limits the chooser to email apps. The subject uses
            // the first school's name, so this throws if no user is logged in or the school list
            // is empty.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse("mailto:");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support ${userLogged!!.schools[0].school}")
            startActivity(emailIntent)
        }

        rlAbout.setOnClickListener {
            // An empty urlAbout opens the in-app AboutUsActivity; any other value is opened as a
            // URI with ACTION_VIEW.
            val url = BuildConfig.urlAbout
            if (url != "") {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            } else {
                val intent = Intent(this, AboutUsActivity::class.java)
                startActivity(intent)
            }
        }

        // Each social icon opens the first school's link for that network and does nothing when it
        // is an empty string; it needs a logged user with at least one school.
        facebook.setOnClickListener {
            if (userLogged!!.schools[0].facebook != "") {
                val url = Uri.parse(userLogged!!.schools[0].facebook)
                val intent = Intent(Intent.ACTION_VIEW, url)
                startActivity(intent)
            }
        }
        twitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                val url = Uri.parse(userLogged!!.schools[0].twitter)
                val intent = Intent(Intent.ACTION_VIEW, url)
                startActivity(intent)
            }
        }

        instagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                val url = Uri.parse(userLogged!!.schools[0].instagram)
                val intent = Intent(Intent.ACTION_VIEW, url)
                startActivity(intent)
            }
        }
        linkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                val url = Uri.parse(userLogged!!.schools[0].linkedin)
                val intent = Intent(Intent.ACTION_VIEW, url)
                startActivity(intent)
            }
        }
        rlLogout.setOnClickListener {
            // The session is cleared first; CLEAR_TASK with NEW_TASK then empties the back stack,
            // so back cannot return to this screen after logout.
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        rlNotificationSettings.setOnClickListener {
            val intent = Intent(this, NotificationsSettingsActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setupNotifications() {
        val recyNotification = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotif = viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmptyNotif = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)
        val imgClear = viewNotifications!!.findViewById<ImageView>(R.id.imgClear)
        // Asks the server to remove notifications under the "FeedbackChannel" key; the callback
        // receives the list and the empty label so it can update them.
        imgClear.setOnClickListener {
            val apiClient = buildApiClient(this)
            val deleteAllNotifications = apiClient?.postRemoveNotifications("FeedbackChannel")
            deleteAllNotifications?.enqueue(RemoveNotificationsCallback(this, recyNotification, lblEmptyNotif))
        }


        // Loaded once, during onCreate, while the panel is still detached, so its contents are
        // ready when it first opens.
        val api = buildApiClient(this)
        api!!.getNotifications("android").enqueue(object : Callback<List<Notification>> {
            override fun onFailure(call: Call<List<Notification>>?, t: Throwable?) {
                StyleableToast.Builder(this@FeedbackModuleActivity).text(getString(R.string.connect_error))
                        .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }

            override fun onResponse(call: Call<List<Notification>>?, response: Response<List<Notification>>?) {
                // A null response is ignored, leaving the list and the empty label unchanged.
                if (response == null) {
                    // Do nothing
                } else if (response.isSuccessful) {
                    val notifications = response.body()

                    // The layout manager and adapter are set only after a successful response, so
                    // until then the list has nothing to lay out.
                    val llm1 = LinearLayoutManager(this@FeedbackModuleActivity, RecyclerView.VERTICAL, false)
                    recyNotification.layoutManager = llm1

                    // A successful response with no body throws here.
                    val adapter = NotificationsAdapter(notifications!!, this@FeedbackModuleActivity)
                    // Row taps are routed to this activity's onBookingClick.
                    adapter.setClickListener(this@FeedbackModuleActivity)

                    recyNotification.adapter = adapter

                    // The empty label appears only for an empty list, for example zero
                    // notifications, and is hidden otherwise.
                    if (notifications.isEmpty())
                        lblEmptyNotif.visibility = View.VISIBLE
                    else
                        lblEmptyNotif.visibility = View.GONE

                }
            }
        })

        imgBackWhiteNotif.setOnClickListener {
            closeNotifications()
        }

    }

    /**
     * A booking takes precedence over a payment. Bookings open details with request code 3 and
     * close the panel; payments open without closing it; when both are null, nothing happens.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            val intent = Intent(this, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking as Serializable)
            startActivityForResult(intent, 3)
            closeNotifications()
        } else if (payment != null) {
            val intent = Intent(this, PaymentDetailsActivity::class.java)
            intent.putExtra("payment", payment as Serializable)
            startActivity(intent)
        }
    }

    /**
     * Returns early while either panel is attached, so the panels never stack and addView never
     * receives a view that already has a parent.
     */
    private fun openMenu() {
        if (viewNotifications!!.isAttachedToWindow) return
        if (viewMenu!!.isAttachedToWindow) return
        // Blurs clFeedback with radius 25 and a red tint, working on a bitmap sampled down by 2,
        // and fades the blur in over 500 ms.
        Blurry.with(this).radius(25).sampling(2).color(resources.getColor(R.color.Red)).animate(500).onto(findViewById<ConstraintLayout>(R.id.clFeedback))
        // The delayed transition animates the next child change, so the addView below slides the
        // menu in from the start edge.
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.clFeedback), Slide(Gravity.START))
        findViewById<ConstraintLayout>(R.id.clFeedback).addView(viewMenu)
    }

    /**
     * Removes the blur before sliding the menu out toward the start edge; onBackPressed and the
     * back arrow call it only while the menu is attached.
     */
    private fun closeMenu() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.clFeedback))
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.clFeedback), Slide(Gravity.START))
        findViewById<ConstraintLayout>(R.id.clFeedback).removeView(viewMenu)
    }

    /**
     * Mirrors openMenu, except that the panel slides in from the end edge.
     */
    private fun openNotifications() {
        if (viewNotifications!!.isAttachedToWindow) return
        if (viewMenu!!.isAttachedToWindow) return
        Blurry.with(this).radius(25).sampling(2).color(resources.getColor(R.color.Red)).animate(500).onto(findViewById<ConstraintLayout>(R.id.clFeedback))
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.clFeedback), Slide(Gravity.END))
        findViewById<ConstraintLayout>(R.id.clFeedback).addView(viewNotifications)
    }

    /**
     * Mirrors closeMenu for the notification panel, which slides out toward the end edge. It is
     * also called after opening a booking.
     */
    private fun closeNotifications() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.clFeedback))
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.clFeedback), Slide(Gravity.END))
        findViewById<ConstraintLayout>(R.id.clFeedback).removeView(viewNotifications)
    }

    // endregion
}
