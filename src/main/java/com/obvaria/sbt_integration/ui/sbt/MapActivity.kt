package com.obvaria.sbt_integration.ui.sbt

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.InfoSbt
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged
import com.github.nkzawa.emitter.Emitter
import com.google.android.gms.maps.model.LatLng
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.android.synthetic.main.activity_map.*
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

class MapActivity : AppCompatActivity(), ChildSbtAdapter.ClickListener, BusSbtAdapter.ClickListener, NotificationsAdapter.ClickListener {


    //Views
    var viewMenu: View? = null
    var viewNotifications: View? = null
    var viewSettings: View? = null
    var viewChild: View? = null
    var viewBus: View? = null
    var viewBusInfo: View? = null
    private lateinit var viewCardStop: View
    private lateinit var viewCardCar: View


    var prefs: SharedPreferences? = null
    var childs: MutableList<ChildSbt> = ArrayList()
    var infoSbt: InfoSbt? = null
    private var firstZoom = false
    private var isMarkerRotating = false
    private var haveBusDelayed = false
    private var allRoutes: ArrayList<Route> = ArrayList()
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    private var is_treviso:Boolean? = BuildConfig.iconChild
    var routeStarted = true
    private var menuShow = 0


    //CURRENT LOCATION WITH SOCKET.IO
    private var currentBusesId = arrayListOf<Int>()

    private val EVENT_JOIN = "join"
    private val EVENT_LEAVE = "leave"
    private val EVENT_POSITION = "position"
    private val simpleBD = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private val simpleHour = SimpleDateFormat("HH:mm:ss")

    private var busesDates = LinkedHashMap<Int, Date>()
    private var busesWithoutCoverage = arrayListOf<Int>()


    private val handler = Handler()
    /**
     * Refills the recycler, then reposts itself on the shared handler.
     */
    private val runnable = object : Runnable {
        override fun run() {
            fillRecycler()
            if ("https://tracking.example:3004".isNotEmpty()) {
                handler.postDelayed(this, 60000)
            } else {
                handler.postDelayed(this, 20000)

            }
        }
    }


    private val runnableCoverage = object : Runnable {
        override fun run() {
            busesWithoutCoverage.clear()
            for (overlay in mapView.overlays) {
                val marker = overlay as Marker
                if (marker.id != null) {
                    // Only markers with an id are checked. With "bus" removed, the id must parse
                    // as an Int that keys busesDates.
                    if (busesDates.containsKey(marker.id.replace("bus", "").toInt())) {
                        val date = Date().time
                        val dateMarker = busesDates[marker.id.replace("bus", "").toInt()]!!.time
                        // A bus counts as without coverage once its last recorded date is more
                        // than 60000 ms old. The list is cleared and rebuilt on every run.
                        if (date - dateMarker > 60000) {
                            if (!busesWithoutCoverage.contains(marker.id.replace("bus", "").toInt())) {
                                busesWithoutCoverage.add(marker.id.replace("bus", "").toInt())
                            }
                        }
                    }
                }
            }
            configDialogCoverage()
            // Reschedules itself every 20000 ms on the shared handler.
            handler.postDelayed(this, 20000)
        }
    }


    private fun configDialogCoverage() {
        var buses = ""

        // Builds a comma-separated list of "route(name)" entries, such as "R1(A), R2(B)". infoSbt
        // and its buses must be non-null here.
        infoSbt?.buses!!.forEach {
            if (busesWithoutCoverage.contains(it.idBus)) {
                if (buses.isNotEmpty()) {
                    buses += ", ${it.route.name}(${it.name})"
                } else {
                    buses += "${it.route.name}(${it.name})"
                }
            }
        }
        if (buses.isEmpty()) {
            clCoverage.visibility = View.GONE
            clCoverage.alpha = 0f
        } else if (clCoverage.visibility == View.GONE) {
            clCoverage.visibility = View.VISIBLE
            clCoverage.alpha = 0.8f
        }
        if (buses.isNotEmpty()) {
            // The text is refreshed on every run while any bus lacks coverage, even if the banner
            // was already showing.
            lblCoverage.text = String.format(getString(R.string.coverage_affected), buses)
        }
    }

    /**
     * Socket.IO listeners fire off the UI thread, so handling is posted with runOnUiThread. Any
     * failure reading args[2] as a JSON object sends the "Localización nula" notification instead.
     */
    private val onNewPosition=Emitter.Listener { args ->
        this@MapActivity.runOnUiThread(Runnable {

            try {
                sendNotification("Localización recibida","De ${(args[2] as org.json.JSONObject).get("idBus")}");

                Log.v("Location >>" , "ID BUS >>${(args[2] as org.json.JSONObject).get("idBus")}  LAT>>>>>${(args[2] as org.json.JSONObject).get("latitude")}  LON>>>>>${(args[2] as org.json.JSONObject).get("longitude")} ");
            }catch ( e:Exception){
                sendNotification("Localización nula", "No hay localización")
            }
        })

    }


    /**
     * Delegates each host check to the default HTTPS hostname verifier.
     */
    private val myHostnameVerifier = HostnameVerifier { s, session ->
        HttpsURLConnection.getDefaultHostnameVerifier().verify(s, session)
    }

    /**
     * Lazily built from the platform default TrustManagerFactory. Initialising it with a null
     * KeyStore makes it use the system CA store, and the first X509TrustManager is taken.
     */
    private val defaultTrustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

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
     * Returns the initial bearing from latLng1 toward latLng2 in degrees clockwise from north. The
     * inputs are degrees and are converted to radians using the local PI.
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
        // atan2 gives -180..180 degrees; adding 360 then taking mod 360 maps it into [0, 360). For
        // example, -90 becomes 270, and 45 stays 45.
        brng = (brng + 360) % 360
        return brng
    }


    private fun rotateMarker(marker: Marker, toRotation: Float) {
        // A call made while a rotation is running is dropped, not queued. The flag is set on the
        // first frame and cleared once t reaches 1.
        if (!isMarkerRotating) {
            val handler = Handler()
            val start = SystemClock.uptimeMillis()
            val startRotation: Float = marker.getRotation()
            val duration: Long = 1500
            // Both the target and the applied value are negated, so at t = 1 the marker's rotation
            // ends at toRotation.
            val endRotation = -toRotation

            val interpolator: Interpolator = LinearInterpolator()

            handler.post(object : Runnable {

                override fun run() {
                    isMarkerRotating = true

                    val elapsed = SystemClock.uptimeMillis() - start
                    // Progress is linear over 1500 ms; for example, 750 ms elapsed gives t = 0.5.
                    // Frames stop at the first one where t is 1 or more.
                    val t: Float = interpolator.getInterpolation(elapsed.toFloat() / duration)

                    val rot = t * endRotation + (1 - t) * startRotation

                    marker.rotation = -rot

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


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)




        //Map options
        Configuration.getInstance().userAgentValue = "com.example.bustracker"
        mapView.isClickable = true
        mapView.setBuiltInZoomControls(false)
        mapView.setMultiTouchControls(true)
        mapView.getController().setZoom(15)
        // Centres on the first school of the logged-in user. userLogged and a non-empty schools
        // list are required.
        mapView.controller.animateTo(GeoPoint(userLogged!!.schools[0].latitude, userLogged!!.schools[0].longitude))

        //Menu SBT
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, constraintLayoutSbt, false)
        viewNotifications = LayoutInflater.from(this).inflate(R.layout.nav_notifications, constraintLayoutSbt, false)
        viewSettings = LayoutInflater.from(this).inflate(R.layout.card_menu, constraintLayoutSbt, false)
        viewChild = LayoutInflater.from(this).inflate(R.layout.card_child_menu, constraintLayoutSbt, false)
        viewBus = LayoutInflater.from(this).inflate(R.layout.card_menu_bus, constraintLayoutSbt, false)
        viewBusInfo = LayoutInflater.from(this).inflate(R.layout.card_menu_businfo, constraintLayoutSbt, false)
        viewCardStop = LayoutInflater.from(this).inflate(R.layout.card_stop_info, constraintLayoutSbt, false)
        viewCardCar = LayoutInflater.from(this).inflate(R.layout.card_car_info, constraintLayoutSbt, false)


        // Mode 0 is MODE_PRIVATE.
        prefs = getSharedPreferences(PREFS_FILENAME, 0)
        if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {
            constraintLayout3.setBackgroundColor(this.getColor(R.color.sbtContrast))
            fab.background.setTint(this.getColor(R.color.sbtContrast))
            window.statusBarColor = this.getColor(R.color.sbtContrast)
        }

        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
            textToVoice(this, "School bus tracker")
        }

        setupProfile()
        setupNotifications()
        setupSettings()
        checkParentOnly()
        setupRecyChild()



        // Runs the first refresh immediately, after which the runnable keeps rescheduling itself.
        handler.postDelayed(runnable, 0)


        setSupportActionBar(findViewById(R.id.bottom_appbar))

        clicks()



    }


    private fun checkParentOnly() {
        // Starts from the build flag. The role checks below can force it to GONE, and it is
        // applied to fabMenu only at the end.
        menuShow = if (BuildConfig.isMenuSBT) View.VISIBLE else View.GONE
        if (BuildConfig.isAlertPoint) {
            fabAlertPoint.show()

        }

        if (BuildConfig.isSpinnerRoutes) {
            spnStop.visibility = View.VISIBLE
            imgSpnStop.visibility = View.VISIBLE
            spnOut.visibility = View.VISIBLE
            imgSpnOut.visibility = View.VISIBLE
            getAllRoutes()
        } else {
            spnStop.visibility = View.GONE
            imgSpnStop.visibility = View.GONE
            spnOut.visibility = View.GONE
            imgSpnOut.visibility = View.GONE
        }

        // Only isParentOnly equal to 1 hides the child list and the menu. A null user or school
        // leaves them unchanged.
        val parentOnly = userLogged?.schools?.get(0)?.isParentOnly
        if (parentOnly == 1) {
            clChild.visibility = View.GONE
            recyChild.visibility = View.GONE
            menuShow = View.GONE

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


        // Applied last so that every role override above takes effect.
        fabMenu.visibility = menuShow

    }

}
