/*
 * Runs a bus booking form. It loads the user's students, then the AM and PM routes with their
 * stops, and posts one or two bookings built from the selections. Spinner and checkbox listeners
 * write each choice into index and string fields on the activity, and book() later reads those
 * fields, so every picker's listener must have run before submission. The route type spinner
 * decides whether both the AM and PM blocks are shown and whether one or two bookings are sent. A
 * duration is either a term running from today or a range chosen in a dialog, and both are kept as
 * yyyy-MM-dd strings.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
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

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingHurstActivity : AppCompatActivity() {

    //end date used for the whole term option
    private val END_DAY_YEAR = "2023-06-29"

    //dates
    var dateFormatterBD = SimpleDateFormat("yyyy-MM-dd")
    /**
     * dateFormatterBD produces the yyyy-MM-dd text the server receives, and dateFormatterPretty
     * parses the dd/MM/yyyy text shown in the date dialog back into a Date.
     */
    var dateFormatterPretty = SimpleDateFormat("dd/MM/yyyy")
    var dateFormatterDayOfWeek = SimpleDateFormat("EEEE")

    //Pick users
    var allChildren = ArrayList<StudentSimple>()
    /**
     * Position in allChildren chosen in the child spinner; it stays -1 until the spinner reports a
     * selection, and isCorrectData() rejects -1.
     */
    var indexChildSelected = -1

    //days
    var textDaysAM = "monday,tuesday,wednesday,thursday,friday"
    /**
     * Comma-separated weekday lists sent as the days field; they start with all five weekdays, are
     * rebuilt from the checkboxes on every change, and an empty string means no box is ticked.
     */
    var textDaysPM = "monday,tuesday,wednesday,thursday,friday"

    //duration
    var optionDurationSelected = -1
    /**
     * Holds 1 for the whole term option, 4 for chosen dates and -1 for none, and is sent as
     * durationBooking.
     */
    var startDateBooking = ""
    var endDateBooking = ""
    var totalPrice = 0.0

    //route type case
    var allRouteType = arrayOf("Inbound (AM)", "Outbound (PM)", "Both (AM & PM)")
    /**
     * Index into allRouteType, where 0 is AM only, 1 is PM only and 2 is both; it drives the
     * visible sections, the day count and how many bookings book() builds.
     */
    var indexRouteTypeSelected = -1

    //Booking
    var allRouteAM = ArrayList<RoutePrice>()
    /**
     * These indices point into allRouteAM or allRoutePM and into the chosen route's stops; they
     * stay -1 until the routes response or a route selection sets them.
     */
    var indexRouteAMSelected = -1
    var indexStopAMSelected = -1

    var allRoutePM = ArrayList<RoutePrice>()
    var indexRoutePMSelected = -1
    var indexStopPMSelected = -1

    /**
     * The spinner adapters wrap these lists directly, so the lists are changed in place with clear
     * and add and then followed by notifyDataSetChanged; replacing the list objects would leave
     * the spinners showing the old data.
     */
    val namesRouteAM = ArrayList<String>()
    val namesStopAM = ArrayList<String>()

    val namesRoutePM = ArrayList<String>()
    val namesStopPM = ArrayList<String>()

    //choose dates
    var startDayCalendar = Calendar.getInstance()
    /**
     * These calendars keep the last picked dates between openings of the date dialog, and the
     * start one also sets the end picker's minimum date.
     */
    var endDayCalendar = Calendar.getInstance()
    /**
     * Reassigned each time showChooseDates() runs, so the pickers always write into the labels of
     * the dialog that is currently open.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener


    /**
     * Builds the form and then starts the child request; route loading waits until that request
     * succeeds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_hurst)

        // Listeners are attached before any data arrives, so the book button and the checkboxes
        // work on the fields' initial values until the pickers report.
        click()

        //very impo to set if is parent or student
        if (userLogged?.permission == "student") {
            // A logged-in student cannot pick anyone else, so the child spinner is disabled and
            // stays on its first entry.
            findViewById<TextView>(R.id.lblSelectChild).text = "YOUR NAME"
            findViewById<ImageView>(R.id.imgSpinnerChild).visibility = View.INVISIBLE
            findViewById<Spinner>(R.id.spnChild).isEnabled = false
        }

        setupSpnRouteType()
        // The adapter is set first so this position exists; the selection reaches the listener,
        // which records index 2 and shows both the AM and PM sections.
        findViewById<Spinner>(R.id.spnRouteType).setSelection(2) //default value of both in and out

        getChildren()
    }

    /**
     * Connects every control to the method that updates its field; validation happens only through
     * the book button.
     */
    private fun click() {

        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }

        // book() runs only when isCorrectData() found nothing missing; otherwise the toast with
        // the collected errors is the only result.
        findViewById<Button>(R.id.btnBook).setOnClickListener {
            if (isCorrectData()) {
                book()
            }
        }

        //// days
        findViewById<CheckBox>(R.id.chkMondayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }

        findViewById<CheckBox>(R.id.chkTuesdayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }

        findViewById<CheckBox>(R.id.chkWednesdayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }

        findViewById<CheckBox>(R.id.chkThursdayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }

        findViewById<CheckBox>(R.id.chkFridayAM).setOnCheckedChangeListener { _, _ ->
            processTextDaysAM()
        }

        findViewById<CheckBox>(R.id.chkMondayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
        }

        findViewById<CheckBox>(R.id.chkTuesdayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
        }

        findViewById<CheckBox>(R.id.chkWednesdayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
        }

        findViewById<CheckBox>(R.id.chkThursdayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
        }

        findViewById<CheckBox>(R.id.chkFridayPM).setOnCheckedChangeListener { _, _ ->
            processTextDaysPM()
        }

        //duration

        //Whole school term 1
        findViewById<CheckBox>(R.id.chTerm1).setOnClickListener {
            // Both duration boxes use click listeners rather than checked-change listeners, so the
            // isChecked changes made in processOptionDuration() do not call back into it.
            processOptionDuration(1)
        }

        //select dates
        findViewById<CheckBox>(R.id.chSelectDates).setOnClickListener {
            // The value 4 marks chosen dates and is passed to the server unchanged as
            // durationBooking.
            processOptionDuration(4)
        }
    }

   //methods call here

    private fun getChildren() {
        // buildApiClient may return null, and then no request is made and nothing further loads.
        val call = buildApiClient(this)?.getStudentsSimple()
        call?.enqueue(object : Callback<ArrayList<StudentSimple>> {
            override fun onResponse(
                call: Call<ArrayList<StudentSimple>>,
                response: Response<ArrayList<StudentSimple>>
            ) {
                if (response.isSuccessful) {
                    // The response list replaces allChildren, and the route request starts only
                    // after a successful children response.
                    allChildren = response.body()!!
                    setupSpnChilds()
                    prepareRouteStopPickers()
                } else {
                    // After an unsuccessful children response the child spinner stays empty and
                    // routes are never requested.
                    showFailToast(this@BookingHurstActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                showFailToast(this@BookingHurstActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Fills the child spinner with names in allChildren order, so a spinner position is also an
     * index into allChildren.
     */
    private fun setupSpnChilds() {
        val arrayNames = ArrayList<String>()
        allChildren.forEach { arrayNames.add(it.name) }
        val adapter =
            ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, arrayNames)
        adapter.setDropDownViewResource(R.layout.item_spinner)
        // The listener is attached before the adapter, so the first selection made once the
        // adapter is set is recorded in indexChildSelected.
        findViewById<Spinner>(R.id.spnChild).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    indexChildSelected = pos
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

            }
        findViewById<Spinner>(R.id.spnChild).adapter = adapter
    }

    /**
     * Shows the three labels of allRouteType; spinner positions map one to one onto
     * indexRouteTypeSelected.
     */
    private fun setupSpnRouteType() {
        val arrayNames = ArrayList<String>()
        allRouteType.forEach { arrayNames.add(it) }
        val adapter =
            ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, arrayNames)
        adapter.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRouteType).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    indexRouteTypeSelected = pos
                    // Each change of route type shows or hides the PM days and the route and stop
                    // blocks again.
                    compressUncompressViews()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

            }
        findViewById<Spinner>(R.id.spnRouteType).adapter = adapter
    }

    /**
     * Sets up four spinners over the name lists and then loads the routes. The stop adapters are
     * created first because the route listeners capture them to refresh stops when a route is
     * chosen.
     */
    private fun prepareRouteStopPickers() {
        //AM
        val spnStopAdapAM =
            ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopAM)
        spnStopAdapAM.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnStopAM).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    // Stop positions match the chosen route's stops list, because namesStopAM is
                    // filled from that list in order.
                    indexStopAMSelected = pos
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

            }
        findViewById<Spinner>(R.id.spnStopAM).adapter = spnStopAdapAM

        //PM
        val spnStopAdapPM =
            ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopPM)
        spnStopAdapPM.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnStopPM).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    indexStopPMSelected = pos
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

            }
        findViewById<Spinner>(R.id.spnStopPM).adapter = spnStopAdapPM


        //AM route
        val spnRouteAdapAM =
            ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRouteAM)
        spnRouteAdapAM.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnRouteAM).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    indexRouteAMSelected = pos
                    // Rebuilds the stop names from the chosen route; for example, a route with
                    // three stops gives three entries at positions 0 to 2.
                    namesStopAM.clear()
                    allRouteAM[indexRouteAMSelected].stops.forEach {
                        namesStopAM.add(it.stop)
                    }
                    // A new route always starts on its first stop, so the stop index never keeps a
                    // position from a different route's list.
                    indexStopAMSelected = 0
                    spnStopAdapAM.notifyDataSetChanged()
                    findViewById<Spinner>(R.id.spnStopAM).setSelection(indexStopAMSelected)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

            }
        findViewById<Spinner>(R.id.spnRouteAM).adapter = spnRouteAdapAM

        //PM route
        val spnRouteAdapPM =
            ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRoutePM)
        spnRouteAdapPM.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnRoutePM).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    indexRoutePMSelected = pos
                    // Mirrors the AM handler for the PM route and stop spinners, using allRoutePM
                    // and namesStopPM.
                    namesStopPM.clear()
                    allRoutePM[indexRoutePMSelected].stops.forEach {
                        namesStopPM.add(it.stop)
                    }
                    indexStopPMSelected = 0
                    spnStopAdapPM.notifyDataSetChanged()
                    findViewById<Spinner>(R.id.spnStopPM).setSelection(indexStopPMSelected)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

            }
        findViewById<Spinner>(R.id.spnRoutePM).adapter = spnRouteAdapPM

        //get routes and stops
        val call = buildApiClient(this)?.getAllRoutesAndStops(-1)
        call?.enqueue(object : Callback<ArrayList<RoutePrice>> {
            override fun onResponse(
                call: Call<ArrayList<RoutePrice>>,
                response: Response<ArrayList<RoutePrice>>
            ) {
                if (response.isSuccessful) {
                    // An empty list leaves the current routes, names and indices unchanged.
                    if (response.body()!!.isNotEmpty()) {
                        allRouteAM.clear()
                        allRoutePM.clear()
                        response.body()!!.forEach {
                            // Routes of type 1 go to the AM list and type 2 to the PM list; routes
                            // of any other type are dropped.
                            if (it.type == 1) {
                                allRouteAM.add(it)
                            } else if (it.type == 2) {
                                allRoutePM.add(it)
                            }
                        }

                        namesRouteAM.clear()
                        namesRoutePM.clear()
                        // Both route indices start at 0, so the first route of each list counts as
                        // chosen before the spinner reports.
                        indexRouteAMSelected = 0
                        indexRoutePMSelected = 0

                        allRouteAM.forEach {
                            namesRouteAM.add(it.route)
                        }
                        allRoutePM.forEach {
                            namesRoutePM.add(it.route)
                        }

                        // Refreshing the route adapters shows the new names; stop names are filled
                        // only by the route selection listeners.
                        spnRouteAdapAM.notifyDataSetChanged()
                        spnRouteAdapPM.notifyDataSetChanged()
                    }
                }
            }

            override fun onFailure(call: Call<ArrayList<RoutePrice>>, t: Throwable) {
                showFailToast(this@BookingHurstActivity, getString(R.string.connect_error))
            }
        })
    }


    /**
     * Makes the two duration boxes act as a single choice. The reset clears both boxes and the
     * tapped box is then toggled from false, so it always ends checked; tapping an already checked
     * term box keeps it checked and sets option 1 again.
     */
    private fun processOptionDuration(tag: Int) {
        resetOptionDuration()
        optionDurationSelected = tag
        if (tag == 1) {
            findViewById<CheckBox>(R.id.chTerm1).isChecked =
                !findViewById<CheckBox>(R.id.chTerm1).isChecked
        } else {
            findViewById<CheckBox>(R.id.chSelectDates).isChecked =
                !findViewById<CheckBox>(R.id.chSelectDates).isChecked
        }

        // Option 1 runs from today's date to END_DAY_YEAR. Any other option opens the date dialog,
        // which sets the dates only when Assign is pressed.
        if (optionDurationSelected == 1) {
            startDateBooking = dateFormatterBD.format(Date())
            endDateBooking = END_DAY_YEAR
        } else {
            showChooseDates()
        }
    }

    /**
     * Clears both boxes, both dates and the shown range, and leaves optionDurationSelected at -1
     * so validation asks for a duration again.
     */
    private fun resetOptionDuration() {
        findViewById<CheckBox>(R.id.chTerm1).isChecked = false
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = false
        startDateBooking = ""
        endDateBooking = ""
        findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE
        optionDurationSelected = -1
    }

    /**
     * Builds textDaysAM in Monday to Friday order, whatever order the boxes were ticked in;
     * ticking Tuesday and Thursday gives "tuesday,thursday", and ticking none gives an empty
     * string.
     */
    private fun processTextDaysAM() {
        var daysCharacter = ""
        if (findViewById<CheckBox>(R.id.chkMondayAM).isChecked) {
            daysCharacter = "monday"
        }

        if (findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked) {
            if (daysCharacter == "") {
                daysCharacter = "tuesday"
            } else {
                daysCharacter += ",tuesday"
            }
        }

        if (findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) {
            if (daysCharacter == "") {
                daysCharacter = "wednesday"
            } else {
                daysCharacter += ",wednesday"
            }
        }

        if (findViewById<CheckBox>(R.id.chkThursdayAM).isChecked) {
            if (daysCharacter == "") {
                daysCharacter = "thursday"
            } else {
                daysCharacter += ",thursday"
            }
        }

        if (findViewById<CheckBox>(R.id.chkFridayAM).isChecked) {
            if (daysCharacter == "") {
                daysCharacter = "friday"
            } else {
                daysCharacter += ",friday"
            }
        }
        // In AM-only and PM-only mode the AM boxes are the only visible days, so this string is
        // what book() sends for a single route.
        textDaysAM = daysCharacter
    }

    /**
     * Applies the same rule to the PM boxes; textDaysPM is sent only when both routes are booked.
     */
    private fun processTextDaysPM() {
        var daysCharacter = ""
        if (findViewById<CheckBox>(R.id.chkMondayPM).isChecked) {
            daysCharacter = "monday"
        }

        if (findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked) {
            if (daysCharacter == "") {
                daysCharacter = "tuesday"
            } else {
                daysCharacter += ",tuesday"
            }
        }

        if (findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) {
            if (daysCharacter == "") {
                daysCharacter = "wednesday"
            } else {
                daysCharacter += ",wednesday"
            }
        }

        if (findViewById<CheckBox>(R.id.chkThursdayPM).isChecked) {
            if (daysCharacter == "") {
                daysCharacter = "thursday"
            } else {
                daysCharacter += ",thursday"
            }
        }

        if (findViewById<CheckBox>(R.id.chkFridayPM).isChecked) {
            if (daysCharacter == "") {
                daysCharacter = "friday"
            } else {
                daysCharacter += ",friday"
            }
        }
        textDaysPM = daysCharacter
    }

    /**
     * Index 2 shows both day blocks and both route and stop blocks. Index 0 or 1 hides the PM
     * days, relabels the AM days as the common week days and shows only the matching route and
     * stop block. Any other index leaves the views as they are.
     */
    private fun compressUncompressViews() {
        if (indexRouteTypeSelected == 2) { //both AM&PM
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS AM"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        } else if (indexRouteTypeSelected == 0) { //AM
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.GONE
        } else if (indexRouteTypeSelected == 1) { //PM only
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        }
    }


    /**
     * Checks every rule and adds one "- " line for each failure, separated by newlines; a form
     * missing both the student and the duration shows two lines in one toast.
     */
    private fun isCorrectData(): Boolean {
        var errorMessage = ""
        if (indexChildSelected == -1) {
            errorMessage += if (errorMessage == "") {
                "- No student selected"
            } else {
                "\n- No student selected"
            }
        }

        // Only the AM string is checked here because the AM boxes are the days shown in every
        // mode.
        if (textDaysAM == "") {
            errorMessage += if (errorMessage == "") {
                "- No day selected"
            } else {
                "\n- No day selected"
            }
        }

        // PM days are required only when both routes are booked.
        if (indexRouteTypeSelected == 2 && textDaysPM == "") {
            errorMessage += if (errorMessage == "") {
                "- No day PM selected"
            } else {
                "\n- No day PM selected"
            }
        }

        if (optionDurationSelected == -1) {
            errorMessage += if (errorMessage == "") {
                "- No duration option selected"
            } else {
                "\n- No duration option selected"
            }
        }

        // Both dates are yyyy-MM-dd, so comparing the strings compares the dates.
        if (optionDurationSelected != -1 && endDateBooking < startDateBooking) {
            errorMessage += if (errorMessage == "") {
                "- End date is before start date"
            } else {
                "\n- End date is before start date"
            }
        }

        // The route and stop checks test both the AM and PM indices, whatever route type was
        // chosen.
        if (indexRouteAMSelected == -1 || indexRoutePMSelected == -1) {
            errorMessage += if (errorMessage == "") {
                "- No route selected"
            } else {
                "\n- No route selected"
            }
        }

        if (indexStopAMSelected == -1 || indexStopPMSelected == -1) {
            errorMessage += if (errorMessage == "") {
                "- No stop selected"
            } else {
                "\n- No stop selected"
            }
        }


        // Returns true only when no message was added.
        if (errorMessage == "") {
            return true
        } else {
            showFailToast(this, errorMessage)
            return false
        }
    }

    /**
     * Counts the ticked AM boxes and, when both routes are booked, also the ticked PM boxes;
     * Monday to Friday AM with Monday and Wednesday PM gives 7.
     */
    private fun countDaysSelected(): Int {
        var counterDays = 0
        if (findViewById<CheckBox>(R.id.chkMondayAM).isChecked) {
            counterDays++
        }

        if (findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked) {
            counterDays++
        }

        if (findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) {
            counterDays++
        }

        if (findViewById<CheckBox>(R.id.chkThursdayAM).isChecked) {
            counterDays++
        }

        if (findViewById<CheckBox>(R.id.chkFridayAM).isChecked) {
            counterDays++
        }

        if (indexRouteTypeSelected == 2) { //both AM&PM
            if (findViewById<CheckBox>(R.id.chkMondayPM).isChecked) {
                counterDays++
            }

            if (findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked) {
                counterDays++
            }

            if (findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) {
                counterDays++
            }

            if (findViewById<CheckBox>(R.id.chkThursdayPM).isChecked) {
                counterDays++
            }

            if (findViewById<CheckBox>(R.id.chkFridayPM).isChecked) {
                counterDays++
            }
        }
        return counterDays
    }

    /**
     * Builds form fields with indexed keys of the form bookings[n][field]. Booking both routes
     * gives two entries, 0 for AM and 1 for PM; otherwise there is one entry at index 0. Each
     * entry carries the student, the route and stop ids looked up through the selected indices,
     * the day string and the shared start and end dates.
     */
    private fun book() {
        val p: MutableMap<String, String> = HashMap()
        if (indexRouteTypeSelected == 2) {//2 routes AM & PM
            //am
            p["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            p["bookings[0][period]"] = "day"
            p["bookings[0][date]"] = dateFormatterBD.format(Date()) //from what date
            p["bookings[0][postcode]"] = ""
            p["bookings[0][idRoute]"] = allRouteAM[indexRouteAMSelected].idRoute.toString()
            p["bookings[0][idStop]"] =
                allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop.toString()
            p["bookings[0][days]"] = textDaysAM
            p["bookings[0][dateStart]"] = startDateBooking //yyyy-MM-dd
            p["bookings[0][dateEnd]"] = endDateBooking //yyyy-MM-dd

            //pm
            p["bookings[1][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            p["bookings[1][period]"] = "day"
            p["bookings[1][date]"] = dateFormatterBD.format(Date()) //from what date
            p["bookings[1][postcode]"] = ""
            p["bookings[1][idRoute]"] = allRoutePM[indexRoutePMSelected].idRoute.toString()
            p["bookings[1][idStop]"] =
                allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop.toString()
            p["bookings[1][days]"] = textDaysPM
            p["bookings[1][dateStart]"] = startDateBooking //yyyy-MM-dd
            p["bookings[1][dateEnd]"] = endDateBooking //yyyy-MM-dd
        } else { //1 route only
            // The route type picks which list supplies the single route and stop: 0 reads the AM
            // selections and any other value reads the PM ones.
            val idRouteSelected =
                if (indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected].idRoute else allRoutePM[indexRoutePMSelected].idRoute
            val idStopSelected =
                if (indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop else allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop
            p["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            p["bookings[0][period]"] = "day"
            p["bookings[0][date]"] = dateFormatterBD.format(Date()) //from what date
            p["bookings[0][postcode]"] = ""
            p["bookings[0][idRoute]"] = idRouteSelected.toString()
            p["bookings[0][idStop]"] = idStopSelected.toString()
            // A one-route booking takes its days from textDaysAM, because the AM boxes are the
            // only days shown in that mode.
            p["bookings[0][days]"] = textDaysAM
            p["bookings[0][dateStart]"] = startDateBooking //yyyy-MM-dd
            p["bookings[0][dateEnd]"] = endDateBooking //yyyy-MM-dd
        }

        p["campus"] = ""
        // Sends the total from countDaysSelected(), which covers both entries when two routes are
        // booked.
        p["journeysPerWeek"] = countDaysSelected().toString()
        p["durationBooking"] = optionDurationSelected.toString()

        // The button stays disabled and the progress bar stays visible until a response or failure
        // arrives, which blocks a second submission of the same booking.
        findViewById<Button>(R.id.btnBook).isEnabled = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        val call = buildApiClient(this)?.postInsertBookingHD(p)
        call?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // The button is enabled again before any popup, so the user can retry after an
                // error.
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                if (response.isSuccessful) {
                    showPopupMessageConfirm(
                        false,
                        "Booking request confirmed",
                        true
                    )
                } else {
                    // 402 and 410 get their own message. Other unsuccessful codes get a general
                    // failure message.
                    if (response.code() == 402) { //no space bus
                        showPopupMessageConfirm(false, "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance", false)
                    } else if (response.code() == 410) { //absent on dates
                        showPopupMessageConfirm(false, "The booking could not be completed because your child has a scheduled absence within the date range you have selected in the booking. Please go to SchoolBustracker and enter 'Journey Cancellations' to manage your absences or contact the transport department for assistance", false)
                    } else {
                        showPopupMessageConfirm(false, "The booking request could not be completed and no booking has been made. Please try again or contact the transport department for assistance", false)
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(
                    this@BookingHurstActivity,
                    getString(R.string.connect_error)
                )
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })
    }



    //show popups here

    private fun showChooseDates() {
        // Shows the custom range dialog. Each date label opens a DatePickerDialog whose listener
        // writes the picked date into the shared calendar and into the label; Assign reads the
        // labels back, so the labels are the source of the stored dates.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_choose_date)

        // Uses the same pattern and default locale as dateFormatterPretty, so Assign can parse
        // exactly what the labels show.
        val format: DateFormat =
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()) //short format
        //change labels
        dialog.findViewById<TextView>(R.id.lblEndDateChangeRouteSbt).text =
            "End Date:"

        //date pickers
        startDate =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                startDayCalendar.set(Calendar.YEAR, year) //year
                // DatePickerDialog months are zero-based like Calendar.MONTH, so the value is set
                // directly.
                startDayCalendar.set(Calendar.MONTH, monthOfYear) //month
                startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth) //day
                dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text =
                    format.format(startDayCalendar.time)
            }

        endDate =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                endDayCalendar.set(Calendar.YEAR, year) //year
                endDayCalendar.set(Calendar.MONTH, monthOfYear) //month
                endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth) //day
                dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text =
                    format.format(endDayCalendar.time)
            }

        //default date
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text =
            format.format(startDayCalendar.time)

        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt)
            .setOnClickListener {
                val datePickerDialog = DatePickerDialog(
                    this,
                    R.style.AppThemeDatePicker,
                    startDate, //load modal datepicker
                    startDayCalendar.get(Calendar.YEAR),
                    startDayCalendar.get(Calendar.MONTH),
                    startDayCalendar.get(Calendar.DAY_OF_MONTH)
                )
                // The floor is today, whatever start was picked before. The end picker's floor is
                // the start date.
                datePickerDialog.datePicker.minDate = System.currentTimeMillis()
                datePickerDialog.show()
            }

        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt)
            .setOnClickListener {
                val datePickerDialog = DatePickerDialog(
                    this,
                    R.style.AppThemeDatePicker,
                    endDate, //load modal datepicker
                    endDayCalendar.get(Calendar.YEAR),
                    endDayCalendar.get(Calendar.MONTH),
                    endDayCalendar.get(Calendar.DAY_OF_MONTH)
                )
                datePickerDialog.datePicker.minDate = startDayCalendar.timeInMillis
                datePickerDialog.show()
            }

        // The end label starts from endDayCalendar, which holds today's date on the first opening
        // and the last picked end date after that.
        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text =
            format.format(endDayCalendar.time)

        //assign listener
        dialog.findViewById<Button>(R.id.btnAssign)
            .setOnClickListener {
                // The label text is dd/MM/yyyy; it is parsed with dateFormatterPretty and
                // rewritten as yyyy-MM-dd for the server and for the string comparison in
                // isCorrectData().
                startDateBooking =
                    dateFormatterBD.format(
                        dateFormatterPretty.parse(
                            dialog.findViewById<TextView>(
                                R.id.spnStartDateChooseDatesSbt
                            ).text.toString()
                        )
                    )

                endDateBooking =
                    dateFormatterBD.format(
                        dateFormatterPretty.parse(
                            dialog.findViewById<TextView>(
                                R.id.spnEndDateChangeRouteSbt
                            ).text.toString()
                        )
                    )

                // Shows the chosen range under the duration options, in the dialog's dd/MM/yyyy
                // form.
                findViewById<TextView>(R.id.lblDurationInfo).text = String.format(
                    "From %s to %s",
                    dialog.findViewById<TextView>(
                        R.id.spnStartDateChooseDatesSbt
                    ).text.toString(),
                    dialog.findViewById<TextView>(
                        R.id.spnEndDateChangeRouteSbt
                    ).text.toString()
                )

                //show duration info
                findViewById<TextView>(R.id.lblDurationInfo).visibility = View.VISIBLE
                dialog.dismiss()
            }

        //assign close dialog
        dialog.findViewById<ImageView>(R.id.imgClosePopup)
            .setOnClickListener {
                // Closing without Assign clears the duration, so the dates box is unticked and
                // validation asks for a duration again.
                resetOptionDuration()
                dialog.dismiss()
            }

        // The back key and outside taps cannot close the dialog; only Assign or the close icon
        // can, and each leaves the duration in a defined state.
        dialog.setCancelable(false)
        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Shows a result dialog with the given text and a success or error icon. OK finishes the
     * activity only when goHome is true; otherwise both OK and the close icon just dismiss the
     * dialog.
     */
    private fun showPopupMessageConfirm(
        goHome: Boolean,
        text: String,
        isSuccess: Boolean
    ) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)

        val imgClose = dialog.findViewById(R.id.imgClose) as ImageView
        val imgStatus = dialog.findViewById(R.id.imgStatus) as ImageView
        val lblText = dialog.findViewById(R.id.lblText) as TextView
        val btnOk = dialog.findViewById(R.id.btnOk) as Button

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

        imgClose.setOnClickListener { dialog.dismiss() }

        dialog.show()
        // The window size and background are applied after show(), which stretches the dialog to
        // full width and gives it a transparent frame around the layout.
        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
