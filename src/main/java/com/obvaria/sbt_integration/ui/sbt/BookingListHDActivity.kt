/*
 * Fetches the signed-in user's HD bookings from the API, lists them, and lets the user increase,
 * reduce or cancel an eligible booking. getBookings loads the list into allBookings and calls
 * drawBookings, which sets a fresh adapter over it. Each row's action button passes its position
 * to onClickActionButton. That leads either to the cancel confirm dialog and cancelBooking, or to
 * the day-picker popup, then the confirm popup and the increase or reduce request. Every dialog
 * reads its booking from allBookings by that row index. A successful change calls getBookings
 * again, which replaces the list and redraws it. A "Both" booking keeps its second (PM) leg in
 * subException as a Gson map, and every step reads that leg by key.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.BookingListHD
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.google.gson.internal.LinkedTreeMap
import es.alesagal.recycleradapter.RecyclerAdapter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Activity for HD Bookings *
 * What does this activity do?
 * 1. Display current HD bookings.
 * 2. Allow to increase, or reduce, or cancel the booking.
 */

class BookingListHDActivity : AppCompatActivity() {
    /**
     * Replaced as a whole by each successful fetch. Row positions and dialog indexes all point
     * into this list, so it must not change between a row being drawn and its dialogs reading from
     * it.
     */
    var allBookings = ArrayList<BookingListHD>()
    /**
     * Used both to parse the booking's dateStart and dateEnd strings and to format today's date,
     * so those strings must follow this day/month/year pattern or parse() throws.
     */
    var dateFormatterPretty = SimpleDateFormat("dd/MM/yyyy")

    // -------------------------------- ANDROID FUNCTIONS ---------------------------------
    // ------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)  // Create Screen from XML
        setContentView(R.layout.activity_booking_list_hdactivity)

        // Init resources //
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }
        // The layout manager and divider are installed once here, and drawBookings only swaps the
        // adapter. The list stays empty until the request started by getBookings returns.
        setupRecycler()
        getBookings()
    }


    // --------------------------------- ACTIVITY FUNCTIONS --------------------------------
    // ------------------------------------------------------------------------------------
    private fun setupRecycler() {
        findViewById<RecyclerView>(R.id.recyBookingListHD).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyBookingListHD).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    // START API CALL //
    fun getBookings(){
        // The spinner is shown before the request and hidden in both callbacks. If buildApiClient
        // returns null, the safe call skips the whole request.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        val apiService = buildApiClient(this)?.getBookingListHD()
        apiService?.enqueue(object: Callback<ArrayList<BookingListHD>> {
            override fun onResponse(call: Call<ArrayList<BookingListHD>>, response: Response<ArrayList<BookingListHD>>) {
                if (response.isSuccessful){
                    // Only a successful response replaces the list and redraws it. A non-success
                    // response keeps the previous list on screen and only hides the spinner.
                    allBookings = response.body()!!
                    drawBookings()
                }
                // Runs after both the success and the non-success branch.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

            override fun onFailure(call: Call<ArrayList<BookingListHD>>, t: Throwable) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                // Network or parse failure: the list is left as it was and only a toast is shown.
                showFailToast(this@BookingListHDActivity, getString(R.string.connect_error))
            }

        })
    }
    // END API CALL //

    // Activity Draw bookings
    private fun drawBookings() {
        // If there are not bookings -> Show empty list message.
        if (allBookings.isEmpty()) {
            // The empty label is toggled, but the adapter below is still set, so an empty list
            // simply shows no rows.
            findViewById<TextView>(R.id.lblEmptyList).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.lblEmptyList).visibility = View.GONE
        }

        // Draw all bookings in recycler screen
        findViewById<RecyclerView>(R.id.recyBookingListHD).adapter = object : RecyclerAdapter<ViewHolderImpl>(allBookings, R.layout.item_booking_list_hd, ViewHolderImpl::class.java) {
            override fun onBindViewHolder(holder: ViewHolderImpl, position: Int) {
                // position is an index into allBookings, the same list the adapter was given.
                val oneBooking = allBookings[position]

                // Set Type literal
                val literalType = when (oneBooking.durationBooking){
                    1-> "Regular"
                    2-> "Ad-Hoc"
                    3-> "Walk-up"
                    else -> ""
                }

                // Set literal for dates
                val literalDates = if (oneBooking.dateStart == oneBooking.dateEnd){
                    oneBooking.dateStart
                } else {
                    String.format("%s - %s", oneBooking.dateStart, oneBooking.dateEnd)
                }

                // Assign->
                holder.lblName.text = oneBooking.name
                // Capitalises only the first letter. An empty status stays empty, and the
                // action-button check below treats an empty status as active.
                holder.lblStatus.text = oneBooking.statusBooking.replaceFirstChar { it.uppercase() }
                holder.lblTypeAndDates.text = String.format("%s - %s", literalType, literalDates)
                // Four lines, each ending with the platform line separator from %n: route, pick-up
                // stop, drop-off stop and weekdays of the main (AM) leg.
                holder.lblInfoAM.text = (
                        String.format("%s%n", oneBooking.route) +
                        String.format("Stop UP: %s%n", oneBooking.stopUp) +
                        String.format("Stop DOWN: %s%n", oneBooking.stopDown) +
                        String.format("%s%n", oneBooking.weekdays)
                )

                // FOR "Both" Bookings//
                if (oneBooking.typeBooking == "Both") {
                    // For "Both" bookings the second leg comes through as an untyped Gson map, so
                    // its fields are read by string key rather than through BookingListHD
                    // properties.
                    val secondBooking = oneBooking.subException as LinkedTreeMap<*,*>
                    holder.lblInfoPM.text = (
                            String.format("%s%n", secondBooking["route"]) +
                            String.format("Stop UP: %s%n", secondBooking["stopUp"]) +
                            String.format("Stop DOWN: %s%n", secondBooking["stopDown"]) +
                            String.format("%s%n", secondBooking["weekdays"])
                    )
                    // Visibility is set in both branches because holders are recycled. A holder
                    // last used for a "Both" row would otherwise keep showing its PM text.
                    holder.lblInfoPM.visibility = View.VISIBLE
                } else {
                    holder.lblInfoPM.visibility = View.GONE
                }

                // Set listener and visibility to Action button.
                holder.btnAction.setOnClickListener {
                    // The listener captures the position at bind time, and the action menu uses it
                    // as the index into allBookings.
                    onClickActionButton(position)
                }

                // If its Regular booking and has active status (Empty String == Active) and has started but not ended yet -> Show action button.
                if (
                        (oneBooking.durationBooking == 1 && oneBooking.statusBooking == "") &&
                        dateFormatterPretty.parse(dateFormatterPretty.format(Date())) <= dateFormatterPretty.parse(oneBooking.dateEnd) &&
                        Date() >= dateFormatterPretty.parse(oneBooking.dateStart)
                    ) {
                    // Reached only for a Regular booking (code 1) with an empty status whose end
                    // date is today or later and whose start is at or before now. Today is
                    // formatted then re-parsed so the end-date check compares dates without time
                    // of day.
                    holder.btnAction.visibility = View.VISIBLE
                } else {
                    // Hidden explicitly for the same recycling reason as the PM label.
                    holder.btnAction.visibility = View.GONE
                }
            }
        }
    }

    // If the button is clicked show all the options
    fun onClickActionButton(index: Int) {
        // The item index picked in the list maps to these labels: 0 increase, 1 reduce, 2 cancel.
        // "Close" (3) has no branch, and picking it only lets the list dialog dismiss itself.
        val options = arrayOf("Increase booking", "Reduce booking", "Cancel booking", "Close")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.would_like_you)
            .setItems(options) { dialog, which ->
                when (which) {
                    0 -> {
                        openIncreaseReduceBookingPopup("increase", index)
                    }
                    1 -> {
                        openIncreaseReduceBookingPopup("reduce", index)
                    }
                    2 -> {
                        // Passes the button labels for the cancel confirmation together with the
                        // row index.
                        confirmCancelPopup("Yes", "No", index)
                    }
                }
            }
        builder.create()
        // show() builds and displays the dialog from the builder's settings.
        builder.show()
    }
    // On click cancel, open confirmation popup
    private fun confirmCancelPopup(leftButtonText: String, rightButtonText: String, indexBookingCancel: Int) {
        // A plain Dialog with no title bar hosts the shared two-button confirm layout. Its views
        // are looked up from the dialog, not the activity.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_confirm_2buttons)

        val imgClose: ImageView = dialog.findViewById(R.id.imgClose)
        val lblText: TextView = dialog.findViewById(R.id.lblText)
        val btnLeft: Button = dialog.findViewById(R.id.btnLeft)
        val btnRight: Button = dialog.findViewById(R.id.btnRight)

        // Assign text ->
        lblText.text = "I confirm I have read and understood the coach service Terms & Conditions and Code of Conduct. A notice period of one full half-term is required for all cancellations. Any fare adjustment for this ticket will appear on your next school invoice."
        btnLeft.text = leftButtonText
        btnRight.text = rightButtonText
        // The left (confirm) button starts the cancel request and closes the dialog at once,
        // without waiting for the reply. The outcome arrives later as a toast.
        btnLeft.setOnClickListener {
            cancelBooking(indexBookingCancel)
            dialog.dismiss()
        }
        btnRight.setOnClickListener { dialog.dismiss() }
        imgClose.setOnClickListener { dialog.dismiss() }


        // finally show the dialog
        dialog.show()
        // Sizing and the transparent background are applied to the dialog's window after show().
        // The transparent background lets the layout's own background be the visible shape, at
        // full width and content height.
        dialog.window!!.attributes.width = ConstraintLayout.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    // START API CALL //
    // Main process to cancel booking
    private fun cancelBooking(index: Int) {
        // Add params
        val params: MutableMap<String, String> = HashMap()
        // The main leg's id comes from the typed model and is sent as text.
        params["idBooking1"] = allBookings[index].idBooking.toString()
        if (allBookings[index].typeBooking == "Both"){
            val secondBooking = allBookings[index].subException as LinkedTreeMap<*,*>
            // The second id is read from the Gson map. Gson's default maps hold JSON numbers as
            // Double, so this sends the map value's string form, for example "42.0" for 42. The
            // increase/reduce path converts to Int instead.
            params["idBooking2"] = secondBooking["idBooking"].toString()
        }

        // API Call execute
        val apiService = buildApiClient(this@BookingListHDActivity)?.cancelBookingHD(params)
        apiService?.enqueue(object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>,response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    showSuccessToast(this@BookingListHDActivity, getString(R.string.cancel_booking_hd_ok))
                    // On success the list is fetched again, so the cancelled booking's row is
                    // redrawn with whatever the server now returns.
                    getBookings()
                } else if (response.code() == 410) { // Error by backend
                    showFailToast(this@BookingListHDActivity, getString(R.string.no_next_school_calendar_hd))
                } else  if (response.code() == 411){
                    showFailToast(this@BookingListHDActivity, getString(R.string.booking_finish_before_date_hd))
                } else {
                    showFailToast(this@BookingListHDActivity, "The booking could not be cancelled. Please try again.")
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@BookingListHDActivity, getString(R.string.connect_error))
            }
        })
    }
    // END API CALL //
    // On click increase o reduce -> Open this popup to select days.
    private fun openIncreaseReduceBookingPopup(mode: String, indexBooking: Int) {
        // Prepare dialog popup //
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The popup layout holds two rows of Monday–Friday checkboxes: the first row for the main
        // leg and the second (clWeekDays2) for the PM leg.
        dialog.setContentView(R.layout.dialog_increase_reduce_booking_hd)

        // Find popup resources...
        val imgClosePopup = dialog.findViewById<ImageView>(R.id.imgClosePopup)
        val lblTitlePopup = dialog.findViewById<TextView>(R.id.lblTitlePopup)
        val lblWeekdays1 = dialog.findViewById<TextView>(R.id.lblWeekdays1)
        val chkMonday = dialog.findViewById<CheckBox>(R.id.chkMonday)
        val chkTuesday = dialog.findViewById<CheckBox>(R.id.chkTuesday)
        val chkWednesday = dialog.findViewById<CheckBox>(R.id.chkWednesday)
        val chkThursday = dialog.findViewById<CheckBox>(R.id.chkThursday)
        val chkFriday = dialog.findViewById<CheckBox>(R.id.chkFriday)
        val clWeekDays2 = dialog.findViewById<ConstraintLayout>(R.id.clWeekDays2)
        val chkMondayPM = dialog.findViewById<CheckBox>(R.id.chkMondayPM)
        val chkTuesdayPM = dialog.findViewById<CheckBox>(R.id.chkTuesdayPM)
        val chkWednesdayPM = dialog.findViewById<CheckBox>(R.id.chkWednesdayPM)
        val chkThursdayPM = dialog.findViewById<CheckBox>(R.id.chkThursdayPM)
        val chkFridayPM = dialog.findViewById<CheckBox>(R.id.chkFridayPM)
        val btnSave = dialog.findViewById<Button>(R.id.btnSave)

        // Some variables
        val typeBooking = allBookings[indexBooking].typeBooking
        val idBooking1 = allBookings[indexBooking].idBooking
        // -1 marks "no second leg". openConfirmPopupIncreaseReduce checks this value to decide
        // whether to send idBooking2 and weekdays2.
        var idBooking2 = -1
        val weekdays1 = allBookings[indexBooking].weekdays
        var weekdays2 = ""
        if (allBookings[indexBooking].typeBooking == "Both"){
            val booking2 = allBookings[indexBooking].subException as LinkedTreeMap<*,*>
            // Converts the Gson number to an Int through its text form, for example "42.0" → 42.0
            // → 42.
            idBooking2 = booking2["idBooking"].toString().toDouble().toInt()
            weekdays2 = booking2["weekdays"].toString()
        }

        // Splits on bare commas with no trimming, so each entry must be exactly a lowercase day
        // name to tick a box. An empty weekdays string still yields one empty entry.
        val arrayWeekDays1 = weekdays1.split(",").toTypedArray()
        var arrayWeekDays2 = arrayOf<String>()
        // Placeholder only; it is always overwritten by the count below before the save button can
        // be pressed.
        var countCurrentDaysFromData = -1
        var textDaysAMFinal = ""
        var textDaysPMFinal = ""



        // Change title depends if is Increase or Reduce
        if (mode == "increase"){
            lblTitlePopup.text = "Increase Booking"
        } else {
            lblTitlePopup.text = "Reduce Booking"
        }

        // Check week days // (AM)
        arrayWeekDays1.forEach {
            // Entries that match no day name tick nothing, but they still count in
            // arrayWeekDays1.size below.
            when(it) {
                "monday" -> chkMonday.isChecked = true
                "tuesday" -> chkTuesday.isChecked = true
                "wednesday" -> chkWednesday.isChecked = true
                "thursday" -> chkThursday.isChecked = true
                "friday" -> chkFriday.isChecked = true
            }
        }

        // Case if booking 2 → 'Both'
        if (typeBooking == "Both"){
            // Check week days 2 // (PM)
            arrayWeekDays2 = weekdays2.split(",").toTypedArray()
            arrayWeekDays2.forEach {
                when(it) {
                    "monday" -> chkMondayPM.isChecked = true
                    "tuesday" -> chkTuesdayPM.isChecked = true
                    "wednesday" -> chkWednesdayPM.isChecked = true
                    "thursday" -> chkThursdayPM.isChecked = true
                    "friday" -> chkFridayPM.isChecked = true
                }
            }
        }

        // Count current days selected
        countCurrentDaysFromData = if (typeBooking == "Both") {
            // The stored day count, for example "monday,wednesday" on the AM leg plus "friday" on
            // the PM leg gives 3. It is fixed when the popup opens and later compared with the
            // ticked boxes.
            arrayWeekDays1.size + arrayWeekDays2.size
        } else {
            arrayWeekDays1.size
        }

        // If booking only by AM -> Adjust UI and assign title like 'Week Days'
        if (typeBooking != "Both"){
            // Single-leg bookings hide the PM row, and the first row is relabelled as the only set
            // of week days.
            clWeekDays2.visibility = View.GONE
            lblWeekdays1.text = "WEEK DAYS"
        }

        // Close and save buttons
        imgClosePopup.setOnClickListener { dialog.dismiss() }
        btnSave.setOnClickListener {
            // Take all days selected from view //
            textDaysAMFinal = processTextDaysAM(dialog)
            textDaysPMFinal = processTextDaysPM(dialog)

            // How many days selected from view
            val countCurrentDaysFromView = countButtonsActive(dialog, typeBooking)

            // Validations //
            // At least you need to select one day... -> Please select a day
            if (countCurrentDaysFromView <= 0) {
                showFailToast(this@BookingListHDActivity, "You must select at least one day")
                return@setOnClickListener
            }

            // Increase mode: more days than currently booked must be selected
            if (mode == "increase") {
                // Only the number of days is compared, and it must go up strictly. With 3 days
                // stored, ticking 3 is rejected and ticking 4 passes, even if the 3 ticked are
                // different days.
                if (mode == "increase" && countCurrentDaysFromView <= countCurrentDaysFromData) {
                    showFailToast(
                        this@BookingListHDActivity,
                        "To increase the booking you must select additional days to those you currently have."
                    )
                    return@setOnClickListener
                }
            }

            // Reduce mode: fewer days than currently booked must be selected
            if (mode == "reduce") {
                // The mirror rule for reduce: with 3 days stored, only 2 or fewer ticked boxes
                // pass.
                if (mode == "reduce" && countCurrentDaysFromView >= countCurrentDaysFromData) {
                    showFailToast(
                        this@BookingListHDActivity,
                        "To reduce the booking you must select less days than those you currently have."
                    )
                    return@setOnClickListener
                }
            }

            // Open again another dialog to confirm
            openConfirmPopupIncreaseReduce(mode, idBooking1, idBooking2, textDaysAMFinal, textDaysPMFinal)
            // The ids and day strings are passed by value to the confirm popup, and this popup
            // then closes. No request has been made at this point.
            dialog.dismiss()
        }

        // Show dialog
        dialog.show()
        dialog.window!!.attributes.width = ConstraintLayout.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
        // Same window sizing and transparent background as in the cancel confirmation.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Selected days as comma-separated day names (e.g. "monday,tuesday") in String (AM)
     */
    private fun processTextDaysAM(dialog: Dialog): String{
        // The checkboxes are looked up again by id, so this only works on a dialog inflated from
        // the increase/reduce layout.
        val chkMonday: CheckBox = dialog.findViewById(R.id.chkMonday)
        val chkTuesday: CheckBox = dialog.findViewById(R.id.chkTuesday)
        val chkWednesday: CheckBox = dialog.findViewById(R.id.chkWednesday)
        val chkThursday: CheckBox = dialog.findViewById(R.id.chkThursday)
        val chkFriday: CheckBox = dialog.findViewById(R.id.chkFriday)

        // Days are appended in fixed Monday→Friday order with commas only between them. Tuesday
        // and Thursday ticked gives "tuesday,thursday"; nothing ticked gives "".
        var textDays = ""
        if (chkMonday.isChecked) {
            textDays = "monday"
        }
        if (chkTuesday.isChecked) {
            if (textDays == "") {
                textDays = "tuesday"
            } else {
                textDays += ",tuesday"
            }
        }
        if (chkWednesday.isChecked) {
            if (textDays == "") {
                textDays = "wednesday"
            } else {
                textDays += ",wednesday"
            }
        }
        if (chkThursday.isChecked) {
            if (textDays == "") {
                textDays = "thursday"
            } else {
                textDays += ",thursday"
            }
        }
        if (chkFriday.isChecked) {
            if (textDays == "") {
                textDays = "friday"
            } else {
                textDays += ",friday"
            }
        }
        return textDays
    }

    /**
     * Selected days as comma-separated day names (e.g. "monday,tuesday") in String (PM)
     */
    private fun processTextDaysPM(dialog: Dialog): String {
        // Same building rule as processTextDaysAM, applied to the PM row of checkboxes.
        val chkMondayPM: CheckBox = dialog.findViewById(R.id.chkMondayPM)
        val chkTuesdayPM: CheckBox = dialog.findViewById(R.id.chkTuesdayPM)
        val chkWednesdayPM: CheckBox = dialog.findViewById(R.id.chkWednesdayPM)
        val chkThursdayPM: CheckBox = dialog.findViewById(R.id.chkThursdayPM)
        val chkFridayPM: CheckBox = dialog.findViewById(R.id.chkFridayPM)

        var textDays = ""
        if (chkMondayPM.isChecked) {
            textDays = "monday"
        }
        if (chkTuesdayPM.isChecked) {
            if (textDays == "") {
                textDays = "tuesday"
            } else {
                textDays += ",tuesday"
            }
        }
        if (chkWednesdayPM.isChecked) {
            if (textDays == "") {
                textDays = "wednesday"
            } else {
                textDays += ",wednesday"
            }
        }
        if (chkThursdayPM.isChecked) {
            if (textDays == "") {
                textDays = "thursday"
            } else {
                textDays += ",thursday"
            }
        }
        if (chkFridayPM.isChecked) {
            if (textDays == "") {
                textDays = "friday"
            } else {
                textDays += ",friday"
            }
        }
        return textDays
    }

    /**
     * Count how many buttons are active by both sides in order to validate them later.
     */
    private fun countButtonsActive(dialog: Dialog, typeBooking: String): Int {
        // AM boxes always count. PM boxes count only when typeBooking is "Both", which matches how
        // countCurrentDaysFromData was worked out.
        var countButtonsActive = 0
        val chkMonday: CheckBox = dialog.findViewById(R.id.chkMonday)
        val chkTuesday: CheckBox = dialog.findViewById(R.id.chkTuesday)
        val chkWednesday: CheckBox = dialog.findViewById(R.id.chkWednesday)
        val chkThursday: CheckBox = dialog.findViewById(R.id.chkThursday)
        val chkFriday: CheckBox = dialog.findViewById(R.id.chkFriday)
        val chkMondayPM: CheckBox = dialog.findViewById(R.id.chkMondayPM)
        val chkTuesdayPM: CheckBox = dialog.findViewById(R.id.chkTuesdayPM)
        val chkWednesdayPM: CheckBox = dialog.findViewById(R.id.chkWednesdayPM)
        val chkThursdayPM: CheckBox = dialog.findViewById(R.id.chkThursdayPM)
        val chkFridayPM: CheckBox = dialog.findViewById(R.id.chkFridayPM)

        // AM
        if (chkMonday.isChecked){countButtonsActive += 1}
        if (chkTuesday.isChecked){countButtonsActive += 1}
        if (chkWednesday.isChecked){countButtonsActive += 1}
        if (chkThursday.isChecked){countButtonsActive += 1}
        if (chkFriday.isChecked){countButtonsActive += 1}
        // PM
        if(typeBooking == "Both") {
            if (chkMondayPM.isChecked){countButtonsActive += 1}
            if (chkTuesdayPM.isChecked){countButtonsActive += 1}
            if (chkWednesdayPM.isChecked){countButtonsActive += 1}
            if (chkThursdayPM.isChecked){countButtonsActive += 1}
            if (chkFridayPM.isChecked){countButtonsActive += 1}
        }
        return countButtonsActive
    }

    // Open again a new dialog to confirm increase or reduce booking days.
    private fun openConfirmPopupIncreaseReduce(mode: String, idBooking1: Int, idBooking2: Int, weekDays1: String, weekDays2: String) {
        // Reuses the two-button confirm layout. Only the message text and button labels differ
        // between increase and reduce.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_confirm_2buttons)

        val imgClose: ImageView = dialog.findViewById(R.id.imgClose)
        val lblText: TextView = dialog.findViewById(R.id.lblText)
        val btnLeft: Button = dialog.findViewById(R.id.btnLeft)
        val btnRight: Button = dialog.findViewById(R.id.btnRight)

        // Set message depends the booking case.
        if (mode == "increase"){
            // The reduce message adds the half-term notice sentence; the increase message leaves
            // it out.
            lblText.text = "I confirm I have read and understood the coach service Terms & Conditions and Code of Conduct. Any fare adjustment for this ticket will appear on your next school invoice."
        } else {
            lblText.text = "I confirm I have read and understood the coach service Terms & Conditions and Code of Conduct. A notice period of one full half-term is required for this change. Any fare adjustment for this ticket will appear on your next school invoice."
        }
        btnLeft.text = "Ok"
        btnRight.text = "Cancel"
        btnLeft.setOnClickListener {
            // START API CALL //
            // Add params
            val params: MutableMap<String, String> = HashMap()
            // idBooking1 and weekdays1 are always sent. The second pair is added only when a PM
            // leg was found in the popup.
            params["idBooking1"] = idBooking1.toString()
            params["weekdays1"] = weekDays1
            if (idBooking2 != -1) {
                params["idBooking2"] = idBooking2.toString()
                params["weekdays2"] = weekDays2
            }

            // API Call execute
            val apiService = if (mode == "increase") { // Check API if increase booking
                buildApiClient(this@BookingListHDActivity)?.increaseBookingHD(params)
            } else { // Check API if reduce booking
                buildApiClient(this@BookingListHDActivity)?.reduceBookingHD(params)
            }
            apiService?.enqueue(object: Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>,response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        if (mode == "increase") {
                            showSuccessToast(this@BookingListHDActivity, "Booking increased successfully")
                        } else {
                            showSuccessToast(this@BookingListHDActivity, "Booking reduced successfully")
                        }
                        // A successful change reloads the list so the row shows the server's
                        // updated days.
                        getBookings()
                    } else if (response.code() == 410) { // Error by backend
                        showFailToast(this@BookingListHDActivity, "There is no space on the route or the next school calendar is still not set. Please contact the school.")
                    } else  if (response.code() == 411){ // Error by backend
                        showFailToast(this@BookingListHDActivity, "The booking ends before this action can become effective.")
                    } else {
                        showFailToast(this@BookingListHDActivity, "The booking could not be updated. Please try again.")
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@BookingListHDActivity, getString(R.string.connect_error))
                }
            })
            // END API CALL //

            dialog.dismiss()
        }
        // The right button and the close icon only dismiss the dialog; no request is sent.
        btnRight.setOnClickListener { dialog.dismiss() }
        imgClose.setOnClickListener { dialog.dismiss() }


        // Show dialog
        dialog.show()
        dialog.window!!.attributes.width = ConstraintLayout.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    // END POPUP //

    // -------------------------------------- VIEW HOLDER ----------------------------------------
    // -------------------------------------------------------------------------------------------
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each row view is looked up once when the holder is created, then reused by every
         * onBindViewHolder call for that holder.
         */
        val lblName: TextView = view.findViewById(R.id.lblName)
        val lblStatus: TextView = view.findViewById(R.id.lblStatus)
        val lblTypeAndDates: TextView = view.findViewById(R.id.lblTypeAndDates)
        val lblInfoAM: TextView = view.findViewById(R.id.lblInfoAM)
        val lblInfoPM: TextView = view.findViewById(R.id.lblInfoPM)
        val btnAction: Button = view.findViewById(R.id.btnAction)
    }
}
