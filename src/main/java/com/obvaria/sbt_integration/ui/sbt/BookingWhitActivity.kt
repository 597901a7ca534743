/*
 * Lets a user book school bus journeys for a student. The user picks a direction (AM inbound, PM
 * outbound or both), weekdays, a route and stop for each direction used, and a term or custom date
 * range. The student list and the route list come from two chained API calls, and the route
 * request is sent only after the student list loads. Spinner, checkbox and chip listeners write
 * the chosen indices and day strings into activity fields, and each change calls
 * calculateAndShowPrice, which prices only once every needed field is set. Booking validates those
 * same fields, builds form parameters and asks the server to check capacity; on success it hands
 * the parameters and the total to PaymentActivity.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.ui.sbt.model.RoutePrice
import com.obvaria.sbt_integration.ui.sbt.model.StudentSimple
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged

import kotlinx.android.synthetic.main.activity_booking_whit.*

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * All form state lives in mutable fields. -1 in an index field means nothing is chosen yet, and ""
 * in a day or date string means empty.
 */
class BookingWhitActivity : AppCompatActivity() {
    /**
     * Holds the last total computed by calculatePrice. book and goToPayment send whatever value it
     * holds, so it must be recomputed after every change to days, dates, route or stop.
     */
    var totalPrice = 0.0
    /**
     * Term bounds are in yyyy-MM-dd and are parsed with dateFormatterBD. processOptionDuration
     * turns the chosen term into startDateBooking and endDateBooking.
     */
    private val START_DATE_TERM1 = "2022-09-05"
    private val END_DATE_TERM1 = "2022-12-16"
    private val START_DATE_TERM2 = "2023-01-09"
    private val END_DATE_TERM2 = "2023-03-31"
    private val START_DATE_TERM3 = "2023-04-18"
    private val END_DATE_TERM3 = "2023-07-05"
    /**
     * calculatePrice drops any date in the range whose yyyy-MM-dd text matches an entry in any of
     * the three holiday arrays. Entries must use exactly that format, since they are compared as
     * strings.
     */
    private val HOLIDAYS_TERM1 = arrayOf(
        "2022-10-17", "2022-10-18", "2022-10-19", "2022-10-20", "2022-10-21",
        "2022-10-24", "2022-10-25", "2022-10-26", "2022-10-27", "2022-10-28"
    )
    private val HOLIDAYS_TERM2 = arrayOf(
        "2023-02-13", "2023-02-14", "2023-02-15", "2023-02-16", "2023-02-17"
    )
    private val HOLIDAYS_TERM3 = arrayOf(
        "2023-05-01", "2023-05-08", "2023-05-29", "2023-05-30", "2023-05-31",
        "2023-06-01", "2023-06-02"
    )
    /**
     * Format of every date string held in startDateBooking and endDateBooking or sent to the
     * server.
     */
    var dateFormatterBD = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Matches the dd/MM/yyyy text shown in the date dialog, so Assign can parse that text back
     * into dates.
     */
    var dateFormatterPretty = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Gives English full weekday names, which calculatePrice lowercases so they match the checkbox
     * day strings whatever the device language.
     */
    var dateFormatterDayOfWeek = SimpleDateFormat("EEEE", Locale.ENGLISH)
    /**
     * Positions match the child spinner's entries, so indexChildSelected indexes straight into
     * this list.
     */
    var allChildren = arrayListOf<StudentSimple>()
    /**
     * Stays -1 until the child spinner reports a selection, and validation blocks booking while it
     * is -1.
     */
    var indexChildSelected = -1

    //Day data info
    var textDaysAM = "monday,tuesday,wednesday,thursday,friday"
    /**
     * Holds comma-separated lowercase weekdays in Monday-to-Friday order, rebuilt by
     * processTextDaysAM and processTextDaysPM; "" means no day is ticked. Until a checkbox
     * changes, both fields hold all five days.
     */
    var textDaysPM = "monday,tuesday,wednesday,thursday,friday"


    //Duration data info
    var optionDurationSelected = -1 //Generally 1,2,3 = term. 4= dates

    /**
     * Inclusive yyyy-MM-dd bounds of the booking. They are "" until a duration is chosen and again
     * after resetOptionDuration.
     */
    var startDateBooking = ""
    var endDateBooking = ""

    //Route data info
    var allRouteType = arrayOf("Inbound (AM)", "Outbound (PM)", "Both (AM & PM)")
    /**
     * Position in allRouteType: 0 is AM only, 1 is PM only, 2 is both. Checks written as "!= 1"
     * mean the AM side is needed, and "!= 0" mean the PM side is needed.
     */
    var indexRouteTypeSelected = -1
    /**
     * Routes of type 1 go here and routes of type 2 go into allRoutePM. Each route carries its
     * stops and their prices.
     */
    var allRouteAM = arrayListOf<RoutePrice>()
    var indexRouteAMSelected = -1
    var indexStopAMSelected = -1
    var allRoutePM = arrayListOf<RoutePrice>()
    var indexRoutePMSelected = -1
    var indexStopPMSelected = -1
    /**
     * These are the backing lists of the route and stop spinner adapters. They are changed in
     * place and followed by notifyDataSetChanged, so they must stay the same list objects.
     */
    val namesRouteAM = arrayListOf<String>()
    val namesStopAM = arrayListOf<String>()
    val namesRoutePM = arrayListOf<String>()
    val namesStopPM = arrayListOf<String>()

    //Date selector
    var startDayCalendar = Calendar.getInstance()
    /**
     * Kept across openings of the date dialog, so the dialog reopens with the last picked dates.
     */
    var endDayCalendar = Calendar.getInstance()
    /**
     * Both listeners are assigned in showChooseDates before either picker can be opened from that
     * dialog.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_whit)

        click()

        val login = userLogged
        // A student booking for themself sees their own name. The child spinner is disabled, so it
        // keeps whatever entry it selects first.
        if (login?.permission == "student") {
            lblSelectChild.text = "YOUR NAME"
            imgSpinnerChild.visibility = View.INVISIBLE
            spnChild.isEnabled = false
        }
        setupSpnRouteType()
        // Starts in both-directions mode. The listener set in setupSpnRouteType stores index 2 and
        // shows the AM and PM sections.
        spnRouteType.setSelection(2)
        // Loads the students; the route request follows only after that load succeeds.
        getChildren()
    }

    /**
     * Wires every control. Each day checkbox rebuilds its day string and then reprices, and each
     * duration chip calls processOptionDuration with 1, 2 or 3 for a term or 4 for custom dates.
     */
    private fun click() {
        imgClose.setOnClickListener {
            finish()
        }
        btnBook.setOnClickListener {
            // Validation shows its own message, so nothing else is reported when it fails.
            if (isCorrectData()) {
                book()
            }
        }
        //Days AM control
        chkMondayAM.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            processTextDaysAM()
            // The day string must be rebuilt before pricing reads it, which is why
            // processTextDaysAM runs first.
            calculateAndShowPrice()
        }
        chkTuesdayAM.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        chkWednesdayAM.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        chkThursdayAM.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        chkFridayAM.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            processTextDaysAM()
            calculateAndShowPrice()
        }

        //Days PM control
        chkMondayPM.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        chkTuesdayPM.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        chkWednesdayPM.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        chkThursdayPM.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        chkFridayPM.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            processTextDaysPM()
            calculateAndShowPrice()
        }

        //Duration
        chTerm1.setOnClickListener {
            processOptionDuration(1)
        }
        chTerm2.setOnClickListener {
            processOptionDuration(2)
        }
        chTerm3.setOnClickListener {
            processOptionDuration(3)
        }
        chSelectDates.setOnClickListener {
            processOptionDuration(4)
        }
    }

    /**
     * Fetches the students and, on success, fills allChildren, sets up the child spinner and only
     * then prepares the route and stop pickers. A non-successful response does nothing. If
     * buildApiClient returns null, no request is made.
     */
    private fun getChildren() {
        buildApiClient(this)?.getStudentsSimple()?.enqueue(object :
            Callback<ArrayList<StudentSimple>> {
            override fun onResponse(
                call: Call<ArrayList<StudentSimple>>,
                response: Response<ArrayList<StudentSimple>>
            ) {
                if (response.isSuccessful) {
                    allChildren = response.body()!!
                    setupSpnChilds()
                    prepareRouteStopPickers()
                }
            }

            // On a network failure allChildren stays empty and the route pickers are never set up,
            // so validation will report a missing student.
            override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                showFailToast(
                    this@BookingWhitActivity,
                    getString(R.string.connect_error)
                )
            }

        })
    }

    /**
     * Shows names in the same order as allChildren. The selection listener only records the
     * position, which book later uses to read idStudent.
     */
    private fun setupSpnChilds() {
        val names = arrayListOf<String>()
        allChildren.forEach {
            names.add(it.name)
        }

        val adapterSpnChild = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            names
        )
        adapterSpnChild.setDropDownViewResource(R.layout.item_spinner)

        spnChild.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                p0: AdapterView<*>,
                p1: View?,
                position: Int,
                p3: Long
            ) {
                indexChildSelected = position
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }
        spnChild.adapter = adapterSpnChild
    }

    /**
     * Fills the direction spinner from allRouteType. Each selection stores the index, shows or
     * hides the AM and PM sections and reprices.
     */
    private fun setupSpnRouteType() {
        val names = arrayListOf<String>()
        allRouteType.forEach {
            names.add(it)
        }

        val adapterSpnRouteType = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            names
        )
        adapterSpnRouteType.setDropDownViewResource(R.layout.item_spinner)

        spnRouteType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                p0: AdapterView<*>,
                p1: View?,
                position: Int,
                p3: Long
            ) {
                indexRouteTypeSelected = position
                compressUncompressViews()
                calculateAndShowPrice()
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }
        spnRouteType.adapter = adapterSpnRouteType
    }

    /**
     * Binds the four route and stop spinners to the name lists, then requests the routes and
     * splits them by type. Selecting a route rebuilds that direction's stop names from the route's
     * stops and selects the first stop. The stop spinners themselves only store their index and
     * reprice.
     */
    private fun prepareRouteStopPickers() {
        val spnStopAdapAM = ArrayAdapter(
            this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopAM
        )
        spnStopAdapAM.setDropDownViewResource(R.layout.item_spinner)

        spnStopAM.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>, p1: View?, pos: Int, p3: Long) {
                indexStopAMSelected = pos
                calculateAndShowPrice()
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }
        spnStopAM.adapter = spnStopAdapAM

        val spnStopAdapPM = ArrayAdapter(
            this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopPM
        )
        spnStopAdapPM.setDropDownViewResource(R.layout.item_spinner)

        spnStopPM.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>, p1: View?, pos: Int, p3: Long) {
                indexStopPMSelected = pos
                calculateAndShowPrice()
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }
        spnStopPM.adapter = spnStopAdapPM

        val spnRouteAdapAM = ArrayAdapter(
            this, R.layout.item_spinner, R.id.lblTextSpinner, namesRouteAM
        )
        spnRouteAdapAM.setDropDownViewResource(R.layout.item_spinner)

        spnRouteAM.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>, p1: View?, pos: Int, p3: Long) {
                indexRouteAMSelected = pos

                // Stop names are refilled from the chosen route, so stop positions index into
                // allRouteAM[indexRouteAMSelected].stops.
                namesStopAM.clear()
                allRouteAM[indexRouteAMSelected].stops.forEach { stop ->
                    namesStopAM.add(stop.stop)
                }
                // Set to 0 when the route has stops and -1 when it has none. -1 stops
                // calculateAndShowPrice from pricing and makes validation report a missing stop.
                indexStopAMSelected = if (namesStopAM.isEmpty()) -1 else 0
                spnStopAdapAM.notifyDataSetChanged()
                spnStopAM.setSelection(indexStopAMSelected)
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }
        spnRouteAM.adapter = spnRouteAdapAM

        val spnRouteAdapPM = ArrayAdapter(
            this, R.layout.item_spinner, R.id.lblTextSpinner, namesRoutePM
        )
        spnRouteAdapPM.setDropDownViewResource(R.layout.item_spinner)

        spnRoutePM.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>, p1: View?, pos: Int, p3: Long) {
                indexRoutePMSelected = pos

                // Same rebuild as the AM route spinner, for the PM side.
                namesStopPM.clear()
                allRoutePM[indexRoutePMSelected].stops.forEach { stop ->
                    namesStopPM.add(stop.stop)
                }
                indexStopPMSelected = if (namesStopPM.isEmpty()) -1 else 0
                spnStopAdapPM.notifyDataSetChanged()
                spnStopPM.setSelection(indexStopPMSelected)
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }
        spnRoutePM.adapter = spnRouteAdapPM

        buildApiClient(this)?.getAllRoutesAndStops(-1)?.enqueue(object :
            Callback<ArrayList<RoutePrice>> {
            override fun onResponse(
                call: Call<ArrayList<RoutePrice>>,
                response: Response<ArrayList<RoutePrice>>
            ) {
                // Only a successful, non-empty response replaces the lists; otherwise the previous
                // routes stay.
                if (response.isSuccessful) {
                    if (response.body()!!.isNotEmpty()) {
                        allRouteAM.clear()
                        allRoutePM.clear()
                        response.body()!!.forEach {
                            // Type 1 routes are AM and type 2 routes are PM; routes with a null or
                            // any other type are left out.
                            if (it.type != null) {
                                if (it.type == 1) {
                                    allRouteAM.add(it)
                                } else if (it.type == 2) {
                                    allRoutePM.add(it)
                                }
                            }
                        }

                        namesRouteAM.clear()
                        namesRoutePM.clear()

                        // The first route of each list becomes the default. The name lists are
                        // built in the same order as the route lists, so spinner positions line up
                        // with them.
                        indexRouteAMSelected = 0
                        indexRoutePMSelected = 0

                        allRouteAM.forEach {
                            namesRouteAM.add(it.route)
                        }
                        allRoutePM.forEach {
                            namesRoutePM.add(it.route)
                        }

                        spnRouteAdapAM.notifyDataSetChanged()
                        spnRouteAdapPM.notifyDataSetChanged()
                    }
                }
            }

            override fun onFailure(call: Call<ArrayList<RoutePrice>>, t: Throwable) {
                showFailToast(
                    this@BookingWhitActivity,
                    getString(R.string.connect_error)
                )
            }

        })
    }

    /**
     * Makes the chosen duration the only checked chip and sets the booking range. For a term, the
     * range starts at the term start if today is earlier, otherwise at today, and ends at the term
     * end. Option 4 opens the date dialog instead, which sets the range itself.
     */
    private fun processOptionDuration(tag: Int) {
        // Resetting first unchecks every chip, so the toggle below always leaves just the chosen
        // chip checked.
        resetOptionDuration()
        optionDurationSelected = tag

        when (optionDurationSelected) {
            1 -> {
                chTerm1.isChecked = !chTerm1.isChecked
            }
            2 -> {
                chTerm2.isChecked = !chTerm2.isChecked
            }
            3 -> {
                chTerm3.isChecked = !chTerm3.isChecked
            }
            else -> {
                chSelectDates.isChecked = !chSelectDates.isChecked
            }
        }

        // Choosing a term before it starts books the whole term. Choosing it partway through books
        // from today's date to the term end, so fewer days are priced.
        if (optionDurationSelected == 1) {
            val currentDate = Date()
            if (currentDate < dateFormatterBD.parse(START_DATE_TERM1)) {
                startDateBooking = START_DATE_TERM1
                endDateBooking = END_DATE_TERM1
            } else {
                startDateBooking = dateFormatterBD.format(currentDate)
                endDateBooking = END_DATE_TERM1
            }
            calculateAndShowPrice()
        } else if (optionDurationSelected == 2) {
            val currentDate = Date()
            if (currentDate < dateFormatterBD.parse(START_DATE_TERM2)) {
                startDateBooking = START_DATE_TERM2
                endDateBooking = END_DATE_TERM2
            } else {
                startDateBooking = dateFormatterBD.format(currentDate)
                endDateBooking = END_DATE_TERM2
            }
            calculateAndShowPrice()
        } else if (optionDurationSelected == 3) {
            val currentDate = Date()
            if (currentDate < dateFormatterBD.parse(START_DATE_TERM3)) {
                startDateBooking = START_DATE_TERM3
                endDateBooking = END_DATE_TERM3
            } else {
                startDateBooking = dateFormatterBD.format(currentDate)
                endDateBooking = END_DATE_TERM3
            }
            calculateAndShowPrice()
        } else {
            // The range stays empty until the dialog's Assign button fills it.
            showChooseDates()
        }
    }

    /**
     * Clears the duration: it unchecks all four chips, empties the range, hides the custom-range
     * label and marks no option as chosen. Pricing and validation both then treat the duration as
     * unset.
     */
    private fun resetOptionDuration() {
        chTerm1.isChecked = false
        chTerm2.isChecked = false
        chTerm3.isChecked = false
        chSelectDates.isChecked = false
        startDateBooking = ""
        endDateBooking = ""
        lblDurationInfo.visibility = View.INVISIBLE
        optionDurationSelected = -1
    }

    /**
     * Rebuilds textDaysAM from the AM checkboxes in weekday order, with a comma only between
     * names. For example, Tuesday and Thursday ticked give "tuesday,thursday", and none ticked
     * gives "". In the single-direction modes this group holds the days for whichever direction is
     * booked.
     */
    private fun processTextDaysAM() {
        textDaysAM = if (chkMondayAM.isChecked) "monday" else ""
        if (chkTuesdayAM.isChecked) {
            if (textDaysAM == "") {
                textDaysAM = "tuesday"
            } else {
                textDaysAM += ",tuesday"
            }
        }
        if (chkWednesdayAM.isChecked) {
            if (textDaysAM == "") {
                textDaysAM = "wednesday"
            } else {
                textDaysAM += ",wednesday"
            }
        }
        if (chkThursdayAM.isChecked) {
            if (textDaysAM == "") {
                textDaysAM = "thursday"
            } else {
                textDaysAM += ",thursday"
            }
        }
        if (chkFridayAM.isChecked) {
            if (textDaysAM == "") {
                textDaysAM = "friday"
            } else {
                textDaysAM += ",friday"
            }
        }
    }

    /**
     * Same as processTextDaysAM for the PM checkboxes. textDaysPM is used only in both-directions
     * mode.
     */
    private fun processTextDaysPM() {
        textDaysPM = if (chkMondayPM.isChecked) "monday" else ""
        if (chkTuesdayPM.isChecked) {
            if (textDaysPM == "") {
                textDaysPM = "tuesday"
            } else {
                textDaysPM += ",tuesday"
            }
        }
        if (chkWednesdayPM.isChecked) {
            if (textDaysPM == "") {
                textDaysPM = "wednesday"
            } else {
                textDaysPM += ",wednesday"
            }
        }
        if (chkThursdayPM.isChecked) {
            if (textDaysPM == "") {
                textDaysPM = "thursday"
            } else {
                textDaysPM += ",thursday"
            }
        }
        if (chkFridayPM.isChecked) {
            if (textDaysPM == "") {
                textDaysPM = "friday"
            } else {
                textDaysPM += ",friday"
            }
        }
    }

    /**
     * Shows the sections for the chosen direction. Both mode has separate AM and PM day groups. In
     * either single mode the AM day group is relabelled and used for the days, the PM day group is
     * hidden, and only that direction's route and stop section stays.
     */
    private fun compressUncompressViews() {
        if (indexRouteTypeSelected == 2) {
            lblWeekdaysAM.text = "WEEK DAYS AM"
            lblWeekdaysPM.visibility = View.VISIBLE
            clWeekDaysPM.visibility = View.VISIBLE
            clRouteStopAM.visibility = View.VISIBLE
            clRouteStopPM.visibility = View.VISIBLE
        } else if (indexRouteTypeSelected == 0) {
            lblWeekdaysAM.text = "WEEK DAYS"
            lblWeekdaysPM.visibility = View.GONE
            clWeekDaysPM.visibility = View.GONE
            clRouteStopAM.visibility = View.VISIBLE
            clRouteStopPM.visibility = View.GONE
        } else if (indexRouteTypeSelected == 1) {
            lblWeekdaysAM.text = "WEEK DAYS"
            lblWeekdaysPM.visibility = View.GONE
            clWeekDaysPM.visibility = View.GONE
            clRouteStopAM.visibility = View.GONE
            clRouteStopPM.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the total, then shows it again only when every input the current mode needs is set, so
     * an incomplete form never shows an old total.
     */
    private fun calculateAndShowPrice() {
        lblTotal.visibility = View.GONE

        // Days are required for each direction in use: the AM group in every mode, and PM days
        // only in both mode.
        if (indexRouteTypeSelected == 2 && textDaysPM == "") return

        if (textDaysAM == "") return

        // A price is shown only once the route and stop of each direction being booked are set.
        if (indexRouteTypeSelected != 1 && (indexRouteAMSelected == -1 || indexStopAMSelected == -1)) return
        if (indexRouteTypeSelected != 0 && (indexRoutePMSelected == -1 || indexStopPMSelected == -1)) return

        if (optionDurationSelected == -1) return

        // Only the prices of the directions being booked are looked up. calculatePrice then uses
        // the one or two that match indexRouteTypeSelected.
        val priceAM = if (indexRouteTypeSelected != 1) allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].price else 0.0
        val pricePM = if (indexRouteTypeSelected != 0) allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].price else 0.0
        calculatePrice(priceAM, pricePM)
    }

    /**
     * Collects one line per missing input, joins them with newlines and shows them in a single
     * toast. For example, no student and no duration give "- No student selected" and "- No
     * duration option selected" on two lines. The route and stop checks use the same per-direction
     * rules as calculateAndShowPrice.
     */
    private fun isCorrectData(): Boolean {
        var message = ""
        if (indexChildSelected == -1) {
            message += "- No student selected"
        }
        if (textDaysAM == "") {
            if (message == "") {
                message += "- No day selected"
            } else {
                message += "\n- No day selected"
            }
        }
        if (indexRouteTypeSelected == 2 && textDaysPM == "") {
            if (message == "") {
                message += "- No day PM selected"
            } else {
                message += "\n- No day PM selected"
            }
        }
        if (optionDurationSelected == -1) {
            if (message == "") {
                message += "- No duration option selected"
            } else {
                message += "\n- No duration option selected"
            }
        }
        if ((indexRouteTypeSelected != 1 && indexRouteAMSelected == -1) || (indexRouteTypeSelected != 0 && indexRoutePMSelected == -1)) {
            if (message == "") {
                message += "- No route selected"
            } else {
                message += "\n- No route selected"
            }
        }
        if ((indexRouteTypeSelected != 1 && indexStopAMSelected == -1) || (indexRouteTypeSelected != 0 && indexStopPMSelected == -1)) {
            if (message == "") {
                message += "- No stop selected"
            } else {
                message += "\n- No stop selected"
            }
        }

        if (message != "") {
            showFailToast(this, message)
            return false
        }
        return true
    }

    /**
     * Counts the ticked AM boxes, plus the PM boxes only in both mode, and is sent as
     * journeysPerWeek. For example, all five AM days plus Monday and Wednesday PM give 7.
     */
    private fun countDaysSelected(): Int {
        var total = 0
        if (chkMondayAM.isChecked) total++
        if (chkTuesdayAM.isChecked) total++
        if (chkWednesdayAM.isChecked) total++
        if (chkThursdayAM.isChecked) total++
        if (chkFridayAM.isChecked) total++
        if (indexRouteTypeSelected == 2) {
            if (chkMondayPM.isChecked) total++
            if (chkTuesdayPM.isChecked) total++
            if (chkWednesdayPM.isChecked) total++
            if (chkThursdayPM.isChecked) total++
            if (chkFridayPM.isChecked) total++
        }
        return total
    }

    /**
     * Builds form fields keyed bookings[i][field], one entry per direction. In both mode, entry 0
     * is AM and entry 1 is PM, with the same student and range. In a single mode, entry 0 uses the
     * chosen direction's route and stop with the days from textDaysAM. The server's capacity check
     * decides whether payment starts.
     */
    private fun book() {
        val params = hashMapOf<String, String>()
        if (indexRouteTypeSelected == 2) {
            params["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            params["bookings[0][period]"] = "day"
            // The date field is always today's date; the booked range travels in dateStart and
            // dateEnd.
            params["bookings[0][date]"] = dateFormatterBD.format(Date())
            params["bookings[0][postcode]"] = ""
            params["bookings[0][idRoute]"] = allRouteAM[indexRouteAMSelected].idRoute.toString()
            params["bookings[0][idStop]"] =
                allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop.toString()
            params["bookings[0][days]"] = textDaysAM
            params["bookings[0][dateStart]"] = startDateBooking
            params["bookings[0][dateEnd]"] = endDateBooking

            params["bookings[1][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            params["bookings[1][period]"] = "day"
            params["bookings[1][date]"] = dateFormatterBD.format(Date())
            params["bookings[1][postcode]"] = ""
            params["bookings[1][idRoute]"] = allRoutePM[indexRoutePMSelected].idRoute.toString()
            params["bookings[1][idStop]"] =
                allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop.toString()
            params["bookings[1][days]"] = textDaysPM
            params["bookings[1][dateStart]"] = startDateBooking
            params["bookings[1][dateEnd]"] = endDateBooking
        } else {
            // Reached only in mode 0 or 1, so the else branch reads the PM route.
            val idRoute = if (indexRouteTypeSelected == 0) {
                allRouteAM[indexRouteAMSelected].idRoute
            } else {
                allRoutePM[indexRoutePMSelected].idRoute
            }
            val idStop = if (indexRouteTypeSelected == 0) {
                allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop
            } else {
                allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop
            }

            params["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            params["bookings[0][period]"] = "day"
            params["bookings[0][date]"] = dateFormatterBD.format(Date())
            params["bookings[0][postcode]"] = ""
            params["bookings[0][idRoute]"] = idRoute.toString()
            params["bookings[0][idStop]"] = idStop.toString()
            params["bookings[0][days]"] = textDaysAM
            params["bookings[0][dateStart]"] = startDateBooking
            params["bookings[0][dateEnd]"] = endDateBooking
        }
        params["campus"] = ""
        params["journeysPerWeek"] = countDaysSelected().toString()
        // Locale.US keeps a dot as the decimal separator whatever the device language; for
        // example, 12.5 becomes "12.50".
        params["priceBookingHD"] = String.format(Locale.US, "%.2f", totalPrice)
        // 1 to 3 for a term, 4 for custom dates.
        params["durationBooking"] = "$optionDurationSelected"

        // The button stays disabled until the capacity call answers, so repeat taps don't send
        // another request; both callbacks re-enable it.
        btnBook.isEnabled = false
        progressBar.visibility = View.VISIBLE
        buildApiClient(this)?.checkCapacityBeforePay(params)?.enqueue(
            object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    btnBook.isEnabled = true
                    progressBar.visibility = View.GONE

                    // Any non-successful status is shown as a full-capacity message with goHome
                    // false, so the form stays open for changes.
                    if (response.isSuccessful) {
                        goToPayment(params)
                    } else {
                        showPopupMessageConfirm(
                            false,
                            "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance",
                            false
                        )
                    }
                }

                // A network failure shows the connection error and re-enables the form without a
                // popup.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@BookingWhitActivity, getString(R.string.connect_error))
                    btnBook.isEnabled = true
                    progressBar.visibility = View.GONE
                }
            })

    }

    /**
     * Starts PaymentActivity with fixed currency extras, the rounded total and the booking fields.
     * HashMap is Serializable, so params can be passed as an intent extra.
     */
    fun goToPayment(params: HashMap<String, String>) {
        val intentPayment = Intent(
            this@BookingWhitActivity,
            PaymentActivity::class.java
        )
        intentPayment.putExtra("currency", "gbp")
        intentPayment.putExtra("currencySymbol", "\u00A3")
        intentPayment.putExtra("code", "free")
        intentPayment.putExtra("idBuy", 1)

        val orderBookings = arrayListOf<Any>()
        intentPayment.putExtra("orderBookings", orderBookings as Serializable)
        // Rounds to two decimals by formatting and parsing back; for example, 10.0/3 gives "3.33"
        // and then 3.33.
        intentPayment.putExtra("price", String.format(Locale.US, "%.2f", totalPrice).toDouble())
        intentPayment.putExtra("newCredit", -1.0)
        intentPayment.putExtra("paramsBooking", params as Serializable)

        startActivity(intentPayment)
    }

    /**
     * Counts chargeable journeys between startDateBooking and endDateBooking, both inclusive, and
     * multiplies them by the per-journey stop prices. Every date in the range is listed, holidays
     * are removed, and each remaining date counts once for each direction whose day string
     * contains its weekday; weekends never match. Example: a Monday-to-Sunday range with no
     * holidays, AM days "monday,wednesday" and priceAM 2.5 in AM-only mode give countAM 2 and a
     * total of 5.00.
     */
    fun calculatePrice(priceAM: Double, pricePM: Double) {
        var countAM = 0
        var countPM = 0

        // An empty day string splits into one empty entry, which matches no weekday.
        val arrayAM = textDaysAM.split(",").toTypedArray()
        val arrayPM = textDaysPM.split(",").toTypedArray()

        var startDateCount = dateFormatterBD.parse(startDateBooking)
        val allDays = arrayListOf<Date>()
        // The start date is added before the loop, so a range whose start equals its end yields
        // one date.
        allDays.add(startDateCount)
        while (startDateCount < dateFormatterBD.parse(endDateBooking)) {
            val c = Calendar.getInstance()
            c.time = startDateCount
            // Adds a day through Calendar so that month and year boundaries roll over.
            c.add(Calendar.DATE, 1)
            startDateCount = c.time
            allDays.add(startDateCount)
        }
        val daysToRemove = arrayListOf<Int>()
        allDays.forEachIndexed { i, date ->
            if (HOLIDAYS_TERM1.contains(dateFormatterBD.format(date))) {
                daysToRemove.add(i)
            }
            if (HOLIDAYS_TERM2.contains(dateFormatterBD.format(date))) {
                daysToRemove.add(i)
            }
            if (HOLIDAYS_TERM3.contains(dateFormatterBD.format(date))) {
                daysToRemove.add(i)
            }
        }
        // Removing from the highest index down keeps the stored indices valid as the list shrinks.
        daysToRemove.reversed().forEach {
            allDays.removeAt(it)
        }
        allDays.forEach { day ->
            val dayOfWeek = dateFormatterDayOfWeek.format(day).lowercase()
            if (indexRouteTypeSelected == 2) {
                if (arrayAM.contains(dayOfWeek)) {
                    countAM++
                }
                if (arrayPM.contains(dayOfWeek)) {
                    countPM++
                }
            } else if (indexRouteTypeSelected == 0) {
                if (arrayAM.contains(dayOfWeek)) {
                    countAM++
                }
            } else if (indexRouteTypeSelected == 1) {
                if (arrayAM.contains(dayOfWeek)) {
                    countPM++
                }
            }
        }

        if (indexRouteTypeSelected == 2) {
            totalPrice = priceAM * countAM + pricePM * countPM
        } else if (indexRouteTypeSelected == 0) {
            totalPrice = priceAM * countAM
        } else if (indexRouteTypeSelected == 1) {
            totalPrice = pricePM * countPM
        }

        // The label uses the pound sign and two decimals, while book formats the same value with
        // Locale.US.
        lblTotal.text = String.format("Total: \u00A3%.2f", totalPrice)
        lblTotal.visibility = View.VISIBLE
    }

    /**
     * Opens a modal dialog for a custom range. The two texts show dd/MM/yyyy from startDayCalendar
     * and endDayCalendar, and each picker writes its date back to its calendar and text. Assign
     * reads the texts, rejects an end before the start, stores the range in yyyy-MM-dd and
     * reprices; the close icon clears the whole duration choice instead.
     */
    private fun showChooseDates() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_choose_date)

        val format = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        dialog.findViewById<TextView>(R.id.lblEndDateChangeRouteSbt).text = "End Date:"

        startDate =
            DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                startDayCalendar[Calendar.YEAR] = year
                startDayCalendar[Calendar.MONTH] = month
                startDayCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text =
                    format.format(startDayCalendar.time)
            }

        endDate = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            endDayCalendar[Calendar.YEAR] = year
            endDayCalendar[Calendar.MONTH] = month
            endDayCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
            dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text =
                format.format(endDayCalendar.time)
        }

        // The texts are seeded from the calendars, so Assign has dates to parse even if no picker
        // is used.
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text =
            format.format(startDayCalendar.time)

        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this, R.style.AppThemeDatePicker, startDate,
                startDayCalendar[Calendar.YEAR],
                startDayCalendar[Calendar.MONTH],
                startDayCalendar[Calendar.DAY_OF_MONTH]
            )
            // The picker can't go earlier than today, whatever date was chosen before.
            datePickerDialog.datePicker.minDate = System.currentTimeMillis()
            datePickerDialog.show()
        }
        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this, R.style.AppThemeDatePicker, endDate,
                endDayCalendar[Calendar.YEAR],
                endDayCalendar[Calendar.MONTH],
                endDayCalendar[Calendar.DAY_OF_MONTH]
            )
            // The end date can't go earlier than the current start date.
            datePickerDialog.datePicker.minDate = startDayCalendar.timeInMillis
            datePickerDialog.show()
        }
        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text =
            format.format(endDayCalendar.time)

        dialog.findViewById<Button>(R.id.btnAssign).setOnClickListener {
            val dateStart = dateFormatterPretty
                .parse(dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString())

            val dateEnd = dateFormatterPretty
                .parse(dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())

            // Dates parsed from dd/MM/yyyy are midnight values, so equal start and end dates pass
            // and give a one-day range.
            if (dateEnd < dateStart) {
                showFailToast(this, "End date can't be before start date")
                return@setOnClickListener
            }

            startDateBooking = dateFormatterBD.format(dateStart)

            endDateBooking = dateFormatterBD.format(dateEnd)
            lblDurationInfo.text =
                "From ${dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString()} to ${
                    dialog.findViewById<TextView>(
                        R.id.spnEndDateChangeRouteSbt
                    ).text.toString()
                }"
            lblDurationInfo.visibility = View.VISIBLE

            calculateAndShowPrice()
            dialog.dismiss()
        }

        // Closing without assigning unchecks the select-dates chip through resetOptionDuration.
        // The reprice then hides the total because no duration is set.
        dialog.findViewById<ImageView>(R.id.imgClosePopup).setOnClickListener {
            resetOptionDuration()
            calculateAndShowPrice()
            dialog.dismiss()
        }
        // The dialog is not cancelable, so only Assign or the close icon can dismiss it, and each
        // leaves the duration in a defined state.
        dialog.setCancelable(false)

        val window = dialog.window
        val lp = window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()
    }

    /**
     * In this popup, isSuccess picks the icon, and goHome makes OK close this activity instead of
     * only the dialog. The close icon only dismisses the dialog.
     */
    private fun showPopupMessageConfirm(goHome: Boolean, text: String, isSuccess: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)

        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val imgStatus = dialog.findViewById<ImageView>(R.id.imgStatus)
        val lblText = dialog.findViewById<TextView>(R.id.lblText)
        val btnOk = dialog.findViewById<Button>(R.id.btnOk)

        lblText.text = text
        if (isSuccess) {
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_check_success))
        } else {
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_error_fail))
        }

        btnOk.setOnClickListener {
            if (goHome) {
                finish()
            } else {
                dialog.dismiss()
            }
        }
        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        val window = dialog.window
        val lp = window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
