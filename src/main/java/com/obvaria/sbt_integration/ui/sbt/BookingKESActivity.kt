/*
 * Runs a bus-booking form for one student. Children and routes are loaded from the API one after
 * the other, checkboxes and spinners write the user's choices into the index and text fields, and
 * book() builds form parameters from those fields to post the booking. The route-type spinner
 * chooses between inbound, outbound and both; its index decides which views are shown, which
 * checks isCorrectData runs and how many booking entries are sent. Every -1 index means "nothing
 * chosen yet". The route pickers only get data after the children request succeeds, because
 * getChildren starts prepareRouteStopPickers from its success branch.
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

class BookingKESActivity : AppCompatActivity() {
    var totalPrice = 0.0
    /**
     * End date that duration option 1 uses, in the same yyyy-MM-dd form the API receives.
     */
    private val END_DAY_YEAR = "2023-07-19"
    /**
     * The yyyy-MM-dd format is sent to the API for all dates and compared as a string in the date
     * dialog.
     */
    var dateFormatterBD = SimpleDateFormat("yyyy-MM-dd")
    var dateFormatterPretty = SimpleDateFormat("dd/MM/yyyy") // Dates
    var dateFormatterDayOfWeek = SimpleDateFormat("EEEE") // Day of the Week

    /**
     * Filled once by getChildren; indexChildSelected points into this list in the same order as
     * the spinner.
     */
    var allChildren = ArrayList<StudentSimple>()
    /**
     * Stays -1 until the child spinner reports a selection; isCorrectData rejects -1.
     */
    var indexChildSelected = -1

    /**
     * Rebuilt from the checkboxes only when one of them changes, so until then it keeps this
     * initial value whatever the boxes show.
     */
    var textDaysAM = "monday,tuesday,wednesday,thursday,friday" // String with commas without space between them
    var textDaysPM = "monday,tuesday,wednesday,thursday,friday" // String with commas without space between them
    /**
     * -1 means no duration chosen; otherwise it holds the tag given to processOptionDuration and
     * is sent as durationBooking.
     */
    var optionDurationSelected = -1
    var startDateBooking = "" // yyyy-mm-dd
    var endDateBooking = "" // yyyy-mm-dd

    /**
     * The array order fixes the index meaning used everywhere else: 0 is AM only, 1 is PM only and
     * 2 is both.
     */
    var allRouteType = arrayOf("Inbound (AM)", "Outbound (PM)", "Both (AM & PM)")
    var indexRouteTypeSelected = -1

    /**
     * Holds only routes whose type is 1, and allRoutePM holds only type 2, both filled by
     * prepareRouteStopPickers.
     */
    var allRouteAM = ArrayList<RoutePrice>()
    var indexRouteAMSelected = -1
    var indexStopAMSelected = -1

    var allRoutePM = ArrayList<RoutePrice>()
    var indexRoutePMSelected = -1
    var indexStopPMSelected = -1

    /**
     * These name lists are the backing lists of the route and stop spinner adapters, so clearing
     * and refilling them and then calling notifyDataSetChanged updates the spinners.
     */
    val namesRouteAM = ArrayList<String>()
    val namesStopAM = ArrayList<String>()

    val namesRoutePM = ArrayList<String>()
    val namesStopPM = ArrayList<String>()

    /**
     * Assigned again each time showChooseDates runs, before any picker can use it.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    /**
     * Kept as a field, so reopening the date dialog shows the last picked start and end.
     */
    var startDayCalendar = Calendar.getInstance()
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    var endDayCalendar = Calendar.getInstance()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_kes)

        // Listeners are attached before any data loads, so the user can tick days and open the
        // date dialog while the requests are still running.
        click()

        val logged = userLogged
        // For a student login the child picker is locked and relabelled, so the spinner's
        // automatic first position is the one used.
        if (logged?.permission == "student") { // If is a student
            findViewById<TextView>(R.id.lblSelectChild).text = "YOUR NAME"
            findViewById<ImageView>(R.id.imgSpinnerChild).visibility = View.INVISIBLE
            findViewById<Spinner>(R.id.spnChild).isEnabled = false
        }

        setupSpnRouteType()

        // The adapter is set first, so selecting position 2 makes "Both (AM & PM)" the default;
        // the listener then calls compressUncompressViews to show both AM and PM sections.
        findViewById<Spinner>(R.id.spnRouteType).setSelection(2)

        // The route request is started only from this call's success path.
        getChildren()
    }

    /**
     * Wires the close image, the Book button, the ten weekday checkboxes and the duration
     * checkbox.
     */
    private fun click() {
        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }

        findViewById<Button>(R.id.btnBook).setOnClickListener {
            // book() runs only when validation passes; otherwise isCorrectData has already shown
            // the list of problems.
            if (isCorrectData()) {
                book()
            }
        }

        // Any change to an AM box rebuilds the whole textDaysAM string rather than adding or
        // removing one day.
        findViewById<CheckBox>(R.id.chkMondayAM).setOnCheckedChangeListener { _, _ -> processTextDaysAM() }
        findViewById<CheckBox>(R.id.chkTuesdayAM).setOnCheckedChangeListener { _, _ -> processTextDaysAM() }
        findViewById<CheckBox>(R.id.chkWednesdayAM).setOnCheckedChangeListener { _, _ -> processTextDaysAM() }
        findViewById<CheckBox>(R.id.chkThursdayAM).setOnCheckedChangeListener { _, _ -> processTextDaysAM() }
        findViewById<CheckBox>(R.id.chkFridayAM).setOnCheckedChangeListener { _, _ -> processTextDaysAM() }

        findViewById<CheckBox>(R.id.chkMondayPM).setOnCheckedChangeListener { _, _ -> processTextDaysPM() }
        findViewById<CheckBox>(R.id.chkTuesdayPM).setOnCheckedChangeListener { _, _ -> processTextDaysPM() }
        findViewById<CheckBox>(R.id.chkWednesdayPM).setOnCheckedChangeListener { _, _ -> processTextDaysPM() }
        findViewById<CheckBox>(R.id.chkThursdayPM).setOnCheckedChangeListener { _, _ -> processTextDaysPM() }
        findViewById<CheckBox>(R.id.chkFridayPM).setOnCheckedChangeListener { _, _ -> processTextDaysPM() }

        // The checkbox always passes tag 4, which opens the date dialog in processOptionDuration.
        findViewById<CheckBox>(R.id.chSelectDates).setOnClickListener { processOptionDuration(4) }
    }

    /**
     * Loads the children list; on success it fills the child spinner and then starts loading
     * routes, and on an HTTP error or network failure it only shows a toast.
     */
    private fun getChildren() {
        val api = buildApiClient(this)
        api?.getStudentsSimple()?.enqueue(object : Callback<ArrayList<StudentSimple>> {
            override fun onResponse(
                call: Call<ArrayList<StudentSimple>>,
                response: Response<ArrayList<StudentSimple>>
            ) {
                if (response.isSuccessful) {
                    // The body is assumed to be non-null whenever the response is successful.
                    allChildren = response.body()!!

                    setupSpnChilds()

                    // Routes are requested only after children arrive, so a failed children
                    // request leaves the route and stop spinners empty.
                    prepareRouteStopPickers()
                } else {
                    showFailToast(this@BookingKESActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                showFailToast(this@BookingKESActivity, getString(R.string.connect_error))
            }

        })
    }

    /**
     * Fills the child spinner with names in allChildren order, so a spinner position is also an
     * index into allChildren.
     */
    private fun setupSpnChilds() {
        val items = ArrayList<String>()
        for (child in allChildren) {
            items.add(child.name)
        }

        val adpSpnChilds = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, items)
        adpSpnChilds.setDropDownViewResource(R.layout.item_spinner)
        // The listener is attached before the adapter, so the spinner's first automatic selection
        // reaches indexChildSelected.
        findViewById<Spinner>(R.id.spnChild).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                indexChildSelected = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}

        }
        findViewById<Spinner>(R.id.spnChild).adapter = adpSpnChilds
    }

    /**
     * Copies the three fixed labels into a list for the adapter; positions 0 to 2 keep the same
     * meaning as allRouteType.
     */
    private fun setupSpnRouteType() {
        val items = ArrayList<String>()
        for (item in allRouteType) {
            items.add(item)
        }

        val adpTypes = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, items)
        adpTypes.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRouteType).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                indexRouteTypeSelected = position

                // Each change of route type shows or hides the matching AM and PM sections right
                // away.
                compressUncompressViews()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}

        }
        findViewById<Spinner>(R.id.spnRouteType).adapter = adpTypes
    }

    /**
     * Attaches adapters over the still empty name lists, then fetches all routes and sorts them
     * into AM and PM lists.
     */
    private fun prepareRouteStopPickers() {
        // Stop adapters are made first because the route listeners below capture them to refresh
        // the stop lists.
        val adapterSpnStopAM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopAM)
        adapterSpnStopAM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnStopAM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                indexStopAMSelected = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnStopAM).adapter = adapterSpnStopAM

        val adapterSpnStopPM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopPM)
        adapterSpnStopPM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnStopPM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                indexStopPMSelected = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnStopPM).adapter = adapterSpnStopPM

        val adapterSpnRouteAM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRouteAM)
        adapterSpnRouteAM.setDropDownViewResource(R.layout.item_spinner)
        // Picking an AM route replaces the AM stop names with that route's stops and resets the
        // stop choice to the first stop.
        findViewById<Spinner>(R.id.spnRouteAM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                indexRouteAMSelected = position

                namesStopAM.clear()
                for (stop in allRouteAM[indexRouteAMSelected].stops) {
                    namesStopAM.add(stop.stop)
                }

                // The stop index is reset to 0 even before the stop spinner reports a selection,
                // so the old index can't point into the previous route's stops.
                indexStopAMSelected = 0

                adapterSpnStopAM.notifyDataSetChanged()
                findViewById<Spinner>(R.id.spnStopAM).setSelection(indexStopAMSelected)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnRouteAM).adapter = adapterSpnRouteAM

        val adapterSpnRoutePM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRoutePM)
        adapterSpnRoutePM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRoutePM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The PM route listener works the same way as the AM one, using the PM lists and
                // indices.
                indexRoutePMSelected = position

                namesStopPM.clear()
                for (stop in allRoutePM[indexRoutePMSelected].stops) {
                    namesStopPM.add(stop.stop)
                }

                indexStopPMSelected = 0

                adapterSpnStopPM.notifyDataSetChanged()
                findViewById<Spinner>(R.id.spnStopPM).setSelection(indexStopPMSelected)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnRoutePM).adapter = adapterSpnRoutePM

        val api = buildApiClient(this)
        // The response body holds both directions mixed together; the type field sorts them below.
        api?.getAllRoutesAndStops(-1)?.enqueue(object : Callback<ArrayList<RoutePrice>> {
            override fun onResponse(
                call: Call<ArrayList<RoutePrice>>,
                response: Response<ArrayList<RoutePrice>>
            ) {
                if (response.isSuccessful) {
                    // An empty successful list leaves the route lists and indices untouched, with
                    // the indices still -1; a failed HTTP status is ignored without a toast.
                    if (response.body()!!.isNotEmpty()) {
                        allRouteAM.clear()
                        allRoutePM.clear()

                        for (route in response.body()!!) {
                            // A route whose type is null or neither 1 nor 2 goes into neither list
                            // and can't be chosen.
                            if (route.type != null && route.type == 1) { // AM route
                                allRouteAM.add(route)
                            } else if (route.type != null && route.type == 2) { // PM Route
                                allRoutePM.add(route)
                            }
                        }

                        namesRouteAM.clear()
                        namesRoutePM.clear()

                        // Both indices become 0 together, even if one direction received no
                        // routes, because the spinners default to their first item.
                        indexRouteAMSelected = 0
                        indexRoutePMSelected = 0

                        for (route in allRouteAM) {
                            namesRouteAM.add(route.route)
                        }

                        for (route in allRoutePM) {
                            namesRoutePM.add(route.route)
                        }

                        // Refreshing the route adapters makes each spinner select its first route,
                        // which runs the listener above and fills that route's stops.
                        adapterSpnRouteAM.notifyDataSetChanged()
                        adapterSpnRoutePM.notifyDataSetChanged()
                    }
                }
            }

            override fun onFailure(call: Call<ArrayList<RoutePrice>>, t: Throwable) {
                showFailToast(this@BookingKESActivity, getString(R.string.connect_error))
            }

        })
    }

    /**
     * Resets any earlier duration, stores the tag, then either fills fixed dates for option 1 or
     * opens the date dialog for any other tag.
     */
    private fun processOptionDuration(tag: Int) {
        resetOptionDuration()

        optionDurationSelected = tag
        // Trace: the click checks the box, resetOptionDuration unchecks it, and this line flips it
        // back, so the box always ends up checked here.
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = !findViewById<CheckBox>(R.id.chSelectDates).isChecked

        if (optionDurationSelected == 1) {
            // Option 1 runs from today, in yyyy-MM-dd, to END_DAY_YEAR.
            startDateBooking = dateFormatterBD.format(Date())
            endDateBooking = END_DAY_YEAR
        } else {
            showChooseDates()
        }
    }

    /**
     * Clears the duration choice, both dates and the "From … to …" label; the date dialog's close
     * button also uses it when the user backs out.
     */
    private fun resetOptionDuration() {
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = false

        startDateBooking = ""
        endDateBooking = ""

        findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE

        optionDurationSelected = -1
    }

    /**
     * Builds textDaysAM from the five AM boxes, always in Monday-to-Friday order with no spaces;
     * for example, ticking Thursday and then Tuesday gives "tuesday,thursday", and no ticks give
     * an empty string.
     */
    private fun processTextDaysAM() {
        var textTemp = ""
        if (findViewById<CheckBox>(R.id.chkMondayAM).isChecked) {
            textTemp = "monday"
        }

        if (findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked) {
            // A comma is added only when the string already holds a day, so the string never
            // starts with a comma.
            textTemp = if (textTemp == "")
                "tuesday"
            else textTemp.plus(",tuesday")
        }

        if (findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) {
            textTemp = if (textTemp == "")
                "wednesday"
            else textTemp.plus(",wednesday")
        }

        if (findViewById<CheckBox>(R.id.chkThursdayAM).isChecked) {
            textTemp = if (textTemp == "")
                "thursday"
            else textTemp.plus(",thursday")
        }

        if (findViewById<CheckBox>(R.id.chkFridayAM).isChecked) {
            textTemp = if (textTemp == "")
                "friday"
            else textTemp.plus(",friday")
        }

        textDaysAM = textTemp
    }

    /**
     * Same rule as processTextDaysAM, applied to the PM boxes and written to textDaysPM.
     */
    private fun processTextDaysPM() {
        var textTemp = ""
        if (findViewById<CheckBox>(R.id.chkMondayPM).isChecked) {
            textTemp = "monday"
        }

        if (findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked) {
            textTemp = if (textTemp == "")
                "tuesday"
            else textTemp.plus(",tuesday")
        }

        if (findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) {
            textTemp = if (textTemp == "")
                "wednesday"
            else textTemp.plus(",wednesday")
        }

        if (findViewById<CheckBox>(R.id.chkThursdayPM).isChecked) {
            textTemp = if (textTemp == "")
                "thursday"
            else textTemp.plus(",thursday")
        }

        if (findViewById<CheckBox>(R.id.chkFridayPM).isChecked) {
            textTemp = if (textTemp == "")
                "friday"
            else textTemp.plus(",friday")
        }

        textDaysPM = textTemp
    }

    /**
     * Shows only the sections the route type needs. In single-direction modes the AM weekday grid
     * is relabelled as the only weekday set and used for either direction. Any other index, such
     * as -1 before the first selection, leaves the views as they are.
     */
    private fun compressUncompressViews() {
        if (indexRouteTypeSelected == 2) { // AM PM
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS AM"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        } else if (indexRouteTypeSelected == 0) { // AM
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            // GONE rather than INVISIBLE, so the hidden sections take no space in the layout.
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.GONE
        } else if (indexRouteTypeSelected == 1) { // PM
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        }
    }

    /**
     * Collects every problem into one message, each prefixed with "- " and separated by newlines,
     * and returns true only when there is none. For example, no student and no duration give "- No
     * student selected\n- No duration option selected".
     */
    private fun isCorrectData(): Boolean {
        var text = ""

        if (indexChildSelected == -1) {
            text = "$text- No student selected"
        }

        // textDaysAM is checked for every route type because in AM-only and PM-only modes the AM
        // boxes are the only weekday set.
        if (textDaysAM == "") {
            text = if (text == "")
                "- No day selected"
            else "$text\n- No day selected"
        }

        // PM days matter only in "Both" mode; in PM-only mode the days come from the AM grid.
        if (indexRouteTypeSelected == 2 && textDaysPM == "") {
            text = if (text == "")
                "- No day PM selected"
            else "$text\n- No day PM selected"
        }

        // Stays -1 when the date dialog was closed with its close image, because that path calls
        // resetOptionDuration.
        if (optionDurationSelected == -1) {
            text = if (text == "")
                "- No duration option selected"
            else "$text\n- No duration option selected"
        }

        // Only the route indices of the selected route type are checked. Both leave -1 at the
        // same time, once routes load.
        if ((indexRouteTypeSelected != 1 && indexRouteAMSelected == -1) || (indexRouteTypeSelected != 0 && indexRoutePMSelected == -1)) {
            text = if (text == "")
                "- No route selected"
            else "$text\n- No route selected"
        }

        // The stop check uses the same rule by type: 0 checks only AM, 1 checks only PM and 2
        // checks both.
        if ((indexRouteTypeSelected != 1 && indexStopAMSelected == -1) || (indexRouteTypeSelected != 0 && indexStopPMSelected == -1)) {
            text = if (text == "")
                "- No stop selected"
            else "$text\n- No stop selected"
        }

        return if (text == "") {
            true
        } else {
            // The whole list is shown in one toast, and the caller then skips book().
            showFailToast(this@BookingKESActivity, text)
            false
        }
    }

    /**
     * Counts ticked boxes sent as journeysPerWeek. Example: AM Mon, Wed and Fri plus PM Mon and
     * Tue give 5 in "Both" mode but 3 in AM-only or PM-only mode, because the PM boxes are ignored
     * there.
     */
    private fun countDaysSelected(): Int {
        var days = 0

        if (findViewById<CheckBox>(R.id.chkMondayAM).isChecked) days += 1
        if (findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked) days += 1
        if (findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) days += 1
        if (findViewById<CheckBox>(R.id.chkThursdayAM).isChecked) days += 1
        if (findViewById<CheckBox>(R.id.chkFridayAM).isChecked) days += 1

        if (indexRouteTypeSelected == 2) { // AM - PM // Take in count PM
            if (findViewById<CheckBox>(R.id.chkMondayPM).isChecked) days += 1
            if (findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked) days += 1
            if (findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) days += 1
            if (findViewById<CheckBox>(R.id.chkThursdayPM).isChecked) days += 1
            if (findViewById<CheckBox>(R.id.chkFridayPM).isChecked) days += 1
        }

        return days
    }

    /**
     * Builds bracket-indexed form fields, one bookings[i] group per direction, adds the shared
     * totals, locks the Book button and posts the request. It relies on isCorrectData having run,
     * since it indexes the lists with the stored indices directly.
     */
    private fun book() {
        val params = HashMap<String, String>()

        var route: Int
        var stop: Int

        // "Both" sends two entries, 0 for AM and 1 for PM, which share the student, today's date
        // and the chosen start and end dates but have their own route, stop and days.
        if (indexRouteTypeSelected == 2) { // AM - PM
            // AM Segment
            params["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            params["bookings[0][period]"] = "day"
            params["bookings[0][date]"] = dateFormatterBD.format(Date())
            params["bookings[0][postcode]"] = ""
            params["bookings[0][idRoute]"] = allRouteAM[indexRouteAMSelected].idRoute.toString()
            params["bookings[0][idStop]"] = allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop.toString()
            params["bookings[0][days]"] = textDaysAM
            params["bookings[0][dateStart]"] = startDateBooking
            params["bookings[0][dateEnd]"] = endDateBooking

            // PM Segment
            params["bookings[1][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            params["bookings[1][period]"] = "day"
            params["bookings[1][date]"] = dateFormatterBD.format(Date())
            params["bookings[1][postcode]"] = ""
            params["bookings[1][idRoute]"] = allRoutePM[indexRoutePMSelected].idRoute.toString()
            params["bookings[1][idStop]"] = allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop.toString()
            params["bookings[1][days]"] = textDaysPM
            params["bookings[1][dateStart]"] = startDateBooking
            params["bookings[1][dateEnd]"] = endDateBooking
        } else {
            // A single direction sends one entry at index 0, taking route and stop from the AM or
            // PM lists by type, while days always come from textDaysAM.
            route = if (indexRouteTypeSelected == 0) // AM
                allRouteAM[indexRouteAMSelected].idRoute
            else allRoutePM[indexRoutePMSelected].idRoute // PM

            stop = if (indexRouteTypeSelected == 0) // AM
                allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop
            else allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop // PM

            params["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            params["bookings[0][period]"] = "day"
            // The date field is always today in yyyy-MM-dd, separate from the dateStart and
            // dateEnd of the chosen duration.
            params["bookings[0][date]"] = dateFormatterBD.format(Date())
            params["bookings[0][postcode]"] = ""
            params["bookings[0][idRoute]"] = route.toString()
            params["bookings[0][idStop]"] = stop.toString()
            params["bookings[0][days]"] = textDaysAM
            params["bookings[0][dateStart]"] = startDateBooking
            params["bookings[0][dateEnd]"] = endDateBooking
        }

        params["campus"] = ""
        // journeysPerWeek counts PM days only in "Both" mode, matching the entries built above.
        params["journeysPerWeek"] = countDaysSelected().toString()
        params["durationBooking"] = optionDurationSelected.toString()

        // The button stays disabled until one of the callbacks below enables it again, which
        // blocks a second submit while the request is running.
        findViewById<Button>(R.id.btnBook).isEnabled = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        val api = buildApiClient(this)
        api?.postInsertBookingHD(params)?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                // Error codes other than 402 show a general failure message, and the button is
                // enabled again.
                if (response.isSuccessful) {
                    // The success popup is the only one given the check icon; all three popups
                    // pass goHome false, so OK only closes the popup and the form stays open.
                    showPopupMessageConfirm(false, "Booking request confirmed", true)
                } else if (response.code() == 402) {
                    showPopupMessageConfirm(false, "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance", false)
                } else {
                    showPopupMessageConfirm(false, "The booking request could not be completed and no booking has been made. Please try again or contact the transport department for assistance", false)
                }
            }

            // A network failure shows the connection toast instead of a popup and enables the form
            // again.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@BookingKESActivity, getString(R.string.connect_error))

                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

        })
    }

    /**
     * Opens a non-cancelable dialog with start and end date fields backed by startDayCalendar and
     * endDayCalendar. Assign stores the range only when start is not after end, and closing resets
     * the duration choice. So when the dialog goes away, either both dates are set or
     * optionDurationSelected is back to -1.
     */
    private fun showChooseDates() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_choose_date)

        val originalPattern = "dd/MM/yyyy"
        // The dialog shows dd/MM/yyyy, and Assign parses that text back into yyyy-MM-dd.
        val sdfPretty = SimpleDateFormat(originalPattern, Locale.getDefault())

        dialog.findViewById<TextView>(R.id.lblEndDateChangeRouteSbt).text = "End Date:"

        // Start Date Management
        startDate = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            startDayCalendar.set(Calendar.YEAR, year)
            // Only year, month and day change; the time of day stays as it was when the calendar
            // was created.
            startDayCalendar.set(Calendar.MONTH, month)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, day)

            // The label shows the picked date at once; nothing is stored in startDateBooking until
            // Assign.
            dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text =
                sdfPretty.format(startDayCalendar.time)
        }

        endDate = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, month)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, day)

            dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text =
                sdfPretty.format(endDayCalendar.time)
        }

        // Both labels start from the stored calendars, so Assign without picking uses the current
        // or last chosen dates.
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text =
            sdfPretty.format(startDayCalendar.time)

        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this,
                R.style.AppThemeDatePicker,
                startDate,
                startDayCalendar[Calendar.YEAR],
                startDayCalendar[Calendar.MONTH],
                startDayCalendar[Calendar.DAY_OF_MONTH]
            )

            // The minimum is today, whatever start was picked before.
            datePickerDialog.datePicker.minDate = System.currentTimeMillis()

            datePickerDialog.show()
        }

        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this,
                R.style.AppThemeDatePicker,
                endDate,
                endDayCalendar[Calendar.YEAR],
                endDayCalendar[Calendar.MONTH],
                endDayCalendar[Calendar.DAY_OF_MONTH]
            )

            // The minimum is the current start, so the end cannot come before it.
            datePickerDialog.datePicker.minDate = startDayCalendar.timeInMillis

            datePickerDialog.show()
        }

        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text =
            sdfPretty.format(endDayCalendar.time)

        // Reads the displayed text rather than the calendars, reformats both dates to yyyy-MM-dd
        // and compares them.
        dialog.findViewById<Button>(R.id.btnAssign).setOnClickListener {
            val startDate =
                dateFormatterBD.format(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString())) // Because is a new date -> need to be as 'yyyy-MM-dd'

            val endDate =
                dateFormatterBD.format(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())) // Because is a new date -> need to be as 'yyyy-MM-dd'

            // yyyy-MM-dd strings compare in date order.
            if (startDate > endDate) {
                // Returning here keeps the dialog open so the user can fix the dates; the stored
                // dates stay as before.
                showFailToast(this@BookingKESActivity, "- End date is before start date")
                return@setOnClickListener
            }

            // Both dates are stored together only after the order check passes.
            startDateBooking = startDate
            endDateBooking = endDate

            // The summary uses the dd/MM/yyyy texts the user saw, not the yyyy-MM-dd values sent
            // to the API.
            findViewById<TextView>(R.id.lblDurationInfo).text =
                String.format("From %s to %s", dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString(), dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())
            findViewById<TextView>(R.id.lblDurationInfo).visibility = View.VISIBLE

            dialog.dismiss()
        }
        dialog.findViewById<ImageView>(R.id.imgClosePopup).setOnClickListener {
            // Closing undoes the duration choice, including unticking the checkbox, so
            // isCorrectData reports the missing duration.
            resetOptionDuration()
            dialog.dismiss()
        }
        // With cancel disabled, back and outside touches don't dismiss it, so Assign and the close
        // image are the only ways out.
        dialog.setCancelable(false)

        // Full-width window with its default background removed, set before show().
        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Shows a result popup whose icon follows isSuccess; OK finishes the activity only when goHome
     * is true and otherwise just dismisses.
     */
    private fun showPopupMessageConfirm(goHome: Boolean, txt: String, isSuccess: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)

        //Views
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val imgStatus = dialog.findViewById<ImageView>(R.id.imgStatus)
        val lblText = dialog.findViewById<TextView>(R.id.lblText)
        val btnOk = dialog.findViewById<Button>(R.id.btnOk)

        lblText.text = txt

        if (isSuccess) { // Check Mark
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_check_success))
        } else { // X Mark
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_error_fail))
        }

        // Both OK (with goHome false) and the close image only dismiss, so the user returns to the
        // form with its fields unchanged.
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

        // Here the window size and background are changed after show() instead of before.
        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
