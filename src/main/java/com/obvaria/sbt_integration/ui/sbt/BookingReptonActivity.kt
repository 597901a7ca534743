/*
 * Lets a user book a bus service for a student: pick the student, a route type (inbound, outbound
 * or both), weekday checkboxes, route and stop per direction, and a date range, then see a price
 * and post the booking. onCreate wires listeners and loads students; only after students arrive
 * are the route and stop spinners built and filled from a second request. Every input change
 * updates the index and day-string fields on the activity and then calls calculateAndShowPrice,
 * which gives up silently until all inputs are set and otherwise delegates to calculatePrice. The
 * Book button runs isCorrectData and, if it passes, book() turns the same fields into form
 * parameters for the booking request.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.RoutePrice
import com.obvaria.sbt_integration.ui.sbt.model.StopPrice
import com.obvaria.sbt_integration.ui.sbt.model.StudentSimple
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds all selection state in mutable fields; indexes stay -1 until the matching spinner or
 * dialog sets them, and both the price and the validation read those sentinels.
 */
class BookingReptonActivity : AppCompatActivity() {
    /**
     * Created each time showChooseDates runs, so they must not be read before the dates dialog has
     * been opened once.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    /**
     * Last value computed by calculatePrice; book() sends it as priceBookingHD, so it only
     * reflects inputs as of the last complete recalculation.
     */
    var totalPrice = 0.0
    // Holidays 2022 - 2023, not charged
    private val HOLIDAYS_TERM1 = arrayOf("2022-10-17", "2022-10-18", "2022-10-19", "2022-10-20", "2022-10-21", "2022-10-24", "2022-10-25", "2022-10-26", "2022-10-27", "2022-10-28")
    private val HOLIDAYS_TERM2 = arrayOf("2023-02-13", "2023-02-14", "2023-02-15", "2023-02-16", "2023-02-17")
    private val HOLIDAYS_TERM3 = arrayOf("2023-05-01", "2023-05-29", "2023-05-30", "2023-05-31", "2023-06-01", "2023-06-02")
    /**
     * Produces yyyy-MM-dd strings, the form used for the holiday lists, the booking fields sent to
     * the server and the date-order check in the dates dialog.
     */
    var dateFormatterBD = SimpleDateFormat("yyyy-MM-dd")
    var dateFormatterPretty = SimpleDateFormat("dd/MM/yyyy")
    /**
     * English locale makes weekday names like "Monday", which lowercased match the strings built
     * by processTextDaysAM and processTextDaysPM.
     */
    var dateFormatterDayOfWeek = SimpleDateFormat("EEEE", Locale.ENGLISH)
    var allChildren = ArrayList<StudentSimple>()
    var indexChildSelected = -1
    /**
     * Start as all six days and are only rebuilt from the checkboxes once a checkbox in that row
     * changes.
     */
    var textDaysAM = "monday,tuesday,wednesday,thursday,friday,saturday"
    var textDaysPM = "monday,tuesday,wednesday,thursday,friday,saturday"
    /**
     * Sent as durationBooking; only processOptionDuration sets it away from -1.
     */
    var optionDurationSelected = -1       // 4 = selected dates, -1 = not selected yet
    /**
     * Both stay empty until the dates dialog's Assign button stores them as yyyy-MM-dd.
     */
    var startDateBooking = ""
    var endDateBooking = ""

    // Routes
    var allRouteType = arrayOf("Inbound (AM)","Outbound (PM)","Both (AM & PM)")
    var indexRouteTypeSelected = -1
    var allRouteAM = ArrayList<RoutePrice>()
    var indexRouteAMSelected = -1
    var indexStopAMSelected = -1
    var allRoutePM = ArrayList<RoutePrice>()
    var indexRoutePMSelected = -1
    var indexStopPMSelected = -1
    /**
     * Kept as vals because the spinner adapters are built on these same list objects and are
     * refreshed by mutating them in place.
     */
    val namesRouteAM = ArrayList<String>()
    val namesStopAM = ArrayList<String>()
    val namesRoutePM = ArrayList<String>()
    val namesStopPM = ArrayList<String>()

    // Dates variables
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()

    /**
     * Order matters: listeners are wired first, the route-type spinner gets its listener before
     * setSelection(2) so the default "Both" layout and price logic run, and the student request is
     * last because its callback builds the route pickers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_repton)

        this.click()

        // For student accounts the child spinner is disabled rather than hidden; it is still
        // filled by getChildren, so its first entry becomes the selection.
        if (userLogged?.permission == "student") {
            findViewById<TextView>(R.id.lblSelectChild).text = "YOUR NAME"
            findViewById<ImageView>(R.id.imgSpinnerChild).visibility = View.INVISIBLE
            findViewById<Spinner>(R.id.spnChild).isEnabled = false
        }
        this.setupSpnRouteType()
        findViewById<Spinner>(R.id.spnRouteType).setSelection(2)
        this.getChildren()
    }



    /**
     * Registers listeners for the close and book buttons, the twelve weekday checkboxes and the
     * date-range checkbox.
     */
    private fun click() {
        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }
        // book() only runs when isCorrectData returns true, which also shows the error toast
        // otherwise.
        findViewById<Button>(R.id.btnBook).setOnClickListener { if (this.isCorrectData()) this.book() }
        // Each day box rebuilds its row's day string before repricing, since calculatePrice splits
        // that string to decide which dates count.
        findViewById<CheckBox>(R.id.chkMondayAM).setOnCheckedChangeListener  { _: CompoundButton, _: Boolean -> this.processTextDaysAM() ; this.calculateAndShowPrice()  }
        findViewById<CheckBox>(R.id.chkTuesdayAM).setOnCheckedChangeListener  { _: CompoundButton, _: Boolean -> this.processTextDaysAM() ;this.calculateAndShowPrice() }
        findViewById<CheckBox>(R.id.chkWednesdayAM).setOnCheckedChangeListener  { _: CompoundButton, _: Boolean -> this.processTextDaysAM() ;this.calculateAndShowPrice() }
        findViewById<CheckBox>(R.id.chkThursdayAM).setOnCheckedChangeListener  { _: CompoundButton, _: Boolean -> this.processTextDaysAM() ;this.calculateAndShowPrice() }
        findViewById<CheckBox>(R.id.chkFridayAM).setOnCheckedChangeListener  { _: CompoundButton, _: Boolean -> this.processTextDaysAM() ;this.calculateAndShowPrice() }
        findViewById<CheckBox>(R.id.chkSaturdayAM).setOnCheckedChangeListener { _: CompoundButton, _: Boolean -> this.processTextDaysAM() ;this.calculateAndShowPrice() }
        findViewById<CheckBox>(R.id.chkMondayPM).setOnCheckedChangeListener  { _: CompoundButton, _: Boolean -> this.processTextDaysPM() ;this.calculateAndShowPrice() }
        findViewById<CheckBox>(R.id.chkTuesdayPM).setOnCheckedChangeListener  { _: CompoundButton, _: Boolean -> this.processTextDaysPM() ;this.calculateAndShowPrice() }
        findViewById<CheckBox>(R.id.chkWednesdayPM).setOnCheckedChangeListener  { _: CompoundButton, _: Boolean -> this.processTextDaysPM() ;this.calculateAndShowPrice() }
        findViewById<CheckBox>(R.id.chkThursdayPM).setOnCheckedChangeListener  { _: CompoundButton, _: Boolean -> this.processTextDaysPM() ;this.calculateAndShowPrice() }
        findViewById<CheckBox>(R.id.chkFridayPM).setOnCheckedChangeListener  { _: CompoundButton, _: Boolean -> this.processTextDaysPM() ;this.calculateAndShowPrice() }
        findViewById<CheckBox>(R.id.chkSaturdayPM).setOnCheckedChangeListener { _: CompoundButton, _: Boolean -> this.processTextDaysPM() ;this.calculateAndShowPrice() }

        // A click listener rather than a checked-change listener, so the programmatic isChecked
        // writes in resetOptionDuration and processOptionDuration do not fire it again.
        findViewById<CheckBox>(R.id.chSelectDates).setOnClickListener { processOptionDuration() }
    }

    /**
     * Fetches the student list; on success it stores it, fills the child spinner and only then
     * builds the route and stop pickers, so routes are never loaded if this request fails.
     */
    private fun getChildren() {
        buildApiClient(this)
            ?.getStudentsSimple()
            ?.enqueue(object : Callback<ArrayList<StudentSimple>> {
                override fun onResponse(call: Call<ArrayList<StudentSimple>>, students: Response<ArrayList<StudentSimple>>) {
                    if (students.isSuccessful) {
                        allChildren = students.body()!!
                        this@BookingReptonActivity.setupSpnChilds()
                        this@BookingReptonActivity.prepareRouteStopPickers()
                    } else {
                        showFailToast(this@BookingReptonActivity, getString(R.string.connect_error))
                    }
                }
                override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) { showFailToast(this@BookingReptonActivity, getString(R.string.connect_error)) }
            })
    }

    /**
     * Builds the child spinner from student names in list order, so spinner positions equal
     * indexes into allChildren as used by book().
     */
    private fun setupSpnChilds() {
        val namesChildren = ArrayList<String>()
        for (childInfo in allChildren) { namesChildren.add(childInfo.name) }
        val spnAdapter = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, namesChildren)
        spnAdapter.setDropDownViewResource(R.layout.item_spinner);
        findViewById<Spinner>(R.id.spnChild).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) { indexChildSelected = position }
            override fun onNothingSelected(parent: AdapterView<*>?) {  }
        }
        findViewById<Spinner>(R.id.spnChild).adapter = spnAdapter
    }

    /**
     * Fills the route-type spinner; a selection stores the index, shows or hides the
     * direction-specific views and reprices.
     */
    private fun setupSpnRouteType() {
        val namesRouteType = ArrayList<String>()
        for (type in allRouteType) { namesRouteType.add(type) }
        val spnAdapter = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRouteType)
        spnAdapter.setDropDownViewResource(R.layout.item_spinner);
        findViewById<Spinner>(R.id.spnRouteType).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) { indexRouteTypeSelected = position ; this@BookingReptonActivity.compressUncompressViews(); this@BookingReptonActivity.calculateAndShowPrice() }
            override fun onNothingSelected(parent: AdapterView<*>?) {  }
        }
        findViewById<Spinner>(R.id.spnRouteType).adapter = spnAdapter
    }

    /**
     * Builds the four route and stop spinners over the still-empty name lists, then requests
     * routes and fills those lists when the response arrives.
     */
    private fun prepareRouteStopPickers() {
        val spnStopAdapAM = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopAM)
        spnStopAdapAM.setDropDownViewResource(R.layout.item_spinner);
        findViewById<Spinner>(R.id.spnStopAM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) { indexStopAMSelected = position; this@BookingReptonActivity.calculateAndShowPrice() }
            override fun onNothingSelected(parent: AdapterView<*>?) {  }
        }
        findViewById<Spinner>(R.id.spnStopAM).adapter = spnStopAdapAM

        val spnStopAdapPM = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopPM)
        spnStopAdapPM.setDropDownViewResource(R.layout.item_spinner);
        findViewById<Spinner>(R.id.spnStopPM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) { indexStopPMSelected = position; this@BookingReptonActivity.calculateAndShowPrice() }
            override fun onNothingSelected(parent: AdapterView<*>?) {  }
        }
        findViewById<Spinner>(R.id.spnStopPM).adapter = spnStopAdapPM

        val spnRouteAdapAM = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRouteAM)
        spnRouteAdapAM.setDropDownViewResource(R.layout.item_spinner);
        findViewById<Spinner>(R.id.spnRouteAM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            // Picking an AM route rebuilds the AM stop names from that route's stops into the list
            // the stop adapter already uses, resets the stop to the first entry and selects it so
            // the stop listener reprices.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) { indexRouteAMSelected = position; namesStopAM.clear() ; for (stopPrice in allRouteAM[indexRouteAMSelected].stops) { namesStopAM.add(stopPrice.stop) } ; indexStopAMSelected = 0 ; spnStopAdapAM.notifyDataSetChanged() ; findViewById<Spinner>(R.id.spnStopAM).setSelection(indexStopAMSelected) }
            override fun onNothingSelected(parent: AdapterView<*>?) {  }
        }
        findViewById<Spinner>(R.id.spnRouteAM).adapter = spnRouteAdapAM

        val spnRouteAdapPM = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRoutePM)
        spnRouteAdapPM.setDropDownViewResource(R.layout.item_spinner);
        findViewById<Spinner>(R.id.spnRoutePM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            // Same as the AM route listener, for the PM route and its stops.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) { indexRoutePMSelected = position; namesStopPM.clear() ; for (stopPrice in allRoutePM[indexRoutePMSelected].stops) { namesStopPM.add(stopPrice.stop) } ; indexStopPMSelected = 0 ; spnStopAdapPM.notifyDataSetChanged() ; findViewById<Spinner>(R.id.spnStopPM).setSelection(indexStopPMSelected) }
            override fun onNothingSelected(parent: AdapterView<*>?) {  }
        }
        findViewById<Spinner>(R.id.spnRoutePM).adapter = spnRouteAdapPM

        // Routes are split by their type field: 1 goes to the AM list, 2 to the PM list, anything
        // else is dropped; an empty response leaves earlier lists and indexes as they were.
        buildApiClient(this)
            ?.getAllRoutesAndStops(-1)
            ?.enqueue(object : Callback<ArrayList<RoutePrice>> {
                override fun onResponse(call: Call<ArrayList<RoutePrice>>, response: Response<ArrayList<RoutePrice>>) {
                    if (response.isSuccessful) {
                        val allRoutesAndStops = response.body()!!
                        if (allRoutesAndStops.isNotEmpty()) {
                            allRouteAM.clear()
                            allRoutePM.clear()
                            for (routeInfo in allRoutesAndStops) {
                                if (routeInfo.type == 1) allRouteAM.add(routeInfo) else if (routeInfo.type == 2) allRoutePM.add(routeInfo)
                            }
                            namesRouteAM.clear()
                            namesRoutePM.clear()
                            // Route indexes default to the first entry of each list as soon as
                            // routes arrive, before any spinner event.
                            indexRouteAMSelected = 0
                            indexRoutePMSelected = 0
                            for (routeInfo in allRouteAM) { namesRouteAM.add(routeInfo.route) }
                            for (routeInfo in allRoutePM) { namesRoutePM.add(routeInfo.route) }
                            spnRouteAdapAM.notifyDataSetChanged()
                            spnRouteAdapPM.notifyDataSetChanged()
                        }
                    }
                }
                // Only a transport failure shows the connection toast; an unsuccessful HTTP status
                // on this request is passed over without a message.
                override fun onFailure(call: Call<ArrayList<RoutePrice>>, t: Throwable) { showFailToast(this@BookingReptonActivity, getString(R.string.connect_error)) }
            })
    }

    /**
     * The click has already toggled the box; resetOptionDuration sets it false and the next line
     * flips it to true, so after any click it ends checked and the dialog opens.
     */
    private fun processOptionDuration() {
        this.resetOptionDuration()
        optionDurationSelected = 4
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = !findViewById<CheckBox>(R.id.chSelectDates).isChecked
        this.showChooseDates()
    }

    /**
     * Returns duration to "not selected": clears both booking dates, hides the range label and
     * sets -1 so pricing and validation stop treating dates as chosen.
     */
    private fun resetOptionDuration() {
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = false
        startDateBooking = ""
        endDateBooking = ""
        findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE

        optionDurationSelected = -1
    }

    /**
     * Joins checked AM days in Monday-to-Saturday order with commas, e.g. Tuesday and Friday
     * checked gives "tuesday,friday"; nothing checked gives an empty string.
     */
    private fun processTextDaysAM() {
        var textDays = if (findViewById<CheckBox>(R.id.chkMondayAM).isChecked) "monday" else ""
        if (findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked) { textDays = if (textDays == "") "tuesday" else "${textDays},tuesday" }
        if (findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) { textDays = if (textDays == "") "wednesday" else "${textDays},wednesday" }
        if (findViewById<CheckBox>(R.id.chkThursdayAM).isChecked) { textDays = if (textDays == "") "thursday" else "${textDays},thursday" }
        if (findViewById<CheckBox>(R.id.chkFridayAM).isChecked) { textDays = if (textDays == "") "friday" else "${textDays},friday" }
        if (findViewById<CheckBox>(R.id.chkSaturdayAM).isChecked) { textDays = if (textDays == "") "saturday" else "${textDays},saturday" }
        textDaysAM = textDays
    }

    /**
     * Same as processTextDaysAM for the PM row of checkboxes.
     */
    private fun processTextDaysPM() {
        var textDays = if (findViewById<CheckBox>(R.id.chkMondayPM).isChecked) "monday" else ""
        if (findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked) { textDays = if (textDays == "") "tuesday" else "${textDays},tuesday" }
        if (findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) { textDays = if (textDays == "") "wednesday" else "${textDays},wednesday" }
        if (findViewById<CheckBox>(R.id.chkThursdayPM).isChecked) { textDays = if (textDays == "") "thursday" else "${textDays},thursday" }
        if (findViewById<CheckBox>(R.id.chkFridayPM).isChecked) { textDays = if (textDays == "") "friday" else "${textDays},friday" }
        if (findViewById<CheckBox>(R.id.chkSaturdayPM).isChecked) { textDays = if (textDays == "") "saturday" else "${textDays},saturday" }
        textDaysPM = textDays
    }

    /**
     * For "Both" the AM row is labelled AM and the PM row shown; for a single direction the PM row
     * is hidden and the AM row relabelled as plain week days, so the AM checkboxes hold the days
     * for either direction.
     */
    private fun compressUncompressViews() {
        if (indexRouteTypeSelected == 2) {      // Both (AM & PM)
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS AM"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        } else if (indexRouteTypeSelected == 0) {   // Inbound (AM)
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.GONE
        } else if (indexRouteTypeSelected == 1) {   // Outbound (PM)
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        }
    }

    /**
     * The total is hidden first so a stale amount never stays visible while inputs are incomplete.
     */
    private fun calculateAndShowPrice() {
        findViewById<TextView>(R.id.lblTotal).visibility = View.GONE

        if (indexRouteTypeSelected == 2 && textDaysPM == "") return
        if (textDaysAM == "") return
        // All four route and stop indexes are checked whatever the route type, and a date range
        // must be confirmed before any price is computed.
        if (indexRouteAMSelected == -1 || indexStopAMSelected == -1 || indexRoutePMSelected == -1 || indexStopPMSelected == -1) return
        if (optionDurationSelected == -1) return
        val allStopsAM = allRouteAM[indexRouteAMSelected].stops
        val priceAM = allStopsAM[indexStopAMSelected].price
        val pricePM = allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].price

        this@BookingReptonActivity.calculatePrice(priceAM, pricePM)
    }

    /**
     * Collects one line per missing input, e.g. no student and no duration gives "- No student
     * selected\n- No duration option selected", shows it as a toast and returns false; an empty
     * message means valid.
     */
    private fun isCorrectData() : Boolean {
        var textError = if (indexChildSelected == -1) { "- No student selected" } else { "" }
        if (textDaysAM == "") { textError = if (textError == "") { "- No day selected" } else { "$textError\n- No day selected" } }
        if (indexRouteTypeSelected == 2 && textDaysPM == "") { textError = if (textError == "") { "- No day PM selected" } else { "$textError\n- No day PM selected" } }
        if (optionDurationSelected == -1) { textError = if (textError == "") { "- No duration option selected" } else { "$textError\n- No duration option selected" } }
        if (indexRouteAMSelected == -1 || indexRoutePMSelected == -1) { textError = if (textError == "") { "- No route selected" } else { "$textError\n- No route selected" } }
        if (indexStopAMSelected == -1 || indexStopPMSelected == -1) { textError = if (textError == "") { "- No stop selected" } else { "$textError\n- No stop selected" } }
        return if (textError == "") true else { showFailToast(this, textError) ; false }
    }

    /**
     * Counts checked AM boxes always and PM boxes only for "Both"; e.g. Monday and Wednesday AM
     * plus Monday PM with "Both" gives 3, sent as journeysPerWeek.
     */
    private fun countDaysSelected() : Int {
        var totalDays = 0
        if (findViewById<CheckBox>(R.id.chkMondayAM).isChecked) totalDays += 1
        if (findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked) totalDays += 1
        if (findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) totalDays += 1
        if (findViewById<CheckBox>(R.id.chkThursdayAM).isChecked) totalDays += 1
        if (findViewById<CheckBox>(R.id.chkFridayAM).isChecked) totalDays += 1
        if (findViewById<CheckBox>(R.id.chkSaturdayAM).isChecked) totalDays += 1
        if (indexRouteTypeSelected == 2) {
            if (findViewById<CheckBox>(R.id.chkMondayPM).isChecked) totalDays += 1
            if (findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked) totalDays += 1
            if (findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) totalDays += 1
            if (findViewById<CheckBox>(R.id.chkThursdayPM).isChecked) totalDays += 1
            if (findViewById<CheckBox>(R.id.chkFridayPM).isChecked) totalDays += 1
            if (findViewById<CheckBox>(R.id.chkSaturdayPM).isChecked) totalDays += 1
        }
        return totalDays
    }

    /**
     * Builds indexed form keys: "Both" sends two entries, 0 for AM and 1 for PM, otherwise one
     * entry whose route and stop come from the chosen direction while its days come from the AM
     * row, the only visible day row then.
     */
    private fun book() {
        // POST booking HD
        val bookingParams = HashMap<String, String>()
        if (indexRouteTypeSelected == 2) {
            bookingParams["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            bookingParams["bookings[0][period]"] = "day"
            // The date field is today's date, separate from the chosen dateStart and dateEnd
            // range.
            bookingParams["bookings[0][date]"] = dateFormatterBD.format(Date())
            bookingParams["bookings[0][postcode]"] = ""
            bookingParams["bookings[0][idRoute]"] = allRouteAM[indexRouteAMSelected].idRoute.toString()
            bookingParams["bookings[0][idStop]"] = allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop.toString()
            bookingParams["bookings[0][days]"] = textDaysAM
            bookingParams["bookings[0][dateStart]"] = startDateBooking
            bookingParams["bookings[0][dateEnd]"] = endDateBooking
            bookingParams["bookings[1][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            bookingParams["bookings[1][period]"] = "day"
            bookingParams["bookings[1][date]"] = dateFormatterBD.format(Date())
            bookingParams["bookings[1][postcode]"] = ""
            bookingParams["bookings[1][idRoute]"] = allRoutePM[indexRoutePMSelected].idRoute.toString()
            bookingParams["bookings[1][idStop]"] = allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop.toString()
            bookingParams["bookings[1][days]"] = textDaysPM
            bookingParams["bookings[1][dateStart]"] = startDateBooking
            bookingParams["bookings[1][dateEnd]"] = endDateBooking
        } else {
            val routeAMOrPMSelected = if (indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected].idRoute else allRoutePM[indexRoutePMSelected].idRoute
            val stopAMOrPMSelected = if (indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop else allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop
            bookingParams["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            bookingParams["bookings[0][period]"] = "day"
            bookingParams["bookings[0][date]"] = dateFormatterBD.format(Date())
            bookingParams["bookings[0][postcode]"] = ""
            bookingParams["bookings[0][idRoute]"] = routeAMOrPMSelected.toString()
            bookingParams["bookings[0][idStop]"] = stopAMOrPMSelected.toString()
            bookingParams["bookings[0][days]"] = textDaysAM
            bookingParams["bookings[0][dateStart]"] = startDateBooking
            bookingParams["bookings[0][dateEnd]"] = endDateBooking
        }
        bookingParams["campus"] = ""
        bookingParams["journeysPerWeek"] = this.countDaysSelected().toString()
        // Locale.ROOT keeps a dot as decimal separator whatever the device locale, e.g. 10.0
        // becomes "10.00".
        bookingParams["priceBookingHD"] = String.format(Locale.ROOT, "%.2f", totalPrice)
        bookingParams["durationBooking"] = optionDurationSelected.toString()

        // The button stays disabled and the spinner visible until either callback runs, and both
        // callbacks restore them.
        findViewById<Button>(R.id.btnBook).isEnabled = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        buildApiClient(this)
            ?.postInsertBookingHD(bookingParams)
            ?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    findViewById<Button>(R.id.btnBook).isEnabled = true
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // Each outcome passes goHome false, so the popup's OK only dismisses it and
                    // the user stays on this screen; status 402 gets its own capacity message.
                    if (response.isSuccessful) {
                        showPopupMessageConfirm(false, "Booking request confirmed", true)
                    } else if (response.code() == 402) {
                        showPopupMessageConfirm(false, "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance", false)
                    } else {
                        showPopupMessageConfirm(false, "The booking request could not be completed and no booking has been made. Please try again later", false)
                    }
                }
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@BookingReptonActivity, getString(R.string.connect_error))
                    findViewById<Button>(R.id.btnBook).isEnabled = true
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
            })
    }

    /**
     * Lists every date from start to end inclusive, drops dates in the holiday arrays, then counts
     * remaining dates whose weekday is in the day strings and multiplies by the stop prices. E.g.
     * 2023-02-10 to 2023-02-20 gives 11 dates, the five listed dates 13 to 17 are removed, leaving
     * Fri 10, Sat 11, Sun 12, Sat 18, Sun 19, Mon 20; with "Both", AM "monday,friday" and PM
     * "friday", payAM is 2 and payPM 1, so 3.50 AM and 3.00 PM give £10.00.
     */
    fun calculatePrice(priceAM: Double, pricePM: Double) {
        val getDaysAM: List<String> = textDaysAM.split(",")
        val getDaysPM: List<String> = textDaysPM.split(",")
        val daysList: MutableList<Date> = ArrayList<Date>()
        var startDate = dateFormatterBD.parse(startDateBooking)
        var endDate = dateFormatterBD.parse(endDateBooking)
        daysList.add(startDate)
        // Steps one calendar day at a time while before the end date, so equal start and end yield
        // exactly one date.
        while (startDate < endDate) {
            val cal: Calendar = Calendar.getInstance()
            cal.time = startDate
            cal.add(Calendar.DATE, 1)
            startDate = cal.time
            daysList.add(startDate)
        }

        // Data to remove
        val dataToRemove: MutableList<Int> = ArrayList()

        // Find the days that are holidays
        for ((index, day) in daysList.withIndex()) {
            if (HOLIDAYS_TERM1.contains(dateFormatterBD.format(day))) {
                dataToRemove.add(index)
            }
            if (HOLIDAYS_TERM2.contains(dateFormatterBD.format(day))) {
                dataToRemove.add(index)
            }
            if (HOLIDAYS_TERM3.contains(dateFormatterBD.format(day))) {
                dataToRemove.add(index)
            }
        }

        // Remove the days that are holidays
        for (index in dataToRemove.reversed()) {
            daysList.removeAt(index)
        }
        var payAM = 0
        var payPM = 0
        val it: MutableIterator<Date> = daysList.iterator()
        while (it.hasNext()) {
            // Count the days whose weekday is among the selected AM / PM days
            val day = dateFormatterDayOfWeek.format(it.next()).lowercase(Locale.ROOT)
            if (indexRouteTypeSelected == 2) {
                if (getDaysAM.contains(day)) payAM++
                if (getDaysPM.contains(day)) payPM++
            } else if (indexRouteTypeSelected == 0) {
                if (getDaysAM.contains(day)) payAM++
            } else if (indexRouteTypeSelected == 1) {
                // For outbound only, the AM checkbox row is the visible day row, so its days are
                // counted toward the PM fare.
                if (getDaysAM.contains(day)) payPM++
            }
        }
        if (indexRouteTypeSelected == 2) {
            totalPrice = (payAM * priceAM) + (payPM * pricePM)
        } else if (indexRouteTypeSelected == 0) {
            totalPrice = (payAM * priceAM)
        } else if (indexRouteTypeSelected == 1) {
            totalPrice = (payPM * pricePM)
        }
        // Uses the default-locale format, so the shown separator can differ from the dot sent in
        // the booking.
        findViewById<TextView>(R.id.lblTotal).text = String.format("Total: £%.2f", totalPrice)
        findViewById<TextView>(R.id.lblTotal).visibility = View.VISIBLE
    }

    /**
     * Shows a non-cancelable dialog with start and end date fields backed by the shared calendars;
     * only Assign, which stores the range and reprices, or the close icon, which resets the
     * duration, leave it.
     */
    private fun showChooseDates() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_choose_date)
        val fmtDateForDisplay = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        dialog.findViewById<TextView>(R.id.lblEndDateChangeRouteSbt).text = "End Date:"
        startDate = DatePickerDialog.OnDateSetListener { _: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, monthOfYear)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = fmtDateForDisplay.format(startDayCalendar.time)
        }
        endDate = DatePickerDialog.OnDateSetListener { _: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, monthOfYear)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = fmtDateForDisplay.format(endDayCalendar.time)
        }
        // Fields start from the calendars' current values, so pressing Assign without picking uses
        // those dates.
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = fmtDateForDisplay.format(startDayCalendar.time)
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog(this, R.style.AppThemeDatePicker, startDate, startDayCalendar.get(Calendar.YEAR), startDayCalendar.get(Calendar.MONTH), startDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The start picker cannot go earlier than today. The end picker is limited by the start
            // date.
            datePickerDialog.datePicker.minDate = System.currentTimeMillis()
            datePickerDialog.show()
        }
        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog(this, R.style.AppThemeDatePicker, endDate, endDayCalendar.get(Calendar.YEAR), endDayCalendar.get(Calendar.MONTH), endDayCalendar.get(Calendar.DAY_OF_MONTH))
            // End picker's earliest date follows the start calendar at the moment it opens.
            datePickerDialog.datePicker.minDate = startDayCalendar.timeInMillis
            datePickerDialog.show()
        }
        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = fmtDateForDisplay.format(endDayCalendar.time)
        dialog.findViewById<Button>(R.id.btnAssign).setOnClickListener {
            // yyyy-MM-dd strings compare in date order.
            if (dateFormatterBD.format(startDayCalendar.time) > dateFormatterBD.format(endDayCalendar.time)) {
                showFailToast(this@BookingReptonActivity, "- End date is before start date")
                return@setOnClickListener
            }
            // The booking dates are read back from the displayed dd/MM/yyyy text and rewritten as
            // yyyy-MM-dd; both use the same pattern, so the text round-trips.
            startDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString())!!)
            endDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())!!)
            findViewById<TextView>(R.id.lblDurationInfo).text = String.format("From %s to %s", dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString(), dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())
            findViewById<TextView>(R.id.lblDurationInfo).visibility = View.VISIBLE
            this@BookingReptonActivity.calculateAndShowPrice()
            dialog.dismiss()
        }
        dialog.findViewById<ImageView>(R.id.imgClosePopup).setOnClickListener {
            this@BookingReptonActivity.resetOptionDuration()
            this@BookingReptonActivity.calculateAndShowPrice()
            dialog.dismiss()
        }
        dialog.setCancelable(false)
        // Full width with the window's default background made transparent, so only the layout's
        // own drawing shows.
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Shows a result popup with the message and a success or failure icon; OK finishes the
     * activity only when goHome is true, and the close icon always just dismisses.
     */
    private fun showPopupMessageConfirm(goHome: Boolean, text: String, isSuccess: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)
        val imgClose = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)
        val imgStatus = dialog.findViewById<ImageView>(R.id.imgStatus)
        val lblText = dialog.findViewById<TextView>(R.id.lblText)
        val btnOk = dialog.findViewById<Button>(com.obvaria.sbt_integration.hurst.R.id.btnOk)

        lblText.text = text
        if (isSuccess) imgStatus.setImageDrawable(getDrawable(R.drawable.icon_check_success)) else imgStatus.setImageDrawable(getDrawable(R.drawable.icon_error_fail))
        btnOk.setOnClickListener { if (goHome) { finish() } else { dialog.dismiss() } }
        imgClose.setOnClickListener { dialog.dismiss() }

        dialog.show()
        // These window attributes are applied after show() here, while the dates dialog sets them
        // before showing.
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
