/*
 * Collects a booking request: a passenger number, one of two request types, dates and hours, a
 * reason, checked facilities, and pick-up and drop-off points picked on a map dialog. onCreate
 * gets a location permission and asks for a single network fix, starts loading facilities into a
 * checkbox list, fills the type spinner and wires the clicks. The location listener stores
 * currentLocation, and onMapReady uses it to centre each dialog map. gmap is set by the map
 * callback and read by the dialog's geocoding and accept buttons. facilitiesSelected is changed by
 * the checkboxes and sent with the request, while the picked coordinates only go into labels.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.Facility
import com.obvaria.sbt_integration.utils.askForDate
import com.obvaria.sbt_integration.utils.askForHour
import com.obvaria.sbt_integration.utils.buildApiClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import es.alesagal.recycleradapter.RecyclerAdapter
import java.io.IOException
import java.text.SimpleDateFormat
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Null until a dialog's map reports ready, and replaced by each later dialog's map. Readers
     * use safe calls, so a search or accept before then does nothing to the camera.
     */
    private var gmap: GoogleMap? = null
    /**
     * Holds the first network fix after each location request and stays null until one arrives. It
     * is read only by onMapReady to centre the map.
     */
    private var currentLocation: Location? = null
    /**
     * Reassigned on every showDialogPick call, so it always points at the map view of the most
     * recently opened dialog.
     */
    private lateinit var mapViewActivity: MapView
    /**
     * Only assigned once the facilities response succeeds, so it stays uninitialised when the
     * fetch fails.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Turns the dd/MM/yyyy text of the date fields, parsed by simpleNormal, into the yyyy-MM-dd
     * form passed to postSendBooking.
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd")
    var simpleNormal = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Replaced wholesale by the response body in setupFacilities, and the adapter binds rows by
     * index into it.
     */
    var facilities = ArrayList<Facility>()
    /**
     * Ids of the checked facilities, in the order they were checked. The toggle checks contains
     * first, so an id is never held twice.
     */
    var facilitiesSelected = ArrayList<Int>()
    /**
     * The spinner's two labels. Position 0 is the first string and position 1 the second, and
     * position + 1 is what the request sends as its type.
     */
    lateinit var array: Array<String>
    private var locManager: LocationManager? = null

    /**
     * setContentView must run before the setup calls, because they look up views from this layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking)

        array = arrayOf(getString(R.string.inbound_low), getString(R.string.in_out))
        locManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // If the permission is already granted, the fix is requested at once. Otherwise Dexter
        // asks for it and requests the fix only from its granted callback.
        if (ContextCompat.checkSelfPermission(
                this,
                ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // A minimum time of 0 and a minimum distance of 0 take the first update the network
            // provider gives, and the listener unregisters itself after that fix, so this acts as
            // a one-shot request.
            locManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                0L,
                0f,
                locationListener
            )
        } else {
            Dexter.withActivity(this)
                .withPermission(ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        // The grant is checked again so that requestLocationUpdates is only
                        // reached while the permission is actually held.
                        if (ContextCompat.checkSelfPermission(
                                this@BookingActivity,
                                ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            locManager?.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                0L,
                                0f,
                                locationListener
                            )
                        }

                    }

                    // A denial is ignored. currentLocation then stays null and the map dialog
                    // opens without being centred.
                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest,
                        token: PermissionToken
                    ) {
                        // Continuing the request lets the system permission prompt appear without
                        // showing a rationale first.
                        token.continuePermissionRequest()
                    }
                }).check()
        }
        // Only starts an asynchronous fetch, so the facility list fills in later, after onCreate
        // has returned.
        setupFacilities()
        setupSpinner()

        clicks()
    }

    override fun onDestroy() {
        // Unregisters the listener in case the screen closes before any fix has arrived.
        locManager?.removeUpdates(locationListener)
        super.onDestroy()
    }

    private fun clicks() {
        findViewById<TextView>(R.id.txtDateFrom).setOnClickListener {
            // Opens a picker for the same view whose text the request later reads and parses as
            // dd/MM/yyyy.
            askForDate(this, findViewById<TextView>(R.id.txtDateFrom), R.style.AppThemeDatePickerNote)
        }

        findViewById<TextView>(R.id.txtDateTo).setOnClickListener {
            askForDate(this, findViewById<TextView>(R.id.txtDateTo), R.style.AppThemeDatePickerNote)
        }

        findViewById<TextView>(R.id.txtHourFrom).setOnClickListener {
            // The hour text is sent as typed into the view, with no conversion, unlike the dates.
            askForHour(this, findViewById<TextView>(R.id.txtHourFrom), R.style.AppThemeDatePickerNote)
        }

        findViewById<TextView>(R.id.txtHourTo).setOnClickListener {
            askForHour(this, findViewById<TextView>(R.id.txtHourTo), R.style.AppThemeDatePickerNote)
        }

        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            // Cancel and the close icon both leave the screen without sending anything.
            finish()
        }

        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }

        // The checks run in order: passenger number, then date and hour fields for the selected
        // type, then reason. The first check that fails shows a toast and nothing is sent.
        findViewById<Button>(R.id.btnRequest).setOnClickListener {
            if(findViewById<EditText>(R.id.txtNumber).text.isNotEmpty()) {
                // Type position 0 needs only the from date and hour.
                if (findViewById<Spinner>(R.id.spnSelectType).selectedItemPosition == 0) {
                    if (findViewById<TextView>(R.id.txtDateFrom).text.isEmpty()
                        || findViewById<TextView>(R.id.txtHourFrom).text.isEmpty()
                    ) {
                        StyleableToast.Builder(this)
                            .text(getString(R.string.select_date_hour))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink)).show()

                        return@setOnClickListener
                    }
                }

                // Type position 1 needs both the from and the to date and hour.
                if (findViewById<Spinner>(R.id.spnSelectType).selectedItemPosition == 1) {
                    if (findViewById<TextView>(R.id.txtDateFrom).text.isEmpty() ||
                        findViewById<TextView>(R.id.txtHourFrom).text.isEmpty() ||
                        findViewById<TextView>(R.id.txtDateTo).text.isEmpty() ||
                        findViewById<TextView>(R.id.txtHourTo).text.isEmpty()
                    ) {
                        StyleableToast.Builder(this)
                            .text(getString(R.string.select_date_hour))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink)).show()

                        return@setOnClickListener
                    }
                }

                // A reason is required for both types.
                if (findViewById<EditText>(R.id.txtReasonChangeRouteSbt).text.isNotEmpty()) {
                    // The checked facilities go as form fields "facilities[i]", e.g. facilities[0]=201.
                    val facilities = facilitiesSelected.withIndex().associate { "facilities[${it.index}]" to it.value }
                    // Position 0 sends empty strings for the to date and hour. Any other position
                    // goes to the else branch and sends both dates.
                    if(findViewById<Spinner>(R.id.spnSelectType).selectedItemPosition == 0){
                        val api = buildApiClient(this)!!

                        // The passenger text is converted to an Int, and the type is sent as
                        // position + 1, so position 0 sends 1. The from date is reparsed from
                        // dd/MM/yyyy into yyyy-MM-dd.
                        api.postSendBooking(findViewById<EditText>(R.id.txtNumber).text.toString().toInt(),
                            findViewById<Spinner>(R.id.spnSelectType).selectedItemPosition + 1,
                            simpleDB.format(simpleNormal.parse(findViewById<TextView>(R.id.txtDateFrom).text.toString()))!!,
                            findViewById<TextView>(R.id.txtHourFrom).text.toString(),
                            "",
                            "",
                            findViewById<EditText>(R.id.txtReasonChangeRouteSbt).text.toString(), facilities).enqueue(object : Callback<ResponseBody>{
                            override fun onResponse(
                                call: Call<ResponseBody>,
                                response: Response<ResponseBody>
                            ) {
                                // A response that is not successful shows nothing and leaves the
                                // screen open.
                                if(response.isSuccessful){
                                    StyleableToast.Builder(this@BookingActivity)
                                        .text(getString(R.string.resquest_success))
                                        .textColor(Color.WHITE)
                                        .backgroundColor(resources.getColor(R.color.green)).show()
                                    // The screen closes only after the server accepts the booking.
                                    finish()
                                }
                            }

                            // Transport failures show a connection toast and keep the form filled,
                            // so the user can send again.
                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                StyleableToast.Builder(this@BookingActivity)
                                    .text(getString(R.string.connect_error))
                                    .textColor(Color.WHITE)
                                    .backgroundColor(resources.getColor(R.color.Pink)).show()
                            }

                        })
                    } else {
                        // Used for position 1. Both date fields are converted and both hour texts
                        // are sent.
                        val api = buildApiClient(this)!!

                        api.postSendBooking(findViewById<EditText>(R.id.txtNumber).text.toString().toInt(),
                            findViewById<Spinner>(R.id.spnSelectType).selectedItemPosition + 1,
                            simpleDB.format(simpleNormal.parse(findViewById<TextView>(R.id.txtDateFrom).text.toString()))!!,
                            findViewById<TextView>(R.id.txtHourFrom).text.toString(),
                            simpleDB.format(simpleNormal.parse(findViewById<TextView>(R.id.txtDateTo).text.toString()))!!,
                            findViewById<TextView>(R.id.txtHourTo).text.toString(),
                            findViewById<EditText>(R.id.txtReasonChangeRouteSbt).text.toString(), facilities).enqueue(object : Callback<ResponseBody>{
                            override fun onResponse(
                                call: Call<ResponseBody>,
                                response: Response<ResponseBody>
                            ) {
                                // As in the other branch, only a successful response closes the
                                // screen.
                                if(response.isSuccessful){
                                    StyleableToast.Builder(this@BookingActivity)
                                        .text(getString(R.string.resquest_success))
                                        .textColor(Color.WHITE)
                                        .backgroundColor(resources.getColor(R.color.green)).show()
                                    finish()
                                }
                            }

                            // Same connection toast as the position 0 branch, and the screen stays
                            // open.
                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                StyleableToast.Builder(this@BookingActivity)
                                    .text(getString(R.string.connect_error))
                                    .textColor(Color.WHITE)
                                    .backgroundColor(resources.getColor(R.color.Pink)).show()
                            }

                        })
                    }
                } else {
                    // Reached when the reason field is empty, after the date checks have passed.
                    StyleableToast.Builder(this)
                        .text(getString(R.string.you_write_observation))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink)).show()
                }
            } else {
                // Reached first whenever the passenger number is empty, before any date check.
                StyleableToast.Builder(this)
                    .text(getString(R.string.must_number_passengers))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        }

        // Asks for a new fix when the permission is held. The fix arrives asynchronously, so the
        // map may centre on it only if it comes before onMapReady.
        findViewById<ImageView>(R.id.imgPickUp).setOnClickListener {
            if (ContextCompat.checkSelfPermission(
                    this,
                    ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                locManager?.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0L,
                    0f,
                    locationListener
                )
            }

            // This string is both the dialog title and the key that btnAccept compares to choose
            // the pick-up label.
            val hourString = getString(R.string.pick_up_point_low)
            showDialogPick(hourString)
        }

        // Same flow as pick-up, but the title string sends the coordinates to the drop-off label.
        findViewById<ImageView>(R.id.imgPickDown).setOnClickListener {
            if (ContextCompat.checkSelfPermission(
                    this,
                    ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                locManager?.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0L,
                    0f,
                    locationListener
                )
            }

            // Any title other than the pick-up string is treated as drop-off when the dialog is
            // accepted.
            val hourString = getString(R.string.drop_off_point_low)
            showDialogPick(hourString)
        }

    }

    /**
     * RecyclerAdapter is given this class and builds rows with it. The !! makes a row fail at once
     * if its layout has no chkOptionNote checkbox.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val chkOption = view.findViewById<CheckBox>(R.id.chkOptionNote)!!
    }

    /**
     * Called when each dialog's map is ready. It stores the map and, if a fix exists, moves the
     * camera to it at zoom 14. Otherwise the camera keeps its default position.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        gmap = googleMap

        // currentLocation is copied into a local val because it is a mutable property, so it
        // cannot be smart-cast after the null check.
        val location = currentLocation
        if (gmap != null && location != null) {
            gmap!!.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        location.latitude,
                        location.longitude
                    ), 14f
                )
            )
        }
    }

    /**
     * Builds and shows the map dialog. The user can search an address or pan the map, and on
     * accept the camera centre is written into the label chosen by hourText.
     */
    private fun showDialogPick(hourText: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_pick_coordinates)
        // Some views are looked up through the hurst module's R class and others through the app's
        // R class. Both must exist in dialog_pick_coordinates.
        val imgClose = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)
        val txtAddress = dialog.findViewById<EditText>(R.id.txtAddress)
        val btnAccept = dialog.findViewById<Button>(com.obvaria.sbt_integration.hurst.R.id.btnSave)
        mapViewActivity = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.mapView)
        val imgPin = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgSearch)
        val hourTitle = dialog.findViewById<TextView>(R.id.textView33)
        hourTitle.text = hourText
        // These are updated by the address search but never read afterwards. Accept reads the
        // camera target instead.
        var latitude = 0.0
        var longitude = 0.0

        // MapView needs its lifecycle forwarded by hand. It is created and resumed here, and
        // paused and destroyed when the dialog is dismissed.
        MapsInitializer.initialize(this)
        mapViewActivity.onCreate(dialog.onSaveInstanceState())
        mapViewActivity.onResume()
        mapViewActivity.getMapAsync(this)
        // The local copy makes sure the dismiss listener destroys this dialog's map, even after a
        // later dialog has reassigned mapViewActivity.
        val dialogMapView = mapViewActivity
        dialog.setOnDismissListener {
            dialogMapView.onPause()
            dialogMapView.onDestroy()
        }

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        imgPin.setOnClickListener {
            if (txtAddress.text.isNotEmpty()) {
                // Geocoder lookups block, so the search runs on a plain thread and hands its
                // result back to the UI thread.
                val geocoder = Geocoder(this)
                val query = txtAddress.text.toString()
                Thread {
                    val addresses = try {
                        // At most one match is requested, and only the first element is read.
                        geocoder.getFromLocationName(query, 1)
                    } catch (e: IOException) {
                        // An IOException becomes null and shows the connection toast. An empty
                        // result list moves nothing and shows no message.
                        null
                    }

                    runOnUiThread {
                        if (addresses == null) {
                            StyleableToast.Builder(this@BookingActivity)
                                .text(getString(R.string.connect_error))
                                .textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.Pink)).show()
                        } else if (addresses.isNotEmpty()) {
                            // The search only moves the camera. Accept reads the camera centre, so
                            // the user can still pan to refine the point.
                            latitude = addresses[0].latitude
                            longitude = addresses[0].longitude
                            gmap?.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                LatLng(latitude, longitude), 14f
                            ))
                        }
                    }
                }.start()
            } else {
                StyleableToast.Builder(this)
                    .text(getString(R.string.all_fields))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        }

        // Reads the current camera centre, not the pin or the searched coordinates.
        btnAccept.setOnClickListener {
            val latlng = gmap?.cameraPosition?.target

            // The choice between the two labels depends only on whether the title equals the
            // pick-up string.
            if (hourText == getString(R.string.pick_up_point_low)) {
                findViewById<TextView>(R.id.lblPickUpLatLong).text =
                    String.format("%f, %f", latlng?.latitude, latlng?.longitude)
            } else {
                findViewById<TextView>(R.id.lblPickDownLatLong).text =
                    String.format("%f, %f", latlng?.latitude, latlng?.longitude)
            }

            dialog.dismiss()
        }

        // The window attributes are read after show, once the dialog's window exists, and the
        // transparent background lets the layout draw its own edges.
        dialog.show()
        val attributes = dialog.window!!.attributes
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Stores only the first fix and then unregisters itself, so each requestLocationUpdates call
     * gives at most one update.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            currentLocation = location
            locManager?.removeUpdates(this)
        }

        // Status and provider changes are not acted on, so turning off the provider just means no
        // fix arrives.
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {
        }
    }

    /**
     * The item-selected listener is set before the adapter. The first selection reported for
     * position 0 then hides the to fields.
     */
    private fun setupSpinner() {
        val adapter: ArrayAdapter<String> =
            ArrayAdapter(this, R.layout.item_student_bus, R.id.lblTextSpinner, array)
        adapter.setDropDownViewResource(R.layout.item_student_bus)
        findViewById<Spinner>(R.id.spnSelectType).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    pos: Int,
                    l: Long
                ) {
                    // Hiding does not clear the to fields. Their text is not sent while position 0
                    // is selected.
                    if (pos == 0) {
                        findViewById<TextView>(R.id.lblDateTo).visibility = View.GONE
                        findViewById<TextView>(R.id.txtDateTo).visibility = View.GONE
                        findViewById<TextView>(R.id.txtHourTo).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.lblDateTo).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.txtDateTo).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.txtHourTo).visibility = View.VISIBLE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }

        findViewById<Spinner>(R.id.spnSelectType).adapter = adapter
    }

    /**
     * The list is built only after facilities load, and each row's checkbox keeps
     * facilitiesSelected in step with the user's choices.
     */
    private fun setupFacilities() {
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyFacilities).layoutManager = layoutManager

        // If buildApiClient returns null, the fetch is skipped and no facilities are shown.
        val api = buildApiClient(this)
        api?.getFacilities()?.enqueue(object: Callback<ArrayList<Facility>>{
            override fun onResponse(
                call: Call<ArrayList<Facility>>,
                response: Response<ArrayList<Facility>>
            ) {
                if(response.isSuccessful){
                    // The response body replaces the list that the adapter indexes by position.
                    facilities = response.body()!!

                    mAdapter = object : RecyclerAdapter<ViewHolderImpl>(
                        facilities,
                        R.layout.item_option_note,
                        ViewHolderImpl::class.java
                    ) {
                        // Rows are recycled, so the old listener is cleared before the checked
                        // state is restored. Otherwise setting isChecked would fire the old
                        // listener and toggle the wrong facility's id.
                        override fun onBindViewHolder(holder: ViewHolderImpl, position: Int) {
                            holder.chkOption.text = facilities[position].name
                            holder.chkOption.setOnCheckedChangeListener(null)
                            holder.chkOption.isChecked =
                                facilitiesSelected.contains(facilities[position].idFacility)
                            // Toggles the facility id in the selected list on every check change
                            holder.chkOption.setOnCheckedChangeListener { buttonView, isChecked ->
                                if(facilitiesSelected.contains(facilities[position].idFacility)){
                                    // Called with an Int element, so the id is removed by value,
                                    // not by index.
                                    facilitiesSelected.remove(facilities[position].idFacility)
                                } else{
                                    facilitiesSelected.add(facilities[position].idFacility)
                                }
                            }
                        }
                    }
                    findViewById<RecyclerView>(R.id.recyFacilities).adapter = mAdapter
                }
            }

            // A failed fetch is ignored. The list stays empty and the request sends no facilities.
            override fun onFailure(call: Call<ArrayList<Facility>>, t: Throwable) {
            }

        })
    }
}
