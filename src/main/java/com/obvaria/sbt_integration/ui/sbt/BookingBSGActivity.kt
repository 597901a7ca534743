/*
 * Runs a booking screen: it loads the user's students from the API, takes a student, school days,
 * a route type, a campus, a duration and a route stop, and then posts one booking. Each pick is
 * kept in an activity field rather than read back from the widgets, and book() reads those fields
 * once isCorrectData() accepts them. Changing the student or the route type clears the chosen
 * duration and route through resetDurationAndRoute(), so a duration or stop picked in one context
 * does not carry over to another. Route stops come from one of two dialogs, a manual route and
 * stop spinner pair or a postcode search shown as a list with map markers, and both write idRoute,
 * idStop, route, stop and the route label. The postcode dialog's map reaches drawRoutes only after
 * onMapReady has stored it in gmap.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.RouteBooking
import com.obvaria.sbt_integration.ui.sbt.model.RouteShort
import com.obvaria.sbt_integration.ui.sbt.model.StudentSimple
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import es.alesagal.recycleradapter.RecyclerAdapter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements OnMapReadyCallback so the MapView in the postcode dialog can hand its GoogleMap back
 * through onMapReady, with the activity itself passed to getMapAsync.
 */
class BookingBSGActivity : AppCompatActivity(), OnMapReadyCallback {

    //* DATOS
    private var mAdapter: RecyclerAdapter<ViewHolderImpl>? = null
    /**
     * Date-set listeners, created anew each time showChooseDates runs; they write into
     * startDayCalendar or endDayCalendar and into the labels of the dialog that created them.
     */
    lateinit var startDate: OnDateSetListener
    lateinit var endDate: OnDateSetListener
    /**
     * Null until onMapReady runs; every map call goes through ?., so drawing before the map
     * arrives skips the markers and the camera move.
     */
    var gmap: GoogleMap? = null
    /**
     * Row of routesNear that is highlighted. A first tap on a row moves the highlight there, and a
     * tap on the highlighted row picks it. It is not reset between searches, so a new result list
     * highlights the row at the same position.
     */
    var indexRouteNearSelection = 0
    /**
     * Format for values sent to the API. yyyy-MM-dd strings sort in the same order as the dates
     * they hold, which the plain string comparisons against the fixed end value depend on.
     */
    var dateFormatterBD = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Display pattern for dates; showChooseDates parses its labels back with this and rewrites
     * them with dateFormatterBD for the booking fields.
     */
    var dateFormatterPretty = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Results of the last postcode search, replaced whole on each successful response and read by
     * drawRoutes and its row binder.
     */
    var routesNear: ArrayList<RouteBooking> = ArrayList()

    //* UI
    private lateinit var mapViewActivity : MapView

    /**
     * Filled by getChildren in response order; spinner positions index straight into it.
     */
    var allChildren: ArrayList<StudentSimple> = ArrayList()
    /**
     * Stays -1 until the child spinner reports a selection; isCorrectData refuses to book while it
     * is -1.
     */
    var indexChildSelected = -1

    //*BOOKING DATA
    var textDays = "monday,tuesday,wednesday,thursday,friday"
    /**
     * Set only by processOptionDuration after its checks pass. resetDurationAndRoute and the date
     * dialog's close icon return it to -1.
     */
    var optionDurationSelected = -1//1: current year // 2: selected dates
    /**
     * Both dates are held as yyyy-MM-dd and sent as they are; they stay empty until a duration is
     * accepted.
     */
    var startDateBooking: String = ""
    var endDateBooking : String = ""
    /**
     * Spinner positions 0 and 1. The route lookups send position + 1, so AM goes as 1 and PM as 2.
     */
    var allRouteType = arrayOf<String>("Inbound (AM)", "Outbound (PM)")
    /**
     * Stays -1 until the spinner's first onItemSelected. That first callback counts as a change
     * and clears duration and route.
     */
    var indexRouteTypeSelected = -1
    /**
     * book() sends the selected name itself as the campus field, not its index.
     */
    var allCampus = arrayOf<String>("Kings Campus", "Castle Campus")
    /**
     * Used to index allCampus in book(); only the campus spinner listener sets it.
     */
    var indexCampusSelected = -1

    //* PICK ROUTES DATA
    var idStop = -1
    /**
     * -1 means no route yet. isCorrectData checks only idRoute, and both route pickers set idRoute
     * and idStop together.
     */
    var idRoute = -1
    /**
     * Names of the picked route and stop, set together with the ids and cleared by
     * resetDurationAndRoute.
     */
    var route = ""
    var stop = ""

    /**
     * Kept across openings of the date dialog, so its pickers reopen on the last chosen day. Both
     * start at the time the activity was created.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()

    /**
     * Listeners are wired before the spinners get adapters, so the first automatic selection of
     * each spinner already reaches its listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_bsg)

        click()

        // A student user books for themself: the child row is relabelled and its spinner disabled.
        // The spinner still gets the list and selects its first entry, which becomes
        // indexChildSelected.
        if (userLogged?.permission == "student"){
            findViewById<TextView>(R.id.lblSelectChild).text = "YOUR NAME"
            findViewById<ImageView>(R.id.imgSpinnerChild).visibility = View.INVISIBLE
            findViewById<Spinner>(R.id.spnChild).isEnabled = false
        }

        // The route-type spinner gets its adapter before getChildren starts. The student list
        // arrives later, and loadStudent moves this spinner's selection.
        setupSpnRouteType()
        setupSpnCampus()
        getChildren()
    }

    /**
     * Binds the main-screen controls. All five day boxes share processTextDays, which rebuilds the
     * whole day string from every box instead of adding or removing one day.
     */
    private fun click(){
        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }

        // When validation fails the tap shows only the error toast and sends nothing.
        findViewById<Button>(R.id.btnBook).setOnClickListener {
            if (isCorrectData()){
                book()
            }
        }

        findViewById<CheckBox>(R.id.chkMonday).setOnCheckedChangeListener { buttonView, isChecked ->
            processTextDays()
        }
        findViewById<CheckBox>(R.id.chkTuesday).setOnCheckedChangeListener { buttonView, isChecked ->
            processTextDays()
        }
        findViewById<CheckBox>(R.id.chkWednesday).setOnCheckedChangeListener { buttonView, isChecked ->
            processTextDays()
        }
        findViewById<CheckBox>(R.id.chkThursday).setOnCheckedChangeListener { buttonView, isChecked ->
            processTextDays()
        }
        findViewById<CheckBox>(R.id.chkFriday).setOnCheckedChangeListener { buttonView, isChecked ->
            processTextDays()
        }

        // The two duration boxes act like radio buttons. processOptionDuration clears both and
        // re-checks the tapped one only when its checks pass. These are click listeners, so
        // setting isChecked from code does not run them again.
        findViewById<CheckBox>(R.id.chCurrentYear).setOnClickListener {
            processOptionDuration(1)
        }
        findViewById<CheckBox>(R.id.chSelectDates).setOnClickListener {
            processOptionDuration(2)
        }
        // Opens the chooser between the postcode search and the manual route picker.
        findViewById<TextView>(R.id.txtSelectRoute).setOnClickListener {
            showAlertPickRouteStop()
        }
    }
    //**************************************************************
    //******************************************** LOAD CHILDREN
    //**************************************************************

    private fun getChildren(){
        // buildApiClient returns a nullable client; when it is null, no request is made and no
        // toast is shown.
        val call = buildApiClient(this@BookingBSGActivity)?.getStudentsSimple()
        call?.enqueue(object : retrofit2.Callback<ArrayList<StudentSimple>?> {
            override fun onResponse(
                call: Call<ArrayList<StudentSimple>?>,
                response:
                Response<ArrayList<StudentSimple>?>
            ) {
                // On a non-success response the list stays empty, the child spinner gets no
                // adapter, no student is ever selected, and a connection error is shown.
                if (response.isSuccessful) {
                    // The list is replaced whole and the spinner rebuilt. Its first item then
                    // becomes selected, which runs onItemSelected and loads that student.
                    allChildren = response.body()!!
                    setupSpnChilds()
                }else{
                    showFailToast(this@BookingBSGActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<ArrayList<StudentSimple>?>, t: Throwable) {
                showFailToast(
                    this@BookingBSGActivity,
                    getString(R.string.connect_error)
                )
            }
        })
    }

    /**
     * Names keep the order of allChildren, so a spinner position is also a list index. Setting the
     * adapter selects position 0, and that callback sets indexChildSelected, clears duration and
     * route, and then runs loadStudent.
     */
    private fun setupSpnChilds(){
        var names = ArrayList<String>()

        allChildren.forEach {
           names.add(it.name)
        }

        var adapterCities = ArrayAdapter<String>(this@BookingBSGActivity, R.layout.item_spinner, R.id.lblTextSpinner, names)
        adapterCities.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnChild).setOnItemSelectedListener(object :
            OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexChildSelected = pos

                resetDurationAndRoute()
                loadStudent()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })

        findViewById<Spinner>(R.id.spnChild).adapter = adapterCities
    }
    //**************************************************************
    //******************************************** LOAD PARAMETERS
    //**************************************************************
    private fun setupSpnRouteType(){
        // Copies the fixed labels into a list for the adapter: position 0 is AM and 1 is PM.
        var names = ArrayList<String>()

        allRouteType.forEach {
            names.add(it)
        }

        var adapterCities = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, names)
        adapterCities.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnRouteType).setOnItemSelectedListener(object :
            OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // Only a real change clears duration and route. Example: going from AM (0) to PM
                // (1) clears them, while a callback that reports the same position keeps them.
                if (indexRouteTypeSelected != pos) {
                    resetDurationAndRoute()
                }

                indexRouteTypeSelected = pos
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })

        findViewById<Spinner>(R.id.spnRouteType).adapter = adapterCities
    }

    /**
     * Changing campus clears nothing; only the index is stored, and book() sends the name.
     */
    private fun setupSpnCampus(){
        var names = ArrayList<String>()

        allCampus.forEach {
            names.add(it)
        }

        var adapterCities = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, names)
        adapterCities.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnCampus).setOnItemSelectedListener(object :
            OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexCampusSelected = pos
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })

        findViewById<Spinner>(R.id.spnCampus).adapter = adapterCities
    }

    /**
     * Shows the student's travel type and treats an empty type as BAYG. Only the exact text PM
     * Only Season Ticket moves the route-type spinner to PM. Every other type, AM Only Season
     * Ticket included, selects AM.
     */
    private fun loadStudent(){
        if (allChildren[indexChildSelected].currentTravelType.isEmpty())
            findViewById<TextView>(R.id.lblValueCurrentType).text = "BAYG"
        else
            findViewById<TextView>(R.id.lblValueCurrentType).text = allChildren[indexChildSelected].currentTravelType

        if (allChildren[indexChildSelected].currentTravelType.equals("PM Only Season Ticket"))
            findViewById<Spinner>(R.id.spnRouteType).setSelection(1)
        else
            findViewById<Spinner>(R.id.spnRouteType).setSelection(0)
    }

    /**
     * Collects each missing item as its own dash line and shows them all in one toast instead of
     * stopping at the first. Example: with no student and no route, the toast has two lines.
     * Campus and route type are not checked here.
     */
    private fun isCorrectData(): Boolean{
        var error = ""

        if (indexChildSelected == -1){
            if (error.isEmpty())
                error = "- No student selected"
            else
                error += "\n- No student selected"
        }

        // textDays is empty only after processTextDays has run with all five day boxes unchecked.
        if (textDays.isEmpty()){
            if (error.isEmpty())
                error = "- No day selected"
            else
                error += "\n- No day selected"
        }

        if (optionDurationSelected == -1){
            if (error.isEmpty())
                error = "- No duration option selected"
            else
                error += "\n- No duration option selected"
        }

        if (idRoute == -1){
            if (error.isEmpty())
                error = "- No route selected"
            else
                error += "\n- No route selected"
        }

        if (error.isEmpty())
            return true
        else
            showFailToast(this@BookingBSGActivity, error)

        return false
    }


    //######################################################
    //############################################ BOOKING
    //######################################################
    private fun book(){
        // Builds form fields with keys in the bookings[0][...] form, so the request describes one
        // booking. period is fixed to day, date is today in yyyy-MM-dd, postcode is sent empty,
        // and dateStart and dateEnd come from the chosen duration.
        var data = HashMap<String, String>()

        data.put("bookings[0][idStudent]", allChildren[indexChildSelected].idStudent.toString())
        data.put("bookings[0][period]", "day")
        data.put("bookings[0][date]", dateFormatterBD.format(Date()))
        data.put("bookings[0][postcode]", "")
        data.put("bookings[0][idRoute]", idRoute.toString())
        data.put("bookings[0][idStop]", idStop.toString())
        data.put("bookings[0][days]", textDays)
        data.put("bookings[0][dateStart]", startDateBooking)
        data.put("bookings[0][dateEnd]", endDateBooking)
        // The campus key sits outside the bookings[0] keys.
        data.put("campus", allCampus[indexCampusSelected])

        // The button stays disabled and the progress bar visible until a callback runs. Both
        // callbacks restore them, so a second tap cannot send while a request is pending.
        findViewById<Button>(R.id.btnBook).isEnabled = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        val call = buildApiClient(this@BookingBSGActivity)?.postInsertBookingBSG(data)
        call?.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response:
                Response<ResponseBody?>
            ) {
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                // goHome is false here, so OK only closes the popup. Codes other than 402 show a
                // general failure popup.
                if (response.isSuccessful) {

                    // isSuccess true gives the check icon; the two failure popups below pass false
                    // and get the error icon.
                    showPopupMessageConfirm(false, "Booking request confirmed", true)
                }
                else if (response.code() == 402) {
                    // A 402 response is reported separately as full bus capacity, and no booking
                    // is made.
                    showPopupMessageConfirm(false, "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance", false)
                }
                else {
                    showPopupMessageConfirm(false, "No booking has been made. Please contact the transport department for assistance", false)
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // A network failure shows only a toast, with no popup.
                showFailToast(this@BookingBSGActivity, getString(R.string.connect_error))
                findViewById<Button>(R.id.btnBook).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })

    }

    /**
     * Rebuilds the day list in fixed Monday-to-Friday order, joined by commas without spaces,
     * whatever order the boxes were ticked in. Example: Thursday then Tuesday ticked gives
     * tuesday,thursday, and no box ticked gives an empty string.
     */
    private fun processTextDays(){

        var textDaysTemp = ""

        // Monday needs no empty check because no day comes before it.
        if (findViewById<CheckBox>(R.id.chkMonday).isChecked){
            textDaysTemp = "monday"
        }
        if (findViewById<CheckBox>(R.id.chkTuesday).isChecked){
            if (textDaysTemp.isEmpty())
                textDaysTemp = "tuesday"
            else
                textDaysTemp += ",tuesday"
        }
        if (findViewById<CheckBox>(R.id.chkWednesday).isChecked){
            if (textDaysTemp.isEmpty())
                textDaysTemp = "wednesday"
            else
                textDaysTemp += ",wednesday"
        }
        if (findViewById<CheckBox>(R.id.chkThursday).isChecked){
            if (textDaysTemp.isEmpty())
                textDaysTemp = "thursday"
            else
                textDaysTemp += ",thursday"
        }
        if (findViewById<CheckBox>(R.id.chkFriday).isChecked){
            if (textDaysTemp.isEmpty())
                textDaysTemp = "friday"
            else
                textDaysTemp += ",friday"
        }

        textDays = textDaysTemp
    }
    /**
     * Returns duration and route to the unpicked state, so isCorrectData flags both again. The
     * route label is cleared along with the fields. Day boxes and campus are left as they are.
     */
    private fun resetDurationAndRoute(){
        findViewById<CheckBox>(R.id.chCurrentYear).isChecked = false
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = false

        optionDurationSelected = -1
        startDateBooking = ""
        endDateBooking = ""
        findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE

        idRoute = -1
        idStop = -1
        route = ""
        stop = ""
        findViewById<TextView>(R.id.txtSelectRoute).text = ""
    }

    /**
     * tag 1 is the Current Year box and tag 2 the Select Dates box. Both boxes, both dates and the
     * duration are cleared first, so a refused choice leaves nothing selected. The checks apply
     * only to tag 1 and run in order: the first one that matches shows its toast and ends the
     * call.
     */
    private fun processOptionDuration(tag: Int){
        findViewById<CheckBox>(R.id.chCurrentYear).isChecked = false
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = false

        startDateBooking = ""
        endDateBooking = ""
        findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE

        optionDurationSelected = -1

        // This check comes first so the allChildren lookups below never use index -1.
        if (tag == 1 && indexChildSelected == -1){
            showFailToast(this@BookingBSGActivity, "- No student selected")
        }
        else if (tag == 1 && (allChildren[indexChildSelected].currentTravelType.isEmpty() || allChildren[indexChildSelected].currentTravelType.equals("BAYG"))){
            showFailToast(this@BookingBSGActivity, "Your 'BAYG' travel type does not allow 'Current Year' bookings")
        }
        else if (tag == 1 && allChildren[indexChildSelected].currentTravelType.equals("AM Only Season Ticket") && indexRouteTypeSelected == 1){
            showFailToast(this@BookingBSGActivity, "Your current travel type does not allow 'Current Year' bookings on PM routes.")
        }
        else if (tag == 1 && allChildren[indexChildSelected].currentTravelType.equals("PM Only Season Ticket") && indexRouteTypeSelected == 0){
            showFailToast(this@BookingBSGActivity, "Your current travel type does not allow 'Current Year' bookings on AM routes.")
        }
        else if (tag == 1 && "2023-07-07" < dateFormatterBD.format(Date())){
            showFailToast(this@BookingBSGActivity, "The current year has already ended")
        }
        else{
            optionDurationSelected = tag

            if (tag == 1)
                // The tap already checked the box and the code above cleared it, so flipping it
                // here leaves it checked.
                findViewById<CheckBox>(R.id.chCurrentYear).isChecked = !findViewById<CheckBox>(R.id.chCurrentYear).isChecked
            else
                findViewById<CheckBox>(R.id.chSelectDates).isChecked = !findViewById<CheckBox>(R.id.chSelectDates).isChecked

            if (optionDurationSelected == 1){
                // Current Year runs from today to the same fixed end string used in the check
                // above.
                startDateBooking = dateFormatterBD.format(Date())
                endDateBooking = "2023-07-07"
            }
            else{
                // For Select Dates the dates are filled in later by the dialog's assign button;
                // until then both stay empty.
                showChooseDates()
            }
        }
    }

    /**
     * Opens a dialog whose start and end labels each open a DatePickerDialog. The labels hold
     * dd/MM/yyyy text, and assign converts them to yyyy-MM-dd for the booking fields. The start
     * label begins at startDayCalendar's day, and this code does not fill the end label.
     */
    private fun showChooseDates() {
        val dataDialog = Dialog(this)
        dataDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dataDialog.setContentView(R.layout.dialog_choose_date)

        // Same pattern as dateFormatterPretty, so assign can parse these labels back.
        val formatDay = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

        dataDialog.findViewById<TextView>(R.id.lblEndDateChangeRouteSbt).text = "End Date:\n(Leave blank to repeat the booking until the end of the current year)"

        //INIT DATE PICKERS
        startDate = OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, monthOfYear)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // Only the calendar and the label change here; the booking fields are written when
            // assign is tapped.
            dataDialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = formatDay.format(startDayCalendar.time)
        }
        //INIT DATE PICKERS
        endDate = OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, monthOfYear)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            dataDialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = formatDay.format(endDayCalendar.time)
        }

        // Shows the remembered start, so reopening the dialog keeps the last picked start day.
        dataDialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = formatDay.format(startDayCalendar.time)
        dataDialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).setOnClickListener {
            // The picker opens on the calendar's current day, which is the last one picked.
            val startDateDialog = DatePickerDialog(this, R.style.AppThemeDatePicker, startDate, startDayCalendar.get(
                Calendar.YEAR), startDayCalendar.get(Calendar.MONTH), startDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The start picker cannot go earlier than today.
            startDateDialog.datePicker.minDate = System.currentTimeMillis()
            startDateDialog.show()
        }

        dataDialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            val startdate =
                DatePickerDialog(this, R.style.AppThemeDatePicker, endDate, endDayCalendar.get(
                    Calendar.YEAR
                ), endDayCalendar.get(Calendar.MONTH), endDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The end picker cannot go earlier than the start currently held in startDayCalendar.
            startdate.datePicker.minDate = startDayCalendar.timeInMillis

            startdate.show()
        }

        // Assign turns the labels into booking dates. In the refused blank-end case it returns
        // early and leaves the dialog open.
        dataDialog.findViewById<Button>(R.id.btnAssign).setOnClickListener {
            startDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dataDialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString()))

            // A blank end field means repeat to the end of the current year. The end is then the
            // fixed value below, the same one used by "Current Year", and a start after it is refused.
            if (dataDialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.isNotEmpty()){
                // With an end given, the main-screen summary shows both display dates and the end
                // is converted in the same way as the start.
                findViewById<TextView>(R.id.lblDurationInfo).text = String.format("From %s to %s",
                    dataDialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString(),
                    dataDialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())

                endDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dataDialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString()))
            }
            else if ("2023-07-07" < startDateBooking){
                // Returning here keeps the dialog open so a different start can be picked;
                // startDateBooking has already been overwritten above.
                showFailToast(this@BookingBSGActivity, "- End date is before start date")
                return@setOnClickListener
            }
            else{
                findViewById<TextView>(R.id.lblDurationInfo).text = String.format("From %s to the end of the current year",
                    dataDialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString())

                endDateBooking = "2023-07-07"
            }

            // The summary is shown and the dialog closed only for an accepted choice.
            findViewById<TextView>(R.id.lblDurationInfo).visibility = View.VISIBLE
            dataDialog.dismiss()
        }
        // Closing without assign undoes the Select Dates choice completely, so the duration counts
        // as unpicked again.
        dataDialog.findViewById<ImageView>(R.id.imgClosePopup).setOnClickListener {
            findViewById<CheckBox>(R.id.chCurrentYear).isChecked = false
            findViewById<CheckBox>(R.id.chSelectDates).isChecked = false

            optionDurationSelected = -1
            startDateBooking = ""
            endDateBooking = ""
            findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE
            dataDialog.dismiss()
        }
        // Back and outside touches cannot cancel the dialog; it is left only through assign or the
        // close icon.
        dataDialog.setCancelable(false)
        dataDialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dataDialog.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dataDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dataDialog.show()
    }

    //**************************************************************
    //******************************************** PICK DATA ROUTE
    //**************************************************************
    private fun showAlertPickRouteStop() {
        // The item index selects the picker: 0 is the postcode search and 1 the manual spinners.
        // Cancel is index 2, which matches no branch, and the list closes after any item is
        // tapped.
        val options =
            arrayOf<CharSequence>("By Postcode", "By Manual search", "Cancel")
        val builder = AlertDialog.Builder(this@BookingBSGActivity)
        builder.setTitle(R.string.how_select_route)
            .setItems(options, DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    0 -> {
                        showDialogSelectRoute()
                    }
                    1 -> {
                        showDialogManuallySelectRoute()
                    }
                }
            })
        builder.create()
        builder.show()
    }


    /**
     * Keeps its state in local variables captured by the listeners and the network callback, so
     * each opening starts fresh. Route names load asynchronously, and the stop names are rebuilt
     * from the chosen route's stops each time the route spinner reports a selection. Save copies
     * the chosen route and stop into the activity fields.
     */
    private fun showDialogManuallySelectRoute() {
        val dataDialog = Dialog(this@BookingBSGActivity)
        dataDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dataDialog.setContentView(R.layout.dialog_select_route_manually)

        val imgClose = dataDialog.findViewById<ImageView>(R.id.imgClose)
        val spnRoute = dataDialog.findViewById<Spinner>(R.id.spnRoute)
        val spnStop = dataDialog.findViewById<Spinner>(R.id.spnStop)
        val btnSave = dataDialog.findViewById<Button>(R.id.btnSavePickRouteManually)

        // Both stay -1 until a first selection; the save check handles -1 through getOrNull.
        var indexRouteSelected = -1
        var indexStopSelected = -1
        // Reassigned when the response arrives. Kotlin lambdas capture the variable itself, so the
        // listeners see the new list.
        var allRoutes = ArrayList<RouteShort>()
        var namesRoute = ArrayList<String>()
        var namesStop = ArrayList<String>()

        // The adapter wraps namesStop itself, so clearing and refilling that list and then calling
        // notifyDataSetChanged updates the spinner.
        var adapterStop = ArrayAdapter<String>(this@BookingBSGActivity, R.layout.item_spinner, R.id.lblTextSpinner, namesStop)
        adapterStop.setDropDownViewResource(R.layout.item_spinner)

        spnStop.setOnItemSelectedListener(object :
            OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexStopSelected = pos
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })

        spnStop.adapter = adapterStop

        var adapterRoute = ArrayAdapter<String>(this@BookingBSGActivity, R.layout.item_spinner, R.id.lblTextSpinner, namesRoute)
        adapterRoute.setDropDownViewResource(R.layout.item_spinner)

        spnRoute.setOnItemSelectedListener(object :
            OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexRouteSelected = pos

                // Example: picking a route with three stops loads those three names, sets the stop
                // index to 0 and moves the stop spinner to its first row.
                namesStop.clear()
                allRoutes[indexRouteSelected].stops.forEach {
                    namesStop.add(it.stop)
                }
                indexStopSelected = 0

                adapterStop.notifyDataSetChanged()
                spnStop.setSelection(0)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })

        spnRoute.adapter = adapterRoute

        // Position + 1 sends 1 for AM and 2 for PM.
        val call = buildApiClient(this@BookingBSGActivity)?.getAllRoutes(indexRouteTypeSelected + 1)
        call?.enqueue(object : Callback<ArrayList<RouteShort>?> {
            override fun onResponse(
                call: Call<ArrayList<RouteShort>?>,
                response: Response<ArrayList<RouteShort>?>
            ) {
                // A non-success response leaves both spinners empty and shows no message.
                if (response.isSuccessful) {
                    // namesRoute is the adapter's own list, so it is cleared and refilled rather
                    // than replaced, and the route index is set to 0 along with the new list.
                    allRoutes = response.body()!!
                    namesRoute.clear()
                    indexRouteSelected = 0
                    allRoutes.forEach {
                        namesRoute.add(it.route)
                    }
                    adapterRoute.notifyDataSetChanged()
                }
            }

            override fun onFailure(call: Call<ArrayList<RouteShort>?>, t: Throwable) {
                showFailToast(this@BookingBSGActivity, getString(R.string.connect_error))

            }
        })

        imgClose.setOnClickListener { dataDialog.dismiss() }

        btnSave.setOnClickListener {
            // Save is refused unless both indexes point to an existing route and stop. An index of
            // -1, an empty route list or a route with no stops all give null here.
            if (allRoutes.getOrNull(indexRouteSelected)?.stops?.getOrNull(indexStopSelected) == null) {
                showFailToast(this@BookingBSGActivity, "- No route selected")
                return@setOnClickListener
            }
            // The label shows the pick as route: stop, the same form the postcode picker uses.
            findViewById<TextView>(R.id.txtSelectRoute).text = String.format("%s: %s", allRoutes[indexRouteSelected].route, allRoutes[indexRouteSelected].stops[indexStopSelected].stop)
            idStop = allRoutes[indexRouteSelected].stops[indexStopSelected].idStop
            idRoute = allRoutes[indexRouteSelected].idRoute
            route = allRoutes[indexRouteSelected].route
            stop = allRoutes[indexRouteSelected].stops[indexStopSelected].stop

            dataDialog.dismiss()
        }

        dataDialog.show()
        dataDialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dataDialog.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dataDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Searches routes by postcode. The MapView inside the dialog is driven through its lifecycle
     * calls by hand, and its map comes back through the activity's onMapReady. Each successful
     * search replaces routesNear and redraws the list and the markers through drawRoutes.
     */
    private fun showDialogSelectRoute() {
        val dataDialog = Dialog(this@BookingBSGActivity)
        dataDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dataDialog.setContentView(R.layout.dialog_select_route)

        val imgClose = dataDialog.findViewById<ImageView>(R.id.imgClose)
        val txtPostCode = dataDialog.findViewById<EditText>(R.id.txtPostCode)
        val btnSearch = dataDialog.findViewById<Button>(R.id.btnSearch)
        val recyRoutes = dataDialog.findViewById<RecyclerView>(R.id.recyRoutes)
        // Stored in the activity field because drawRoutes shows or hides this map; each opening of
        // the dialog replaces it.
        mapViewActivity = dataDialog.findViewById<MapView>(R.id.mapView)
        val progress = dataDialog.findViewById<ProgressBar>(R.id.progressBar)


        val layoutManager = LinearLayoutManager(
            this@BookingBSGActivity,
            LinearLayoutManager.VERTICAL,
            false
        )
        recyRoutes.layoutManager = layoutManager
        recyRoutes.addItemDecoration(
            DividerItemDecoration(
                this@BookingBSGActivity,
                layoutManager.orientation
            )
        )


        // A MapView outside a fragment must be forwarded its lifecycle calls: here it is created
        // and resumed, and it is paused and destroyed when the dialog is dismissed.
        MapsInitializer.initialize(this)
        mapViewActivity.onCreate(dataDialog.onSaveInstanceState())
        mapViewActivity.onResume()
        mapViewActivity.getMapAsync(this)
        // A local reference, so the dismiss listener pauses and destroys this dialog's map even if
        // a later dialog has replaced mapViewActivity.
        val dialogMapView = mapViewActivity
        dataDialog.setOnDismissListener {
            dialogMapView.onPause()
            dialogMapView.onDestroy()
        }

        imgClose.setOnClickListener { dataDialog.dismiss() }
        btnSearch.setOnClickListener(View.OnClickListener {
            val imm =
                this@BookingBSGActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden before the empty check, so it closes in both cases.
            imm.hideSoftInputFromWindow(txtPostCode.windowToken, 0)
            if (txtPostCode.text.length > 0) {

                // The field cannot take focus during the request; it becomes touch-focusable again
                // when the call ends, whether it succeeded or failed.
                txtPostCode.isFocusable = false
                progress.visibility = View.VISIBLE

                val call =
                    buildApiClient(this@BookingBSGActivity)?.postGetRoutesBookingParent(
                        txtPostCode.text.toString(),
                        indexRouteTypeSelected + 1,
                        "a",
                        "a"
                    )
                call?.enqueue(object : Callback<ArrayList<RouteBooking>?> {
                    override fun onResponse(
                        call: Call<ArrayList<RouteBooking>?>,
                        response: Response<ArrayList<RouteBooking>?>
                    ) {
                        // A non-success response keeps the previous results on screen.
                        if (response.isSuccessful) {
                            routesNear = response.body()!!
                            drawRoutes(recyRoutes, dataDialog)
                        }
                        progress.visibility = View.GONE
                        txtPostCode.isFocusableInTouchMode = true
                    }

                    override fun onFailure(call: Call<ArrayList<RouteBooking>?>, t: Throwable) {
                        progress.visibility = View.GONE
                        txtPostCode.isFocusableInTouchMode = true
                    }
                })
            } else {
                showFailToast(this@BookingBSGActivity, getString(R.string.all_fields))
            }
        })

        dataDialog.show()
        dataDialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dataDialog.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dataDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Row holder for item_exam. lblStop and lblTime are bound to the views with ids lblDate and
     * lblTime. The holder keeps view so the binder can set the row background and its click
     * listener.
     */
    class ViewHolderImpl(val view: View) : ViewHolder(view) {
        val lblRoute: TextView
        val lblStop: TextView
        val lblTime: TextView

        init {
            lblRoute = view.findViewById<View>(R.id.lblTitle) as TextView
            lblStop = view.findViewById<View>(R.id.lblDate) as TextView
            lblTime = view.findViewById<View>(R.id.lblTime) as TextView
        }
    }


    /**
     * Rebuilds the list and markers from routesNear: the map is shown only when there are results,
     * old markers are cleared, a new adapter is set, and one marker is added for each route.
     * Markers and camera moves go through gmap, so nothing is drawn on the map until onMapReady
     * has run.
     */
    internal fun drawRoutes(recyRoutes: RecyclerView, dialog: Dialog) {
        if (routesNear.isEmpty())
            mapViewActivity.visibility = View.GONE
        else
            mapViewActivity.visibility = View.VISIBLE

        gmap?.clear()

        mAdapter = object : RecyclerAdapter<ViewHolderImpl>(
            routesNear,
            R.layout.item_exam,
            ViewHolderImpl::class.java
        ) {
            // The highlighted row gets a light blue background and moves the camera to its stop at
            // zoom 18; the other rows get white.
            override fun onBindViewHolder(viewHolderImpl: ViewHolderImpl, position: Int) {
                // Position taken at bind time, also used by the click listener below
                val pos = viewHolderImpl.adapterPosition

                viewHolderImpl.lblRoute.text = routesNear[pos].route
                viewHolderImpl.lblStop.text = String.format(
                    "%s: %s",
                    getString(R.string.stop),
                    routesNear[pos].stop
                )
                viewHolderImpl.lblTime.text = String.format(
                    "Estimated arrival: %s",
                    routesNear[pos].expectedTime
                )

                if (indexRouteNearSelection == pos) {
                    viewHolderImpl.view.background =
                        resources.getDrawable(R.color.Bluelight)

                    gmap?.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                routesNear[pos].latitude, routesNear[pos].longitude
                            ), 18F
                        )
                    )
                } else {
                    viewHolderImpl.view.background =
                        resources.getDrawable(R.color.white)
                }

                // Picking takes two taps. A tap on an unhighlighted row highlights it and rebinds
                // all rows, which also moves the camera there. A tap on the highlighted row copies
                // it into the picked route fields and closes the dialog.
                viewHolderImpl.view.setOnClickListener {
                    if (indexRouteNearSelection == pos) {
                        findViewById<TextView>(R.id.txtSelectRoute).text = String.format("%s: %s", routesNear[pos].route, routesNear[pos].stop)
                        idStop = routesNear[pos].idStop
                        idRoute = routesNear[pos].idRoute
                        route = routesNear[pos].route
                        stop = routesNear[pos].stop

                        dialog.dismiss()
                    } else {
                        indexRouteNearSelection = pos
                        notifyDataSetChanged()
                    }
                }
            }
        }

        recyRoutes.adapter = mAdapter

        // Each marker is titled route - stop.
        for (route in routesNear) {
            gmap?.addMarker(
                MarkerOptions().position(LatLng(route.latitude, route.longitude)).title(
                    String.format(
                        "%s - %s",
                        route.route,
                        route.stop
                    )
                )
            )
        }
    }


    /**
     * Stores the map that getMapAsync hands over; drawRoutes reads it from gmap.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        gmap = googleMap
    }

    /**
     * Shows a result popup: isSuccess chooses the check or error icon, and goHome decides whether
     * OK finishes the activity or only closes the popup. The close icon only ever closes the
     * popup.
     */
    private fun showPopupMessageConfirm(goHome: Boolean, text: String, isSuccess: Boolean) {
        val dataDialog = Dialog(this@BookingBSGActivity)
        dataDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dataDialog.setContentView(R.layout.dialog_message_booking)

        val imgClose = dataDialog.findViewById<ImageView>(R.id.imgClose)
        val imgStatus = dataDialog.findViewById<ImageView>(R.id.imgStatus)
        val lblText = dataDialog.findViewById<TextView>(R.id.lblText)
        val btnOk = dataDialog.findViewById<Button>(R.id.btnOk)

        lblText.text = text

        if (isSuccess)
            imgStatus.setImageDrawable(this.getDrawable(R.drawable.icon_check_success))
        else
            imgStatus.setImageDrawable(this.getDrawable(R.drawable.icon_error_fail))

        btnOk.setOnClickListener {
            if (goHome)
                finish()
            else
                dataDialog.dismiss()
        }

        imgClose.setOnClickListener { dataDialog.dismiss() }

        dataDialog.show()
        dataDialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dataDialog.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dataDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

}
