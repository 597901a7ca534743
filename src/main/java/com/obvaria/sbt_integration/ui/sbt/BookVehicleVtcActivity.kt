/*
 * Takes a vehicle booking for a vtc_user and sends it to the server. Pick-up and drop-off are
 * captured from the map centre at the moment each button is pressed. The start and end times come
 * from a chained date-then-time picker and are held as Calendar fields. sendBooking reads the
 * form, rejects missing or inconsistent values, and sends one multipart request. On success it
 * closes the screen; on an error response or connection failure it re-enables the button.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.userLogged
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Booking of a vehicle (VTC) for a vtc_user: pick-up and drop-off are set at the map centre, with
 * their addresses, the number of passengers, the start and end date and time, and observations.
 */
class BookVehicleVtcActivity : AppCompatActivity() {

    /**
     * Format the server expects for both booking times: picking 08:05 gives "... 08:05:00",
     * because seconds are always zeroed by pickDateTime.
     */
    val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    /**
     * Display format for the two date labels: the same 08:05 shows as "... 08:05", with day first.
     */
    val simplePretty = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

    /**
     * Each of these stays null until the user picks a value, and sendBooking refuses to send while
     * any of them is null.
     */
    var dateFrom: Calendar? = null
    var dateTo: Calendar? = null
    var pointUp: GeoPoint? = null
    var pointDown: GeoPoint? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_vehicle_vtc)

        // osmdroid reads this user agent from its global configuration when it requests map tiles,
        // so it is set before the map view is used.
        Configuration.getInstance().userAgentValue = "com.example.bustracker"
        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.setMultiTouchControls(true)
        mapView.setBuiltInZoomControls(false)
        mapView.controller.setZoom(15)
        // The map opens on the first school of the logged-in user, so userLogged must be set and
        // have at least one school.
        mapView.controller.setCenter(GeoPoint(userLogged!!.schools[0].latitude, userLogged!!.schools[0].longitude))

        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }

        findViewById<Button>(R.id.btnPickUp).setOnClickListener {
            // Copies the current map centre into a new point, so later panning does not move the
            // saved pick-up point.
            pointUp = GeoPoint(mapView.mapCenter.latitude, mapView.mapCenter.longitude)
            findViewById<TextView>(R.id.lblPickUp).text =
                String.format(getString(R.string.pick_up_point), pointUp!!.latitude, pointUp!!.longitude)
        }

        findViewById<Button>(R.id.btnDropOff).setOnClickListener {
            pointDown = GeoPoint(mapView.mapCenter.latitude, mapView.mapCenter.longitude)
            findViewById<TextView>(R.id.lblDropOff).text =
                String.format(getString(R.string.drop_off_point), pointDown!!.latitude, pointDown!!.longitude)
        }

        findViewById<TextView>(R.id.txtDateFrom).setOnClickListener {
            // The picker opens on the previously chosen start time, or on now when there is none.
            pickDateTime(dateFrom) { calendar ->
                dateFrom = calendar
                findViewById<TextView>(R.id.txtDateFrom).text = simplePretty.format(calendar.time)
            }
        }

        findViewById<TextView>(R.id.txtDateTo).setOnClickListener {
            // With no end time yet, the picker opens on the start time, so the user only needs to
            // adjust the hour.
            pickDateTime(dateTo ?: dateFrom) { calendar ->
                dateTo = calendar
                findViewById<TextView>(R.id.txtDateTo).text = simplePretty.format(calendar.time)
            }
        }

        findViewById<Button>(R.id.btnSend).setOnClickListener {
            sendBooking()
        }
    }

    /**
     * A date picker followed by a time picker; onPicked gets the chosen date and time.
     */
    private fun pickDateTime(current: Calendar?, onPicked: (Calendar) -> Unit) {
        // Works on a fresh Calendar, so the caller's current value is only read and never changed
        // until onPicked replaces it.
        val calendar = Calendar.getInstance()
        if (current != null) {
            calendar.time = current.time
        }
        // The time dialog is opened only from the date callback, so cancelling the date dialog
        // leaves the old value untouched.
        DatePickerDialog(this, { _, year, month, dayOfMonth ->
            calendar.set(year, month, dayOfMonth)
            TimePickerDialog(this, { _, hourOfDay, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)
                // Zeroing the seconds keeps the stored time equal to what was shown, so simpleDB
                // always sends ":00".
                calendar.set(Calendar.SECOND, 0)
                onPicked(calendar)
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).apply {
            // Setting the minimum date one second in the past keeps today selectable while
            // blocking earlier days.
            datePicker.minDate = System.currentTimeMillis() - 1000
            show()
        }
    }

    private fun sendBooking() {
        // Empty or non-numeric text becomes 0, and 0 fails the passengers check below, just like a
        // negative number.
        val passengers = findViewById<EditText>(R.id.txtPassengers).text.toString().toIntOrNull() ?: 0
        val addressFrom = findViewById<EditText>(R.id.txtAddressFrom).text.toString()
        val addressTo = findViewById<EditText>(R.id.txtAddressTo).text.toString()
        val observations = findViewById<EditText>(R.id.txtObservations).text.toString()

        if (passengers <= 0 || addressFrom.isEmpty() || addressTo.isEmpty() || pointUp == null || pointDown == null ||
            dateFrom == null || dateTo == null) {
            showFailToast(this, getString(R.string.vtc_fill_fields))
            return
        }
        // Only a strictly earlier end is rejected, so an end time equal to the start time is
        // accepted.
        if (dateTo!!.before(dateFrom)) {
            showFailToast(this, getString(R.string.end_date_cannot_earlier_start_date))
            return
        }

        // The two addresses go in the part map as plain-text parts named "addressFrom" and
        // "addressTo"; the other fields are separate parameters of requestVTCBooking.
        val fieldMap = mutableMapOf<String, RequestBody>()
        fieldMap["addressFrom"] = RequestBody.create(MediaType.parse("text/plain"), addressFrom)
        fieldMap["addressTo"] = RequestBody.create(MediaType.parse("text/plain"), addressTo)

        // The send button stays disabled until a callback runs, so a second tap cannot send a
        // duplicate booking.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<Button>(R.id.btnSend).isEnabled = false
        // Times are sent in simpleDB format and points as raw latitude/longitude doubles;
        // dateFrom, dateTo, pointUp and pointDown are all non-null here because of the check
        // above.
        buildApiClient(this)?.requestVTCBooking(
            passengers,
            RequestBody.create(MediaType.parse("text/plain"), simpleDB.format(dateFrom!!.time)),
            RequestBody.create(MediaType.parse("text/plain"), simpleDB.format(dateTo!!.time)),
            pointUp!!.latitude,
            pointUp!!.longitude,
            pointDown!!.latitude,
            pointDown!!.longitude,
            RequestBody.create(MediaType.parse("text/plain"), observations),
            fieldMap
        )?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<Button>(R.id.btnSend).isEnabled = true
                // Any non-2xx status counts as failure; the form is kept so the user can retry.
                if (response.isSuccessful) {
                    showSuccessToast(this@BookVehicleVtcActivity, getString(R.string.vtc_booking_sent))
                    finish()
                } else {
                    showFailToast(this@BookVehicleVtcActivity, getString(R.string.vtc_booking_error))
                }
            }

            // Connection or parsing failures land here; the UI is unlocked the same way as in
            // onResponse.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<Button>(R.id.btnSend).isEnabled = true
                showFailToast(this@BookVehicleVtcActivity, getString(R.string.connect_error))
            }
        })
    }
}
