/*
 * The driver's screen during a school run. It receives the passengers, shows each one's status,
 * and sends pick-up, drop-off and end-of-route requests tagged with the last known location.
 * Network location updates keep currentLocation fresh from onCreate until onDestroy; before the
 * first fix, requests carry 0.0, 0.0. A passenger's row changes only after the server accepts it,
 * while isUploading locks the button. Each change redraws the whole list with
 * notifyDataSetChanged.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.Passenger
import com.obvaria.sbt_integration.utils.buildApiClient
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import es.alesagal.recycleradapter.RecyclerAdapter
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The driver's screen while a school run is under way. It lists the passengers of the run, each
 * one picked up ("up") and then dropped off ("down") with the driver's position, and ends the
 * route. Extras: "passengers" (ArrayList<Passenger>), "isTracking" (Boolean?, the driver shares
 * their position) and "firstStop" (true when the route has just been started, false when an
 * already started route is reopened).
 */
class RouteInProgressActivity : AppCompatActivity() {

    /**
     * Status values shared with the server; passenger.status is compared against these exact
     * strings.
     */
    private val STATUS_UP = "up"
    private val STATUS_DOWN = "down"

    /**
     * Created in setupRecycler and used by every status callback to redraw the list.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Starts empty, so a missing "passengers" extra shows the empty label instead of failing.
     */
    internal var passengers = arrayListOf<Passenger>()

    //Location
    private var currentLocation: Location? = null
    /**
     * Kept so that onDestroy can remove the listener it registered.
     */
    private var locManager: LocationManager? = null

    /**
     * The serializable extra comes back untyped, so the cast to ArrayList<Passenger> cannot be
     * checked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route_in_progress)

        // The extra is only used when present; otherwise the empty list above stays.
        if (intent.getSerializableExtra("passengers") != null) {
            passengers = intent.getSerializableExtra("passengers") as ArrayList<Passenger>
        }
        // A missing extra gives null, and only an explicit true shows the tracking label.
        val isTracking = intent.getSerializableExtra("isTracking") as Boolean?
        val firstStop = intent.getBooleanExtra("firstStop", false)

        // firstStop defaults to false, so without the extra the screen reports a resumed route.
        findViewById<TextView>(R.id.lblRouteState).text =
            if (firstStop) getString(R.string.route_started) else getString(R.string.route_resumed)
        findViewById<TextView>(R.id.lblTracking).visibility =
            if (isTracking == true) View.VISIBLE else View.GONE

        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnFinishRoute).setOnClickListener { finishRoute() }

        // The recycler is set up before location starts, and status buttons can be pressed before
        // the first fix arrives.
        setupRecycler()
        getLocation()
    }

    /**
     * Binds the passengers list by reference, so the status and isUploading changes made in
     * callbacks appear on the next notifyDataSetChanged.
     */
    private fun setupRecycler() {
        val recyPassengers = findViewById<RecyclerView>(R.id.recyPassengers)
        recyPassengers.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // Reads passengers directly by position, so the list given to RecyclerAdapter must be this
        // same list.
        mAdapter = object : RecyclerAdapter<ViewHolderImpl>(passengers, R.layout.item_passenger_route, ViewHolderImpl::class.java) {
            override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                val passenger = passengers[position]
                viewHolder.lblName.text = passenger.name
                // Anything but "up" or "down" is a passenger still waiting to be picked up.
                when (passenger.status) {
                    // A passenger on board can only be dropped off next.
                    STATUS_UP -> {
                        viewHolder.lblStatus.text = getString(R.string.status_on_board)
                        viewHolder.btnStatus.text = getString(R.string.drop_off)
                        viewHolder.btnStatus.visibility = View.VISIBLE
                    }
                    // A dropped-off passenger has no further action, so the button is hidden.
                    STATUS_DOWN -> {
                        viewHolder.lblStatus.text = getString(R.string.status_dropped_off)
                        viewHolder.btnStatus.visibility = View.GONE
                    }
                    else -> {
                        viewHolder.lblStatus.text = getString(R.string.status_waiting)
                        viewHolder.btnStatus.text = getString(R.string.pick_up)
                        viewHolder.btnStatus.visibility = View.VISIBLE
                    }
                }
                // The button stays disabled while this passenger's change is being sent.
                viewHolder.btnStatus.isEnabled = !passenger.isUploading
                viewHolder.btnStatus.setOnClickListener {
                    // Toggles as follows: "up" sends "down", and any other status (waiting) sends
                    // "up"; "down" rows never reach this because the button is hidden.
                    changePassengerStatus(passenger, if (passenger.status == STATUS_UP) STATUS_DOWN else STATUS_UP)
                }
            }
        }
        recyPassengers.adapter = mAdapter

        // Checked once at setup; the list is not re-checked later because statuses change but its
        // size does not.
        if (passengers.isEmpty()) {
            findViewById<TextView>(R.id.lblEmptyPassengers).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.lblEmptyPassengers).visibility = View.GONE
        }
    }

    /**
     * Sends the new status with the last known position (0.0, 0.0 when none has arrived yet). The
     * row shows the new status only once the server has accepted it.
     */
    private fun changePassengerStatus(passenger: Passenger, status: String) {
        // With no API client the call is null and nothing is sent or locked.
        val api = buildApiClient(this)
        val call = api?.postChangePassengerStatus(
            currentLocation?.latitude ?: 0.0,
            currentLocation?.longitude ?: 0.0,
            passenger.idPassenger,
            status
        )

        // The lock is set only when a call exists, so it is always cleared by exactly one of the
        // two callbacks.
        if (call != null) {
            // Marks only this passenger, so the other rows stay usable.
            passenger.isUploading = true
            mAdapter.notifyDataSetChanged()

            call.enqueue(object : Callback<ResponseBody> {
                // The status stays as it was, so the user can press again.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    passenger.isUploading = false
                    mAdapter.notifyDataSetChanged()
                    StyleableToast.Builder(this@RouteInProgressActivity).text(
                        getString(R.string.connect_error))
                        .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                }

                // The lock is cleared in both branches; only a successful response stores the new
                // status, and an error leaves the old one.
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    passenger.isUploading = false
                    if (response.isSuccessful) {
                        passenger.status = status
                    } else {
                        StyleableToast.Builder(this@RouteInProgressActivity).text(
                            getString(R.string.status_not_changed))
                            .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                    }
                    // Redraws after every response so that the button is enabled again and, on
                    // success, shows the next action.
                    mAdapter.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * Ends the route at the last known position. A success closes this screen with RESULT_OK.
     */
    private fun finishRoute() {
        // Follows the same pattern as a status change: nothing happens without a client.
        val api = buildApiClient(this)
        // Example: before any fix this sends 0.0, 0.0; after one it sends that fix's coordinates.
        val call = api?.postFinishRoute(currentLocation?.latitude ?: 0.0, currentLocation?.longitude ?: 0.0)

        if (call != null) {
            // The finish button is locked for the whole request and unlocked in both callbacks.
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnFinishRoute).isEnabled = false

            call.enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    findViewById<Button>(R.id.btnFinishRoute).isEnabled = true
                    StyleableToast.Builder(this@RouteInProgressActivity).text(
                        getString(R.string.connect_error))
                        .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    findViewById<Button>(R.id.btnFinishRoute).isEnabled = true

                    if (response.isSuccessful) {
                        StyleableToast.Builder(this@RouteInProgressActivity).text(
                            getString(R.string.route_finished))
                            .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Green)).show()
                        // The caller learns from RESULT_OK that the route is over.
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        StyleableToast.Builder(this@RouteInProgressActivity).text(
                            getString(R.string.route_not_finished))
                            .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                    }
                }
            })
        }
    }

    /**
     * Network location, kept up to date while the screen is open, so each status change and the
     * end of the route carry the driver's current position.
     */
    private fun getLocation() {
        // The manager is stored before the permission check, so onDestroy can always call
        // removeUpdates on it.
        locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // With permission already granted, updates start at once; otherwise Dexter asks first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // A minimum time of 0 ms and a minimum distance of 0 m mean every update from the
            // network provider overwrites currentLocation.
            locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
        } else {
            // Dexter shows the system permission dialog and reports the outcome to the listener
            // below.
            Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    // Without permission, requests still go out, but always with 0.0, 0.0.
                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        StyleableToast.Builder(this@RouteInProgressActivity).text(
                            getString(R.string.location_permission))
                            .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                    }

                    @SuppressLint("MissingPermission")
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        // The permission is checked again before requesting updates, which the
                        // platform requires for this call.
                        if (ContextCompat.checkSelfPermission(
                                this@RouteInProgressActivity,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
                        }
                    }

                    // The request goes on without a custom explanation.
                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest, token: PermissionToken
                    ) {
                        token.continuePermissionRequest()
                    }
                }).check()
        }
    }

    /**
     * Only the latest fix is kept; the provider callbacks do nothing.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            currentLocation = location
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    override fun onDestroy() {
        // Stops the updates before the activity goes away, so the listener no longer holds a
        // reference to it.
        locManager?.removeUpdates(locationListener)
        super.onDestroy()
    }

    /**
     * Holds one passenger row of item_passenger_route.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder and reused each time a row is bound.
         */
        val lblName: TextView = view.findViewById(R.id.lblName)
        val lblStatus: TextView = view.findViewById(R.id.lblStatus)
        val btnStatus: Button = view.findViewById(R.id.btnStatus)
    }
}
