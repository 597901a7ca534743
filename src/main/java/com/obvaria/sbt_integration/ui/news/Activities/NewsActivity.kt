/*
 * Runs the home screen: a news or gallery fragment in a container, a bottom app bar, and two
 * overlay panels, a navigation menu and a notifications list. Both panels are inflated once in
 * onCreate and then added to or removed from the root ConstraintLayout when opened and closed.
 * onCreate must inflate both panels before setupProfile, setupNotifications and clicks run,
 * because those look up views inside them with non-null assertions. BuildConfig flags, the school
 * id and the logged user's permission decide which tabs, menu rows and booking screen appear.
 * Network work uses asynchronous Retrofit callbacks that update the panels or open screens when
 * the server answers.
 */
package com.obvaria.sbt_integration.ui.news.Activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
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
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.ChangeNextTravelTypeActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity
import com.obvaria.sbt_integration.ui.news.Fragments.GalleryFragment
import com.obvaria.sbt_integration.ui.news.Fragments.NewsFragment
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingBrightonActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingHDActivity
import com.obvaria.sbt_integration.ui.sbt.BookingHurstActivity
import com.obvaria.sbt_integration.ui.sbt.BookingKESActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingReptonActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.BookingWhitActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.BOOKING_BRIGHTON_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_HD_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_HURST_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_KES_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_REPTON_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_RGS_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_WHITGIGT_VERSION
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.joooonho.SelectableRoundedImageView
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso
import jp.wasabeef.blurry.Blurry
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.Serializable

/**
 * Acts as the NotificationsAdapter click listener, so taps on booking or payment notifications
 * arrive in onBookingClick.
 */
class NewsActivity : AppCompatActivity() , NotificationsAdapter.ClickListener {
    private var tabLayout : TabLayout? = null
    /**
     * Inflated once and reused. Whether it is attached to the window is the only record of whether
     * the menu panel is open, and openMenu, closeMenu and onBackPressed all test that state.
     */
    var viewMenu : View? = null
    /**
     * Same lifecycle as viewMenu, but for the notifications panel. Its attachment state is checked
     * before either panel may open.
     */
    var viewNotifications : View? = null
    /**
     * Starts true to match the NewsFragment loaded in onCreate, and the two tab click handlers
     * keep it in step with the fragment shown.
     */
    private var newsTabSelected : Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)

        supportActionBar?.elevation = 0.0F
        // Passing the root with attachToRoot false gives the panel ConstraintLayout layout params
        // without adding it. openMenu adds the view later.
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu,
            findViewById<View>(R.id.constraintLayoutHome) as ConstraintLayout?,false)

        viewNotifications = LayoutInflater.from(this).inflate(R.layout.nav_notifications,
            findViewById<View>(R.id.constraintLayoutHome) as ConstraintLayout?,false)

        // Must come after both inflations, since these methods dereference viewMenu and
        // viewNotifications. setupNotifications also starts the notifications request here, so the
        // list loads before the panel is first opened.
        setupProfile()
        setupNotifications()

        // The bottom app bar becomes the support action bar, so onCreateOptionsMenu inflates its
        // items into it and onOptionsItemSelected receives their taps.
        val bottomAppBar = findViewById<View>(R.id.bottom_appbar) as Toolbar
        setSupportActionBar(bottomAppBar)

        // The permission picks the title, and any other permission keeps the layout's own text.
        // For school ids 11 and 22 the title is overwritten again further down.
        if(userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type){
            findViewById<TextView>(R.id.lblSchoolName).text = "CorporateNewsTracker"
        }else if (userLogged?.permission ==UserTypes.UNIVERSITY.type){

            findViewById<TextView>(R.id.lblSchoolName).text = "UniNewsTracker"
        }else if (userLogged?.permission == UserTypes.USER.type){
            findViewById<TextView>(R.id.lblSchoolName).text = "Transport Information"
        }

        // Shows the news tab at start. Each tab tap replaces the container with a new fragment
        // instance and swaps which underline view, below1 or below2, is visible.
        loadFragment(NewsFragment())
        findViewById<RelativeLayout>(R.id.rl1).setOnClickListener {
            loadFragment(NewsFragment())
            newsTabSelected = true
            findViewById<RelativeLayout>(R.id.below1).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.below2).visibility = View.INVISIBLE
        }

        findViewById<RelativeLayout>(R.id.rl2).setOnClickListener {
            loadFragment(GalleryFragment())
            newsTabSelected = false
            findViewById<RelativeLayout>(R.id.below1).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(R.id.below2).visibility = View.VISIBLE
        }


        // Ids 11 and 22 get the support title without the news and gallery tabs, and students
        // there also get the emergency call button. Every other school shows both tabs.
        if (BuildConfig.idSchool == 11 || BuildConfig.idSchool == 22) {
            findViewById<TextView>(R.id.lblSchoolName).text = getString(R.string.info_support)
            if (userLogged?.permission == UserTypes.STUDENT.type) {
                findViewById<ConstraintLayout>(R.id.clEmergencySupport).visibility = View.VISIBLE
            }
            findViewById<RelativeLayout>(R.id.rl1).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rl2).visibility = View.GONE
            clicks()
        } else {
            findViewById<RelativeLayout>(R.id.rl1).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rl2).visibility = View.VISIBLE
            clicks()
        }

    }

    /**
     * Wires the listeners that setupProfile does not own: the emergency dialog, the app bar
     * navigation icon, the panel backgrounds, some menu rows and the floating button. It runs
     * once, from onCreate.
     */
    private fun clicks() {
        findViewById<ConstraintLayout>(R.id.clEmergencySupport).setOnClickListener {
            // Cancel only dismisses the dialog, so the permission request and call happen only
            // through the Call button.
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert))
                .setMessage(getString(R.string.calls_recorded))
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                .setPositiveButton(getString(R.string.call)) { _, _ ->
                    // The Dexter listener places the call once CALL_PHONE is held.
                    this.validatePermission()
                }.setIcon(android.R.drawable.stat_sys_warning)
                .show()
        }

        // The navigation icon opens the menu. Tapping the root layout of either panel closes that
        // panel.
        findViewById<BottomAppBar>(R.id.bottom_appbar).setNavigationOnClickListener { openMenu() }
        viewNotifications!!.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener { closeNotifications() }
        viewMenu!!.findViewById<ConstraintLayout>(R.id.clNavMenu).setOnClickListener {closeMenu()}
        // A view keeps one click listener, so whichever of setupProfile and clicks ran last owns
        // the listeners of rlCalendar and rlContact. clicks runs after the first setupProfile,
        // but setupProfile runs again after a successful profile edit.
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar).setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java)) }
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
            if ("" != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("")))
            } else { startActivity(Intent(this, AboutUsActivity::class.java)) } }
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy.example/privacy-policy.html"))) }
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact).setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            intent.putExtra(Intent.EXTRA_SUBJECT,"SchoolTrackerApp - Support ${userLogged!!.schools[0].school}" )
            startActivity(intent) }

        // Finishing this activity returns to whatever screen started it.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            finish()
        }
    }

    /**
     * Number dialled by the ACTION_CALL intent in validatePermission.
     */
    private val alanNumber = "+44 7700 900123"

    /**
     * Asks Dexter for CALL_PHONE and reports the outcome to the listener. Granted places the call,
     * denied shows a toast, and a rationale case simply continues the request.
     */
    private fun validatePermission() {
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.CALL_PHONE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    // Rechecks the grant before ACTION_CALL. That intent starts a call without a
                    // dialer confirmation and throws a SecurityException if CALL_PHONE is not
                    // held.
                    if (ContextCompat.checkSelfPermission(this@NewsActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        val intent = Intent(Intent.ACTION_CALL)
                        intent.data = Uri.parse("tel:${alanNumber}")
                        startActivity(intent) } }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    Toast.makeText(this@NewsActivity, "You should allow this permission to cal", Toast.LENGTH_LONG).show() }

                // Continues the request without showing any explanation, so the flow goes straight
                // on to the system permission prompt.
                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                    token?.continuePermissionRequest()
                }

            }).check()
    }

    /**
     * Fills the menu panel with the user's photo and names, sets row visibility and assigns the
     * row listeners. It needs userLogged to be non-null. onActivityResult calls it again after a
     * profile edit, which reloads the photo and names and reassigns every listener set here.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName = viewMenu!!.findViewById<TextView>(R.id.lblName)
        val lblUsername = viewMenu!!.findViewById<TextView>(R.id.lblUsername)

        val rlHome = viewMenu!!.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact)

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
        val lblBookingServiceText : TextView = viewMenu!!.findViewById(R.id.lblBookingServiceText)

        // Only school id 11 relabels the booking row. Every other school keeps the layout's label.
        if (BuildConfig.idSchool == 11) {
            lblBookingServiceText.text = "Travel type (Season ticket or BAYG)"
        }

        rlAccessibility.setOnClickListener {
            startActivity(Intent(this, AccessibilityActivity::class.java))
        }

        // Each row's visibility comes from its BuildConfig flag first. The permission checks below
        // can only hide rlBooking afterwards, so they must stay after this block or the flag would
        // undo them.
        rlMyBookings.visibility = if (BuildConfig.isVTC == true) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar == true) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService == true) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks == true) View.VISIBLE else View.GONE
        // Picasso loads the picture asynchronously, so the old image stays visible until the new
        // one arrives.
        Picasso.get().load(userLogged!!.img).into(imgProfile)
        imgBackWhite.setOnClickListener { closeMenu() }

        rlMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }

        lblName.text = userLogged!!.name
        // The username label shows both surnames joined by one space.
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2
        rlHome.setOnClickListener { finish() }
        rlCalendar.setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java))
        }

        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            rlBooking.visibility = View.GONE
        }

        if (BuildConfig.idSchool == 11){
            if (userLogged?.permission == "student"){
                rlBooking.visibility = View.GONE
            }
        }

        // Each school id opens its own booking screen after the booking version check
        rlBooking.setOnClickListener {
            if (userLogged?.permission == "corporate") {
                startActivity(Intent(this, BookingActivity::class.java))
            } else if (BuildConfig.idSchool == 28) {
                val intent = Intent(this, BookingHurstActivity::class.java)
                checkVersionBooking(BOOKING_HURST_VERSION, intent)
            } else if (BuildConfig.idSchool == 48) {
                val intent = Intent(this, BookingRGSActivity::class.java)
                checkVersionBooking(BOOKING_RGS_VERSION, intent)
            } else if (BuildConfig.idSchool == 56) {
                val intent = Intent(this, BookingBrightonActivity::class.java)
                checkVersionBooking(BOOKING_BRIGHTON_VERSION, intent)
            } else if (BuildConfig.idSchool == 53) {
                val intent = Intent(this, BookingHDActivity::class.java)
                checkVersionBooking(BOOKING_HD_VERSION, intent)
            } else if (BuildConfig.idSchool == 54) {
                val intent = Intent(this, BookingWhitActivity::class.java)
                checkVersionBooking(BOOKING_WHITGIGT_VERSION, intent)
            } else if (BuildConfig.idSchool == 57) {
                val intent = Intent(this, BookingReptonActivity::class.java)
                checkVersionBooking(BOOKING_REPTON_VERSION, intent)

            } else if (BuildConfig.idSchool == 61) {
                val intent = Intent(this, BookingKESActivity::class.java)
                checkVersionBooking(BOOKING_KES_VERSION, intent)
            } else if (BuildConfig.idSchool == 11) {
                    startActivity(Intent(this, ChangeNextTravelTypeActivity::class.java))
            } else  {
                startActivity(Intent(this, BookingServiceActivity::class.java))
            }
        }

        rlEditProfile.setOnClickListener {
            // Request code 2 is the one onActivityResult matches to refresh this menu after
            // editing.
            startActivityForResult(Intent(this, EditProfileActivity::class.java), 2 )
        }

        rlContact.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            intent.putExtra(Intent.EXTRA_SUBJECT,"SchoolBusTracker - Support ${userLogged!!.schools[0].school}" )
            startActivity(intent) }

        // Each social icon opens its link from the user's first school, and only when that link is
        // not empty. Like the contact row, it reads schools[0], so an empty schools list throws
        // when tapped.
        facebook.setOnClickListener {
            if (userLogged!!.schools[0].facebook != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].facebook))) } }
        twitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].twitter))) } }
        instagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].instagram))) } }
        linkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].linkedin))) } }

        rlLogout.setOnClickListener {
            // Clears the session first. NEW_TASK with CLEAR_TASK then makes LoginActivity the only
            // activity in the task, so the back key cannot return here.
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        rlNotificationSettings.setOnClickListener {
            startActivity(Intent(this, NotificationsSettingsActivity::class.java)) }
    }

    /**
     * Wires the notifications panel and starts the single fetch of its contents. The shown code
     * calls this only from onCreate, so the list is not refetched when the panel is reopened.
     */
    private fun setupNotifications() {
        val recyNotifications = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotif = viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmptyNotif = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)
        // The clear icon asks the server to remove the notifications. The list is emptied on
        // screen only after the server answers.
        viewNotifications!!.findViewById<ImageView>(R.id.imgClear).setOnClickListener {
            val service = buildApiClient(this)
            val call = service?.postRemoveNotifications("SchoolNewsTracker")
            call?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        // Dropping the adapter empties the list view. A non-2xx response changes
                        // nothing and shows no message, while a network failure shows the
                        // connection toast.
                        recyNotifications.adapter = null
                        lblEmptyNotif.visibility = View.VISIBLE
                    } }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@NewsActivity, this@NewsActivity.getString(R.string.connect_error)) }
            })
        }

        val service = buildApiClient(this)
        service!!.getNotifications("android").enqueue(object : Callback<List<Notification>> {
                override fun onResponse(call: Call<List<Notification>>, response: Response<List<Notification>>) {
                    if (response.isSuccessful) {
                        // Each successful fetch builds a new adapter with this activity as its
                        // click listener, which is how taps reach onBookingClick.
                        val notifications = response.body() as List<Notification>
                        val layoutManager = LinearLayoutManager(this@NewsActivity, RecyclerView.VERTICAL, false)
                        recyNotifications!!.layoutManager = layoutManager
                        val adapter = NotificationsAdapter(notifications, this@NewsActivity)
                        adapter.setClickListener(this@NewsActivity)
                        recyNotifications!!.adapter = adapter
                        // The empty label is shown for an empty list and hidden otherwise, so it
                        // always reflects the latest fetch.
                        if (notifications.isEmpty()){ lblEmptyNotif.visibility = View.VISIBLE }
                        else { lblEmptyNotif.visibility = View.GONE }
                    } }

                // A network failure leaves the list empty and only shows a pink connection-error
                // toast. A non-2xx response shows nothing at all.
                override fun onFailure(call: Call<List<Notification>>, t: Throwable) {
                    StyleableToast.Builder(this@NewsActivity)
                        .text(this@NewsActivity.getString(R.string.connect_error))
                        .textColor(Color.WHITE)
                        .backgroundColor(this@NewsActivity.resources.getColor(R.color.Pink))
                        .show() }
            })

        imgBackWhiteNotif.setOnClickListener { closeNotifications() }
    }

    /**
     * Booking takes priority over payment. If both are null the tap does nothing. A booking opens
     * with request code 3 and closes the panel, while a payment opens its details and leaves the
     * panel open.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null){
            val intent = Intent(this, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking as Serializable)
            startActivityForResult(intent, 3)
            closeNotifications()
        }
        else if (payment != null) {
            val intent = Intent(this, PaymentDetailsActivity::class.java)
            intent.putExtra("payment", payment as Serializable)
            startActivity(intent)
        }
    }

    /**
     * The calendar item follows BuildConfig.isCalendar, matching the calendar row in the menu
     * panel.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_bottom, menu)
        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar
        return true
    }

    /**
     * Starts the booking screen only when the server answers the version check with a 2xx status.
     * Any other status and any network failure give the same update-required toast, so the user
     * cannot tell the two cases apart.
     */
    private fun checkVersionBooking(version: Int, intent: Intent) {
        val service = buildApiClient(this)
        service!!.checkVersionBooking(version).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) { startActivity(intent) }
                    else { showFailToast(this@NewsActivity, this@NewsActivity.getString(R.string.need_update_booking_app_version)) } }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@NewsActivity, this@NewsActivity.getString(R.string.need_update_booking_app_version)) } })
    }

    /**
     * Both handled items consume the event by returning true. Other ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.app_bar_calendar -> {
                // This only toggles the item that was just tapped. Its initial visibility comes
                // from onCreateOptionsMenu.
                item.setVisible(BuildConfig.isCalendar == true)
                startActivity(Intent(this, CalendarActivity::class.java))
                return true
            }
            R.id.app_bar_notification -> {
                openNotifications()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * replace removes whatever fragment is in the container and adds the new one. addToBackStack
     * records every switch, so repeated tab taps keep adding entries.
     */
    private fun loadFragment(fragment: Fragment){
        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.news_fragment_container, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * Opens only when neither panel is attached, so at most one panel shows at a time. A second
     * tap never re-adds the view, which would throw because it already has a parent. The root is
     * blurred first, then the slide transition is armed, and then the view is added so the
     * transition animates the change.
     */
    private fun openMenu() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                Blurry.with(this).radius(25).sampling(2).color(resources.getColor(R.color.BlueDark)).animate(500).onto(findViewById<View>(R.id.constraintLayoutHome) as ConstraintLayout?)
                TransitionManager.beginDelayedTransition(findViewById<View>(R.id.constraintLayoutHome) as ViewGroup?, Slide(Gravity.START))
                findViewById<ConstraintLayout>(R.id.constraintLayoutHome).addView(viewMenu)
            } } }

    /**
     * Removes the blur and slides the menu out. removeView ignores a view that is not a child, so
     * calling this with the menu closed only clears the blur.
     */
    private fun closeMenu() {
        Blurry.delete(findViewById<View>(R.id.constraintLayoutHome) as ConstraintLayout?)
        TransitionManager.beginDelayedTransition(findViewById<View>(R.id.constraintLayoutHome) as ViewGroup?, Slide(Gravity.START))
        findViewById<ConstraintLayout>(R.id.constraintLayoutHome).removeView(viewMenu) }

    /**
     * Same guard as openMenu, so the notifications panel cannot open over the menu. It slides in
     * from the end edge instead of the start.
     */
    private fun openNotifications() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                Blurry.with(this).radius(25).sampling(2).color(resources.getColor(R.color.BlueDark)).animate(500).onto(findViewById<View>(R.id.constraintLayoutHome) as ConstraintLayout?)
                TransitionManager.beginDelayedTransition(findViewById<View>(R.id.constraintLayoutHome) as ViewGroup?, Slide(Gravity.END))
                findViewById<ConstraintLayout>(R.id.constraintLayoutHome).addView(viewNotifications)
            } } }

    /**
     * Mirrors closeMenu for the notifications panel, using the end edge so it slides out the way
     * it came in.
     */
    private fun closeNotifications() {
        Blurry.delete(findViewById<View>(R.id.constraintLayoutHome) as ConstraintLayout?)
        TransitionManager.beginDelayedTransition(findViewById<View>(R.id.constraintLayoutHome) as ViewGroup?, Slide(Gravity.END))
        findViewById<ConstraintLayout>(R.id.constraintLayoutHome).removeView(viewNotifications)
    }

    /**
     * Closes whichever panel is open, and finishes the activity only when neither is open. With
     * the notifications panel open, the first branch closes it. The later menu check then finds
     * the menu detached, because both panels can never be open together. With only the menu open,
     * nothing finishes and the last check closes it. The superclass is never called, so fragment
     * back stack entries are not popped here.
     */
    override fun onBackPressed() {
        if (viewNotifications!!.isAttachedToWindow) {
            closeNotifications() }
        else { if (!viewMenu!!.isAttachedToWindow) { finish() } }
        if (viewMenu!!.isAttachedToWindow) {
            closeMenu() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2){
            // A resultCode of -1 is Activity.RESULT_OK. Any other result, such as cancel, leaves
            // the menu unchanged. Request code 3 from booking details is not handled here.
            if (resultCode == -1) { setupProfile() }
        }
    }

}
