/*
 * Shows a map that tracks school-run journeys. Tracking info is fetched through the API client;
 * its children fill a horizontal list and its stops become map markers. On the first load, a
 * socket.io connection joins one room per driver and adds a hidden car marker for each driver,
 * which position events then move. Every marker lookup scans mapView.overlays, casts each entry to
 * Marker and matches the id "<idDriver>car". The device location is read once to centre the map,
 * falling back to the first school when permission is refused. Tapping a marker slides a stop or
 * car card into the root layout; back closes an open card first, and onDestroy leaves the rooms
 * and disconnects.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.DriverInfo
import com.obvaria.sbt_integration.ui.schoolrun.model.InfoTracking
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.mSocketPosition
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.UserTypes
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import es.alesagal.recycleradapter.RecyclerAdapter
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.android.synthetic.main.activity_journey_tracker.*
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JourneyTrackerActivity : AppCompatActivity() {
    /**
     * Round-robin index into infoTracking.drivers used by onClickToAnnotation; it wraps to 0 when
     * it reaches drivers.size, so it stays within 0 until drivers.size.
     */
    private var indexCarViewed = 0
    private var previousLocation: GeoPoint? = null
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Assigned only in getInfTracking's onResponse; the isInitialized checks there and in
     * onDestroy tell whether the first load, and with it prepareSocket, has happened.
     */
    internal lateinit var infoTracking : InfoTracking
    private lateinit var viewCardStop : View
    private lateinit var viewCardCar : View

    private var currentLocation: Location? = null
    internal var locManager: LocationManager? = null

    /**
     * Event names on the position socket: join and leave carry a JSON object whose "room" is a
     * driver id, and position events are handled by onNewPosition.
     */
    private val EVENT_JOIN = "join"
    private val EVENT_LEAVE = "leave"
    private val EVENT_POSITION = "position"

    /**
     * Server timestamps use the "yyyy-MM-dd HH:mm:ss" pattern and are re-printed as time only
     * through simpleHour; passenger end dates go from simpleDBdate to simplePretty.
     */
    private val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private val simpleDBdate = SimpleDateFormat("yyyy-MM-dd")
    private val simplePretty = SimpleDateFormat("dd/MM/yyyy")
    private val simpleHour = SimpleDateFormat("HH:mm:ss")
    /**
     * Battery levels keyed by driver id, read by setupCardCar; a driver with no entry passes null
     * into the battery format string.
     */
    internal val batteryMap = HashMap<Int, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_journey_tracker)

        // Hides the children list unless the logged user's permission equals the USER type; a null
        // userLogged also hides it, since null never equals that type.
        if (userLogged?.permission != UserTypes.USER.type){
            clChilds.visibility = View.GONE
        }

        locManager = getSystemService(LOCATION_SERVICE) as LocationManager

        // osmdroid sends this value as the user agent of its tile requests, so it is set before
        // the map loads tiles.
        Configuration.getInstance().userAgentValue = "com.obvaria.sbt_integration.hurst"

        mapView.isClickable = true
        mapView.setBuiltInZoomControls(false)
        mapView.setMultiTouchControls(true)

        // Both cards are inflated once without being attached; show and close add and remove these
        // same instances, and isAttachedToWindow tells whether a card is open.
        viewCardStop = LayoutInflater.from(this).inflate(R.layout.card_stop_info,constraintLayoutHome,false)
        viewCardCar = LayoutInflater.from(this).inflate(R.layout.card_car_info,constraintLayoutHome,false)

        //Location permission.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ){
            // Asks for network-provider updates with no time or distance threshold; the listener
            // removes itself on the first fix, so only one fix is used.
            locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener)
        }else{
            Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(over: PermissionGrantedResponse) {
                        if (ContextCompat.checkSelfPermission(this@JourneyTrackerActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                        ){
                            locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener)
                        }else{
                            // If the permission is reported granted but the check still fails, the
                            // map centres on the first school; userLogged!! and schools[0] throw
                            // when the user is null or has no schools.
                            mapView.controller.setZoom(15.0)
                            mapView.controller.animateTo(GeoPoint(userLogged!!.schools[0].latitude,userLogged!!.schools[0].longitude))
                        }
                    }

                    override fun onPermissionDenied(over: PermissionDeniedResponse) {
                        mapView.controller.setZoom(15.0)
                        mapView.controller.animateTo(GeoPoint(userLogged!!.schools[0].latitude,userLogged!!.schools[0].longitude))
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        over: PermissionRequest,
                        token: PermissionToken
                    ) {
                        // Lets Dexter go on to the system permission dialog without showing a
                        // rationale.
                        token.continuePermissionRequest()
                    }
                }).check()
        }

        // The layout manager is set before drawChilds sets an adapter; getInfTracking is
        // asynchronous, so drawing happens later in its callback.
        setupRecycler()
        getInfTracking()
        clicks()
    }

    private fun clicks(){

        imgClose.setOnClickListener {
            finish()
        }

        // Requests one more location fix to recentre the map; if permission is denied here,
        // nothing happens.
        fabLocation.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            ) {
                locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener)
            } else {
                Dexter.withActivity(this)
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(object : PermissionListener {
                        override fun onPermissionGranted(over: PermissionGrantedResponse) {
                            if (ContextCompat.checkSelfPermission(this@JourneyTrackerActivity,
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED
                            ){
                                locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener)
                            }
                        }
                        override fun onPermissionDenied(over: PermissionDeniedResponse) {

                        }
                        override fun onPermissionRationaleShouldBeShown( over: PermissionRequest, token: PermissionToken) {
                            token.continuePermissionRequest()
                        }
                    }).check()
            }
        }

        // Each tap moves to the next driver whose car has a position.
        fabCar.setOnClickListener {
            onClickToAnnotation()
        }

    }

    internal val locationListener : LocationListener = object :
        LocationListener {
        // Removes the updates before using the fix, so that later fixes do not keep recentring the
        // map.
        override fun onLocationChanged(location: Location) {
            locManager?.removeUpdates(this)
            currentLocation = location
            mapView.controller.setZoom(15.0)
            mapView.controller.animateTo(GeoPoint(currentLocation?.latitude!!, currentLocation?.longitude!!))
        }

        // All provider status callbacks just hide the progress bar.
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
            progressBar.visibility = View.GONE
        }

        override fun onProviderEnabled(provider: String) {
            progressBar.visibility = View.GONE
        }

        override fun onProviderDisabled(provider: String) {
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Called with incoming driver positions; coordinates of exactly (0.0, 0.0) mean no position,
     * so the car is hidden instead of moved. Each overlay must be a Marker, or the cast throws.
     */
    internal fun moveCarToPosition(idDriver : Int,latitude : Double, longitude : Double){
        for (g in mapView.overlays) {
            val marker = g as Marker
            if (marker.id == "${idDriver}car") {
                if (latitude != 0.0 || longitude != 0.0){
                    marker.setVisible(true)
                    animateMarker(marker,GeoPoint(latitude, longitude))
                }else{
                    marker.setVisible(false)
                }
            }
        }
    }

    /**
     * Converts the marker's position to screen pixels and back to get the start point in the
     * current projection. It then posts the markerAnimation runnable on a main-thread Handler with
     * a 500 ms duration and a linear interpolator, passing the start time, the target and the
     * handler.
     */
    private fun animateMarker(marker: Marker,toPosition: GeoPoint) {

        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val proj = mapView.projection
        val startPoint = proj.toPixels(marker.position, null)
        val startGeoPoint = proj.fromPixels(startPoint.x, startPoint.y)
        val duration: Long = 500

        val interpolator: Interpolator = LinearInterpolator()

        handler.post(markerAnimation(start,interpolator,duration,toPosition,startGeoPoint,marker,handler, this))

    }

    /**
     * Cycles through the drivers starting at indexCarViewed and stops at the first with a located
     * car. For example, with 3 drivers, index 1 and only driver 2 located, it skips 1, zooms to 2
     * and leaves the index at 0. If no car is located, the loop ends back at the saved index and
     * the map does not move.
     */
    private fun onClickToAnnotation() {
        val indexViewed = indexCarViewed
        if (::infoTracking.isInitialized && infoTracking.drivers.isNotEmpty()) {
            do {
                if (isCarInMap("${infoTracking.drivers[indexCarViewed].idDriver}car")) {
                    zoomToCar("${infoTracking.drivers[indexCarViewed].idDriver}car")
                    ++indexCarViewed
                    if (indexCarViewed == infoTracking.drivers.size)
                        indexCarViewed = 0
                    return
                }else{
                    ++indexCarViewed
                    if (indexCarViewed == infoTracking.drivers.size) indexCarViewed = 0
                }
            } while (indexCarViewed != indexViewed)
        }
    }

    /**
     * True only when a marker with this id exists and its position is not (0.0, 0.0), the same
     * test moveCarToPosition uses to hide cars.
     */
    private fun isCarInMap(idDriver : String) : Boolean{
        for (g in mapView.overlays) {
            val marker = g as Marker
            if (marker.id == idDriver){
                if (marker.position.latitude != 0.0 || marker.position.longitude != 0.0){
                    return true
                }
            }
        }
        return false
    }

    /**
     * Zooms to level 15 and animates to every marker whose id matches; car ids are unique per
     * driver, so in practice that is one marker.
     */
    private fun zoomToCar(idDriver : String){
        for (g in mapView.overlays) {
            val marker = g as Marker
            if (marker.id == idDriver) {
                mapView.controller.setZoom(15.0)
                mapView.controller.animateTo(GeoPoint(marker.position.latitude, marker.position.longitude))
            }
        }
    }

    /**
     * If buildApiClient returns null, nothing is enqueued and the progress bar stays visible. A
     * successful response with an empty body throws at body()!!. Later calls replace the data and
     * redraw the children and stops, but prepareSocket runs only on the first load.
     */
    internal fun getInfTracking() {
        progressBar.visibility = View.VISIBLE
        val api = buildApiClient(this)
        val infTracking = api?.getInfTracking()
        infTracking?.enqueue(object : Callback<InfoTracking> {
            override fun onResponse(call : Call<InfoTracking>, response : Response<InfoTracking>) {
                if (response.isSuccessful){
                    if (::infoTracking.isInitialized){
                        infoTracking = response.body()!!
                        drawChilds()
                        drawStops()
                    }else{
                        infoTracking = response.body()!!
                        drawChilds()
                        // First load: open the socket and add the car markers.
                        prepareSocket()
                        drawStops()
                    }
                }
                progressBar.visibility = View.GONE
            }
            override fun onFailure(call: Call<InfoTracking>, t: Throwable) {
                // On a network failure, a pink toast shows the connection error; unsuccessful HTTP
                // responses only hide the progress bar.
                progressBar.visibility = View.GONE
                StyleableToast.Builder(this@JourneyTrackerActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        })
    }

    /**
     * Sets a horizontal, non-reversed layout for the passengers list.
     */
    private fun setupRecycler(){
        val manager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyPassengers.layoutManager = manager

    }

    /**
     * Builds a fresh adapter from the current children on every call instead of updating an
     * existing one.
     */
    private fun drawChilds(){
        mAdapter = ChildsAdapter(this@JourneyTrackerActivity,infoTracking.childs, ViewHolderImpl::class.java)
        recyPassengers.adapter = mAdapter
    }

    /**
     * Finds the driver whose passengers include this exact name and pans, without zooming, to that
     * driver's car if it has a non-zero position. The first match wins, and nothing happens if
     * none matches.
     */
    internal fun moveToCar(name: String){
        for (driverInfo in infoTracking.drivers){
            for (driver in driverInfo.passengers){
                if (driver.name == name){
                    for (g in mapView.overlays) {
                        val marker = g as Marker
                        if (marker.id == "${driverInfo.idDriver}car") {
                            if (marker.position.latitude != 0.0 || marker.position.longitude != 0.0) {
                                mapView.controller.animateTo(GeoPoint(marker.position.latitude, marker.position.longitude))
                                return
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Icons: idStop -1 is the route start, the names "childUp" and "childDown" are pick-up and
     * drop-off, and any other name is a school. These markers get no id, so car lookups never
     * match them.
     */
    private fun drawStops(){
        for (item in infoTracking.lastsStops){
            val marker = Marker(mapView)
            marker.position = GeoPoint(item.latitude, item.longitude)
            if (item.idStop == -1){
                marker.icon = getDrawable(R.drawable.ic_start)
            }else{
                if (item.name == "childUp"){
                    marker.icon = getDrawable(R.drawable.ic_srt_up)
                }else if (item.name == "childDown"){
                    marker.icon = getDrawable(R.drawable.ic_srt_down)
                }else{
                    marker.icon = getDrawable(R.drawable.ic_srt_school)
                }
            }
            // Closes an open stop card before filling it again, because addView throws when the
            // view already has a parent. Returning true consumes the tap.
            marker.setOnMarkerClickListener { _, mapView ->

                if (viewCardStop.isAttachedToWindow)
                    closeCardStop(viewCardStop)

                // An empty date leaves the hour blank; otherwise the server timestamp is shown as
                // HH:mm:ss.
                if (item.date != "" )
                    setupCardStop(marker.icon,item.idStop,item.name, simpleHour.format(simpleDB.parse(item.date)))
                else
                    setupCardStop(marker.icon,item.idStop,item.name,"")
                mapView.controller.setZoom(15.0)
                mapView.controller.animateTo(GeoPoint(marker.position.latitude, marker.position.longitude))
                showCardStop(viewCardStop)
                true
            }
            mapView.overlays.add(marker)
        }
    }

    /**
     * Returns the name of the child with this id, or "" when no child matches.
     */
    private fun getChildById(idChild : Int) : String{
        for (child in infoTracking.childs){
            if (child.idChild == idChild){
                return child.name
            }
        }
        return ""
    }

    /**
     * Title order: "start" for idStop -1; for childUp and childDown stops, idStop is treated as a
     * child id and replaced by that child's name; otherwise the stop name stays.
     */
    private fun setupCardStop(drawableStop : Drawable,idStop: Int,name: String,hour : String){
        val cardStopImg = viewCardStop.findViewById<ImageView>(R.id.imgStop)
        val cardStopLblTitle = viewCardStop.findViewById<TextView>(R.id.lblTitle)
        val cardStopLblHour = viewCardStop.findViewById<TextView>(R.id.lblHour)
        viewCardStop.findViewById<TextView>(R.id.lblAddress).visibility = View.GONE
        val imgClose = viewCardStop.findViewById<ImageView>(R.id.imgClose)
        imgClose.setOnClickListener {
            closeCardStop(viewCardStop)
        }
        cardStopImg.setImageDrawable(drawableStop)
        cardStopLblTitle.text = name
        cardStopLblHour.text = hour

        if (idStop == -1){
            cardStopLblTitle.text = getString(R.string.start)
        }else{
            if (name == "childUp" || name == "childDown") {
                cardStopLblTitle.text = getChildById(idStop)
            }
        }

    }

    /**
     * Fills the car card with the driver name, the battery level from batteryMap and the route
     * start time when startTimeRoute is not empty.
     */
    private fun setupCardCar(drawableStop: Drawable,driver : DriverInfo) {
        val cardStopImg = viewCardCar.findViewById<ImageView>(R.id.imgStop)
        val cardStopLblTitle = viewCardCar.findViewById<TextView>(R.id.lblTitle)
        val cardStopLblHour = viewCardCar.findViewById<TextView>(R.id.lblHour)
        val cardStopTravelUnti = viewCardCar.findViewById<TextView>(R.id.lblTravelUntil)
        val lblPassengers = viewCardCar.findViewById<TextView>(R.id.lblPassengers)
        val imgClose = viewCardCar.findViewById<ImageView>(R.id.imgClose)
        imgClose.setOnClickListener {
            closeCardStop(viewCardCar)
        }
        cardStopImg.setImageDrawable(drawableStop)
        cardStopLblTitle.text = driver.nameDriver
        cardStopLblHour.text = String.format(getString(R.string.battery),batteryMap[driver.idDriver])
        if (driver.startTimeRoute != ""){
            cardStopTravelUnti.text = String.format(getString(R.string.start_time), simpleHour.format(simpleDB.parse(driver.startTimeRoute)))
        }else{
            cardStopTravelUnti.text = ""
        }
        // Concatenates one formatted line per passenger. A dateEnd of "0000-00-00" shows the
        // end-of-course text instead of being parsed, which also avoids parsing that value.
        var passengers = ""
        for (item in driver.passengers){
            passengers += if (item.dateEnd == "0000-00-00"){
                String.format(getString(R.string.name_until),item.name, getString(R.string.end_of_course_low))
            } else{
                String.format(getString(R.string.name_until),item.name,simplePretty.format(simpleDBdate.parse(item.dateEnd)))
            }
        }
        lblPassengers.text = passengers

        // The passenger text is computed but the label is set invisible, so it keeps its space in
        // the layout without showing.
        lblPassengers.visibility = View.INVISIBLE
    }

    /**
     * beginDelayedTransition must come before the change so that adding the card is animated as a
     * slide from the bottom; the location and car buttons are hidden while a card is open.
     */
    private fun showCardStop(viewToShow : View){
        val transition = Slide(Gravity.BOTTOM)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, transition)
        fabLocation.visibility = View.GONE
        fabCar.visibility = View.GONE
        constraintLayoutHome.addView(viewToShow)
    }

    /**
     * Reverses showCardStop for either card: it slides the view out and brings back both buttons.
     */
    private fun closeCardStop(viewToShow : View){
        val transition = Slide(Gravity.BOTTOM)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, transition)
        fabLocation.visibility = View.VISIBLE
        fabCar.visibility = View.VISIBLE
        constraintLayoutHome.removeView(viewToShow)
    }

    /**
     * The platform's default hostname verifier, passed to the socket options.
     */
    val myHostnameVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    /**
     * Initialising the default TrustManagerFactory with a null KeyStore loads the platform's
     * default trust anchors; prepareSocket uses these managers in its TLS context.
     */
    val trustAllCerts: Array<TrustManager> = TrustManagerFactory
        .getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers

    /**
     * The socket URL comes from the system property URL_SOCKET_JOURNEY when set, otherwise from
     * the built-in default. The new socket is stored in the shared mSocketPosition, replacing any
     * earlier one.
     */
    private fun prepareSocket() {

        val context = SSLContext.getInstance("TLS")
        context.init(null, trustAllCerts, null)

        val opts = IO.Options()
        opts.hostnameVerifier = myHostnameVerifier
        opts.sslContext = context

        mSocketPosition = IO.socket(System.getProperty("URL_SOCKET_JOURNEY", "https://socket.example:3003"), opts)
        mSocketPosition!!.connect()

        // On reconnect, this handler removes itself and the position listener and clears all
        // overlays. It then builds a new socket with fresh hidden car markers and redraws the
        // stops, all on the UI thread.
        mSocketPosition!!.on("reconnect") {
            runOnUiThread {
                mSocketPosition!!.off("reconnect")
                mSocketPosition!!.off(EVENT_POSITION, onNewPosition)
                mapView.overlays.clear()
                mapView.invalidate()
                prepareSocket()
                drawStops()
            }
        }
        // Each driver gets a hidden car marker with id "<idDriver>car", shown once a position
        // arrives, and a join for the room named by its id.
        for (driverInfo in infoTracking.drivers){
            val marker = Marker(mapView)
            marker.id = "${driverInfo.idDriver}car"
            marker.icon = getDrawable(R.drawable.ic_car_tracking)
            marker.setVisible(false)
            // Opens the car card for this driver after closing it if it is already attached, for
            // the same addView reason as the stop card.
            marker.setOnMarkerClickListener { _, mapView ->
                if (viewCardCar.isAttachedToWindow)
                    closeCardStop(viewCardCar)
                getDrawable(R.drawable.ic_fabcar)?.let {
                    setupCardCar(it,driverInfo)
                }

                showCardStop(viewCardCar)
                true
            }
            mapView.overlays.add(marker)

            val jsonSend = JSONObject()
            jsonSend.put("room", driverInfo.idDriver)
            //Subscribe the tracking by map.
            mSocketPosition!!.emit(EVENT_JOIN,jsonSend)
        }
        // The position listener is registered after all the rooms have been joined.
        mSocketPosition!!.on(EVENT_POSITION, onNewPosition)
    }

    /**
     * The listener is kept in a field so that the same instance can be passed to off() on
     * reconnect and in onDestroy. Its work is sent to the UI thread because the map and the views
     * may only be changed there.
     */
    private val onNewPosition = Emitter.Listener { args ->
        runOnUiThread(onNewPositionRunnable(args, this@JourneyTrackerActivity))
    }

    /**
     * Holds the name label and image of one child in the passengers list.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblName = view.findViewById<TextView>(R.id.lblNameChildSbt)
        val imgSon = view.findViewById<ImageView>(R.id.imgSon)
    }


    /**
     * Back closes the stop card first, then the car card, and only leaves the screen when neither
     * is open.
     */
    override fun onBackPressed() {
        if (viewCardStop.isAttachedToWindow)
            closeCardStop(viewCardStop)
        else if(viewCardCar.isAttachedToWindow)
            closeCardStop(viewCardCar)
        else
            super.onBackPressed()
    }


    /**
     * Stops location updates. If tracking info loaded, it removes the position listener, leaves
     * every driver room and then disconnects the socket.
     */
    override fun onDestroy() {
        super.onDestroy()
        locManager?.removeUpdates(locationListener)
        // The socket exists once the first tracking info has loaded (mSocketPosition is lateinit).
        if (::infoTracking.isInitialized){
            mSocketPosition!!.off(EVENT_POSITION, onNewPosition)
            for (driverInfo in infoTracking.drivers){
                val jsonSend = JSONObject()
                jsonSend.put("room", driverInfo.idDriver)
                mSocketPosition!!.emit(EVENT_LEAVE,jsonSend)
            }
            mSocketPosition!!.disconnect()
        }
    }

}
