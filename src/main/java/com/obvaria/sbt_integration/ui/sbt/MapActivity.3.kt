package com.obvaria.sbt_integration.ui.sbt

import android.content.Intent
import android.location.Geocoder
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.FreePoint
import com.obvaria.sbt_integration.utils.socketPosition
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.UserTypes
import com.github.nkzawa.socketio.client.IO
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONObject
import org.osmdroid.api.IGeoPoint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Marker
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Locale
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

class MapActivity : AppCompatActivity(),
    ChildSbtAdapter.ClickListener,
    BusSbtAdapter.ClickListener,
    NotificationsAdapter.ClickListener {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                        VARIABLES                                           //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private lateinit var viewCardStop: View
    lateinit var viewCardCar: View
    private var viewMenu: View? = null
    private var viewNotifications: View? = null
    private var currentBusesId = arrayListOf<Int>()

    private val EVENT_JOIN: String = "join"
    private val EVENT_LEAVE: String = "leave"
    private val EVENT_POSITION: String = "position"

    /**
     * Neither format sets a time zone, so parse and format both use the device default and the
     * hour is shown as written.
     */
    private val simpleBD = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    private val simpleHour = SimpleDateFormat("HH:mm")

    ///////////////////////////////////////COVERAGE/////////////////////////////////////////////////
    internal var busesWithoutCoverage = arrayListOf<Int>()
    /**
     * Handler() binds to the looper of the thread that constructs the activity.
     */
    private val handler: Handler = Handler()
    private val runnableCoverage = RunnableCoverage(this)
    private val onNewPosition: OnNewPosition = OnNewPosition(this)

    // Verificación de certificados y nombres de host del sistema
    val myHostnameVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
    /**
     * init with a null KeyStore loads the platform's default trust store. The array holds those
     * system trust managers.
     */
    val trustAllCerts: Array<TrustManager> =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(null as KeyStore?)
            trustManagers
        }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                    SOCKET POSITIONS                                        //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private fun checkCurrentBusesId(busesId: ArrayList<Int>) {

        // The socket is created only once. Later calls compare the new list with currentBusesId,
        // leaving rooms that were dropped and joining ones that were added.
        if (socketPosition == null) {

            // A delay of 0 runs the coverage check on the next pass of the main looper.
            handler.postDelayed(runnableCoverage, 0)
            currentBusesId.addAll(busesId)

            //Inicia el socket y crea los bus
            val mySSLContext = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is offered. A null SecureRandom uses
            // the default source.
            mySSLContext.init(null, trustAllCerts, null)
            val opts = IO.Options()
            opts.hostnameVerifier = myHostnameVerifier
            opts.sslContext = mySSLContext
            socketPosition = IO.socket("https://socket.busfleet.example:3004", opts)
            socketPosition?.connect()

            // On reconnect, every bus marker is dropped and rebuilt. The rooms are joined again
            // because socketPosition is no longer null, so the nested call takes the else branch
            // with an empty currentBusesId.
            socketPosition?.on("reconnect") {

                //Limpiamos todos los buses que tenemos
                for (poly in findViewById<MapView>(R.id.mapView).overlays) {

                    // Every overlay on the map must be a Marker, or this cast throws
                    // ClassCastException.
                    val nmarker = poly as Marker

                    if (nmarker.id != null) {

                        // This matches any id containing "bus", which covers every marker built
                        // with the "<id>bus" scheme.
                        if (nmarker.id.contains("bus")) {
                            findViewById<MapView>(R.id.mapView).overlays.remove(nmarker)
                        }
                    }
                }

                findViewById<MapView>(R.id.mapView).invalidate()

                //Volvemos a crear los buses y a entrar a sus salas
                val busesToRestore = ArrayList(currentBusesId)
                currentBusesId.clear()
                checkCurrentBusesId(busesToRestore)
            }

            for (id in currentBusesId) {

                //Creo los buses con id
                val markerNew = Marker(findViewById<MapView>(R.id.mapView))
                val geoPointNew = GeoPoint(0.0, 0.0)
                markerNew.position = geoPointNew
                markerNew.icon =
                    getDrawable(R.drawable.icon_bus_socket_blue)
                markerNew.setAnchor(0.5f, 0.5f)
                // The "<id>bus" id is the only link between a marker and its bus.
                // moveCarToPosition and the removal loops look it up by this exact string.
                markerNew.id = "${id}bus"
                // Markers start hidden at 0,0 and become visible only when moveCarToPosition
                // receives a first position.
                markerNew.isVisible = false

                findViewById<MapView>(R.id.mapView).getOverlays().add(markerNew)

                //Entramos a la sala del bus
                val object4Persons = JSONObject()
                object4Persons.put("idBus", id)
                socketPosition?.emit(EVENT_JOIN, object4Persons)
            }

            // The position listener is registered once, here, on the single socket. The else
            // branch only changes rooms, not listeners.
            socketPosition?.on(EVENT_POSITION, onNewPosition)

        } else {
            //Si ya tengo el socket

            //Recorro mis buses y valido si ya no lo necesito
            for (bus in currentBusesId) {
                if (!busesId.contains(bus)) {
                    for (poly in findViewById<MapView>(R.id.mapView).overlays) {

                        val nmarker = poly as Marker

                        if (nmarker.id == "${bus}bus") {
                            findViewById<MapView>(R.id.mapView).overlays.remove(poly)
                        }
                    }

                    // The bus is also dropped from busesWithoutCoverage before
                    // configDialogCoverage runs, so a bus that has left is not counted.
                    busesWithoutCoverage.remove(bus)

                    //Salgo de la sala del bus
                    val object4Persons = JSONObject()
                    object4Persons.put("idBus", bus)
                    socketPosition?.emit(EVENT_LEAVE, object4Persons)
                }
            }
            configDialogCoverage()

            //Recorro los buses que me estan pidiendo
            for (bus in busesId) {
                if (!currentBusesId.contains(bus)) {
                    val markerNew = Marker(findViewById<MapView>(R.id.mapView))
                    val geoPointNew = GeoPoint(0.0, 0.0)
                    markerNew.position = geoPointNew
                    markerNew.icon =
                        getDrawable(R.drawable.icon_bus_socket_blue)
                    markerNew.setAnchor(0.5f, 0.5f)
                    markerNew.id = "${bus}bus"
                    markerNew.isVisible = false

                    findViewById<MapView>(R.id.mapView).getOverlays().add(markerNew)

                    val object4Persons = JSONObject()
                    object4Persons.put("idBus", bus)
                    socketPosition?.emit(EVENT_JOIN, object4Persons)
                }
            }

            //Actualizo mis buses actuales
            currentBusesId.clear()
            // The requested list becomes the baseline for the next comparison. Duplicate ids are
            // kept as given.
            currentBusesId.addAll(busesId)
        }
    }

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

            if (id == "${idBus}bus") {

                if (busDelayed) {
                    nmarker.icon =
                        getDrawable(R.drawable.icon_bus_socket_amber)
                } else {
                    nmarker.icon =
                        getDrawable(R.drawable.icon_bus_socket_blue)
                }

                nmarker.isVisible = true

                // Heading changes only above a speed of 5. At or below that, the marker keeps its
                // last rotation.
                if (speed > 5) {
                    rotateMarker(
                        nmarker,
                        bearingBetweenLocations(
                            LatLng(nmarker.position.latitude, nmarker.position.longitude),
                            LatLng(latitude, longitude)
                        ).toFloat()
                    )
                }

                animateMarker(nmarker, GeoPoint(latitude, longitude))
            }
        }
    }

    private fun animateMarker(marker: Marker, toPosition: GeoPoint) {
        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val proj: Projection = findViewById<MapView>(R.id.mapView).projection
        // The start is round-tripped through screen pixels under the current projection, so the
        // animation begins where the marker is drawn.
        val startPoint = proj.toPixels(marker.position, null)
        val startGeoPoint: IGeoPoint = proj.fromPixels(startPoint.x, startPoint.y)
        // Each position update glides linearly over 2000 ms.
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
        // A null list throws NullPointerException here. An empty list draws nothing.
        for (point in logFreePoint!!) {
            val pin = Marker(findViewById<MapView>(R.id.mapView))
            pin.position = GeoPoint(point.latitude, point.longitude)
            // A status other than "up" or "down" leaves the marker's default icon.
            when (point.status) {
                "up" -> {
                    pin.icon = getDrawable(R.drawable.ic_srt_up)
                }
                "down" -> {
                    pin.icon = getDrawable(R.drawable.ic_srt_down)
                }
            }
            pin.setOnMarkerClickListener { _, mapView ->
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
                // Returning true marks the click as handled, so osmdroid does not open its own
                // info window.
                true

            }
            findViewById<MapView>(R.id.mapView).overlays.add(pin)
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      VIEWS                                                 //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    internal fun setupCardBus(route: String, bus: String, speed: Double, battery: Int) {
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
        // The speed is truncated toward zero, so 12.9 is shown as 12.
        lblTravelUntil.text = String.format(getString(R.string.speed_mph), speed.toInt())
        lblPassengers.text = String.format(getString(R.string.battery), battery)

        // Non-admins still see the card, but speed and battery are hidden. INVISIBLE keeps their
        // layout space, so the card does not resize.
        if (userLogged?.permission != UserTypes.ADMIN.type) {
            lblTravelUntil.visibility = View.INVISIBLE
            lblPassengers.visibility = View.INVISIBLE
        }
    }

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
            lblAddress.text = getAddressFromLocation(latitude, longitude)

            // date must match yyyy-MM-dd'T'HH:mm:ss, or parse throws ParseException. For example,
            // a time part of 14:05:00 is shown as "14:05".
            lblHour.text = simpleHour.format(simpleBD.parse(date))
        }
    }

    private fun getAddressFromLocation(latitude: Double, longitude: Double): String {
        val geocoder = Geocoder(this, Locale.getDefault())
        val list = geocoder.getFromLocation(latitude, longitude, 1)
        // An empty geocoder result throws IndexOutOfBoundsException here.
        val name = list!![0].getAddressLine(0)
        // Only the text before the first comma is kept, so "12 Main St, Springfield" becomes "12
        // Main St".
        return name.split(",")[0]
    }

    private fun setupView() {
        val w: android.view.Window = window
        // A custom status bar color needs the translucent flag cleared and system bar backgrounds
        // enabled. Otherwise statusBarColor has no effect.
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
            setNavigationOnClickListener {
                openMenu()
            }
        }

        //Oculto panel de notificaciones
        viewNotifications!!.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener {
            closeNotifications()
        }

        //Oculto panel de menu
        viewMenu!!.findViewById<ConstraintLayout>(R.id.clNavMenu).setOnClickListener {
            closeMenu()
        }

        //Funcionalidad del menu de opcciones
        with(viewMenu!!) {
            findViewById<RelativeLayout>(R.id.rlEditProfile).setOnClickListener {
                closeMenu()
            }

            findViewById<RelativeLayout>(R.id.rlCalendar).setOnClickListener {

            }
            findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {

            }
            findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
                startActivity(Intent(this@MapActivity, PrivacyPolicy::class.java))
            }
        }

        findViewById<FloatingActionButton>(R.id.fabLocation).setOnClickListener {
        }

        findViewById<FloatingActionButton>(R.id.fabRefresh).setOnClickListener {
            // The panel to slide in depends on the selected tab: the school bus view for menuItem,
            // the bus view otherwise.
            val view = if (currentFabTab == R.id.menuItem) {
                findViewById<ConstraintLayout>(R.id.clSchoolBusView)
            } else {
                findViewById<ConstraintLayout>(R.id.clBusView)
            }

            view.visibility = View.VISIBLE
            // The panel slides down from one full height above its place. fillAfter keeps it at
            // its final position when the animation ends.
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

            // The refresh button is hidden once the panel is shown.
            findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
        }

        //Funcionalidades del menu de App
        findViewById<FloatingActionButton>(R.id.fabMenu).setOnClickListener {
            openFabMenu()
        }

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            val view = if (currentFabTab == R.id.menuItem) {
                findViewById<ConstraintLayout>(R.id.clSchoolBusView)
            } else {
                findViewById<ConstraintLayout>(R.id.clBusView)
            }
            closeAllFabMenu(view)
        }

        findViewById<ImageView>(R.id.fabBooking).setOnClickListener {
            // Independent parents go straight to booking. Everyone else only gets the FAB menu
            // closed.
            if (userLogged?.isIndependentParent() == true) {
                registerBookingIndependent()
            } else {
                val view = if (currentFabTab == R.id.menuItem) {
                    findViewById<ConstraintLayout>(R.id.clSchoolBusView)
                } else {
                    findViewById<ConstraintLayout>(R.id.clBusView)
                }
                closeAllFabMenu(view)
            }
        }

        findViewById<FloatingActionButton>(R.id.fabAlertPoint).setOnClickListener {
            val view = if (currentFabTab == R.id.menuItem) {
                findViewById<ConstraintLayout>(R.id.clSchoolBusView)
            } else {
                findViewById<ConstraintLayout>(R.id.clBusView)
            }
            // The FAB menu is closed before the points dialog opens, so the two are never shown
            // together.
            closeAllFabMenu(view)

            CardViewPoints(this@MapActivity, childsPoints).apply {
                setOnHideListener {
                    // closeBottomDialog receives the dialog itself when it is hidden.
                    closeBottomDialog(this)
                }

                show(supportFragmentManager, this::class.java.simpleName)
            }
        }

    }

}
