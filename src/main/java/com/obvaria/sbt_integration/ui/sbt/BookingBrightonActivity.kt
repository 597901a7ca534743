/*
 * Runs a screen where the signed-in user books bus travel for a student: it loads students and
 * routes from the API, takes the user's choice of route type, routes, stops, weekdays and
 * duration, and posts the booking. onCreate wires the listeners and starts the student fetch. Only
 * when that fetch succeeds does prepareRouteStopPickers bind the route and stop spinners and fetch
 * routes, so routes are always requested after students. Each selection is kept in an index field
 * that starts at -1 for "none", and the day checkboxes are turned into comma-separated strings
 * whenever one changes. The book button checks those fields in isCorrectData; book then builds a
 * form map of one or two entries keyed "bookings[n][field]", sends it and shows a result popup.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.annotation.SuppressLint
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

/**
 * All booking state lives in these mutable fields: spinner and checkbox listeners write them, and
 * isCorrectData, countDaysSelected and book read them.
 */
class BookingBrightonActivity : AppCompatActivity() {
    /**
     * Assigned anew each time showChooseDates runs; being lateinit, they throw
     * UninitializedPropertyAccessException if read before the date dialog has been opened once.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    /**
     * Last day of the term in yyyy-MM-dd form. processOptionDuration compares it as plain text
     * with today's date in the same form, which orders correctly because every field is
     * zero-padded and the largest unit comes first.
     */
    private val END_DAY_YEAR = "2023-07-31"
    /**
     * Wire format for every date sent to the server, also used for the text comparisons of dates;
     * it uses the device's default locale.
     */
    var dateFormatterBD: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Parses the dd/MM/yyyy text shown in the date dialog back into a Date so it can be
     * reformatted with dateFormatterBD.
     */
    var dateFormatterPretty: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
    var dateFormatterDayOfWeek: SimpleDateFormat = SimpleDateFormat("EEEE")
    /**
     * Replaced as a whole by the student fetch. indexChildSelected is a position in this list and
     * stays -1 until the child spinner reports a selection.
     */
    var allChildren: ArrayList<StudentSimple> = ArrayList()
    var indexChildSelected: Int = -1
    /**
     * Sent as priceBookingHD with two decimals.
     */
    var totalPrice = 0.0
    /**
     * Checked AM weekdays, in Monday-to-Friday order and joined by commas, rebuilt by
     * processTextDaysAM on every checkbox change. An empty string means no day is checked and
     * fails validation. The value starts as all five days until the first change.
     */
    var textDaysAM: String = "monday,tuesday,wednesday,thursday,friday"
    var textDaysPM: String = "monday,tuesday,wednesday,thursday,friday"
    /**
     * 1 for the term option, 4 for chosen dates, -1 for none; sent unchanged as durationBooking.
     */
    var optionDurationSelected: Int = -1
    /**
     * Both dates are yyyy-MM-dd strings and are empty while no duration is chosen.
     */
    var startDateBooking: String = ""
    var endDateBooking: String = ""
    /**
     * A position in this array is the route type index used everywhere: 0 is AM only, 1 is PM
     * only, 2 is both.
     */
    var allRouteType = arrayOf("Inbound (AM)", "Outbound (PM)", "Both (AM & PM)")
    var indexRouteTypeSelected = -1
    /**
     * Holds routes of type 1 from the route fetch, while allRoutePM holds type 2. Route and stop
     * indices point into these lists and into each route's stops.
     */
    var allRouteAM = ArrayList<RoutePrice>()
    var indexRouteAMSelected = -1
    var indexStopAMSelected = -1
    var allRoutePM = ArrayList<RoutePrice>()
    var indexRoutePMSelected = -1
    var indexStopPMSelected = -1
    /**
     * The spinner adapters keep these exact list instances, so the lists are only cleared and
     * refilled, with the adapter notified afterwards, and never reassigned.
     */
    val namesRouteAM = ArrayList<String>()
    val namesStopAM = ArrayList<String>()
    val namesRoutePM = ArrayList<String>()
    val namesStopPM = ArrayList<String>()
    /**
     * Keep the last picked start and end dates between openings of the date dialog; both start at
     * the current moment.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    /**
     * Builds the form, locks the student picker for student accounts, defaults the route type to
     * both directions and starts loading data.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_brighton)
        // Listeners are attached before anything else so that no user action on the form is
        // missed.
        click()
        // For a student account the child spinner is disabled. The booking then uses whatever
        // entry the spinner selects by itself, the first one in the list.
        if (userLogged?.permission == "student") {
            findViewById<TextView>(R.id.lblSelectChild).text = "YOUR NAME"
            findViewById<ImageView>(R.id.imgSpinnerChild).visibility = View.INVISIBLE
            findViewById<Spinner>(R.id.spnChild).isEnabled = false
        }
        setupSpnRouteType()
        // Position 2 is "Both (AM & PM)". The route type listener records it and calls
        // compressUncompressViews, which shows both the AM and the PM sections.
        findViewById<Spinner>(R.id.spnRouteType).setSelection(2);
        getChildren()
    }
    /**
     * Wires the close, book, weekday and duration controls.
     */
    private fun click() {
        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }
        // The booking is sent only when every check passes; otherwise isCorrectData has already
        // shown all failed checks in one toast.
        findViewById<Button>(R.id.btnBook).setOnClickListener {
            if (isCorrectData()) {
                book();
            }
        }
        // Any AM box change rebuilds textDaysAM from all five boxes rather than toggling one day,
        // so the day order stays fixed whatever the order of clicks.
        findViewById<CheckBox>(R.id.chkMondayAM).setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> processTextDaysAM() }
        findViewById<CheckBox>(R.id.chkTuesdayAM).setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> processTextDaysAM() }
        findViewById<CheckBox>(R.id.chkWednesdayAM).setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> processTextDaysAM() }
        findViewById<CheckBox>(R.id.chkThursdayAM).setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> processTextDaysAM() }
        findViewById<CheckBox>(R.id.chkFridayAM).setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> processTextDaysAM() }
        // The PM boxes feed textDaysPM in the same way.
        findViewById<CheckBox>(R.id.chkMondayPM).setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> processTextDaysPM() }
        findViewById<CheckBox>(R.id.chkTuesdayPM).setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> processTextDaysPM() }
        findViewById<CheckBox>(R.id.chkWednesdayPM).setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> processTextDaysPM() }
        findViewById<CheckBox>(R.id.chkThursdayPM).setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> processTextDaysPM() }
        findViewById<CheckBox>(R.id.chkFridayPM).setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> processTextDaysPM() }
        // The two duration boxes behave like radio buttons through processOptionDuration. The
        // numbers passed become optionDurationSelected and are sent as durationBooking.
        findViewById<CheckBox>(R.id.chTerm1).setOnClickListener { processOptionDuration(1) }
        findViewById<CheckBox>(R.id.chSelectDates).setOnClickListener { processOptionDuration(4) }
    }
    /**
     * Fetches the students. The route pickers are set up only from the success branch, so a failed
     * fetch leaves them unbound and shows the connection error toast. When buildApiClient yields
     * null, nothing is sent and no toast appears.
     */
    private fun getChildren() {
        val call: Call<ArrayList<StudentSimple>>? = buildApiClient(this)?.getStudentsSimple()
        call?.enqueue(object : Callback<ArrayList<StudentSimple>> {
            override fun onResponse(call: Call<ArrayList<StudentSimple>>, response: Response<ArrayList<StudentSimple>>) {
                if (response.isSuccessful) {
                    allChildren = response.body()!!
                    setupSpnChilds()
                    prepareRouteStopPickers()
                } else {
                    showFailToast(this@BookingBrightonActivity, getString(R.string.connect_error))
                }
            }
            override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                showFailToast(this@BookingBrightonActivity, getString(R.string.connect_error))
            }
        })
    }
    /**
     * Names are added in the same order as allChildren, so a spinner position indexes allChildren
     * directly in book.
     */
    private fun setupSpnChilds() {
        val namesChild: ArrayList<String?> = ArrayList()
        for (student in allChildren) {
            namesChild.add(student.name)
        }
        val spnAdapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesChild)
        spnAdapter.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnChild).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                indexChildSelected = i
            }
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnChild).adapter = spnAdapter
    }
    /**
     * Fills the route type spinner with the labels from allRouteType; a spinner position equals
     * the route type index.
     */
    private fun setupSpnRouteType() {
        val routeName: ArrayList<String?> = ArrayList()
        for (i in allRouteType.indices) {
            routeName.add(allRouteType[i])
        }
        val spnAdapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, routeName)
        spnAdapter.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRouteType).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Every change of route type shows or hides the AM and PM sections at once.
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                indexRouteTypeSelected = i
                compressUncompressViews()
            }
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnRouteType).adapter = spnAdapter
    }
    /**
     * Binds the four route and stop spinners to the name lists, which are still empty, then
     * fetches all routes and fills those lists in place. A stop index is only meaningful for the
     * route currently selected in the same direction.
     */
    private fun prepareRouteStopPickers() {
        val spnStopAdapAM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopAM)
        spnStopAdapAM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnStopAM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                indexStopAMSelected = i
            }
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnStopAM).adapter = spnStopAdapAM
        val spnStopAdapPM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopPM)
        spnStopAdapPM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnStopPM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                indexStopPMSelected = i
            }
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnStopPM).adapter = spnStopAdapPM
        val spnRouteAdapAM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRouteAM)
        spnRouteAdapAM.setDropDownViewResource(R.layout.item_spinner)
        // Whenever a different AM route is reported, its stop names replace the AM stop list and
        // the stop index returns to 0. If the route at position 1 has three stops, namesStopAM
        // then holds those three names and the stop spinner shows the first, which matches
        // indexStopAMSelected.
        findViewById<Spinner>(R.id.spnRouteAM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                indexRouteAMSelected = i
                namesStopAM.clear()
                for (stopPrice in allRouteAM[indexRouteAMSelected]!!.stops) {
                    namesStopAM.add(stopPrice!!.stop)
                }
                indexStopAMSelected = 0
                spnStopAdapAM.notifyDataSetChanged()
                findViewById<Spinner>(R.id.spnStopAM).setSelection(indexStopAMSelected)
            }
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnRouteAM).adapter = spnRouteAdapAM
        val spnRouteAdapPM = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRoutePM)
        spnRouteAdapPM.setDropDownViewResource(R.layout.item_spinner)
        // Same rebuild for the PM side, so indexStopPMSelected always refers to the stops of the
        // selected PM route.
        findViewById<Spinner>(R.id.spnRoutePM).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                indexRoutePMSelected = i
                namesStopPM.clear()
                for (stopPrice in allRoutePM[indexRoutePMSelected]!!.stops) {
                    namesStopPM.add(stopPrice!!.stop)
                }
                indexStopPMSelected = 0
                spnStopAdapPM.notifyDataSetChanged()
                findViewById<Spinner>(R.id.spnStopPM).setSelection(indexStopPMSelected)
            }
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnRoutePM).adapter = spnRouteAdapPM
        val call: Call<ArrayList<RoutePrice>>? = buildApiClient(this)?.getAllRoutesAndStops(-1);
        call?.enqueue(object : Callback<ArrayList<RoutePrice>> {
            override fun onResponse(call: Call<ArrayList<RoutePrice>>, response: Response<ArrayList<RoutePrice>>) {
                // An empty route list leaves the pickers as they were. Otherwise routes are split
                // by type, and routes of any other type, or with a null type, are left out.
                if (response.isSuccessful) {
                    if (response.body()!!.isNotEmpty()) {
                        allRouteAM.clear()
                        allRoutePM.clear()
                        // type 1 is an inbound (AM) route, type 2 an outbound (PM) route
                        for (routePrice in response.body()!!) {
                            if (routePrice.type != null && routePrice.type == 1) {
                                allRouteAM.add(routePrice)
                            } else if (routePrice.type != null && routePrice.type == 2) {
                                allRoutePM.add(routePrice)
                            }
                        }
                        namesRouteAM.clear()
                        namesRoutePM.clear()
                        // Both indices go back to the first entry, which is what the spinners show
                        // after the name lists are refilled.
                        indexRouteAMSelected = 0
                        indexRoutePMSelected = 0
                        for (routePrice in allRouteAM) {
                            namesRouteAM.add(routePrice.route)
                        }
                        for (routePrice in allRoutePM) {
                            namesRoutePM.add(routePrice.route)
                        }
                        spnRouteAdapAM.notifyDataSetChanged()
                        spnRouteAdapPM.notifyDataSetChanged()
                    }
                }
            }
            override fun onFailure(call: Call<ArrayList<RoutePrice>>, t: Throwable) {
                showFailToast(this@BookingBrightonActivity, getString(R.string.connect_error))
            }
        })
    }
    /**
     * The click has already toggled the box, resetOptionDuration then unchecks both boxes, and the
     * next line flips the clicked one. Clicking an unchecked term box: checked, then unchecked,
     * then checked. Clicking an already checked one: unchecked, stays unchecked, then checked.
     * Either way the clicked box ends up checked and the other one unchecked.
     */
    private fun processOptionDuration(tagTemp: Int) {
        resetOptionDuration();
        optionDurationSelected = tagTemp;
        if (optionDurationSelected == 1) findViewById<CheckBox>(R.id.chTerm1).isChecked = !findViewById<CheckBox>(R.id.chTerm1).isChecked
        else findViewById<CheckBox>(R.id.chSelectDates).isChecked = !findViewById<CheckBox>(R.id.chSelectDates).isChecked
        // Term option: runs from today to the term's last day. If today's yyyy-MM-dd text sorts
        // after the end date, the choice is undone and a toast explains why.
        if (optionDurationSelected == 1) {
            startDateBooking = dateFormatterBD.format(Date());
            endDateBooking = END_DAY_YEAR;
            if (startDateBooking > endDateBooking) {
                resetOptionDuration()
                showFailToast(this, "The term has already ended")
            }
        } else showChooseDates();
    }
    /**
     * Returns the duration to "none" and hides the date summary. Setting isChecked from code does
     * not fire the boxes' click listeners, so this does not call back into processOptionDuration.
     */
    private fun resetOptionDuration() {
        findViewById<CheckBox>(R.id.chTerm1).isChecked=false
        findViewById<CheckBox>(R.id.chSelectDates).isChecked=false
        startDateBooking = "";
        endDateBooking = "";
        findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE;
        optionDurationSelected = -1;
    }
    /**
     * Builds the AM day list, adding a comma only when a day is already present. Example: Tuesday
     * and Thursday checked gives "tuesday,thursday", and no box checked gives "".
     */
    private fun processTextDaysAM() {
        var textTemp = if (findViewById<CheckBox>(R.id.chkMondayAM).isChecked) "monday" else ""
        textTemp += if (findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked) { if (textTemp == "") "tuesday" else ",tuesday" } else ""
        textTemp += if (findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) { if (textTemp == "") "wednesday" else ",wednesday" } else ""
        textTemp += if (findViewById<CheckBox>(R.id.chkThursdayAM).isChecked) { if (textTemp == "") "thursday" else ",thursday" } else ""
        textTemp += if (findViewById<CheckBox>(R.id.chkFridayAM).isChecked) { if (textTemp == "") "friday" else ",friday" } else ""
        textDaysAM = textTemp;
    }
    /**
     * Same build for the PM boxes into textDaysPM.
     */
    private fun processTextDaysPM() {
        var textTemp = if (findViewById<CheckBox>(R.id.chkMondayPM).isChecked) "monday" else ""
        textTemp += if (findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked) { if (textTemp == "") "tuesday" else ",tuesday" } else ""
        textTemp += if (findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) { if (textTemp == "") "wednesday" else ",wednesday" } else ""
        textTemp += if (findViewById<CheckBox>(R.id.chkThursdayPM).isChecked) { if (textTemp == "") "thursday" else ",thursday" } else ""
        textTemp += if (findViewById<CheckBox>(R.id.chkFridayPM).isChecked) { if (textTemp == "") "friday" else ",friday" } else ""
        textDaysPM = textTemp;
    }
    /**
     * Shows the sections for the chosen route type. For type 1 (PM only) the PM weekday boxes are
     * hidden and the AM ones stay visible, so textDaysAM carries the days for a PM-only booking
     * too.
     */
    @SuppressLint("SetTextI18n")
    private fun compressUncompressViews() {
        if (indexRouteTypeSelected == 2) {
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS AM"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        } else if (indexRouteTypeSelected == 0) {
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE;
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE;
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE;
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.GONE;
        } else if (indexRouteTypeSelected == 1) {
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE;
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE;
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.GONE;
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE;
        }
    }
    /**
     * Gathers one line per failed check, with a newline only between lines. Example: no student
     * and no duration gives "- No student selected\n- No duration option selected". PM days are
     * checked only for type 2. The route and stop checks require both the AM and the PM index to
     * be set whatever the type.
     */
    private fun isCorrectData(): Boolean {
        var text = ""
        if (indexChildSelected == -1) text += "- No student selected"
        if (textDaysAM == "") text += (if (text == "") "- No day selected" else "\n- No day selected")
        if (indexRouteTypeSelected == 2) if (textDaysPM == "") text += (if (text == "") "- No day PM selected" else "\n- No day PM selected")
        if (optionDurationSelected == -1) text += (if (text == "") "- No duration option selected" else "\n- No duration option selected")
        if (indexRouteAMSelected == -1 || indexRoutePMSelected == -1) text += (if (text == "") "- No route selected" else "\n- No route selected")
        if (indexStopAMSelected == -1 || indexStopPMSelected == -1) text += (if (text == "") "- No stop selected" else "\n- No stop selected")
        return if (text == "") true else {
            showFailToast(this, text);
            false
        }
    }
    /**
     * Counts journeys per week. Example: type 2 with all five AM boxes plus Monday and Wednesday
     * PM gives 7. For types 0 and 1 only the AM boxes count, since those are the visible ones.
     */
    private fun countDaysSelected(): Int {
        var count = 0
        if (findViewById<CheckBox>(R.id.chkMondayAM).isChecked) count++
        if (findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked) count++
        if (findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) count++
        if (findViewById<CheckBox>(R.id.chkThursdayAM).isChecked) count++
        if (findViewById<CheckBox>(R.id.chkFridayAM).isChecked) count++
        if (indexRouteTypeSelected == 2) {
            if (findViewById<CheckBox>(R.id.chkMondayPM).isChecked) count++
            if (findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked) count++
            if (findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) count++
            if (findViewById<CheckBox>(R.id.chkThursdayPM).isChecked) count++
            if (findViewById<CheckBox>(R.id.chkFridayPM).isChecked) count++
        }
        return count
    }
    /**
     * For type 2, entry 0 is the AM journey and entry 1 the PM journey; other types send entry 0
     * only. Every stop id is read from the selected route's stops at the stop index, which is why
     * the route listeners reset that index.
     */
    private fun book() {
        val map = HashMap<String, String>()
        if (indexRouteTypeSelected == 2) {
            map["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            map["bookings[0][period]"] = "day"
            map["bookings[0][date]"] = dateFormatterBD.format(Date())
            map["bookings[0][postcode]"] = ""
            map["bookings[0][idRoute]"] = allRouteAM[indexRouteAMSelected]!!.idRoute.toString()
            map["bookings[0][idStop]"] = allRouteAM[indexRouteAMSelected]!!.stops[indexStopAMSelected]!!.idStop.toString()
            map["bookings[0][days]"] = textDaysAM
            map["bookings[0][dateStart]"] = startDateBooking
            map["bookings[0][dateEnd]"] = endDateBooking
            map["bookings[1][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            map["bookings[1][period]"] = "day"
            map["bookings[1][date]"] = dateFormatterBD.format(Date())
            map["bookings[1][postcode]"] = ""
            map["bookings[1][idRoute]"] = allRoutePM[indexRoutePMSelected]!!.idRoute.toString()
            map["bookings[1][idStop]"] = allRoutePM[indexRoutePMSelected]!!.stops[indexStopPMSelected]!!.idStop.toString()
            map["bookings[1][days]"] = textDaysPM
            map["bookings[1][dateStart]"] = startDateBooking
            map["bookings[1][dateEnd]"] = endDateBooking
        } else {
            // Type 0 reads the AM route and stop, type 1 the PM ones. The days still come from
            // textDaysAM, because the AM boxes are the ones shown for a single direction.
            val idRoute = if (indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected]!!.idRoute else allRoutePM[indexRoutePMSelected]!!.idRoute
            val idStop = if (indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected]!!.stops[indexStopAMSelected]!!.idStop else allRoutePM[indexRoutePMSelected]!!.stops[indexStopPMSelected]!!.idStop
            map["bookings[0][idStudent]"] = allChildren[indexChildSelected].idStudent.toString()
            map["bookings[0][period]"] = "day"
            map["bookings[0][date]"] = dateFormatterBD.format(Date())
            map["bookings[0][postcode]"] = ""
            map["bookings[0][idRoute]"] = idRoute.toString()
            map["bookings[0][idStop]"] = idStop.toString()
            map["bookings[0][days]"] = textDaysAM
            map["bookings[0][dateStart]"] = startDateBooking
            map["bookings[0][dateEnd]"] = endDateBooking
        }
        map["campus"] = ""
        map["journeysPerWeek"] = countDaysSelected().toString()
        // Locale.US fixes the decimal point whatever the device locale: 12.5 becomes "12.50".
        map["priceBookingHD"] = java.lang.String.format(Locale.US, "%.2f", totalPrice)
        map["durationBooking"] = optionDurationSelected.toString()
        // The button stays disabled and the spinner visible until either callback runs; both turn
        // them back.
        findViewById<Button>(R.id.btnBook).isEnabled = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        val call: Call<ResponseBody>? = buildApiClient(this)?.postInsertBookingHD(map)
        call?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                // A success popup keeps the screen open, since needFinish is false. A 402 status
                // gets its own message about full bus capacity, and any other error status gets
                // the generic retry message.
                if (response.isSuccessful) {
                    showPopupMessageConfirm(false, "Booking request confirmed", true)
                } else {
                    if (response.code() == 402)
                        showPopupMessageConfirm(false, "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance", false)
                    else
                        showPopupMessageConfirm(false, "The booking request could not be completed. Please try again", false)
                }
            }
            // Only transport failures reach this point; error statuses go to onResponse.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@BookingBrightonActivity, getString(R.string.connect_error))
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })
    }
    /**
     * Opens a dialog whose start and end labels show the saved calendars. Picking a date updates
     * the calendar and its label together. Assign stores the dates by parsing the labels back, so
     * the labels must keep the dd/MM/yyyy form that dateFormatterPretty reads.
     */
    private fun showChooseDates() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_choose_date)
        val format = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        dialog.findViewById<TextView>(R.id.lblEndDateChangeRouteSbt).text = "End Date:"
        // Writes into the shared calendar, so the next opening of the dialog starts from the date
        // picked here.
        startDate = DatePickerDialog.OnDateSetListener { view, year, month, day ->
            startDayCalendar[Calendar.YEAR] = year
            startDayCalendar[Calendar.MONTH] = month
            startDayCalendar[Calendar.DAY_OF_MONTH] = day
            dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = format.format(startDayCalendar.time)
        }
        endDate = DatePickerDialog.OnDateSetListener { view, year, month, day ->
            endDayCalendar[Calendar.YEAR] = year
            endDayCalendar[Calendar.MONTH] = month
            endDayCalendar[Calendar.DAY_OF_MONTH] = day
            dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = format.format(endDayCalendar.time)
        }
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = format.format(startDayCalendar.time)
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).setOnClickListener { v: View? ->
            val startDialog = DatePickerDialog(
                    this,
                    R.style.AppThemeDatePicker,
                    startDate,
                    startDayCalendar[Calendar.YEAR],
                    startDayCalendar[Calendar.MONTH],
                    startDayCalendar[Calendar.DAY_OF_MONTH]
            )
            // The earliest selectable date is today, whatever start was picked before.
            startDialog.datePicker.minDate= System.currentTimeMillis()
            startDialog.show()
        }
        // The end picker cannot go earlier than the current start, but the start can later be
        // moved past the end, which is why assign checks the order again.
        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener { v: View? ->
            val startDialog = DatePickerDialog(
                    this,
                    R.style.AppThemeDatePicker,
                    endDate,
                    endDayCalendar[Calendar.YEAR],
                    endDayCalendar[Calendar.MONTH],
                    endDayCalendar[Calendar.DAY_OF_MONTH]
            )
            startDialog.datePicker.minDate = startDayCalendar.timeInMillis
            startDialog.show()
        }
        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = format.format(endDayCalendar.time)
        // Compares the two calendars as yyyy-MM-dd text. Because the time of day is dropped, a
        // start and end on the same day pass.
        dialog.findViewById<Button>(R.id.btnAssign).setOnClickListener { view: View? ->
            if (dateFormatterBD.format(endDayCalendar.time) < dateFormatterBD.format(startDayCalendar.time)) {
                showFailToast(this, "The end date can't be before the start date")
                return@setOnClickListener
            }
            // The labels and the calendars hold the same days, so parsing the labels gives the
            // dates the user saw.
            startDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString()))
            endDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString()))
            findViewById<TextView>(R.id.lblDurationInfo).text = String.format("From %s to %s", dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString(), dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())
            findViewById<TextView>(R.id.lblDurationInfo).visibility = View.VISIBLE
            dialog.dismiss()
        }
        // Closing without assigning clears the duration, so the checkbox is not left checked with
        // empty dates.
        dialog.findViewById<ImageView>(R.id.imgClosePopup).setOnClickListener { view: View? ->
            resetOptionDuration();
            dialog.dismiss()
        }
        // Back presses and outside touches cannot dismiss the dialog, so it only closes through
        // assign or close, each of which leaves the duration state consistent.
        dialog.setCancelable(false)
        // Full-width window with a transparent background, so the layout draws its own shape.
        val lp = dialog.window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }
    /**
     * Result popup: the icon follows isSuccess. With needFinish true the OK button closes the
     * whole screen; otherwise OK and the close icon only dismiss the popup.
     */
    private fun showPopupMessageConfirm(needFinish: Boolean, message: String?, isSuccess: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)
        val imgClose = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)
        val imgStatus = dialog.findViewById<ImageView>(R.id.imgStatus)
        val lblText = dialog.findViewById<TextView>(R.id.lblText)
        val btnOk = dialog.findViewById<Button>(com.obvaria.sbt_integration.hurst.R.id.btnOk)
        lblText.text = message
        if (isSuccess) imgStatus.setImageDrawable(getDrawable(R.drawable.icon_check_success))
        else imgStatus.setImageDrawable(getDrawable(R.drawable.icon_error_fail))
        btnOk.setOnClickListener { view: View? ->
            if (needFinish) finish()
            else dialog.dismiss()
        }
        imgClose.setOnClickListener { view: View? -> dialog.dismiss() }
        dialog.show()
        val lp = dialog.window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
