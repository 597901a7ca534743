/*
 * Shows the logged-in user's school buses, routes and stops on a map, and runs the app's side
 * menu, notifications, settings and info cards around it. A repeating handler task calls
 * fillRecycler, which fetches InfoSbt, rebuilds the children strip, redraws stop and free-point
 * markers and passes the bus ids to checkCurrentBusesId. That method keeps one socket joined to a
 * room per bus and adds a hidden marker with id "<idBus>bus" for each; moveCarToPosition then
 * shows and animates that marker as positions arrive. A second task checks every 20 s for buses
 * whose last position is over a minute old and lists them in a coverage banner. Panels are views
 * inflated once and added to or removed from constraintLayoutSbt, so whether each is attached is
 * its open state, and what is shown or done on a tap depends on userLogged's permission and on
 * BuildConfig flags.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.transition.Slide
import android.transition.TransitionManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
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
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.StopsAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.StudentSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.ui.sbt.model.Bus
import com.obvaria.sbt_integration.ui.sbt.model.ChildBus
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.FreePoint
import com.obvaria.sbt_integration.ui.sbt.model.InfoSbt
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.Stop
import com.obvaria.sbt_integration.utils.BOOKING_BRIGHTON_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_HD_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_HURST_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_KES_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_REPTON_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_RGS_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_WHITGIGT_VERSION
import com.obvaria.sbt_integration.utils.CARD_COLOR_BUS_RES_ID
import com.obvaria.sbt_integration.utils.CARD_COLOR_HOME_RES_ID
import com.obvaria.sbt_integration.utils.CARD_COLOR_SCHOOL_RES_ID
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.filterNotifications
import com.obvaria.sbt_integration.utils.getSocketPosition
import com.obvaria.sbt_integration.utils.getUserLogged
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.socketPosition
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.joooonho.SelectableRoundedImageView
import com.squareup.picasso.Picasso
import java.io.Serializable
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import jp.wasabeef.blurry.Blurry
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.ClosedRange
import kotlinx.android.synthetic.main.activity_map.*
import okhttp3.ResponseBody
import org.json.JSONObject
import org.osmdroid.api.IGeoPoint
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Marker
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * onChildClick, onBusClick and the four-argument onBookingClick are the adapter callbacks;
 * fillRecycler and setupNotifications give ChildSbtAdapter and NotificationsAdapter this activity
 * as their listener.
 */
class MapActivity : AppCompatActivity(), ChildSbtAdapter.ClickListener, BusSbtAdapter.ClickListener, NotificationsAdapter.ClickListener {


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                        VARIABLES                                           //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Views
    private lateinit var viewChild: View
    /**
     * viewBus and the panels below are inflated once in onCreate and added to constraintLayoutSbt
     * only while open. Each view's isAttachedToWindow is its open/closed state, tested by the
     * open* and close* methods and by onBackPressed. Adding a view that already has a parent
     * throws, so every opener checks first or is preceded by a close.
     */
    private lateinit var viewBus: View
    /**
     * The bus card opened by tapping a live bus marker; setupCardBus fills it, and showCardStop
     * and closeCardStop attach and detach it.
     */
    internal lateinit var viewCardCar: View
    /**
     * The card for a tapped free-point pin, filled by setupCardFreePoint and shown through
     * showCardStop.
     */
    private lateinit var viewCardStop: View
    /**
     * Info card for a bus, a child without an active route, or a stop. setupBusInfo fills it for
     * university, corporate and corporate-passenger users.
     */
    private lateinit var viewBusInfo: View
    /**
     * Settings panel wired by setupSettings and opened by openSettings; openDialogSettings shows
     * the same card_menu layout in a separate full-screen Dialog.
     */
    private lateinit var viewSettings: View
    /**
     * Side menu filled by setupProfile; while it is attached, the map behind it is blurred and the
     * other panels refuse to open.
     */
    private lateinit var viewMenu: View
    /**
     * Notifications panel filled by setupNotifications and reloaded when a booking details screen
     * returns RESULT_OK.
     */
    private lateinit var viewNotifications: View


    /**
     * Holds the accessibility flags ACCESSIBILITY_CHANGE_CONTRAST and
     * ACCESSIBILITY_SCREEN_TITTLE_VOICE. These are read each time a screen or panel opens, so a
     * change takes effect on the next open.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Replaced by the student list of each successful fillRecycler. While it is still empty, the
     * absence, change-route and arrival actions show the loading_childs toast instead of starting
     * their screens.
     */
    var childs: MutableList<ChildSbt> = ArrayList()
    /**
     * The last successful getChildrenSbt response, null until the first one arrives. Bus, route
     * and free-point drawing, the coverage banner and the child and bus taps all read it.
     */
    var infoSbt: InfoSbt? = null
    private var firstZoom = false
    /**
     * One flag for all markers: while any rotation is running, rotateMarker ignores new requests,
     * whichever marker they are for.
     */
    private var isMarkerRotating = false
    private var haveBusDelayed = false
    /**
     * Routes of the school as last fetched by getAllRoutes; setupSpinnerRoutes splits them into
     * the AM and PM spinners.
     */
    private var allRoutes: ArrayList<Route> = ArrayList()
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    /**
     * Taken from BuildConfig.iconChild. setupMenuChild unwraps it with !!, and when it is true a
     * plain user icon replaces the coloured card for the school and home states.
     */
    private var is_treviso:Boolean? = BuildConfig.iconChild
    var routeStarted = true
    /**
     * The visibility that fabMenu is returned to when a card or panel closes. checkParentOnly
     * starts it from BuildConfig.isMenuSBT and sets it to GONE for most non-parent roles.
     */
    private var menuShow: Int = 0

    /**
     * Matched in onActivityResult. The edit-profile and booking-details launches pass the literals
     * 2 and 3, which must stay equal to these values.
     */
    private val REQUEST_CODE_PROFILE = 2
    private val REQUEST_CODE_NOTIFICATION = 3

    // The FAB menu tab: its panel is clSchoolBusView for menuItem, clBusView otherwise.
    private var currentFabTab: Int = R.id.menuItem
    // The children offered by the alert-points card; empty until the children are loaded.
    private val childsPoints: ArrayList<ChildSbt>
        get() = infoSbt?.students ?: arrayListOf()


    //CURRENT LOCATION WITH SOCKET.IO
    private var currentBusesId = arrayListOf<Int>()
    // The battery of each bus's last position, for the bus card.
    internal val batteryMap = HashMap<Int, Int>()

    /**
     * Socket event names. join and leave carry {"idBus": id} to enter or quit a bus room, and
     * position is the event that onNewPosition handles.
     */
    private val EVENT_JOIN = "join"
    private val EVENT_LEAVE = "leave"
    private val EVENT_POSITION = "position"

    /**
     * simpleBD parses free-point timestamps such as a value ending in T07:45:10; simpleHour then
     * shows it as 07:45. Both use the default locale and time zone.
     */
    private val simpleBD = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    private val simpleHour = SimpleDateFormat("HH:mm")

    ///////////////////////////////////////COVERAGE/////////////////////////////////////////////////
    internal var busesDates = LinkedHashMap<Int, Date>()
    /**
     * busesDates maps a bus id to the time of its last position. busesWithoutCoverage is rebuilt
     * from it every 20 s by runnableCoverage and is also pruned when a bus is left in
     * checkCurrentBusesId.
     */
    internal var busesWithoutCoverage = arrayListOf<Int>()


    /**
     * One handler created with the activity drives both repeating tasks, so their runs execute on
     * the thread that built the activity, normally the main thread.
     */
    private val handler = Handler()
    /**
     * Refresh loop: each run reloads everything through fillRecycler and then reposts itself.
     * onCreate and onResume start it, and onPause removes it, so no refresh runs while the
     * activity is in the background.
     */
    private val runnable = object : Runnable {
        override fun run() {
            fillRecycler()
            // The delay depends only on whether the tracking address literal is non-empty: 60 000
            // ms when it is, 20 000 ms when it is not.
            if ("https://tracking.example:3004".isNotEmpty()) {
                handler.postDelayed(this, 60000)
            } else {
                handler.postDelayed(this, 20000)

            }
        }
    }


    /**
     * Coverage loop: it rebuilds busesWithoutCoverage from scratch, refreshes the banner and
     * repeats every 20 s. It is first posted by checkCurrentBusesId when the socket is created and
     * is removed in onDestroy.
     */
    private val runnableCoverage = object : Runnable {
        override fun run() {
            busesWithoutCoverage.clear()
            // Every overlay is cast to Marker. All overlays this class adds are Markers; any other
            // overlay type would make the cast throw.
            for (overlay in mapView.overlays) {
                val marker = overlay as Marker
                if (marker.id != null) {
                    // Only markers created in checkCurrentBusesId get an id here, in the form
                    // "<idBus>bus", so stripping "bus" gives the id; for example "12bus" gives 12.
                    // A bus with no entry in busesDates is never flagged, however long it has been
                    // silent.
                    if (busesDates.containsKey(marker.id.replace("bus", "").toInt())) {
                        val date = Date().time
                        val dateMarker = busesDates[marker.id.replace("bus", "").toInt()]!!.time
                        // The threshold is 60 000 ms. If bus 12 last reported 75 s ago, 75 000 >
                        // 60 000 and 12 is added; if it reported 40 s ago, it is not.
                        if (date - dateMarker > 60000) {
                            if (!busesWithoutCoverage.contains(marker.id.replace("bus", "").toInt())) {
                                busesWithoutCoverage.add(marker.id.replace("bus", "").toInt())
                            }
                        }
                    }
                }
            }
            // The banner is refreshed after the list is rebuilt so that buses which have reported
            // again drop off it in the same pass.
            configDialogCoverage()
            handler.postDelayed(this, 20000)
        }
    }


    /**
     * Builds the coverage banner from busesWithoutCoverage, naming each affected bus of infoSbt as
     * route(name). The banner is shown at 0.8 alpha only when it was hidden, and it is hidden when
     * no bus is affected.
     */
    private fun configDialogCoverage() {
        var buses = ""

        // infoSbt is already set here, because both callers are reached only after fillRecycler
        // has stored a successful response. The !! would throw if this method were called before
        // then.
        infoSbt?.buses!!.forEach {
            if (busesWithoutCoverage.contains(it.idBus)) {
                if (buses.isNotEmpty()) {
                    // For buses on routes "North" (bus "A") and "South" (bus "B"), the list reads
                    // "North(A), South(B)", comma-separated in infoSbt's bus order.
                    buses += ", ${it.route.name}(${it.name})"
                } else {
                    buses += "${it.route.name}(${it.name})"
                }
            }
        }
        // When the list is empty, the banner is hidden with alpha 0. When it is non-empty,
        // visibility and alpha change only if the banner was GONE, so an open banner just has its
        // text replaced below.
        if (buses.isEmpty()) {
            clCoverage.visibility = View.GONE
            clCoverage.alpha = 0f
        } else if (clCoverage.visibility == View.GONE) {
            clCoverage.visibility = View.VISIBLE
            clCoverage.alpha = 0.8f
        }
        if (buses.isNotEmpty()) {
            lblCoverage.text = String.format(getString(R.string.coverage_affected), buses)
        }
    }

    /**
     * The handler for position events. checkCurrentBusesId registers it, and onDestroy removes it
     * with socket.off.
     */
    private val onNewPosition: OnNewPosition = OnNewPosition(this)


    /**
     * Delegates each host name check to HttpsURLConnection's default verifier; it is passed to the
     * socket options in checkCurrentBusesId.
     */
    private val myHostnameVerifier = HostnameVerifier { s, session ->
        HttpsURLConnection.getDefaultHostnameVerifier().verify(s, session)
    }

    /**
     * Built on first use. TrustManagerFactory.init with a null KeyStore loads the platform's
     * default trust store, and the first X509TrustManager from the factory is taken.
     */
    private val defaultTrustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * This array goes to SSLContext.init for the position socket. Each of its methods forwards to
     * defaultTrustManager, and the casts only turn Kotlin's Array<out X509Certificate> into the
     * Array<X509Certificate> that the delegate expects.
     */
    @Suppress("UNCHECKED_CAST")
    private val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
        override fun checkClientTrusted(p0: Array<out X509Certificate>?, p1: String?) {
            defaultTrustManager.checkClientTrusted(p0 as Array<X509Certificate>?, p1)
        }

        override fun checkServerTrusted(p0: Array<out X509Certificate>?, p1: String?) {
            defaultTrustManager.checkServerTrusted(p0 as Array<X509Certificate>?, p1)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return defaultTrustManager.acceptedIssuers
        }

    })

    /**
     * Initial bearing from latLng1 to latLng2 in degrees, in the range [0, 360). From (0,0) to
     * (0,1): y = sin(1°) ≈ 0.01745 and x = 0, so atan2 gives 90° (east). From (1,0) to (0,0): y =
     * 0 and x ≈ -0.01745, giving 180° (south).
     */
    private fun bearingBetweenLocations(latLng1: LatLng, latLng2: LatLng): Double {
        val PI = 3.14159
        val lat1 = latLng1.latitude * PI / 180
        val long1 = latLng1.longitude * PI / 180
        val lat2 = latLng2.latitude * PI / 180
        val long2 = latLng2.longitude * PI / 180
        val dLon = long2 - long1
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - (sin(lat1)
                * cos(lat2) * cos(dLon))
        var brng = atan2(y, x)
        brng = Math.toDegrees(brng)
        // atan2 returns values in (-180°, 180°]; adding 360 and taking the remainder moves them
        // into [0, 360). For example, -90 becomes 270.
        brng = (brng + 360) % 360
        return brng
    }


    /**
     * Turns a marker over 1500 ms, re-running every 16 ms on a local handler. If a rotation is
     * already running, the request is dropped rather than queued.
     */
    private fun rotateMarker(marker: Marker, toRotation: Float) {
        if (!isMarkerRotating) {
            val handler = Handler()
            val start = SystemClock.uptimeMillis()
            val startRotation: Float = marker.getRotation()
            val duration: Long = 1500
            // The target is negated here, and the result is negated again when it is applied
            // below, so the marker ends at toRotation.
            val endRotation = -toRotation

            val interpolator: Interpolator = LinearInterpolator()

            handler.post(object : Runnable {

                override fun run() {
                    isMarkerRotating = true

                    val elapsed = SystemClock.uptimeMillis() - start
                    val t: Float = interpolator.getInterpolation(elapsed.toFloat() / duration)

                    // Linear blend between start and end. With a start of 0 and a toRotation of
                    // 90: at t = 0.5, rot = 0.5 × -90 = -45 and the marker is at 45°; at t = 1 the
                    // marker is at 90°.
                    val rot = t * endRotation + (1 - t) * startRotation

                    marker.rotation = -rot

                    // The loop stops at the first frame where elapsed time reaches the duration,
                    // and it clears the flag so the next rotateMarker call is accepted.
                    if (t < 1.0) {
                        // Post again 16ms later (1 screen frame).
                        handler.postDelayed(this, 16)
                    } else {
                        isMarkerRotating = false
                    }
                }

            })
        }

    }


    /**
     * Order matters: the panels are inflated before setupProfile, setupNotifications and
     * setupSettings look up views inside them, and clicks() runs last because it wires listeners
     * on those panels. userLogged must be set and have at least one school, or the !! and
     * schools[0] accesses throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)




        //Map options
        Configuration.getInstance().userAgentValue = "com.example.bustracker"
        mapView.isClickable = true
        mapView.setBuiltInZoomControls(false)
        mapView.setMultiTouchControls(true)
        // Starts at zoom 15 centred on the first school of the user. fillRecycler's bus and route
        // drawing does not move the camera.
        mapView.getController().setZoom(15)
        mapView.controller.animateTo(GeoPoint(userLogged!!.schools[0].latitude, userLogged!!.schools[0].longitude))

        //Menu SBT
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, constraintLayoutSbt, false)
        // Inflating against constraintLayoutSbt with attachToRoot false gives each panel that
        // parent's layout params without adding it. The open methods add it later.
        viewNotifications = LayoutInflater.from(this).inflate(R.layout.nav_notifications, constraintLayoutSbt, false)
        viewSettings = LayoutInflater.from(this).inflate(R.layout.card_menu, constraintLayoutSbt, false)
        viewChild = LayoutInflater.from(this).inflate(R.layout.card_child_menu, constraintLayoutSbt, false)
        viewBus = LayoutInflater.from(this).inflate(R.layout.card_menu_bus, constraintLayoutSbt, false)
        viewBusInfo = LayoutInflater.from(this).inflate(R.layout.card_menu_businfo, constraintLayoutSbt, false)
        viewCardStop = LayoutInflater.from(this).inflate(R.layout.card_stop_info, constraintLayoutSbt, false)
        viewCardCar = LayoutInflater.from(this).inflate(R.layout.card_car_info, constraintLayoutSbt, false)


        // Mode 0 is MODE_PRIVATE; the same file name is used wherever PREFS_FILENAME is read.
        prefs = getSharedPreferences(PREFS_FILENAME, 0)
        if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {
            constraintLayout3.setBackgroundColor(this.getColor(R.color.sbtContrast))
            fab.background.setTint(this.getColor(R.color.sbtContrast))
            window.statusBarColor = this.getColor(R.color.sbtContrast)
        }

        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
            textToVoice(this, "School bus tracker")
        }

        // setupProfile, setupNotifications and setupSettings each start their own network calls or
        // image load here, and checkParentOnly may start getAllRoutes too. The handler refresh
        // below then starts fillRecycler.
        setupProfile()
        setupNotifications()
        setupSettings()
        checkParentOnly()
        setupRecyChild()



        // The first refresh is queued with no delay. onResume removes and re-posts it, so a single
        // loop runs after start-up.
        handler.postDelayed(runnable, 0)


        // Setting the bottom app bar as action bar is what makes onCreateOptionsMenu and
        // onOptionsItemSelected handle its items.
        setSupportActionBar(findViewById(R.id.bottom_appbar))

        clicks()



    }


    /**
     * Decides fabMenu, fabBooking, fabAlertPoint, the route spinners, the children strip and the
     * title from BuildConfig and the user's role. Later checks override earlier ones, and fabMenu
     * takes the final menuShow. closeMenu and closeNotifications call it again to restore the FABs
     * they hid.
     */
    private fun checkParentOnly() {
        menuShow = if (BuildConfig.isMenuSBT) View.VISIBLE else View.GONE
        if (BuildConfig.isAlertPoint) {
            fabAlertPoint.show()

        }

        if (BuildConfig.isSpinnerRoutes) {
            spnStop.visibility = View.VISIBLE
            imgSpnStop.visibility = View.VISIBLE
            spnOut.visibility = View.VISIBLE
            imgSpnOut.visibility = View.VISIBLE
            // Each run with isSpinnerRoutes set fetches the routes again and rebuilds both
            // spinners. That includes the runs that follow each closing of the menu or
            // notifications panel.
            getAllRoutes()
        } else {
            spnStop.visibility = View.GONE
            imgSpnStop.visibility = View.GONE
            spnOut.visibility = View.GONE
            imgSpnOut.visibility = View.GONE
        }

        // Only the first school's flag is checked. A value of 1 hides the children strip and menu
        // FAB and shows booking instead.
        val parentOnly = userLogged?.schools?.get(0)?.isParentOnly
        if (parentOnly == 1) {
            clChild.visibility = View.GONE
            recyChild.visibility = View.GONE
            menuShow = View.GONE
            fabBooking.visibility = View.VISIBLE

        }

        if (userLogged!!.permission == UserTypes.UNIVERSITY.type) {
            menuShow = View.GONE
            lblTitle.text = "UniBusTracker"
        }

        if (userLogged!!.permission == UserTypes.CORPORATE.type) {
            menuShow = View.GONE
            fabBooking.visibility = View.VISIBLE
            lblTitle.text = "CorporateBusTracker"
            fabAlertPoint.hide()
        }


        // The VTC role is matched by the "vtc_user" literal rather than a UserTypes entry;
        // onBookingClick uses the same literal to pick the VTC booking screen.
        if (userLogged!!.permission == "vtc_user") {
            menuShow = View.GONE
            fabBooking.visibility = View.VISIBLE
            fabAlertPoint.hide()
        }


        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            menuShow = View.GONE
            lblTitle.text = "CorporateBusTracker"
            recyChild.visibility = View.GONE
        } else if (userLogged?.permission == UserTypes.BUS_VIEWER.type) {
            menuShow = View.GONE
            lblTitle.text = "CorporateBusTracker"
            recyChild.visibility = View.GONE
        }


        if (userLogged?.permission == UserTypes.ADMIN.type) {
            fabAlertPoint.hide()
            menuShow = View.GONE
            recyChild.visibility = View.GONE
        }


        if (userLogged?.permission == UserTypes.TEACHER.type) {
            fabBooking.visibility = View.VISIBLE
            fabAlertPoint.hide()
            menuShow = View.GONE
            recyChild.visibility = View.GONE
        }


        // menuShow is applied only after every role check has run, so the last check that sets it
        // decides the value.
        fabMenu.visibility = menuShow

    }

    /**
     * Fetches the school's routes and, on a successful response, replaces allRoutes and rebuilds
     * both spinners. An unsuccessful HTTP status is ignored silently, and only a transport failure
     * shows a toast.
     */
    private fun getAllRoutes() {
        val api = buildApiClient(this)
        api?.getRouteFromSchool()?.enqueue(object : Callback<ArrayList<Route>> {
            override fun onResponse(
                call: Call<ArrayList<Route>>,
                response: Response<ArrayList<Route>>
            ) {
                if (response.isSuccessful) {
                    // response.body() is unwrapped with !!, so a successful response with an empty
                    // body throws here.
                    allRoutes = response.body()!!

                    setupSpinnerRoutes()
                }
            }

            override fun onFailure(call: Call<ArrayList<Route>>, t: Throwable) {
                showFailToast(this@MapActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Fills the AM spinner with type "1" routes and the PM spinner with type "2" routes. Each
     * spinner has a prompt at position 0, so spinner position p maps to list index p - 1. Routes
     * of any other type appear in neither spinner.
     */
    private fun setupSpinnerRoutes() {
        val spnStopsItems = ArrayList<String>()
        val spnOutItems = ArrayList<String>()

        val spnStopRoutes = arrayListOf<Route>()
        val spnOutRoutes = arrayListOf<Route>()

        // -1 means no route of that period carries choosenRoute. After the scans below, each
        // variable holds the list index of the flagged route.
        var choosenStopItem = -1
        var choosenInItem = -1

        // Placeholder items. Selecting one, position 0, never calls assignToRoute.
        spnStopsItems.add("Select AM route")
        spnOutItems.add("Select PM route")

        // Type "1" routes are AM routes, type "2" routes are PM routes
        allRoutes.forEachIndexed { index, route ->
            if (route.type == "1") {
                spnStopsItems.add(route.name)
                spnStopRoutes.add(route)
            } else if (route.type == "2") {
                spnOutItems.add(route.name)
                spnOutRoutes.add(route)
            }
        }

        // If several routes are flagged, the last one in list order wins.
        spnStopRoutes.forEachIndexed { index, route ->
            if (route.choosenRoute) {
                choosenStopItem = index
            }
        }

        spnOutRoutes.forEachIndexed { index, route ->
            if (route.choosenRoute) {
                choosenInItem = index
            }
        }

        // With routes A (type 1, flagged), B (type 2) and C (type 1), the AM items are ["Select AM
        // route", "A", "C"], choosenStopItem is 0, and setSelection(1) below preselects A.
        val adapterStops = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, spnStopsItems)
        adapterStops.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnStop).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The index check stops the preselection, and re-selecting the current route, from
                // calling the server: setSelection(choosenStopItem + 1) reports position - 1 ==
                // choosenStopItem. The listener is set before the adapter so that this first
                // callback is also filtered.
                if (position > 0 && position - 1 != choosenStopItem) {
                    // Pairs the picked AM route with the PM route chosen last (flagged when the
                    // list loaded or picked since), or 0 when there is none.
                    choosenStopItem = position - 1
                    val idRoutePM = if (choosenInItem != -1) spnOutRoutes[choosenInItem].idRoute else 0
                    assignToRoute(spnStopRoutes[position - 1].idRoute, idRoutePM)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        findViewById<Spinner>(R.id.spnStop).adapter = adapterStops
        // The offset +1 accounts for the prompt item. With no flagged route the spinner stays on
        // its prompt.
        if (choosenStopItem != -1) {
            findViewById<Spinner>(R.id.spnStop).setSelection(choosenStopItem + 1)
        }

        val adapterOut = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, spnOutItems)
        adapterOut.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnOut).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position > 0 && position - 1 != choosenInItem) {
                    // Mirror of the AM listener: the AM id is the AM route chosen last, or 0.
                    choosenInItem = position - 1
                    val idRouteAM = if (choosenStopItem != -1) spnStopRoutes[choosenStopItem].idRoute else 0
                    assignToRoute(idRouteAM, spnOutRoutes[position - 1].idRoute)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        findViewById<Spinner>(R.id.spnOut).adapter = adapterOut
        if (choosenInItem != -1) {
            findViewById<Spinner>(R.id.spnOut).setSelection(choosenInItem + 1)
        }
    }

    /**
     * Sends both chosen route ids in one call; 0 stands for the period with no route chosen. On
     * success it toasts and calls fillRecycler at once, so the map shows the new assignment
     * without waiting for the timer.
     */
    internal fun assignToRoute(idRouteAM: Int, idRoutePM: Int) {
        val api = buildApiClient(this)

        api?.updateChoosenRoute(idRouteAM, idRoutePM)?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if (response.isSuccessful) {
                    showSuccessToast(this@MapActivity, getString(R.string.route_assigned))
                    fillRecycler()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@MapActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Adds one static blue marker at the bus's stored position and centres the map there at zoom
     * 15. The marker gets no id, so the next non-university fillRecycler removes it and
     * runSbtCoverage ignores it.
     */
    fun checkSomeRoute(bus: Bus) {
        val marker = Marker(findViewById<MapView>(R.id.mapView))
        marker.position = GeoPoint(bus.latitude, bus.longitude)
        marker.icon = getDrawable(R.drawable.icon_bus_socket_blue)

        // Only the "admin" literal opens the bus card with its students on tap. University,
        // corporate and corporate-passenger users get the info card instead, and other roles get
        // no tap handler from this method.
        if (getUserLogged()?.permission == "admin") {
            marker.setOnMarkerClickListener { _, _ ->
                if (viewBus!!.isAttachedToWindow) {
                    closeMenuBus()
                }
                setupMenuBus(bus)
                openMenuBus()
                true
            }
        } else {
            // Any card of the same kind that is already attached is closed before reopening,
            // because adding an attached view again would throw.
            if (getUserLogged()?.permission == UserTypes.UNIVERSITY.type || getUserLogged()?.permission == UserTypes.CORPORATE.type ||
                getUserLogged()?.permission == UserTypes.CORPORATE_PASSENGER.type) {
                marker.setOnMarkerClickListener { _, _ ->
                    if (viewBusInfo!!.isAttachedToWindow) {
                        closeMenuBusInfo()
                    }
                    setupBusInfo(bus, null, null)
                    openMenuBusInfo()

                    true
                }
            }
        }
        marker.title = bus.name

        // Either condition switches the title to the title_bus format with the bus name and
        // capacity; otherwise the title is just the bus name.
        if (getUserLogged()?.schools?.get(0)?.isNormalWithCapacity == 1) {
            marker.title = "${String.format(getString(R.string.title_bus), bus.name, bus.capacity)}"
        }

        if (getUserLogged()?.permission == "uni_passenger") {
            marker.title = "${String.format(getString(R.string.title_bus), bus.name, bus.capacity)}"
        }

        findViewById<MapView>(R.id.mapView).overlays.add(marker)
        findViewById<MapView>(R.id.mapView).controller.setZoom(15)
        findViewById<MapView>(R.id.mapView).controller.animateTo(GeoPoint(bus.latitude, bus.longitude))
    }

    /**
     * Centres at zoom 15 on the bus only when the child is "transit" and a bus is given. Every
     * other status, or a null bus, goes to the first school.
     */
    fun moveToChild(child: ChildSbt, bus: Bus?) {
        if (child.status == "transit" && bus != null) {
            findViewById<MapView>(R.id.mapView).controller.setZoom(15)
            findViewById<MapView>(R.id.mapView).controller.animateTo(GeoPoint(bus.latitude, bus.longitude))
        } else {
            findViewById<MapView>(R.id.mapView).controller.setZoom(15)
            findViewById<MapView>(R.id.mapView).controller.animateTo(GeoPoint(getUserLogged()!!.schools[0].latitude, getUserLogged()!!.schools[0].longitude))
        }
    }

    /**
     * Adds one marker per stop of the bus's route. The last stop gets the finish icon, and the
     * stop where one of the user's children boards (Inbound) or leaves (Outbound) gets the child
     * icon. These markers have no id, so each refresh removes them before they are drawn again.
     */
    fun drawRoute(bus: Bus) {
        bus.route.stops.forEachIndexed { index, stop ->
            val marker = Marker(findViewById<MapView>(R.id.mapView))
            marker.position = GeoPoint(stop.latitude, stop.longitude)

            // Index size - 1 is the last stop; a route with a single stop shows only the finish
            // icon.
            if (index == bus.route.stops.size - 1) {
                marker.icon = getDrawable(R.drawable.ic_stop_finish)
            } else {
                marker.icon = getDrawable(R.drawable.ic_stop_1)
            }

            // A stop gets the child icon when any child in childs is on this bus and the stop
            // matches that student's idstopup on an Inbound route or idstopdown on an Outbound
            // route. Route types other than these two never get it.
            childs.forEach { child ->
                bus.students.forEach { student ->
                    if (child.idStudent == student.idStudent &&
                        bus.route.type == "Inbound" && bus.route.stops[index].idStop == student.idstopup) {
                        marker.icon = getDrawable(R.drawable.ic_stop_child)
                    } else if (child.idStudent == student.idStudent &&
                        bus.route.type == "Outbound" && bus.route.stops[index].idStop == student.idstopdown) {
                        marker.icon = getDrawable(R.drawable.ic_stop_child)
                    }
                }
            }
            // Anchored at bottom centre, so the pin's tip sits on the stop's coordinates.
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            marker.title = stop.name

            // Only university and corporate-passenger users can tap a stop, which opens the stop
            // version of the info card.
            if (getUserLogged()?.permission == UserTypes.UNIVERSITY.type ||
                getUserLogged()?.permission == UserTypes.CORPORATE_PASSENGER.type) {
                marker.setOnMarkerClickListener { _, _ ->
                    if (viewBusInfo!!.isAttachedToWindow) {
                        closeMenuBusInfo()
                    }

                    setupBusInfo(null, null, stop)
                    openMenuBusInfo()

                    true
                }
            }

            findViewById<MapView>(R.id.mapView).overlays.add(marker)
        }
    }

    /**
     * Only the horizontal layout manager is set here; the adapter is attached by each
     * fillRecycler.
     */
    fun setupRecyChild() {
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recyChild).layoutManager = layoutManager
    }

    /**
     * Fetches InfoSbt, replaces infoSbt and childs, and rebuilds the children strip. For
     * non-university users it then redraws routes and free points and updates the socket's bus
     * rooms. The repeating runnable, assignToRoute and any caller of this method all trigger the
     * whole redraw.
     */
    fun fillRecycler() {
        getSocketPosition()?.connected()
        val api = buildApiClient(this)
        api!!.getChildrenSbt().enqueue(object : Callback<InfoSbt> {
            override fun onResponse(call: Call<InfoSbt>, response: Response<InfoSbt>) {
                if (response.isSuccessful) {
                    infoSbt = response.body()
                    // body() is unwrapped with !!, so a successful response with an empty body
                    // throws; childs and the adapter always refer to the same list.
                    childs = response.body()!!.students

                    // A new adapter is built on every refresh, so the strip's scroll position and
                    // any item state are reset each time.
                    val adapter = ChildSbtAdapter(childs, this@MapActivity)
                    adapter.setClickListener(this@MapActivity)
                    findViewById<RecyclerView>(R.id.recyChild).adapter = adapter

                    // University users skip all drawing here: they get no route markers, no socket
                    // and no free points. Their map is filled only when they tap a child or a bus.
                    if (getUserLogged()?.permission != UserTypes.UNIVERSITY.type) {
                        if ("https://panel-ws.service.example:3004".isEmpty()) {
                            findViewById<MapView>(R.id.mapView).overlays.clear()
                        } else {
                            // Keep only the bus markers; stop and unnamed markers are redrawn below
                            findViewById<MapView>(R.id.mapView).overlays.forEach { overlay ->
                                val marker = overlay as Marker
                                // Non-null ids without "bus", and null ids, are removed. That
                                // drops stop, free-point and checkSomeRoute markers, none of which
                                // get an id, while socket bus markers such as "12bus" survive with
                                // their last position.
                                if (marker.id != null && !marker.id.contains("bus")) {
                                    findViewById<MapView>(R.id.mapView).overlays.remove(marker)
                                } else {
                                    if (marker.id == null) {
                                        findViewById<MapView>(R.id.mapView).overlays.remove(marker)
                                    }
                                }
                            }
                        }

                        // Redraws the map after the removals, before the new markers are added.
                        findViewById<MapView>(R.id.mapView).invalidate()

                        val busIds: ArrayList<Int> = arrayListOf()
                        // Routes are drawn for every bus in the response. busIds collects the same
                        // buses in response order for the socket rooms.
                        infoSbt!!.buses.forEach { bus ->
                            drawRoute(bus)
                            if ("https://panel-ws.service.example:3004".isEmpty()) {
                                checkSomeRoute(bus)
                            }
                            busIds.add(bus.idBus)
                        }

                        if ("https://panel-ws.service.example:3004".isNotEmpty()) {
                            // The socket and its rooms are synchronised with exactly the buses of
                            // this response: new buses are joined and absent ones are left.
                            checkCurrentBusesId(busIds)
                        }

                        // The free points are added last, so they are drawn above the stop
                        // markers; logFreePoint must not be null.
                        drawFreePoints(infoSbt?.logFreePoint)
                    }
                }
            }

            // Any transport failure shows a generic toast. An unsuccessful HTTP status does
            // nothing, and the map keeps what it had.
            override fun onFailure(call: Call<InfoSbt>, t: Throwable) {
                Toast.makeText(this@MapActivity, "Error", Toast.LENGTH_LONG).show()
            }
        })
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                    SOCKET POSITIONS                                        //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private fun checkCurrentBusesId(busesId: ArrayList<Int>) {

        // With no socket yet, this creates and connects it, joins a room and adds a hidden marker
        // for each bus, and starts the coverage loop. Otherwise it only diffs the requested ids
        // against currentBusesId. socketPosition is a shared property from the utils package, not
        // a field of this activity.
        if (socketPosition == null) {

            // The coverage loop is started only when the socket is created, so one loop runs per
            // socket; onDestroy removes it together with the socket.
            handler.postDelayed(runnableCoverage, 0)
            currentBusesId.addAll(busesId)

            //Inicia el socket y crea los bus
            val mySSLContext = SSLContext.getInstance("TLS")
            // TLS context backed by trustAllCerts, whose checks forward to the platform's default
            // trust manager.
            mySSLContext.init(null, trustAllCerts, null)
            val opts = IO.Options()
            opts.hostnameVerifier = myHostnameVerifier
            opts.sslContext = mySSLContext
            // The system property URL_SOCKET_MAP, when set, replaces the default address for the
            // position socket.
            socketPosition = IO.socket(System.getProperty("URL_SOCKET_MAP", "https://socket.busfleet.example:3004"), opts)
            socketPosition?.connect()

            // On reconnect, the bus markers are removed and every room is rejoined. The callback
            // arrives on the socket's thread, so the map work is moved to the UI thread.
            socketPosition?.on("reconnect") {
              runOnUiThread {

                //Limpiamos todos los buses que tenemos
                for (poly in findViewById<MapView>(R.id.mapView).overlays) {

                    val nmarker = poly as Marker

                    if (nmarker.id != null) {

                        if (nmarker.id.contains("bus")) {
                            findViewById<MapView>(R.id.mapView).overlays.remove(nmarker)
                        }
                    }
                }

                findViewById<MapView>(R.id.mapView).invalidate()

                //Volvemos a crear los buses y a entrar a sus salas
                val busesToRestore = ArrayList(currentBusesId)
                // Emptying currentBusesId before the call sends it down the existing-socket path
                // with nothing current, so every saved id counts as new: it gets a fresh hidden
                // marker and a join, and nothing is left.
                currentBusesId.clear()
                checkCurrentBusesId(busesToRestore)
              }
            }

            // One marker and one join per bus. The ids are recorded in currentBusesId above, so
            // the next call can diff against them.
            for (id in currentBusesId) {

                //Creo los buses con id
                val markerNew = Marker(findViewById<MapView>(R.id.mapView))
                // Markers start hidden at (0,0) and stay invisible until moveCarToPosition
                // receives the bus's first position; that first move animates from this
                // placeholder.
                val geoPointNew = GeoPoint(0.0, 0.0)
                markerNew.position = geoPointNew
                markerNew.icon =
                    getDrawable(R.drawable.icon_bus_socket_blue)
                markerNew.setAnchor(0.5f, 0.5f)
                // This id format is what moveCarToPosition, runnableCoverage, fillRecycler's
                // cleanup and the reconnect handler all look for.
                markerNew.id = "${id}bus"
                markerNew.setVisible(false)

                findViewById<MapView>(R.id.mapView).getOverlays().add(markerNew)

                //Entramos a la sala del bus
                val object4Persons = JSONObject()
                object4Persons.put("idBus", id)
                // The position listener is registered only after all joins are emitted, and only
                // once per socket, so repeated calls do not stack listeners.
                socketPosition?.emit(EVENT_JOIN, object4Persons)
            }

            socketPosition?.on(EVENT_POSITION, onNewPosition)

        } else {
            //Si ya tengo el socket

            //Recorro mis buses y valido si ya no lo necesito
            for (bus in currentBusesId) {
                // A bus that is current but not in the new list loses its marker and its banner
                // entry, and its room is left. For current [1, 2] and new [2, 3], bus 1 is removed
                // and left here.
                if (!busesId.contains(bus)) {
                    for (poly in findViewById<MapView>(R.id.mapView).overlays) {

                        val nmarker = poly as Marker

                        if (nmarker.id == "${bus}bus") {
                            findViewById<MapView>(R.id.mapView).overlays.remove(poly)
                        }
                    }

                    // Dropped here so the banner refresh just below stops naming a bus that is no
                    // longer tracked; busesDates keeps its last time.
                    busesWithoutCoverage.remove(bus)

                    //Salgo de la sala del bus
                    val object4Persons = JSONObject()
                    object4Persons.put("idBus", bus)
                    socketPosition?.emit(EVENT_LEAVE, object4Persons)
                }
            }
            // Banner refresh after the removals above.
            configDialogCoverage()

            //Recorro los buses que me estan pidiendo
            for (bus in busesId) {
                // Only ids not already current get a marker and a join. For current [1, 2] and new
                // [2, 3], only 3 is added; 2 keeps its marker and position.
                if (!currentBusesId.contains(bus)) {
                    val markerNew = Marker(findViewById<MapView>(R.id.mapView))
                    val geoPointNew = GeoPoint(0.0, 0.0)
                    markerNew.position = geoPointNew
                    markerNew.icon =
                        getDrawable(R.drawable.icon_bus_socket_blue)
                    markerNew.setAnchor(0.5f, 0.5f)
                    markerNew.id = "${bus}bus"
                    markerNew.setVisible(false)

                    findViewById<MapView>(R.id.mapView).getOverlays().add(markerNew)

                    val object4Persons = JSONObject()
                    object4Persons.put("idBus", bus)
                    socketPosition?.emit(EVENT_JOIN, object4Persons)
                }
            }

            //Actualizo mis buses actuales
            currentBusesId.clear()
            // After the diff the current set equals the request, [2, 3] in the example above.
            currentBusesId.addAll(busesId)
        }
    }

    /**
     * Applies one position to the marker "<idBus>bus": amber icon if the bus is delayed, blue
     * otherwise. The method then makes the marker visible, resets its tap handler with this speed,
     * turns it toward the new point above speed 5, and slides it there over 2 s. A bus without a
     * marker is ignored.
     */
    internal fun moveCarToPosition(
        idBus: Int,
        latitude: Double,
        longitude: Double,
        speed: Double,
        busDelayed: Boolean
    ) {
        for (poly in findViewById<MapView>(R.id.mapView).overlays) {
            val nmarker = poly as Marker
            val id = nmarker.id

            // The loop checks every overlay, so all markers with this id are updated.
            if (id == "${idBus}bus") {

                if (busDelayed) {
                    nmarker.icon =
                        getDrawable(R.drawable.icon_bus_socket_amber)
                } else {
                    nmarker.icon =
                        getDrawable(R.drawable.icon_bus_socket_blue)
                }

                nmarker.setVisible(true)
                // A tap opens the bus card with this last position's speed.
                nmarker.setOnMarkerClickListener { _, _ ->
                    infoSbt?.buses?.firstOrNull { it.idBus == idBus }?.let { bus ->
                        if (viewCardCar.isAttachedToWindow)
                            closeCardStop(viewCardCar)
                        // The battery is read from batteryMap at tap time, so the card shows the
                        // latest stored value, or 0 if none is stored. The speed is the one
                        // captured when this handler was set.
                        setupCardBus(bus.route.name, bus.name, speed, batteryMap[idBus] ?: 0)
                        showCardStop(viewCardCar)
                    }
                    true
                }

                // Below speed 6 the heading is kept, so the marker does not spin at stops. The
                // bearing runs from the marker's current position, before it moves, to the new
                // point.
                if (speed > 5) {
                    rotateMarker(
                        nmarker,
                        bearingBetweenLocations(
                            LatLng(nmarker.position.latitude, nmarker.position.longitude),
                            LatLng(latitude, longitude)
                        ).toFloat()
                    )
                }

                // Started after the rotation so that both animations run together. Each one
                // reschedules itself on its own handler.
                animateMarker(nmarker, GeoPoint(latitude, longitude))
            }
        }
    }

    /**
     * Starts a 2000 ms linear slide of the marker to toPosition. The start point goes through the
     * current projection, to pixels and back, so it matches what is on screen; AnimateMarker then
     * reposts itself on a local handler.
     */
    private fun animateMarker(marker: Marker, toPosition: GeoPoint) {
        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val proj: Projection = findViewById<MapView>(R.id.mapView).projection
        val startPoint = proj.toPixels(marker.position, null)
        val startGeoPoint: IGeoPoint = proj.fromPixels(startPoint.x, startPoint.y)
        val duration: Long = 2000

        val interpolator = LinearInterpolator()
        handler.post(
            AnimateMarker(
                start,
                interpolator,
                duration,
                toPosition,
                startGeoPoint,
                marker,
                handler,
                this
            )
        )
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      FREE POINTS                                           //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private fun drawFreePoints(logFreePoint: ArrayList<FreePoint>?) {
        // Adds a pin for each free point, with the up or down icon by status; any other status
        // keeps the default marker icon. The pins have no id, so every fillRecycler removes them
        // and draws them again. A null list throws at the !!.
        for (point in logFreePoint!!) {
            val pin = Marker(findViewById<MapView>(R.id.mapView))
            pin.position = GeoPoint(point.latitude, point.longitude)
            when (point.status) {
                "up" -> {
                    pin.icon = getDrawable(R.drawable.ic_srt_up)
                }
                "down" -> {
                    pin.icon = getDrawable(R.drawable.ic_srt_down)
                }
            }
            // A tap closes any open free-point card first, centres the map on the pin at zoom 15,
            // fills the card and slides it in. Returning true stops further tap handling by the
            // map.
            pin.setOnMarkerClickListener { _, mapView ->
                if (viewCardStop.isAttachedToWindow)
                    closeCardStop(viewCardStop)
                mapView.controller.setZoom(15.0)
                mapView.controller.animateTo(
                    GeoPoint(
                        pin.position.latitude,
                        pin.position.longitude
                    )
                )
                setupCardFreePoint(
                    point.status,
                    point.date,
                    point.studentName,
                    point.latitude,
                    point.longitude
                )
                showCardStop(viewCardStop)
                true

            }
            findViewById<MapView>(R.id.mapView).overlays.add(pin)
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      VIEWS                                                 //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    internal fun setupCardBus(route: String, bus: String, speed: Double, battery: Int) {
        // Fills the bus card. Speed and battery are formatted into their labels but shown only to
        // admins; other users keep the labels' space, since INVISIBLE is used rather than GONE.
        val imgStop = viewCardCar.findViewById<ImageView>(R.id.imgStop)
        val lblTitle = viewCardCar.findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblTitle)
        val lblHour = viewCardCar.findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblHour)
        val lblTravelUntil = viewCardCar.findViewById<TextView>(R.id.lblTravelUntil)
        val lblPassengers = viewCardCar.findViewById<TextView>(R.id.lblPassengers)
        val imgClose = viewCardCar.findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)

        imgStop.setImageDrawable(resources.getDrawable(R.drawable.bus_blue))
        imgClose.setOnClickListener {
            closeCardStop(viewCardCar)
        }

        lblTitle.text = route
        lblHour.text = bus
        // The speed is truncated, not rounded: 12.7 is shown as 12.
        lblTravelUntil.text = String.format(getString(R.string.speed_mph), speed.toInt())
        lblPassengers.text = String.format(getString(R.string.battery), battery)

        if (userLogged?.permission != UserTypes.ADMIN.type) {
            lblTravelUntil.visibility = View.INVISIBLE
            lblPassengers.visibility = View.INVISIBLE
        }
    }

    /**
     * Fills the free-point card with the status icon, student name, street from the geocoder and
     * HH:mm time. simpleBD.parse throws if date does not match yyyy-MM-dd'T'HH:mm:ss.
     */
    private fun setupCardFreePoint(
        status: String, date: String, studentName: String, latitude: Double, longitude: Double
    ) {
        with(viewCardStop) {
            val imgStop = findViewById<ImageView>(R.id.imgStop)
            val lblTitle = findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblTitle)
            val lblAddress = findViewById<TextView>(R.id.lblAddress)
            val lblHour = findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblHour)
            val imgClose = findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)

            imgClose.setOnClickListener {
                closeCardStop(viewCardStop)
            }


            when (status) {
                "up" -> {
                    imgStop.setImageDrawable(getDrawable(R.drawable.ic_srt_up))
                }
                "down" -> {
                    imgStop.setImageDrawable(getDrawable(R.drawable.ic_srt_down))
                }
            }
            lblTitle.text = studentName
            // The geocoder lookup runs synchronously here on the thread handling the tap.
            lblAddress.text = getAddressFromLocation(latitude, longitude)

            lblHour.text = simpleHour.format(simpleBD.parse(date))
        }
    }

    /**
     * Returns the text before the first comma of the first address line from the platform
     * geocoder; "Main Street 5, Town" gives "Main Street 5". The list must hold at least one
     * result, or the [0] access throws.
     */
    private fun getAddressFromLocation(latitude: Double, longitude: Double): String {
        val geocoder = Geocoder(this, Locale.getDefault())
        val list = geocoder.getFromLocation(latitude, longitude, 1)
        val name = list!![0].getAddressLine(0)
        return name.split(",")[0]
    }

    private fun setupView() {
        val w: android.view.Window = window
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        w.statusBarColor = resources.getColor(R.color.Bluelight)
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                        CLICKS                                              //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private fun clicks() {
        //Funcionalidad del bottom app bar
        with(findViewById<BottomAppBar>(R.id.bottom_appbar)) {
            // The navigation icon of the bottom app bar opens the side menu.
            setNavigationOnClickListener {
                openMenu()
            }
        }

        //Oculto panel de notificaciones
        viewNotifications!!.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener {
            // A tap on the panel root, outside its content, closes the panel; the side menu below
            // works the same way.
            closeNotifications()
        }

        //Oculto panel de menu
        viewMenu!!.findViewById<ConstraintLayout>(R.id.clNavMenu).setOnClickListener {
            closeMenu()
        }

        //Funcionalidad del menu de opcciones
        with(viewMenu!!) {
            findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
                onAboutUsClick(it)
            }
            findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
                startActivity(Intent(this@MapActivity, PrivacyPolicy::class.java))
            }
        }

        // Centres the map on the first bus carrying one of the children, or on the school when
        // there are no buses.
        findViewById<FloatingActionButton>(R.id.fabLocation).setOnClickListener {
            onCenterMapClick(it)
        }

        // Shows the FAB panel of the current tab, sliding it down from one view-height above into
        // place over 500 ms, and hides this button. fillAfter keeps the end state, which is why
        // closeAllFabMenu clears the animation before hiding the panel.
        findViewById<FloatingActionButton>(R.id.fabRefresh).setOnClickListener {
            val view = if (currentFabTab == R.id.menuItem) {
                findViewById<ConstraintLayout>(R.id.clSchoolBusView)
            } else {
                findViewById<ConstraintLayout>(R.id.clBusView)
            }

            view.visibility = View.VISIBLE
            val animate =
                TranslateAnimation(
                    0F,
                    0F,
                    -view.height.toFloat(),
                    0F
                )
            animate.duration = 500
            animate.fillAfter = true
            view.startAnimation(animate)

            // The button stays hidden until a card or panel close sets it VISIBLE again.
            findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
        }

        //Funcionalidades del menu de App
        findViewById<FloatingActionButton>(R.id.fabMenu).setOnClickListener {
            openFabMenu()
        }

        // Closes the FAB panel of the current tab and restores the menu FAB to menuShow.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            val view = if (currentFabTab == R.id.menuItem) {
                findViewById<ConstraintLayout>(R.id.clSchoolBusView)
            } else {
                findViewById<ConstraintLayout>(R.id.clBusView)
            }
            closeAllFabMenu(view)
        }

        findViewById<ImageView>(R.id.fabBooking).setOnClickListener {
            // Independent parents go straight to booking. Everyone else gets the FAB menu closed
            // and the booking of their role.
            if (userLogged?.isIndependentParent() == true) {
                registerBookingIndependent()
            } else {
                val view = if (currentFabTab == R.id.menuItem) {
                    findViewById<ConstraintLayout>(R.id.clSchoolBusView)
                } else {
                    findViewById<ConstraintLayout>(R.id.clBusView)
                }
                closeAllFabMenu(view)
                onBookingClick(it)
            }
        }

        // Opens the alert-point sheet with the current students. Its hide callback dismisses it
        // through closeBottomDialog.
        findViewById<FloatingActionButton>(R.id.fabAlertPoint).setOnClickListener {
            val view = if (currentFabTab == R.id.menuItem) {
                findViewById<ConstraintLayout>(R.id.clSchoolBusView)
            } else {
                findViewById<ConstraintLayout>(R.id.clBusView)
            }
            closeAllFabMenu(view)

            // childsPoints is read now, so a sheet opened before the first fillRecycler gets an
            // empty list.
            CardViewPoints(this@MapActivity, childsPoints).apply {
                setOnHideListener {
                    closeBottomDialog(this)
                }

                show(supportFragmentManager, this::class.java.simpleName)
            }
        }

    }

    private fun openFabMenu() {
        // Shows the panel of the current tab; the menu button hides while it is open.
        val view = if (currentFabTab == R.id.menuItem) {
            findViewById<ConstraintLayout>(R.id.clSchoolBusView)
        } else {
            findViewById<ConstraintLayout>(R.id.clBusView)
        }
        // This panel appears without the slide used by fabRefresh's handler.
        view.visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
    }

    /**
     * Hides the panel and restores fabMenu to menuShow, so roles that checkParentOnly hid it for
     * keep it hidden.
     */
    private fun closeAllFabMenu(view: ConstraintLayout) {
        // Clears any fillAfter translation left by the fabRefresh slide, so the next show starts
        // from the panel's layout position.
        view.clearAnimation()
        view.visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
    }

    private fun registerBookingIndependent() {
        startActivity(Intent(this, BookingServiceActivity::class.java))
    }

    /**
     * Dismisses only while the sheet is added, so a hide callback after it is gone does nothing.
     */
    private fun closeBottomDialog(dialog: CardViewPoints) {
        if (dialog.isAdded) {
            dialog.dismiss()
        }
    }

    private fun onCloseMenuClick(view: View) {
        closeMenu()
    }

    private fun onEditProfileClick(view: View) {
        startActivity(Intent(this, EditProfileActivity::class.java))
    }

    private fun onCalendarClick(view: View) {
        startActivity(Intent(this, CalendarActivity::class.java))
    }

    private fun onAboutUsClick(view: View) {
        // An empty address opens the in-app screen instead of the browser
        val aboutUsUrl = ""
        if (aboutUsUrl != "") {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(aboutUsUrl)))
        } else {
            startActivity(Intent(this, AboutUsActivity::class.java))
        }
    }

    private fun onPrivacyPolicyClick(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/privacy-policy.html")))
    }

    private fun onCenterMapClick(view: View) {
        // Centre on the first bus when it carries one of the children, otherwise on the school
        if (infoSbt?.buses?.isNotEmpty() == true) {
            // Only the first bus is checked. If its students include none of childs, the map stays
            // where it is.
            for (bus in infoSbt!!.buses[0].students) {
                for (sbt in childs) {
                    if (bus.idStudent == sbt.idStudent) {
                        findViewById<MapView>(R.id.mapView).controller.setZoom(15)
                        findViewById<MapView>(R.id.mapView).controller.animateTo(
                            GeoPoint(infoSbt!!.buses[0].latitude, infoSbt!!.buses[0].longitude)
                        )
                    }
                }
            }
        } else {
            findViewById<MapView>(R.id.mapView).controller.setZoom(15)
            findViewById<MapView>(R.id.mapView).controller.animateTo(
                GeoPoint(userLogged!!.schools[0].latitude, userLogged!!.schools[0].longitude)
            )
        }
    }

    private fun onRefreshClick(view: View) {
        fillRecycler()
    }

    /**
     * Public entry that opens the full-screen settings dialog.
     */
    fun onSettingsClick(view: View) {
        openDialogSettings()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * VTC users, identified by the "vtc_user" literal, go to vehicle booking; every other role
     * goes to the general booking screen.
     */
    private fun onBookingClick(view: View) {
        if (userLogged?.permission == "vtc_user") {
            startActivity(Intent(this, BookVehicleVtcActivity::class.java))
        } else {
            startActivity(Intent(this, BookingActivity::class.java))
        }
    }

    /**
     * Passes the current students, or null before the first load, as the "childs" extra.
     */
    fun onAlertZoneClick(view: View) {
        val intent = Intent(this, AlertZoneActivity::class.java)
        intent.putExtra("childs", infoSbt?.students as Serializable?)
        startActivity(intent)
    }

    /**
     * Builds a new full-screen settings Dialog on each call. Feature flags and role decide which
     * links show, the switches mirror userLogged, and each toggle posts its setting. Switch states
     * are set before their listeners are attached, so that setup posts nothing.
     */
    private fun openDialogSettings() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.card_menu)
        /* VOICE TITTLE */ if(prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false))
            textToVoice(this, "School Bus Tracker settings")
        // Each lookup is unwrapped with !!, so the card_menu layout must contain all of these ids.
        val oneStopSwitch: SwitchCompat = dialog.findViewById<SwitchCompat>(R.id.switchOneStop)!!
        val arrivesSwitch: SwitchCompat = dialog.findViewById<SwitchCompat>(R.id.switchArrives)!!
        val departsSwitch: SwitchCompat = dialog.findViewById<SwitchCompat>(R.id.switchArrives3)!!
        val childStateSwitch: SwitchCompat = dialog.findViewById<SwitchCompat>(R.id.switchArrives2)!!
        val lblAbscences: TextView = dialog.findViewById<TextView>(R.id.lblNoAttendancce)!!
        val lblChangeR: TextView = dialog.findViewById<TextView>(R.id.lblChangeRoute)!!
        val lblAssignments: TextView = dialog.findViewById<TextView>(R.id.lblAssignments)!!
        val lblArrival = dialog.findViewById<TextView>(R.id.lblArrival)!!
        
        val imgClose: ImageView = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)!!
        val imgCancellations: ImageView = dialog.findViewById<ImageView>(R.id.imgCancellations)!!
        val imgChangeRoute: ImageView = dialog.findViewById<ImageView>(R.id.imgChangeRoute)!!
        val imgAassignments: ImageView = dialog.findViewById<ImageView>(R.id.imgAssignments)!!
        val imgArrival: ImageView = dialog.findViewById<ImageView>(R.id.imgArrival)!!
        val imgTime: ImageView = dialog.findViewById<ImageView>(R.id.selectableRoundedImageView1)!!
        val textTime: TextView = dialog.findViewById<TextView>(R.id.textView9)!!

        if(prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)){
            lblAssignments.setTextColor(getColor(R.color.sbtContrast))
            lblAbscences.setTextColor(getColor(R.color.sbtContrast))
            lblChangeR.setTextColor(getColor(R.color.sbtContrast))
        }

        // Each link row is shown with its icon only when its BuildConfig flag is on.
        lblAbscences.visibility = if (BuildConfig.isRouteCancellationAvailable) View.VISIBLE else View.GONE
        imgCancellations.visibility = if (BuildConfig.isRouteCancellationAvailable) View.VISIBLE else View.GONE

        lblChangeR.visibility = if (BuildConfig.isChangeRouteAvailable) View.VISIBLE else View.GONE
        imgChangeRoute.visibility = if (BuildConfig.isChangeRouteAvailable) View.VISIBLE else View.GONE

        lblArrival.visibility = if (BuildConfig.isArrivingLate) View.VISIBLE else View.GONE
        imgArrival.visibility = if (BuildConfig.isArrivingLate) View.VISIBLE else View.GONE

        lblAssignments.visibility = if (BuildConfig.isRouteAssignmentAvailable) View.VISIBLE else View.GONE
        imgAassignments.visibility = if (BuildConfig.isRouteAssignmentAvailable) View.VISIBLE else View.GONE

        // The header row is hidden only when all four link flags are off, which leaves no link
        // under it.
        if(!BuildConfig.isRouteAssignmentAvailable && !BuildConfig.isArrivingLate &&
            !BuildConfig.isChangeRouteAvailable && !BuildConfig.isRouteCancellationAvailable){
            textTime.visibility = View.GONE
            imgTime.visibility = View.GONE
        }

        // Students never get the change-route link, whatever isChangeRouteAvailable says.
        if(userLogged?.permission == UserTypes.STUDENT.type) {
            lblChangeR.visibility = View.GONE
            imgChangeRoute.visibility = View.GONE
        }
        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        // Switch states come from the cached user, in which 1 means on and any other value means
        // off.
        userLogged!!.run {
            arrivesSwitch.isChecked = destinationNotifications == 1
            oneStopSwitch.isChecked = oneStopNotifications == 1
            departsSwitch.isChecked = routeStartNotifications == 1
            childStateSwitch.isChecked = childStateChangeNotification == 1
        }

        // Each switch posts 1 or 0 for its setting. userLogged is updated in onResponse, which
        // Retrofit calls for any HTTP status; onFailure leaves userLogged unchanged while the
        // switch stays where the user put it.
        oneStopSwitch.setOnCheckedChangeListener { _, isChecked ->
            buildApiClient(this@MapActivity)!!.postOneStopAwayNotification(if (isChecked) 1 else 0).enqueue(
                object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        userLogged!!.oneStopNotifications = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                    }
                }
            )
        }

        arrivesSwitch.setOnCheckedChangeListener { _, isChecked ->
            buildApiClient(this@MapActivity)!!.postDestinationNotification(if (isChecked) 1 else 0).enqueue(
                object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        userLogged!!.destinationNotifications = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                    }
                }
            )
        }

        departsSwitch.setOnCheckedChangeListener { _, isChecked ->
            buildApiClient(this@MapActivity)!!.postStartNotification(if (isChecked) 1 else 0).enqueue(
                object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        userLogged!!.routeStartNotifications = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                    }
                }
            )
        }

        childStateSwitch.setOnCheckedChangeListener { _, isChecked ->
            buildApiClient(this@MapActivity)!!.postChildStateNotification(if (isChecked) 1 else 0).enqueue(
                object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        userLogged!!.childStateChangeNotification = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                    }
                }
            )
        }

        // With cutAbsences off, the link goes straight to the absence screen; with it on, the user
        // first picks send, view/edit or cancel from a list.
        lblAbscences.setOnClickListener {
            if(!BuildConfig.cutAbsences) {
                if (childs.isNotEmpty()) {
                    val intent = Intent(this, NoSchoolBusAttendanceActivity::class.java)
                    intent.putExtra("childs", childs as Serializable)
                    startActivity(intent)
                } else {
                    showFailToast(this, getString(R.string.loading_childs))
                }
            }else{
                showPopupAbsentView()
            }
        }

        lblChangeR.setOnClickListener {
            if (childs.isNotEmpty()) {
                val intent = Intent(this, ChangeRouteActivity::class.java)
                intent.putExtra("childs", childs as Serializable)
                startActivity(intent)
            } else {
                showFailToast(this, getString(R.string.loading_childs))
            }
        }

        lblArrival.setOnClickListener {
            openDialogSettingsArriving(it)
        }

        lblAssignments.setOnClickListener {
            openDialogSettingsAssignments(it)
        }

        // This replaces the empty click listener that setupSettings put on the activity's children
        // strip; from now on a tap on the strip closes an open child card.
        findViewById<RecyclerView>(R.id.recyChild).setOnClickListener {
            onRecyChildClick(it)
        }

        // The window size and background are applied after show(), once the dialog's window is set
        // up, so it covers the screen with no frame behind its layout.
        dialog.show()
        dialog.window!!.run {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * Only closes the child card when it is open; a tap while it is closed does nothing.
     */
    private fun onRecyChildClick(view: View) {
        if (viewChild.isAttachedToWindow) {
            closeMenuChild()
        }
    }


    /**
     * Needs the children loaded; until then only the loading_childs toast is shown.
     */
    private fun openDialogSettingsArriving(view: View) {
        if (this.childs.isNotEmpty()) {
            startActivity(Intent(this, ArrivingDropActivity::class.java).apply {
                putExtra("childs", childs as Serializable)
            })
        } else {
            showFailToast(this, getString(com.obvaria.sbt_integration.R.string.loading_childs))
        }

    }

    private fun openDialogSettingsAssignments(view: View) {
        startActivity(Intent(this, AssignmentsActivity::class.java))
    }

    /**
     * Three choices: index 0 sends an absence, index 1 lists current absences, and index 2,
     * Cancel, has no branch, so the list just closes.
     */
    private fun showPopupAbsentView() {
        val typesSelector= arrayOf("Send an absence", "View / Edit / Delete current absences", "Cancel")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.would_like_you)
                .setItems(typesSelector, DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        0 -> {
                            goSendAnAbsence()
                        }
                        1 -> {
                            goViewEditAbsent()
                        }
                    }
                })

        builder.create()
        builder.show()
    }

    private fun goSendAnAbsence() {
        if (childs.isNotEmpty()) {
            startActivity(Intent(this, NoSchoolBusAttendanceActivity::class.java).apply {
                putExtra("childs", childs as Serializable)
            })
        } else {
            showFailToast(this, getString(R.string.loading_childs))
        }
    }

    private fun goViewEditAbsent() {
        startActivity(Intent(this, AbsencesListAndRemoveActivity::class.java))
    }

    /**
     * Wires the side menu: photo, name, feature-flagged rows, and each row's action.
     * onActivityResult calls it again after a successful profile edit to refresh the name and
     * photo; setOnClickListener replaces the earlier handlers, so the listeners do not stack.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu!!.findViewById(R.id.imgProfile) as SelectableRoundedImageView
        val imgBackWhite = viewMenu!!.findViewById(R.id.imgBackWhite) as SelectableRoundedImageView
        val lblName = viewMenu!!.findViewById(com.obvaria.sbt_integration.hurst.R.id.lblName) as TextView
        val lblUsername = viewMenu!!.findViewById(R.id.lblUsername) as TextView
        val rlHome = viewMenu!!.findViewById(R.id.rlHome) as RelativeLayout
        val rlCalendar = viewMenu!!.findViewById(R.id.rlCalendar) as RelativeLayout
        val rlEditProfile = viewMenu!!.findViewById(R.id.rlEditProfile) as RelativeLayout
        val rlContact = viewMenu!!.findViewById(R.id.rlContact) as RelativeLayout
        val facebook = viewMenu!!.findViewById(R.id.facebook) as ImageView
        val twitter = viewMenu!!.findViewById(R.id.twitter) as ImageView
        val instagram = viewMenu!!.findViewById(R.id.instagram) as ImageView
        val linkedin = viewMenu!!.findViewById(R.id.linkedin) as ImageView
        val rlLogout = viewMenu!!.findViewById(R.id.rlLogout) as RelativeLayout
        val rlNotificationSettings = viewMenu!!.findViewById(R.id.rlNotificationSettings) as RelativeLayout
        val rlBooking = viewMenu!!.findViewById(R.id.rlBooking) as RelativeLayout
        val linearSocial = viewMenu!!.findViewById(R.id.linearSocial) as ConstraintLayout
        val rlMyBookings = viewMenu!!.findViewById(R.id.rlMyBookings) as RelativeLayout
        val rlAccessibility = viewMenu!!.findViewById(R.id.rlAccessibility) as RelativeLayout
        val lblBookingServiceText = viewMenu!!.findViewById(R.id.lblBookingServiceText) as TextView


        // School id 11 relabels the booking row, and its booking tap opens the travel-type screen.
        if (BuildConfig.idSchool == 11) {
            lblBookingServiceText.text = "Travel type (Season ticket or BAYG)"
        }

        rlAccessibility.setOnClickListener {
            startActivity(Intent(this, AccessibilityActivity::class.java))
        }

        // Each row is shown only when its BuildConfig flag is on; role checks further down can
        // hide the booking row again.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE

        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE

        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE

        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE


        Picasso.get().load(userLogged!!.img).into(imgProfile)

        imgBackWhite.setOnClickListener {
            closeMenu()
        }

        rlMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }

        lblName.text = userLogged!!.name
        lblUsername.text = userLogged!!.surname1+" "+userLogged!!.surname2

        rlHome.setOnClickListener {
            this.finish()
        }

        rlCalendar.setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java))
        }

        // Corporate passengers, students and admins never see the booking row.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            rlBooking.visibility = View.GONE
        } else if (userLogged?.permission == UserTypes.STUDENT.type) {
            rlBooking.visibility = View.GONE
       } else if (userLogged?.permission == UserTypes.ADMIN.type) {
            rlBooking.visibility = View.GONE
        }

        if (!BuildConfig.isContactUsAvailable) {
            rlContact.visibility = View.GONE
        }

        if (BuildConfig.idSchool == 11) {
            if (userLogged?.permission == "student") {
                rlBooking.visibility = View.GONE
            }
        }


        // Each school id opens its own booking screen, gated by the booking version check
        rlBooking.setOnClickListener {
            // The "corporate" literal goes straight to general booking. Every other role is routed
            // by school id, and those school screens open only after checkVersionBooking succeeds.
            if (userLogged?.permission == "corporate") {
                this.startActivity(Intent(this, BookingActivity::class.java))
            } else {
                if (BuildConfig.idSchool == 53) {
                    val intent = Intent(this, BookingHDActivity::class.java)
                    checkVersionBooking(BOOKING_HD_VERSION, intent)
                } else if (BuildConfig.idSchool == 54) {
                    val intent = Intent(this, BookingWhitActivity::class.java)
                    checkVersionBooking(BOOKING_WHITGIGT_VERSION, intent)
                } else if (BuildConfig.idSchool == 48) {
                    val intent = Intent(this, BookingRGSActivity::class.java)
                    checkVersionBooking(BOOKING_RGS_VERSION, intent)
                } else if (BuildConfig.idSchool == 56) {
                    val intent = Intent(this, BookingBrightonActivity::class.java)
                    checkVersionBooking(BOOKING_BRIGHTON_VERSION, intent)
                } else if (BuildConfig.idSchool == 57) {
                    val intent = Intent(this, BookingReptonActivity::class.java)
                    checkVersionBooking(BOOKING_REPTON_VERSION, intent)
                } else if (BuildConfig.idSchool == 61) {
                    val intent = Intent(this, BookingKESActivity::class.java)
                    checkVersionBooking(BOOKING_KES_VERSION, intent)
                } else if (BuildConfig.idSchool == 28) {
                    val intent = Intent(this, BookingHurstActivity::class.java)
                    checkVersionBooking(BOOKING_HURST_VERSION, intent)
                } else {
                    // School 11 and any school without a case of its own skip the version check.
                    if (BuildConfig.idSchool == 11) {
                        this.startActivity(Intent(this, ChangeNextTravelTypeActivity::class.java))
                    } else {
                        this.startActivity(Intent(this, BookingServiceActivity::class.java))
                    }
                }
            }
        }

        rlEditProfile.setOnClickListener {
            // Returns to onActivityResult as REQUEST_CODE_PROFILE; RESULT_OK re-runs setupProfile.
            startActivityForResult(Intent(this, EditProfileActivity::class.java), 2)
        }

        rlContact.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
                // Opens a mail composer addressed to emailSupport, with a subject naming the first
                // school.
                putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support " + userLogged!!.schools.get(0).school)
            }
            startActivity(intent)
        }

        facebook.setOnClickListener {
            if (userLogged!!.schools.get(0).facebook != "") {
                val burl = userLogged!!.schools.get(0).facebook
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(burl)))
            }
        }

        twitter.setOnClickListener {
            if (userLogged!!.schools.get(0).twitter != "") {
                val burl = userLogged!!.schools.get(0).twitter
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(burl)))
            }
        }

        instagram.setOnClickListener {
            if (userLogged!!.schools.get(0).instagram != "") {
                val burl = userLogged!!.schools.get(0).instagram
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(burl)))
            }
        }

        linkedin.setOnClickListener {
            if (userLogged!!.schools.get(0).linkedin != "") {
                val burl = userLogged!!.schools.get(0).linkedin
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(burl)))
            }
        }

        // Logs out, then starts login with NEW_TASK and CLEAR_TASK, which removes this activity
        // and the rest of the task from the back stack.
        rlLogout.setOnClickListener {
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        rlNotificationSettings.setOnClickListener {
            startActivity(Intent(this, NotificationsSettingsActivity::class.java))
        }
    }

    /**
     * Wires the notifications panel: the clear button deletes the server's notifications, and the
     * list is loaded and filtered to this app. onActivityResult calls it again after booking
     * details return RESULT_OK.
     */
    private fun setupNotifications() {
        val recyNotification = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val backButton = viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmptyNotif = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)

        viewNotifications!!.findViewById<ImageView>(R.id.imgClear).setOnClickListener {
            val api = buildApiClient(this)
            // The clear request is scoped to "SchoolBusTracker"; on success the list loses its
            // adapter and the empty label shows, without fetching again.
            val call: Call<ResponseBody>? = api?.postRemoveNotifications("SchoolBusTracker")
            call?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        recyNotification.adapter = null
                        lblEmptyNotif.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@MapActivity, getString(R.string.connect_error))
                }
            })
        }

        val api = buildApiClient(this)!!
        // The list is requested for "android" and then filtered to "SchoolBusTracker" entries; the
        // empty label follows the filtered size.
        api.getNotifications("android").enqueue(
            object : Callback<List<Notification>> {
                override fun onResponse(call: Call<List<Notification>>?, response: Response<List<Notification>>?) {
                    if (response != null && response.isSuccessful) {
                        val notifications = filterNotifications(
                            "SchoolBusTracker",
                            response.body()!!
                        )

                        val layoutManager = LinearLayoutManager(this@MapActivity, RecyclerView.VERTICAL, false)
                        recyNotification.setLayoutManager(layoutManager)
                        val notificationsAdapter = NotificationsAdapter(notifications!!, this@MapActivity)
                        notificationsAdapter.setClickListener(this@MapActivity)
                        recyNotification.setAdapter(notificationsAdapter)

                        if (notifications.isEmpty()) {
                            lblEmptyNotif.visibility = View.VISIBLE
                        } else {
                            lblEmptyNotif.visibility = View.GONE
                        }
                    }
                }

                override fun onFailure(call: Call<List<Notification>>?, t: Throwable?) {
                    showFailToast(this@MapActivity, getString(R.string.connect_error))
                }
            }
        )

        backButton.setOnClickListener { closeNotifications() }
    }

    /**
     * Booking rows open booking details for a result, request 3, and close the panel, while
     * payment rows open payment details. A row with neither does nothing.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            val bookingDetailsIntent = Intent(this, BookingDetailsActivity::class.java)
            bookingDetailsIntent.putExtra("booking", booking)
            // Result code 3 is REQUEST_CODE_NOTIFICATION; on RESULT_OK the notifications list is
            // reloaded.
            startActivityForResult(bookingDetailsIntent, 3)
            // The notifications panel is closed only on the booking path; the payment path leaves
            // it open.
            closeNotifications()
        } else if (payment != null) {
            val paymentIntent = Intent(this, PaymentDetailsActivity::class.java)
            paymentIntent.putExtra("payment", payment)
            startActivity(paymentIntent)
        }
    }

    /**
     * Asks the server whether booking version versionID is accepted. Only a successful status
     * starts the intent; any other status or a transport failure shows the update-needed toast.
     */
    private fun checkVersionBooking(versionID: Int, intent: Intent) {
        val api = buildApiClient(this)!!
        api.checkVersionBooking(version = versionID)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        startActivity(intent)
                    } else {
                        showFailToast(this@MapActivity, getString(R.string.need_update_booking_app_version))
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@MapActivity, getString(R.string.need_update_booking_app_version))
                }
            })
    }

    /**
     * Wires the settings panel in the same way as openDialogSettings: flag and role visibility,
     * switch states from getUserLogged() set before the listeners, and one post per toggle. Unlike
     * the dialog, it has no arrival link and no header rule.
     */
    private fun setupSettings() {
        val switchOneStop = viewSettings!!.findViewById<SwitchCompat>(R.id.switchOneStop)
        val switchDestination = viewSettings!!.findViewById<SwitchCompat>(R.id.switchArrives)
        val switchStartRoute = viewSettings!!.findViewById<SwitchCompat>(R.id.switchArrives3)
        val switchChildState = viewSettings!!.findViewById<SwitchCompat>(R.id.switchArrives2)
        val lblNotAttendance = viewSettings!!.findViewById<TextView>(R.id.lblNoAttendancce)
        val lblChangeRoute = viewSettings!!.findViewById<TextView>(R.id.lblChangeRoute)
        val lblAssignmnet = viewSettings!!.findViewById<TextView>(R.id.lblAssignments)
        val imgClose = viewSettings!!.findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)
        val imgCancellations = viewSettings!!.findViewById<ImageView>(R.id.imgCancellations)
        val imgChangeRoute = viewSettings!!.findViewById<ImageView>(R.id.imgChangeRoute)
        viewSettings!!.findViewById<ImageView>(R.id.imgAssignments)

        lblNotAttendance.isVisible = BuildConfig.isRouteCancellationAvailable
        imgCancellations.isVisible = BuildConfig.isRouteCancellationAvailable
        lblChangeRoute.isVisible = BuildConfig.isChangeRouteAvailable
        imgChangeRoute.isVisible = BuildConfig.isChangeRouteAvailable

        // Students lose both the cancellation and change-route links here too.
        if (getUserLogged()?.permission == UserTypes.STUDENT.type) {
            lblNotAttendance.isVisible = false
            lblChangeRoute.isVisible = false
            imgCancellations.isVisible = false
            imgChangeRoute.isVisible = false
        }

        imgClose.setOnClickListener {
            closeSettings()
        }

        // Set before the listeners below are attached, so loading these states posts nothing.
        switchDestination.isChecked = getUserLogged()!!.destinationNotifications == 1
        switchOneStop.isChecked = getUserLogged()!!.oneStopNotifications == 1
        switchStartRoute.isChecked = getUserLogged()!!.routeStartNotifications == 1
        switchChildState.isChecked = getUserLogged()!!.childStateChangeNotification == 1

        // On any HTTP response the cached user takes the new value; on failure it keeps the old
        // one.
        switchOneStop.setOnCheckedChangeListener { buttonView, isChecked ->
            val api = buildApiClient(this)!!
            api.postOneStopAwayNotification(status = if (isChecked) 1 else 0)
                .enqueue(object: Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        getUserLogged()!!.oneStopNotifications = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
                })
        }

        switchDestination.setOnCheckedChangeListener { buttonView, isChecked ->
            val api = buildApiClient(this)!!
            api.postDestinationNotification(status = if (isChecked) 1 else 0)
                .enqueue(object: Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        getUserLogged()!!.destinationNotifications = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
                })
        }

        switchStartRoute.setOnCheckedChangeListener { buttonView, isChecked ->
            val api = buildApiClient(this)!!
            api.postStartNotification(status = if (isChecked) 1 else 0)
                .enqueue(object: Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        getUserLogged()!!.routeStartNotifications = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
                })
        }

        switchChildState.setOnCheckedChangeListener { buttonView, isChecked ->
            val api = buildApiClient(this)!!
            api.postChildStateNotification(status = if (isChecked) 1 else 0)
                .enqueue(object: Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        getUserLogged()!!.childStateChangeNotification = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
                })
        }

        lblNotAttendance.setOnClickListener{
            if (childs.isNotEmpty()) {
                val intentNotAttendance = Intent(this, NoSchoolBusAttendanceActivity::class.java)
                intentNotAttendance.putExtra("childs", childs as java.io.Serializable)
                startActivity(intentNotAttendance)
            } else {
                showFailToast(this, getString(R.string.loading_childs))
            }
        }

        lblChangeRoute.setOnClickListener{
            if (childs.isNotEmpty()) {
                startActivity(Intent(this, ChangeRouteActivity::class.java).also { it.putExtra("childs", childs as java.io.Serializable) })
            } else {
                showFailToast(this, getString(R.string.loading_childs))
            }
        }

        lblAssignmnet.setOnClickListener {
            startActivity(Intent(this, AssignmentsActivity::class.java))
        }

        // An empty listener on the activity's children strip. openDialogSettings later replaces it
        // with one that closes the child card.
        findViewById<RecyclerView>(R.id.recyChild).setOnClickListener { }
    }

    /**
     * Fills the child card. Status text and icon come from child.status, the destination stop is
     * the pick-up stop on Inbound and the drop-off stop on Outbound, and bus, supervisor and stop
     * list come from the bus. With no bus, every field reads route_not_started.
     */
    private fun setupMenuChild(child: ChildSbt, bus: Bus?, position: Int) {
        viewChild!!.apply {


            val cancel = findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)
            val statusImg = findViewById<ImageView>(R.id.imgStatus)
            val nameStudent = findViewById<TextView>(R.id.nameTv)
            val statusStudent = findViewById<TextView>(R.id.statusTv)
            val destination = findViewById<TextView>(R.id.destinationNameTv)
            val destinationTime = findViewById<TextView>(R.id.destinationTimeTv)
            val tutor = findViewById<TextView>(R.id.tutorNameTv)
            val busName = findViewById<TextView>(R.id.busNameTv)
            val recyStops = findViewById<RecyclerView>(R.id.recyStops)
            val showStops = findViewById<ImageView>(R.id.imgShowStops)
            val imgBack = findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgBack)

            if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {
                destination.setTextColor(getColor(R.color.sbtContrast))
            }

            cancel.setOnClickListener {
                closeMenuChild()
            }

            // The stop list starts collapsed on each fill; showStops and imgBack toggle it.
            imgBack.visibility = View.GONE
            recyStops.visibility = View.GONE

            when (child.status) {
                "transit" -> {
                    statusStudent.text = this@MapActivity.getString(R.string.in_transit)

                    // Positions 0 to 4 pick their own colour; above 4 a random one of those five
                    // is used, so a child at position 7 may change colour on each open.
                    if (position > 4) {
                        statusImg.setImageDrawable(
                            getDrawable(
                                CARD_COLOR_BUS_RES_ID[(0..4).random()]
                            )
                        )
                    } else {
                        statusImg.setImageDrawable(getDrawable(CARD_COLOR_BUS_RES_ID[position]))
                    }
                }
                "school" -> {
                    statusStudent.text = this@MapActivity.getString(R.string.in_school)
                    // Only the school and home states honour is_treviso; transit always uses the
                    // bus card colours.
                    if (is_treviso!!)
                        statusImg.setImageDrawable(getDrawable(R.drawable.icon_user_white))
                    else if (position > 4) {
                        statusImg.setImageDrawable(
                            getDrawable(
                                CARD_COLOR_SCHOOL_RES_ID[(0..4).random()]
                            )
                        )
                    } else {
                        statusImg.setImageDrawable(getDrawable(CARD_COLOR_SCHOOL_RES_ID[position]))
                    }
                }
                "home" -> {
                    statusStudent.text = this@MapActivity.getString(R.string.in_home)
                    if (is_treviso!!)
                        statusImg.setImageDrawable(getDrawable(R.drawable.icon_user_white))
                    else if (position > 4) {
                        statusImg.setImageDrawable(
                            getDrawable(
                                CARD_COLOR_HOME_RES_ID[(0..4).random()]
                            )
                        )
                    } else {
                        statusImg.setImageDrawable(getDrawable(CARD_COLOR_HOME_RES_ID[position]))
                    }
                }
            }

            nameStudent.text = child.name
            recyStops.layoutManager = LinearLayoutManager(this@MapActivity, RecyclerView.VERTICAL, false)

            // Captured before the bus check, so it is null whenever bus is null.
            val routeStops = bus?.route?.stops
            var childstop: ChildBus? = null

            if (bus != null) {
                // The last student entry of the bus that matches this child is the one used.
                bus.students.forEach {
                    if (child.idStudent == it.idStudent)
                        childstop = it
                }

                // Pick-up stop on inbound routes, drop-off stop on outbound routes
                bus.route.stops.forEach { stop ->
                    if (bus.route.type == "Inbound")
                        if (childstop != null) {
                            if (stop.idStop == childstop!!.idstopup) {
                                destination.text = stop.name
                                destinationTime.text = stop.timeExpected
                            }
                        }
                    if (bus.route.type == "Outbound")
                        if (childstop != null) {
                            if (stop.idStop == childstop!!.idstopdown) {
                                destination.text = stop.name
                                destinationTime.text = stop.timeExpected
                            }
                        }
                }
                // The supervisor and bus name fill the card only when a bus is given.
                tutor.text = bus.route.supervisor

                busName.text = bus.name
                showStops.visibility = View.VISIBLE


            } else {
                // Without a bus, the stops button is hidden, so the list cannot be expanded.
                showStops.visibility = View.GONE
                destination.text = getString(R.string.route_not_started)
                destinationTime.text = getString(R.string.route_not_started)
                tutor.text = getString(R.string.route_not_started)
                busName.text = getString(R.string.route_not_started)
            }

            // The stop list gets an adapter only for a child in transit with a bus. onChildClick
            // only calls this for buses that list the child, so childstop is set by then.
            if (bus != null && child.status == "transit")
                recyStops.adapter =
                    StopsAdapter(
                        routeStops!!,
                        childstop!!,
                        bus.route.type,
                        this@MapActivity
                    )

            // The list is shown from whatever adapter the last transit fill left, and stays empty
            // if none was set.
            showStops.setOnClickListener {
                recyStops.visibility = View.VISIBLE
                imgBack.visibility = View.VISIBLE
            }

            imgBack.setOnClickListener {
                recyStops.visibility = View.GONE
                imgBack.visibility = View.GONE
            }
        }
    }

    // Random value between start and endInclusive, both included
    fun ClosedRange<Int>.random(): Int =
        Random().nextInt((endInclusive + 1) - start) + start

    /**
     * Reacts by role. University and corporate users get the info card for the matching bus, or a
     * child card when none matches. Parents get the child card and camera move, and bus viewers
     * get just the camera move. Other roles do nothing.
     */
    override fun onChildClick(v: View, position: Int, child: ChildSbt) {
        when (userLogged?.permission) {
            UserTypes.UNIVERSITY.type -> {
                // Clears every overlay before drawing the matching bus's route and marker.
                // University users have no socket markers, since fillRecycler skips them, so only
                // earlier drawings are lost.
                findViewById<MapView>(R.id.mapView).overlays.clear()

                if (viewBusInfo!!.isAttachedToWindow)
                    closeMenuBusInfo()

                var activeRoute = false

                // University matching compares the bus route's idroute with the item's idStudent.
                infoSbt!!.buses.forEach { bus ->
                    if (bus.route.idroute == child.idStudent) {
                        setupBusInfo(bus, null, null)
                        drawRoute(bus)
                        checkSomeRoute(bus)
                        openMenuBusInfo()

                        activeRoute = true
                    }
                }

                // With no bus matching, the card shows the item's name without directions or
                // speed.
                if (!activeRoute) {
                    setupBusInfo(null, child, null)
                    openMenuBusInfo()
                }
            }
            UserTypes.CORPORATE.type -> {
                if (viewBusInfo!!.isAttachedToWindow)
                    closeMenuBusInfo()

                var activeRoute = false

                // Corporate matching compares idBus with the item's idStudent.
                infoSbt!!.buses.forEach { bus ->
                    if (bus.idBus == child.idStudent) {
                        setupBusInfo(bus, null, null)
                        drawRoute(bus)
                        checkSomeRoute(bus)
                        openMenuBusInfo()

                        activeRoute = true
                    }
                }

                if (!activeRoute) {
                    setupBusInfo(null, child, null)
                    openMenuBusInfo()
                }
            }
            UserTypes.USER.type -> {
                // An open child card is closed first, since it is about to be refilled and
                // re-added.
                if (viewChild!!.isAttachedToWindow)
                    closeMenuChild()

                var childMove = false

                if (infoSbt!!.buses.isNotEmpty()) {
                    infoSbt!!.buses.forEach { bus ->
                        bus.students.forEach { childData ->
                            if (childData.idStudent == child.idStudent) {
                                moveToChild(child, bus)
                                setupMenuChild(child, bus, position)
                                // When the child is on several buses, the last one wins for the
                                // camera, the card and childMove.
                                childMove = childHasStopAssigned(childData)
                            }
                        }
                    }

                    // The card opens only when the child has a stop on the route; otherwise the
                    // camera moves and the card stays closed.
                    if (childMove)
                        openMenuChild()
                }
            }
            UserTypes.BUS_VIEWER.type -> {
                // Bus viewers only move the camera, to the bus whose idBus equals the item's
                // idStudent.
                infoSbt!!.buses.forEach { bus ->
                    if (bus.idBus == child.idStudent)
                        moveToChild(child, bus)
                }
            }
        }
    }

    /**
     * True when any bus carrying this student has a stop equal to its idstopup on an Inbound route
     * or its idstopdown on an Outbound route. A route of any other type never matches.
     */
    private fun childHasStopAssigned(childSelected: ChildBus): Boolean {
        var childMove = false

        infoSbt!!.buses.forEach {bus ->
            bus.students.forEach {
                if (it.idStudent == childSelected.idStudent) {
                    bus.route.stops.forEach { stop ->
                        if (((bus.route.type == "Inbound" && stop.idStop == childSelected.idstopup) ||
                                (bus.route.type == "Outbound" && stop.idStop == childSelected.idstopdown)))
                            childMove = true
                    }
                }
            }
        }

        return childMove
    }

    /**
     * Admins get the bus card with its students. University users get the camera move, info card,
     * route and static marker. Other roles do nothing.
     */
    override fun onBusClick(v: View, position: Int, bus: Bus) {
        when {
            // An open bus card is closed before refilling, because openMenuBus adds the view
            // again.
            userLogged!!.permission == UserTypes.ADMIN.type -> {
                if (viewBus!!.isAttachedToWindow)
                    closeMenuBus()

                setupMenuBus(bus)
                openMenuBus()
            }
            // The route and marker are added without clearing the overlays, so each tap adds
            // another set.
            userLogged!!.permission == UserTypes.UNIVERSITY.type -> {
                findViewById<MapView>(R.id.mapView).controller.setZoom(15)
                findViewById<MapView>(R.id.mapView).controller.animateTo(GeoPoint(bus.latitude, bus.longitude))

                if (viewBusInfo!!.isAttachedToWindow)
                    closeMenuBusInfo()
                setupBusInfo(bus, null, null)
                drawRoute(bus)
                checkSomeRoute(bus)
                openMenuBusInfo()
            }
        }
    }

    /**
     * Fills the bus card with name, seats from capacity and a student list; the close icon
     * detaches it.
     */
    private fun setupMenuBus(bus: Bus) {
        viewBus!!.apply {

            val title = findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblTitle)
            val numSeats = findViewById<TextView>(R.id.lblNumSeats)
            val cancel = findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)
            val recyStudents = findViewById<RecyclerView>(com.obvaria.sbt_integration.hurst.R.id.recyStudents)

            title.text = bus.name
            numSeats.text = String.format(getString(R.string.seats_available), bus.capacity)
            cancel.setOnClickListener { closeMenuBus() }
            recyStudents.layoutManager =
                LinearLayoutManager(this@MapActivity, RecyclerView.VERTICAL, false)

            // A new adapter is built on each fill, from the bus's students list as given.
            recyStudents.adapter = StudentSbtAdapter(bus.students, this@MapActivity)
        }
    }

    /**
     * Fills the info card from whichever argument is non-null, checked in the order bus, child,
     * stop. The bus and stop cases add a directions button that opens Google Maps with the
     * coordinates as destination.
     */
    private fun setupBusInfo(bus: Bus?, child: ChildSbt?, stop: Stop?) {
        viewBusInfo!!.apply {

            val title = findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblTitle)
            val numSeats = findViewById<TextView>(R.id.lblNumSeats)
            val cancel = findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)
            val go = findViewById<ImageView>(R.id.imgGo)
            val speed = findViewById<TextView>(R.id.lblSpeed)
            val routeLogo = findViewById<ImageView>(R.id.selectableRoundedImageView2)

            cancel.setOnClickListener { closeMenuBusInfo() }

            routeLogo.setImageDrawable(getDrawable(R.drawable.card_id_blue_bus))

            // When more than one argument is given, only the first non-null one in this order is
            // used.
            when {
                bus != null -> {
                    title.text = bus.route.name
                    numSeats.text = bus.name

                    go.visibility = View.VISIBLE

                    go.setOnClickListener {
                        // The destination is passed as "lat,lon" in the daddr query, and
                        // setPackage sends the intent to the Google Maps app.
                        val gmmIntentUri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + bus.latitude + "," + bus.longitude)

                        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                        mapIntent.setPackage("com.google.android.apps.maps")

                        startActivity(mapIntent)
                    }

                    speed.visibility = View.VISIBLE
                    speed.text = String.format(getString(R.string.speed_average), bus.speed)
                }
                // A child without an active route shows only its name, with no directions and no
                // speed.
                child != null -> {
                    title.text = child.name

                    go.visibility = View.GONE
                    speed.visibility = View.GONE
                }
                // The stop case swaps in the stop icon and clears the second line.
                stop != null -> {
                    routeLogo.setImageDrawable(getDrawable(R.drawable.ic_stop_1))

                    title.text = stop.name
                    numSeats.text = ""
                    speed.visibility = View.GONE

                    go.visibility = View.VISIBLE
                    go.setOnClickListener {
                        val gmmIntentUri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + stop.latitude + "," + stop.longitude)

                        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                        mapIntent.setPackage("com.google.android.apps.maps")

                        startActivity(mapIntent)
                    }
                }
            }
        }
    }

    /**
     * Slides a card in from the bottom and hides all four FABs. Callers close the same card first
     * when it is attached, since addView throws for a view that already has a parent.
     */
    internal fun showCardStop(viewToShow: View) {
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewToShow)
    }

    /**
     * Reverses showCardStop: fabMenu returns to menuShow, the alert FAB returns only when
     * isAlertPoint is on, and the card is detached.
     */
    private fun closeCardStop(viewToShow: View) {
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        if (BuildConfig.isAlertPoint) {
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.VISIBLE
        }
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewToShow)
    }

    /**
     * Opens the info card only while none of the menu, notifications or settings panels is
     * attached. Unlike the child card, it leaves the alert FAB visible.
     */
    private fun openMenuBusInfo() {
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

    /**
     * Detaching works even if the card is not attached; removeView then has nothing to remove.
     */
    private fun closeMenuBusInfo() {
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewBusInfo)
    }

    /**
     * Same gating as openMenuBusInfo; the admin bus card also leaves the alert FAB visible.
     */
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

    /**
     * The menu resource is chosen once by isCalendar: with the flag off, the calendar item is not
     * in the bar at all.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = menuInflater

        if (BuildConfig.isCalendar) {
            menuInflater.inflate(R.menu.menu_bottom, menu)
        } else {
            menuInflater.inflate(R.menu.menu_bottom_without_calendar, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.app_bar_calendar ->{
                // Hides the calendar item when the flag is off and starts the calendar screen on
                // the same tap.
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

    /**
     * Opens the side menu unless a full panel is already open. The accessibility voice flag is
     * read each time.
     */
    private fun openMenu() {
        if (!viewNotifications.isAttachedToWindow) {
            if (!viewMenu.isAttachedToWindow) {
                if (!viewSettings.isAttachedToWindow) {
                    if (prefs.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)){
                        textToVoice(this, "Menu")
                    }

                    // The blur is drawn onto constraintLayoutSbt before the menu slides in from
                    // the start edge; closeMenu removes it.
                    Blurry.with(this)
                        .radius(25)
                        .sampling(2)
                        .color(getColor(R.color.BlueDark))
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

    /**
     * Removing the blur first returns the map to normal before the menu slides out.
     */
    private fun closeMenu() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.START))
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        // Re-running the role checks restores the alert FAB that openMenu hid, and with
        // isSpinnerRoutes on it also fetches routes again.
        checkParentOnly()
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewMenu)
    }

    /**
     * Same gating and blur as openMenu, with the panel sliding in from the end edge.
     */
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
                        .color(getColor(R.color.BlueDark))
                        .animate(500)
                        .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
                    // The FABs are hidden before the transition starts, so only the panel's entry
                    // is animated.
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

    /**
     * Like closeMenu, but slides out to the end edge, with the FAB changes made before the
     * transition begins.
     */
    private fun closeNotifications() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        checkParentOnly()
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.END))
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewNotifications)
    }

    /**
     * Same gating and blur as the other full panels, sliding up from the bottom.
     */
    private fun openSettings() {
        if (!viewNotifications.isAttachedToWindow) {
            if (!viewMenu.isAttachedToWindow) {
                if (!viewSettings.isAttachedToWindow) {
                    Blurry.with(this)
                        .radius(25)
                        .sampling(2)
                        .color(getColor(R.color.BlueDark))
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

    /**
     * Removes the blur and returns the FABs; fabMenu is set VISIBLE here rather than to menuShow.
     */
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

    /**
     * Opens the child card under the same gating as the other cards and hides the alert FAB too.
     */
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

    /**
     * Restores the FABs, with the alert FAB only when isAlertPoint is on, and detaches the child
     * card.
     */
    private fun closeMenuChild() {
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        if (BuildConfig.isAlertPoint) {
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.VISIBLE
        }
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewChild)
    }

    /**
     * Back closes one open panel or card per press, in this order of priority; the activity
     * finishes only when none is attached.
     */
    override fun onBackPressed() {
        when {
            viewNotifications.isAttachedToWindow -> closeNotifications()
            viewMenu.isAttachedToWindow -> closeMenu()
            viewSettings.isAttachedToWindow -> closeSettings()
            viewChild.isAttachedToWindow -> closeMenuChild()
            viewBus.isAttachedToWindow -> closeMenuBus()
            viewBusInfo.isAttachedToWindow -> closeMenuBusInfo()
            viewCardCar.isAttachedToWindow -> closeCardStop(viewCardCar)
            viewCardStop.isAttachedToWindow -> closeCardStop(viewCardStop)
            else -> super.onBackPressed()
        }
    }

    /**
     * Request 2 (profile) re-runs setupProfile and request 3 (booking details) re-runs
     * setupNotifications, each only on RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_PROFILE && resultCode == RESULT_OK) {
            setupProfile()
        }else if (requestCode == REQUEST_CODE_NOTIFICATION && resultCode == RESULT_OK) {
            setupNotifications()
        }
    }

    override fun onResume() {
        super.onResume()
        // The refresh that onPause stops starts again (once: the run that onCreate queued is replaced).
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 0)
    }

    /**
     * Stops the refresh loop while in the background. The coverage loop and the socket keep
     * running until onDestroy.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(runnable)
    }

    /**
     * Shuts down the position tracking that checkCurrentBusesId set up: the coverage loop, the
     * position listener, every joined room and the socket itself.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The refresh runnable was already removed in onPause; only the coverage loop is still
        // queued here.
        handler.removeCallbacks(runnableCoverage)

        // The listener is removed before leaving the rooms, so no position reaches this activity
        // after it is destroyed.
        socketPosition?.off(EVENT_POSITION, onNewPosition)

        // Leave every bus room joined on the position socket
        for (bus in currentBusesId) {
            val data = JSONObject()
            data.put("idBus", bus)
            socketPosition?.emit(EVENT_LEAVE, data)
        }
        socketPosition?.disconnect() // Disconnect the socket connection
        // Nulling the shared socket makes the next checkCurrentBusesId, in any new MapActivity,
        // create a fresh socket and coverage loop.
        socketPosition = null
    }

}
