/*
 * Runs the school-run driver home screen: it loads the day's run from the API into `infoRun`,
 * draws the passenger list and badges, and launches the route, settings, requests, communications
 * and tracking screens. `infoRun` is filled asynchronously by `getInfoSchoolRun`, so every handler
 * that reads it first checks `::infoRun.isInitialized`. Starting a route goes from a button click
 * to `getLocation`, then the first fix in `locationListener`, then `startRoute`, and finally
 * `RouteInProgressActivity`. The side menu (`viewMenu`) and notifications panel
 * (`viewNotifications`) are inflated once and added to or removed from `constraintLayoutHome`; at
 * most one of them is open at a time. Child screens started with request code 1 cause a reload of
 * the run info when they return `RESULT_OK`.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig.idSchool
import com.obvaria.sbt_integration.BuildConfig.isBookingService
import com.obvaria.sbt_integration.BuildConfig.isCalendar
import com.obvaria.sbt_integration.BuildConfig.isSocialNetworks
import com.obvaria.sbt_integration.BuildConfig.isVTC
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.feedback.RemoveNotificationsCallback
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.schoolrun.model.InfoRun
import com.obvaria.sbt_integration.ui.schoolrun.model.Passenger
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.joooonho.SelectableRoundedImageView
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso
import es.alesagal.recycleradapter.RecyclerAdapter
import java.text.SimpleDateFormat
import jp.wasabeef.blurry.Blurry
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Both overlay panels are inflated in `onCreate` before any setup that looks up their children, so
 * the setup order there must be kept.
 */
class MainSchoolRunActivity : AppCompatActivity() {

    //Menu
    private lateinit var viewMenu: View
    /**
     * Inflated once and reused; `isAttachedToWindow` on it is how the rest of the class tells
     * whether the panel is open.
     */
    private lateinit var viewNotifications: View

    //Adapters
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Replaced with a new `ParentsAdapter` each time a child dialog opens, so it only ever refers
     * to the last dialog shown.
     */
    private var mAdapterContact: RecyclerAdapter<ViewHolderImplContact>? = null

    /**
     * Assigned in `onCreate` before `showDialogAlertSettings` can run; that method dereferences it
     * with `!!`.
     */
    var prefs: SharedPreferences? = null
    /**
     * Name of the private preferences file that stores the `alertSettingsViewed` flag.
     */
    val PREFS_FILENAME = "SHARED_PREFERENCES"

    //Location
    private var currentLocation: Location? = null
    /**
     * Kept as a field so that `locationListener` and `onDestroy` can unregister from the same
     * manager that `getLocation` registered with.
     */
    private var locManager: LocationManager? = null
    /**
     * Set only in the `getInfoSchoolRun` success callback; until then, reading it throws, which is
     * why the click handlers guard with `isInitialized`.
     */
    lateinit var infoRun: InfoRun

    /**
     * The two panels are inflated with the home layout as parent but `attachToRoot` false, so they
     * get that layout's params while staying detached until a panel is opened.
     */
    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_school_run)

        // Must happen before `setupProfile`, `setupNotifications` and `clicks`, which all call
        // `findViewById` on these views.
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, findViewById(R.id.constraintLayoutHome), false)
        viewNotifications = LayoutInflater.from(this).inflate(R.layout.nav_notifications, findViewById(R.id.constraintLayoutHome), false)

        // Also starts the notifications request, so the panel content begins loading as soon as
        // the screen opens.
        setupProfile()
        setupNotifications()

        // The bottom app bar becomes the action bar, so `onCreateOptionsMenu` inflates into it and
        // `onOptionsItemSelected` receives its item clicks.
        setSupportActionBar(findViewById(R.id.bottom_appbar))

        setupRecycler()
        // Asynchronous; `drawInfo` only runs later, when the response arrives.
        getInfoSchoolRun()


        // Must be assigned before `showDialogAlertSettings`, which reads it with `!!`.
        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        // A missing key reads as false, so the settings prompt shows on first launch and never
        // again once the flag is stored.
        if (prefs?.getBoolean("alertSettingsViewed", false) == false) {
            showDialogAlertSettings()
        }

        clicks()
    }

    /**
     * Shows the one-time prompt offering the transport settings screen.
     */
    private fun showDialogAlertSettings() {
        // The flag is saved before the dialog is shown, so even dismissing it with the close icon
        // counts as having seen it.
        val editor = prefs!!.edit()
        editor.putBoolean("alertSettingsViewed", true)
        editor.apply()

        val dialog = Dialog(this@MainSchoolRunActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_settings)

        val btnGoSettings = dialog.findViewById<Button>(R.id.btnGoSettings)
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)

        imgClose.setOnClickListener {
            dialog.dismiss()
        }
        btnGoSettings.setOnClickListener {
            // The run info may still be loading when this prompt appears at startup; if so,
            // settings open without the current `driveSetting` and without request code 1, so
            // returning does not trigger a reload.
            if (::infoRun.isInitialized) {
                val intent = Intent(this@MainSchoolRunActivity, TransportSettingsActivity::class.java)
                intent.putExtra("driveSetting", infoRun.driveSetting)
                startActivityForResult(intent, 1)
            } else {
                val intent = Intent(this@MainSchoolRunActivity, TransportSettingsActivity::class.java)
                startActivity(intent)
            }

            dialog.dismiss()
        }

        // Window attributes are changed after `show()`, so the dialog's window already exists when
        // its width and background are set.
        dialog.show()

        //Full width, transparent background
        val window = dialog.window!!
        // Full width and a transparent background let the layout's own rounded card shape show
        // through.
        window.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Only the layout manager is set here; the adapter is attached in `drawInfo` once passengers
     * have arrived.
     */
    private fun setupRecycler() {
        val layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )

        findViewById<RecyclerView>(R.id.recyPassengers).layoutManager = layoutManager
    }

    /**
     * Fetches the run info and redraws the screen; it is called from `onCreate` and again from
     * `onActivityResult` after a child screen returns with request code 1 and `RESULT_OK`.
     */
    fun getInfoSchoolRun() {
        val api = buildApiClient(this)
        // `buildApiClient` may return null, and then no request is made and nothing is shown.
        val call = api?.getInfSchoolRun()

        if (call != null) {
            call.enqueue(object : Callback<InfoRun> {
                override fun onFailure(call: Call<InfoRun>, t: Throwable) {
                    StyleableToast.Builder(this@MainSchoolRunActivity).text(
                        getString(R.string.connect_error))
                        .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                }

                override fun onResponse(
                    call: Call<InfoRun>,
                    response: Response<InfoRun>
                ) {
                    // A non-2xx response is ignored silently: `infoRun` keeps its previous value,
                    // or stays uninitialised on the first load.
                    if (response.isSuccessful) {
                        infoRun = response.body()!!

                        drawInfo()
                    }
                }

            })
        }
    }

    /**
     * Applies `infoRun` to the views and rebuilds the passenger adapter from scratch each time it
     * is called.
     */
    private fun drawInfo() {
        // A route that is already running opens the in-progress screen with `firstStop` false; the
        // rest of this method still runs, so this screen is drawn underneath.
        if (infoRun.isRouteStarted) {
            val intent = Intent(this@MainSchoolRunActivity, RouteInProgressActivity::class.java)
            intent.putExtra("passengers", infoRun.passengers)
            intent.putExtra("isTracking", infoRun.driveSetting?.isTracking)
            intent.putExtra("firstStop", false)
            startActivity(intent)
        }

        // Only the value 1 shows the new-message marker; any other value hides it.
        if (infoRun.isNewMessage == 1) {
            findViewById<ConstraintLayout>(R.id.clNewMessage).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.clNewMessage).visibility = View.GONE
        }

        // Any non-zero request count is shown as a badge, e.g. 3 displays "3"; zero hides the
        // badge.
        if (infoRun.requests != 0) {
            findViewById<ConstraintLayout>(R.id.clNumber).visibility = View.VISIBLE
            findViewById<TextView>(R.id.lblNumber).text = infoRun.requests.toString()
        } else {
            findViewById<ConstraintLayout>(R.id.clNumber).visibility = View.GONE
        }

        // INVISIBLE instead of GONE keeps the label's space in the layout when there are
        // passengers.
        if (infoRun.passengers.isEmpty()) {
            findViewById<TextView>(R.id.lblEmptyPassengers).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.lblEmptyPassengers).visibility = View.INVISIBLE
        }

        val passengers = infoRun.passengers

        // A new adapter on every redraw, so a reload after a child screen returns replaces the
        // whole list.
        mAdapter = PassengersAdapter(
            this@MainSchoolRunActivity,
            passengers,
            ViewHolderImpl::class.java
        )
        findViewById<RecyclerView>(R.id.recyPassengers).adapter = mAdapter
    }

    /**
     * Opens a full-screen dialog for one passenger that shows the travel end date, a list of
     * parent contacts and a cancel-journey button.
     */
    fun showDialogChild(passenger: Passenger) {
        val dialog = Dialog(this@MainSchoolRunActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_contact_child)

        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val lblChild = dialog.findViewById<TextView>(R.id.lblChild)
        val lblTravelTo = dialog.findViewById<TextView>(R.id.lblTravelTo)
        val recyContact = dialog.findViewById<RecyclerView>(R.id.recyContact)
        val btnCancelJourney = dialog.findViewById<Button>(R.id.btnCancelJourney)

        // The API sends dates as year-month-day; they are shown as day/month/year.
        val dateFor = SimpleDateFormat("yyyy-MM-dd")
        val dateFor2 = SimpleDateFormat("dd/MM/yyyy")

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        lblChild.text = passenger.name

        // The all-zero date is compared as a literal string and is shown as "end of course" text
        // instead of being parsed.
        if (passenger.dateEnd == "0000-00-00") {
            lblTravelTo.text = String.format(getString(R.string.travel_to), getString(R.string.end_of_course_low))
        } else {
            // `parse` throws on any string that does not match `yyyy-MM-dd`; a matching value is
            // reformatted, so the date order flips to day, month, year with slashes.
            lblTravelTo.text = String.format(getString(R.string.travel_to), dateFor2.format(dateFor.parse(passenger.dateEnd)))
        }

        // Cancelling the journey is left to `CancelJourneyCallback`, which receives the dialog;
        // this dialog does not close itself here.
        btnCancelJourney.setOnClickListener {
            val api = buildApiClient(this)
            val call = api?.postCancelJourneys(passenger.idPassenger)

            if (call != null) {
                call.enqueue(CancelJourneyCallback(this, dialog))
            }
        }

        val contactLayoutManager = LinearLayoutManager(
            this@MainSchoolRunActivity,
            LinearLayoutManager.VERTICAL,
            false
        )

        recyContact.layoutManager = contactLayoutManager

        // `ParentsAdapter` also receives the passenger itself as well as its `parents` list.
        mAdapterContact =
            ParentsAdapter(passenger, this@MainSchoolRunActivity,
                passenger.parents, ViewHolderImplContact::class.java
            )
        recyContact.adapter = mAdapterContact

        // Size and background are set after `show()` so that `dialog.window` holds the shown
        // window.
        dialog.show()

        //Full screen, transparent background
        val window = dialog.window!!
        window.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Wires every click on the home screen and on the two panels; it runs after both panels are
     * set up.
     */
    private fun clicks() {
        // The floating button only closes this screen.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { finish() }
        // The bottom bar's navigation icon opens the side menu.
        findViewById<BottomAppBar>(R.id.bottom_appbar).setNavigationOnClickListener { openMenu() }

        // Tapping the panel's outer layout, the dimmed area around its content, closes it.
        viewNotifications.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener { closeNotifications() }
        viewMenu.findViewById<ConstraintLayout>(R.id.clNavMenu).setOnClickListener { closeMenu() }
        viewMenu.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
            // No external about link is set, so the in-app screen is shown
            if ("" != "")
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("")))
            else
                startActivity(Intent(this@MainSchoolRunActivity, AboutUsActivity::class.java))
        }
        viewMenu.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener { startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("http://transit-portal.example/privacy-policy.html"))) }

        // Same rule as the startup prompt: settings open only once `infoRun` has loaded, so they
        // always receive the current `driveSetting`.
        findViewById<ImageView>(R.id.imgSettings).setOnClickListener {
            if (::infoRun.isInitialized) {
                val intent = Intent(this@MainSchoolRunActivity, TransportSettingsActivity::class.java)
                intent.putExtra("driveSetting", infoRun.driveSetting)
                startActivityForResult(intent, 1)
            } else {
                StyleableToast.Builder(this@MainSchoolRunActivity).text(
                    getString(R.string.loading_info))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        }

        // The requests icon and the request-count badge open the same screen, both with request
        // code 1 so the counts reload on `RESULT_OK`.
        findViewById<ImageView>(R.id.imgRequest).setOnClickListener { startActivityForResult(Intent(this@MainSchoolRunActivity, RequestsActivity::class.java), 1) }
        findViewById<ConstraintLayout>(R.id.clNumber).setOnClickListener { startActivityForResult(Intent(this@MainSchoolRunActivity, RequestsActivity::class.java), 1) }
        findViewById<ConstraintLayout>(R.id.clCommunications).setOnClickListener { startActivityForResult(Intent(this@MainSchoolRunActivity, CommunicationsActivity::class.java), 1) }
        // Opening the tracker may first need a storage permission, and the answer arrives in
        // `onRequestPermissionsResult`.
        findViewById<ConstraintLayout>(R.id.clTracking).setOnClickListener {
            validatePermissions()
        }
        // Three cases: data not loaded yet shows a toast, no passengers shows a different toast,
        // otherwise the progress bar appears and the route start begins with a location fix.
        findViewById<TextView>(R.id.btnInitiateRoute).setOnClickListener {
            if (!::infoRun.isInitialized) {
                StyleableToast.Builder(this@MainSchoolRunActivity).text(
                    getString(R.string.loading_info))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            } else if (infoRun.passengers.isNotEmpty()) {
                // The progress bar stays visible until `startRoute` gets a response or a location
                // callback or permission denial hides it.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                getLocation()
            } else {
                StyleableToast.Builder(this@MainSchoolRunActivity).text(
                    getString(R.string.you_don_t_have_passengers_today))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }

        }
    }

    /**
     * Opens the journey tracker, asking for external storage write permission first only on
     * versions below API 33.
     */
    private fun validatePermissions() {
        // On API 33 and above the tracker opens without any permission check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            startActivityForResult(Intent(this, JourneyTrackerActivity::class.java), 1)
        } else {
            // If the permission is already held the tracker opens at once; otherwise the request
            // below is answered in `onRequestPermissionsResult` with code 1.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(Intent(this, JourneyTrackerActivity::class.java), 1)
            } else {
                ActivityCompat.requestPermissions(
                    this@MainSchoolRunActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1
                )
            }
        }
    }

    /**
     * Handles only the storage request started by `validatePermissions`; the location permission
     * is asked through Dexter, which delivers its own callbacks.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // This 1 is the permission request code, separate from the activity request code 1 used
        // with `startActivityForResult`.
        if (requestCode == 1) {
            // An empty result array, which happens when the request is interrupted, is treated as
            // a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(Intent(this, JourneyTrackerActivity::class.java), 1)
            } else {
                StyleableToast.Builder(this).text("You must accept the permission to enter the map")
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        }
    }

    /**
     * Tells the server the route has started, sending the last known position, then opens the
     * in-progress screen.
     */
    private fun startRoute() {
        // With no location fix, 0.0 and 0.0 are sent as coordinates.
        var latitude = 0.0
        var longitude = 0.0

        if (currentLocation != null) {
            latitude = currentLocation!!.latitude
            longitude = currentLocation!!.longitude
        }

        // If no API client can be built, no request is made and the progress bar shown by the
        // start button stays visible.
        val api = buildApiClient(this)
        val call = api?.postStartRoute(latitude, longitude)

        if (call != null) {
            call.enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    StyleableToast.Builder(this@MainSchoolRunActivity).text(
                        getString(R.string.connect_error))
                        .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                }

                // The progress bar is hidden on every response, whether or not the start
                // succeeded.
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                    // A fresh start opens the route screen with `firstStop` true.
                    if (response.isSuccessful) {
                        val intent = Intent(this@MainSchoolRunActivity, RouteInProgressActivity::class.java)
                        intent.putExtra("passengers", infoRun.passengers)
                        intent.putExtra("isTracking", infoRun.driveSetting?.isTracking)
                        intent.putExtra("firstStop", true)
                        startActivity(intent)
                    } else if (response.code() == 410) {
                        // Status 410 is also taken as a started route, but the route screen opens
                        // with `firstStop` false, the same extras `drawInfo` uses for a route
                        // already in progress.
                        val intent = Intent(this@MainSchoolRunActivity, RouteInProgressActivity::class.java)
                        intent.putExtra("passengers", infoRun.passengers)
                        intent.putExtra("isTracking", infoRun.driveSetting?.isTracking)
                        intent.putExtra("firstStop", false)
                        startActivity(intent)
                    } else {
                        StyleableToast.Builder(this@MainSchoolRunActivity).text(
                            getString(R.string.connect_error))
                            .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                    }
                }
            })
        }
    }

    /**
     * Network location
     */
    private fun getLocation() {
        // Requests a single network location fix; `locationListener` handles it and continues with
        // `startRoute`.
        locManager =
            this@MainSchoolRunActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // With fine location already granted, updates are requested straight away using a 0 ms
        // interval and 0 m distance, so the first fix arrives as soon as the provider has one.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Registered on the network provider only; if that provider is off,
            // `onProviderDisabled` hides the progress bar and the route is not started.
            locManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                0,
                0f,
                locationListener
            )
        } else {
            // Without the permission, Dexter asks for it and the outcome arrives in the listener
            // callbacks below.
            Dexter.withActivity(this@MainSchoolRunActivity)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        StyleableToast.Builder(this@MainSchoolRunActivity).text(
                            getString(R.string.location_permission))
                            .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                    }

                    @SuppressLint("MissingPermission")
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        // The permission is checked again before registering so the location call
                        // is made only with the permission in place.
                        if (ContextCompat.checkSelfPermission(
                                this@MainSchoolRunActivity,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            locManager?.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                0,
                                0f,
                                locationListener
                            )
                        } else {
                            StyleableToast.Builder(this@MainSchoolRunActivity).text(
                                getString(R.string.location_permission))
                                .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                        }
                    }

                    // The request goes on without showing any explanation to the user.
                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest, token: PermissionToken
                    ) {
                        token.continuePermissionRequest()
                    }
                }).check()
        }
    }

    /**
     * Takes the first fix only: it stores it, unregisters itself and starts the route, so one
     * button press sends exactly one start request.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // `startRoute` reads this field for the coordinates it sends.
            currentLocation = location
            // Removing the updates before `startRoute` stops later fixes from sending more start
            // requests.
            locManager?.removeUpdates(this)

            startRoute()
        }

        // Status, enabled and disabled events only hide the progress bar; they neither retry nor
        // start the route.
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }

        override fun onProviderEnabled(provider: String) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }

        override fun onProviderDisabled(provider: String) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    /**
     * Unregisters the listener in case the screen is closed while it is still waiting for a fix.
     */
    override fun onDestroy() {
        locManager?.removeUpdates(locationListener)
        super.onDestroy()
    }

    /**
     * Only request code 1 with `RESULT_OK` reloads the run; code 2 from the edit profile screen
     * and other results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getInfoSchoolRun()
        }
    }

    /**
     * Row holder for the horizontal passenger list, passed by class to `PassengersAdapter`.
     */
    class ViewHolderImpl(val view: View): RecyclerView.ViewHolder(view) {
        val lblName: TextView = view.findViewById(R.id.lblNameChildSbt)
        val imgSon: ImageView = view.findViewById(R.id.imgSon)
    }

    /**
     * Fills the side menu with the logged-in user's details and sets which entries are visible and
     * what each one opens.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName = viewMenu.findViewById<TextView>(R.id.lblName)
        val lblUsername = viewMenu.findViewById<TextView>(R.id.lblUsername)
        val rlHome = viewMenu.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu.findViewById<RelativeLayout>(R.id.rlContact)
        val facebook = viewMenu.findViewById<ImageView>(R.id.facebook)
        val twitter = viewMenu.findViewById<ImageView>(R.id.twitter)
        val instagram = viewMenu.findViewById<ImageView>(R.id.instagram)
        val linkedin = viewMenu.findViewById<ImageView>(R.id.linkedin)
        val rlLogout = viewMenu.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotificationSettings = viewMenu.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlBooking = viewMenu.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu.findViewById<RelativeLayout>(R.id.rlMyBookings)

        viewMenu.findViewById<RelativeLayout>(R.id.rlAccessibility).setOnClickListener {
            startActivity(Intent(this@MainSchoolRunActivity, AccessibilityActivity::class.java))
        }

        // Build flags decide which menu entries are visible.
        if (isVTC) {
            rlMyBookings.visibility = View.VISIBLE
        } else {
            rlMyBookings.visibility = View.GONE
        }

        if (isCalendar) {
            rlCalendar.visibility = View.VISIBLE
        } else {
            rlCalendar.visibility = View.GONE
        }

        if (isBookingService) {
            rlBooking.visibility = View.VISIBLE
        } else {
            rlBooking.visibility = View.GONE
        }

        if (isSocialNetworks) {
            linearSocial.visibility = View.VISIBLE
        } else {
            linearSocial.visibility = View.GONE
        }
        // `userLogged` must be set before this screen opens, since it is dereferenced with `!!`
        // throughout this method.
        Picasso.get().load(userLogged!!.img).into(imgProfile)

        imgBackWhite.setOnClickListener { closeMenu() }

        rlMyBookings.setOnClickListener {
            startActivity(Intent(this@MainSchoolRunActivity, MyBookingsActivity::class.java))
        }

        // The second label shows both surnames joined by a single space.
        lblName.text = userLogged!!.name
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2

        rlHome.setOnClickListener { closeMenu() }
        rlCalendar.setOnClickListener { startActivity(Intent(this@MainSchoolRunActivity, CalendarActivity::class.java)) }

        // Runs after the `isBookingService` check, so these three user types never see the booking
        // entry even when the flag enables it.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            rlBooking.visibility = View.GONE
        } else if (userLogged?.permission == UserTypes.STUDENT.type) {
            rlBooking.visibility = View.GONE
        } else if (userLogged?.permission == UserTypes.SCHOOLRUN.type) {
            rlBooking.visibility = View.GONE
        }

        // The literal "corporate" permission opens the corporate booking screen; other users get
        // the RGS booking screen when `idSchool` is 48 and the generic booking service otherwise.
        rlBooking.setOnClickListener {
            if (userLogged?.permission == "corporate") {
                startActivity(Intent(this@MainSchoolRunActivity, BookingActivity::class.java))
            } else {
                if (idSchool != 48) {
                    startActivity(Intent(this@MainSchoolRunActivity, BookingServiceActivity::class.java))
                } else {
                    startActivity(Intent(this@MainSchoolRunActivity, BookingRGSActivity::class.java))
                }
            }
        }
        // Request code 2 is not handled in `onActivityResult`, so returning from profile editing
        // does not reload anything here.
        rlEditProfile.setOnClickListener {
            startActivityForResult(Intent(this@MainSchoolRunActivity, EditProfileActivity::class.java), 2)
        }
        // Builds a mailto intent to the support address, with a subject naming the user's first
        // school, so `schools` must hold at least one entry.
        rlContact.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            intent.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support ${userLogged!!.schools[0].school}")
            startActivity(intent)
        }
        // The first school's link is opened only when it is non-empty, so an empty string makes
        // the icon do nothing; the same rule holds for the other three social icons.
        facebook.setOnClickListener {
            if (userLogged!!.schools[0].facebook != "") {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].facebook)
                )
                startActivity(browserIntent)
            }
        }
        twitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].twitter)
                )
                startActivity(browserIntent)
            }
        }
        instagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].instagram)
                )
                startActivity(browserIntent)
            }
        }
        linkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].linkedin)
                )
                startActivity(browserIntent)
            }
        }
        // Clears the session through `logOut`, then starts login as a new task that clears the
        // back stack, so Back cannot return to this screen.
        rlLogout.setOnClickListener {
            logOut(this)
            val intent = Intent(this@MainSchoolRunActivity, LoginActivity::class.java)
            // CLEAR_TASK only takes effect together with NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
        rlNotificationSettings.setOnClickListener {
            startActivity(Intent(this@MainSchoolRunActivity, NotificationsSettingsActivity::class.java))
        }
    }

    /**
     * Loads the notification list into the notifications panel and wires its clear and close
     * buttons.
     */
    private fun setupNotifications() {
        val recyNotifications = viewNotifications.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotif = viewNotifications.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val imgClear = viewNotifications.findViewById<ImageView>(R.id.imgClear)
        val lblEmptyNotif = viewNotifications.findViewById<TextView>(R.id.lblEmptyNotif)

        // Clearing sends "all" to the server; updating the list and the empty label is left to
        // `RemoveNotificationsCallback`.
        imgClear.setOnClickListener {
            val api = buildApiClient(this)
            val call = api?.postRemoveNotifications("all")

            if (call != null) {
                call.enqueue(RemoveNotificationsCallback(this, recyNotifications, lblEmptyNotif))
            }
        }

        // Unlike the other calls, the client is dereferenced with `!!` here instead of being
        // null-checked.
        val api = buildApiClient(this)
        api!!.getNotifications("android").enqueue(object: Callback<List<Notification>> {
            override fun onFailure(call: Call<List<Notification>>?, t: Throwable?) {
                StyleableToast.Builder(this@MainSchoolRunActivity).text(getString(
                    R.string.connect_error)).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }

            override fun onResponse(call: Call<List<Notification>>?, response: Response<List<Notification>>?) {
                // A failed or null response leaves the panel without a layout manager or adapter,
                // showing nothing.
                if (response != null && response.isSuccessful) {
                    val notifications = response.body()

                    val layoutManager = LinearLayoutManager(
                        this@MainSchoolRunActivity, LinearLayoutManager.VERTICAL, false
                    )
                    recyNotifications.layoutManager = layoutManager

                    // An empty list still gets an adapter, and the empty label is shown instead.
                    recyNotifications.adapter = NotificationsAdapter(notifications!!, this@MainSchoolRunActivity)

                    if (notifications.isEmpty()) {
                        lblEmptyNotif.visibility = View.VISIBLE
                    } else {
                        lblEmptyNotif.visibility = View.GONE
                    }
                }
            }
        })

        imgBackWhiteNotif.setOnClickListener { closeNotifications() }
    }

    /**
     * Row holder for the parent contacts list in the child dialog, passed by class to
     * `ParentsAdapter`.
     */
    class ViewHolderImplContact(val view: View): RecyclerView.ViewHolder(view) {
        val lblName: TextView = view.findViewById(R.id.lblName)
    }

    /**
     * The `isCalendar` build flag chooses between the menu resource with a calendar item and the
     * one without it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.apply {
            if (isCalendar) {
                inflate(R.menu.menu_bottom, menu)
            } else {
                inflate(R.menu.menu_bottom_without_calendar, menu)

            }
        }
        return true
    }

    /**
     * The calendar item opens the calendar, and the notification item opens the notifications
     * panel; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.app_bar_calendar -> {
                // Sets the item's visibility from the flag while still starting the calendar on
                // the same tap.
                item.isVisible = isCalendar
                startActivity(Intent(this@MainSchoolRunActivity, CalendarActivity::class.java))
                return true
            }
            R.id.app_bar_notification -> {openNotifications(); return true}
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Functions for open and close the menu
     */
    private fun openMenu() {
        // Opening is skipped while either panel is attached, so the menu and notifications never
        // overlap.
        if (!viewNotifications.isAttachedToWindow && !viewMenu.isAttachedToWindow) {
            // Blurs the home layout with radius 25, sampling 2 and a dark blue tint, fading in
            // over 500 ms, under the panel.
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(resources.getColor(R.color.BlueDark))
                .animate(500)
                .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutHome))

            // The delayed transition animates the next layout change, so `addView` slides the menu
            // in from the start edge.
            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutHome), Slide(Gravity.START))
            findViewById<ConstraintLayout>(R.id.constraintLayoutHome).addView(viewMenu)
        }
    }
    /**
     * Removes the blur and slides the menu out; it can be called when the menu is not attached,
     * and removing it is then a no-op.
     */
    private fun closeMenu() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.constraintLayoutHome))
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutHome), Slide(Gravity.START))
        findViewById<ConstraintLayout>(R.id.constraintLayoutHome).removeView(viewMenu)
    }

    /**
     * Functions for open and close notifications
     */
    private fun openNotifications() {
        // Same guard as `openMenu`: nothing happens while either panel is already open.
        if (!viewNotifications.isAttachedToWindow && !viewMenu.isAttachedToWindow) {
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(resources.getColor(R.color.BlueDark))
                .animate(500)
                .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutHome))

            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutHome), Slide(Gravity.END))
            findViewById<ConstraintLayout>(R.id.constraintLayoutHome).addView(viewNotifications)
        }
    }
    /**
     * Mirror of `closeMenu`, sliding out toward the end edge.
     */
    private fun closeNotifications() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.constraintLayoutHome))
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutHome), Slide(Gravity.END))
        findViewById<ConstraintLayout>(R.id.constraintLayoutHome).removeView(viewNotifications)
    }

    /**
     * Back closes the notifications panel or the menu if one is open, and leaves the screen only
     * when neither is.
     */
    override fun onBackPressed() {
        //Close an open panel, otherwise go back
        if (viewNotifications.isAttachedToWindow) {closeNotifications()}
        else if (!viewMenu.isAttachedToWindow) {super.onBackPressed()}
        // Checked after the first branch, so Back with the menu open closes it instead of leaving.
        if (viewMenu.isAttachedToWindow) {closeMenu()}
    }
}
