/*
 * Shows the user's VTC bookings in a vertical list and lets each booking be cancelled or added to
 * the phone's calendar. onCreate builds an adapter over allBookings before downloadBookings runs,
 * because the download first calls notifyDataSetChanged on that adapter. When the server answers,
 * allBookings is replaced and drawBookings builds a fresh adapter over the new list. A successful
 * cancel starts another download. The calendar button asks for calendar permissions through Dexter
 * and then calls addToCalendar, which inserts an event into the primary calendar through the
 * ContentResolver.
 */
package com.obvaria.sbt_integration.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.provider.CalendarContract
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.BookingVTC
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import es.alesagal.recycleradapter.RecyclerAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyBookingsActivity : AppCompatActivity() {


    /**
     * Replaced by every drawBookings call. It must be set before downloadBookings touches it,
     * which is why onCreate calls drawBookings first.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>

    /**
     * Parses the date strings the server sends in dateFrom and dateTo. simplePretty then shows
     * them as day/month/year with hours and minutes, dropping the seconds.
     */
    val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    val simplePretty = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())


    /**
     * Lista delle prenotazioni scaricate dal server
     */
    var allBookings = arrayListOf<BookingVTC>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bookings)

        // Wires the close button.
        clicks()
        findViewById<RecyclerView>(R.id.recyBookings).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)


        /**
         * drawBookings() disegna il Recycler View
         * downloadBookings() scarica a runtime la lista delle prenotazioni
         */
        drawBookings()
        downloadBookings()
    }


    /**
     * Shows the progress bar and empties the list first, so old rows disappear while the request
     * is running.
     */
    fun downloadBookings() {
        findViewById<ProgressBar>(R.id.progressBar).isVisible = true
        allBookings.clear()
        // Calls the adapter created in onCreate or by the last drawBookings call. It would throw
        // if mAdapter had never been set.
        mAdapter.notifyDataSetChanged()
        // buildApiClient can return null. In that case no request is sent and neither callback
        // runs.
        val call = buildApiClient(this)?.getVtcBookings()
        call?.enqueue(object : Callback<ArrayList<BookingVTC>> {
            override fun onResponse(call: Call<ArrayList<BookingVTC>>, response: Response<ArrayList<BookingVTC>>) {
                findViewById<ProgressBar>(R.id.progressBar).isGone = true
                if (response.isSuccessful) {
                    // This assigns a new list object, but the current adapter still holds the old,
                    // cleared one. That is why drawBookings has to build a new adapter afterwards.
                    // If the response is not successful, the list stays empty and the empty label
                    // keeps its previous state.
                    allBookings = response.body()!!
                    findViewById<TextView>(R.id.lblEmptyBookings).isGone = allBookings.isNotEmpty()
                    drawBookings()
                }
            }

            override fun onFailure(call: Call<ArrayList<BookingVTC>>, t: Throwable) {
                showFailToast(this@MyBookingsActivity, getString(R.string.connect_error))
                findViewById<ProgressBar>(R.id.progressBar).isGone = true
            }
        })
    }

    private fun drawBookings() {
        // The adapter is given the current allBookings list. Its binding code also reads
        // allBookings by position, so rows and data stay in step only while this list is the one
        // the adapter holds.
        mAdapter = object : RecyclerAdapter<ViewHolderImpl>(
                allBookings,
                R.layout.item_bookingvtc,
                ViewHolderImpl::class.java
        ) {
            @SuppressLint("SetTextI18n")
            override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                // Cancelled bookings cannot be cancelled again, so their button is hidden.
                viewHolder.btnCancel.isVisible = allBookings[position].status != "cancelled"
                viewHolder.lblFrom.text = allBookings[position].addressFrom
                viewHolder.lblTo.text = allBookings[position].addressTo
                // Shows the range as start and end joined by a dash. If a date string does not
                // match simpleDB's pattern, parse throws.
                viewHolder.lblDate.text = simplePretty.format(simpleDB.parse(allBookings[position].dateFrom)) +  " - " + simplePretty.format(simpleDB.parse(allBookings[position].dateTo))
                // A pound symbol puts the sign before the price; any other symbol puts the euro
                // sign after it. For example, a price of 12.5 shows as "£12.50" or "12.50 €".
                // String.format uses the default locale, so the decimal separator can be a comma.
                if(allBookings[position].symbol == "£"){
                    viewHolder.lblPrice.text = String.format("£%.2f",allBookings[position].price)
                }else
                {
                    viewHolder.lblPrice.text = String.format("%.2f €",allBookings[position].price)
                }

                // Only these three status values set the label's text and colour.
                when (allBookings[position].status) {
                    "accepted" -> {
                        viewHolder.lblStatus.setTextColor(Color.parseColor("#34C759"))
                        viewHolder.lblStatus.text = getString(R.string.accepted_vtc)
                    }
                    "pending" -> {
                        viewHolder.lblStatus.setTextColor(Color.parseColor("#FF9500"))
                        viewHolder.lblStatus.text = getString(R.string.pending_low)
                    }
                    "cancelled" -> {
                        viewHolder.lblStatus.setTextColor(Color.parseColor("#CC0000"))
                        viewHolder.lblStatus.text = getString(R.string.cancelled)
                    }
                }

                // The listener keeps the position from bind time and sends that booking's
                // idVtcBooking to the cancel endpoint.
                viewHolder.btnCancel.setOnClickListener {
                    findViewById<ProgressBar>(R.id.progressBar).isVisible = true
                    val call = buildApiClient(this@MyBookingsActivity)?.cancelVtcBooking(allBookings[position].idVtcBooking)
                    call?.enqueue(object : Callback<ResponseBody>{
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            findViewById<ProgressBar>(R.id.progressBar).isGone = true
                            if(response.isSuccessful){
                                showSuccessToast(this@MyBookingsActivity, getString(R.string.booking_cancelled))
                                // Reloads the whole list from the server, so the cancelled row
                                // shows its new status and its button is hidden.
                                downloadBookings()
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            showFailToast(this@MyBookingsActivity, getString(R.string.connect_error))
                            findViewById<ProgressBar>(R.id.progressBar).isGone = true
                        }
                    })
                }

                viewHolder.imgAddCalendar.setOnClickListener {
                    // READ_CALENDAR (to find the calendar) and WRITE_CALENDAR are runtime
                    // permissions. The event is added only when both are granted, and denial does
                    // nothing.
                    Dexter.withActivity(this@MyBookingsActivity)
                            .withPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
                            .withListener(object : MultiplePermissionsListener {
                                // The booking's dates are parsed only after both permissions are
                                // granted. A partial grant does nothing.
                                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                                    if (report?.areAllPermissionsGranted() == true) {
                                        val startDate = simpleDB.parse(allBookings[position].dateFrom)
                                        val endDate = simpleDB.parse(allBookings[position].dateTo)
                                        addToCalendar(
                                                dateFrom = startDate,
                                                dateTo = endDate
                                        )
                                    }
                                }

                                override fun onPermissionRationaleShouldBeShown(
                                        permissions: MutableList<PermissionRequest>?,
                                        token: PermissionToken?
                                ) {
                                    // No explanation is shown to the user. The request simply
                                    // continues, so the system permission dialog appears again.
                                    token?.continuePermissionRequest()
                                }
                            }).check()
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyBookings).adapter = mAdapter
    }

    /**
     * Takes the booking's start and end as Date values. It stores them as absolute epoch
     * milliseconds, so the Europe/London zone string is saved with the event without shifting the
     * instant.
     */
    fun addToCalendar(dateFrom: Date, dateTo: Date) {

        /**
         * Inserisce l'evento nel calendario tramite il ContentResolver
         */
        val cr = contentResolver
        val values = ContentValues()
        values.put(CalendarContract.Events.DTSTART, dateFrom.time)
        values.put(CalendarContract.Events.DTEND, dateTo.time)
        values.put(CalendarContract.Events.TITLE, "Booking from SBT")
        values.put(CalendarContract.Events.DESCRIPTION, "")
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/London")
        // The permissions are checked again because this method is public and can be called
        // without going through the Dexter request. The event goes to the device's primary
        // calendar, and success is shown only when the calendar took it.
        if (ContextCompat.checkSelfPermission(this@MyBookingsActivity, Manifest.permission.WRITE_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this@MyBookingsActivity, Manifest.permission.READ_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED) {

            // Asks for calendars marked as primary and takes the _ID of the first row. The result
            // is null when there is no such row or the query returns no cursor.
            val calendarId = cr?.query(CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID),
                    "${CalendarContract.Calendars.IS_PRIMARY} = ?", arrayOf("1"), null)?.use { if (it.moveToFirst()) it.getLong(0) else null }
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId)
            if (calendarId != null && cr?.insert(CalendarContract.Events.CONTENT_URI, values) != null) {
                showSuccessToast(this@MyBookingsActivity, "Booking added to calendar phone")
            } else {
                showFailToast(this@MyBookingsActivity, "Error adding booking")
            }

        } else {
            // Reached when either calendar permission is missing, for example when the method is
            // called without the Dexter request.
            showFailToast(this@MyBookingsActivity, "Error adding booking")

        }
    }


    /**
     * Definizione ed implementazione della classe View Holder
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes a missing view id fail as soon as the holder is created, rather than later
         * during binding.
         */
        val lblFrom = view.findViewById<TextView>(R.id.lblFrom)!!
        val lblTo = view.findViewById<TextView>(R.id.lblTo)!!
        val lblDate = view.findViewById<TextView>(R.id.lblDate)!!
        val lblStatus = view.findViewById<TextView>(R.id.lblStatus)!!
        val lblPrice = view.findViewById<TextView>(R.id.lblPrice)!!
        val btnCancel = view.findViewById<TextView>(R.id.lblCancelBooking)!!
        val imgAddCalendar = view.findViewById<ImageView>(R.id.imgAddCalendar)!!
    }

    /**
     * Sets up the screen's fixed click handlers. It runs once from onCreate, after setContentView,
     * because it looks up views in the inflated layout.
     */
    private fun clicks() {

        /**
         * Chiude l'activity al click sull'ImageView imgClose
         */
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            // Closes the screen without a result, returning to whatever screen started it.
            finish()
        }
    }
}
