/*
 * A booking screen in which a parent or student picks a child, a direction (inbound, outbound or
 * both), a route and stop per direction, weekdays and a duration, then sees a price and submits a
 * booking. Loading is chained: onCreate wires listeners and loads the children, and only a
 * successful children response builds the route and stop pickers and downloads the routes. Every
 * input change feeds shared selection fields (indexes, day strings, duration dates) and then calls
 * calculateAndShowPrice, which picks full-year or ad-hoc pricing and stores the result in
 * totalPrice. Booking checks the cutoff date and the inputs, asks for confirmation, and only then
 * posts the body built from those same fields.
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

/**
 * Holds every selection as mutable fields, where -1 or an empty string means nothing is chosen
 * yet; pricing, validation and booking all read these fields instead of reading the widgets again.
 */
class BookingHDActivity : AppCompatActivity() {

    /**
     * Last price worked out by calculateRegularPrice or calculateAdHocPrice; book() sends this
     * value, so it is whatever the most recent complete calculation produced.
     */
    var totalPrice = 0.0

    /**
     * Cutoff in yyyy-MM-dd form: it is the end date for the "current year" option and for an
     * ad-hoc booking with a blank end date, and checkEndOfYear refuses to book once the current
     * time passes its midnight.
     */
    private val END_DAY_YEAR = "2023-07-07"

    //Format Date
    var dateFormatterBD = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Shows dates as dd/MM/yyyy; the date dialog writes its labels in this same pattern, so its
     * texts can be parsed back with this formatter.
     */
    var dateFormatterPretty = SimpleDateFormat("dd/MM/yyyy")
    /**
     * English is fixed so that day names such as "Monday" lowercase to the same keys used in the
     * day strings and the term maps, whatever the device language.
     */
    var dateFormatterDayOfWeek = SimpleDateFormat("EEEE", Locale.ENGLISH)

    //Discounts
    val DISCOUNT_5_9_DEFAULT = 8.4
    /**
     * Percentages taken off the per-journey stop price in calculateRegularPrice: the 5_9 pair
     * applies to 5–9 journeys a week and the 10 pair to exactly 10, and a stop with radlett == 1
     * uses the RADLETT value.
     */
    val DISCOUNT_10_DEFAULT = 16.5
    val DISCOUNT_5_9_RADLETT = 9.0
    val DISCOUNT_10_RADLETT = 47.5

    //Days per period in each term
    val DAYS_TERM_1 = mapOf("monday" to 12,  "tuesday" to 12,  "wednesday" to 12,  "thursday" to 12,  "friday" to 12)
    /**
     * Per weekday, how many times that weekday is charged in each term; the keys must match the
     * lowercase names built by processTextDaysAM/PM, because calculateRegularPrice looks them up
     * by string.
     */
    val DAYS_TERM_2 = mapOf("monday" to 10,  "tuesday" to 11,  "wednesday" to 11,  "thursday" to 11,  "friday" to 11)
    val DAYS_TERM_3 = mapOf("monday" to 8,  "tuesday" to 10,  "wednesday" to 10,  "thursday" to 11,  "friday" to 11)

    //Children
    var allChildren = ArrayList<StudentSimple>()
    /**
     * Position in allChildren chosen in the child spinner, or -1 until the spinner reports a
     * selection.
     */
    var indexChildSelected = -1

    //Days Week
    var textDaysAM = "monday,tuesday,wednesday,thursday,friday"
    /**
     * Comma-separated lowercase weekday names for each direction, for example "monday,wednesday";
     * they start with all five days and are rebuilt from the checkboxes whenever one changes, and
     * an empty string means no day is ticked.
     */
    var textDaysPM = "monday,tuesday,wednesday,thursday,friday"

    //Duration
    var optionDurationSelected = -1
    /**
     * Booking period as yyyy-MM-dd strings, filled by processOptionDuration or the date dialog and
     * cleared to "" by resetOptionDuration.
     */
    var startDateBooking = ""
    var endDateBooking   = ""

    //Spinner Route Type
    var allRouteType = arrayOf("Inbound (AM)", "Outbound (PM)", "Both (AM & PM)")
    /**
     * 0 is inbound (AM), 1 is outbound (PM), 2 is both, matching the order of allRouteType.
     */
    var indexRouteTypeSelected = -1

    //Spinners
    var allRouteAM    = arrayListOf<RoutePrice>()
    /**
     * Routes with type 1 from the server, plus the positions chosen in the AM route and stop
     * spinners; a stop index is only meaningful for the route it was chosen on.
     */
    var indexRouteAMSelected = -1
    var indexStopAMSelected  = -1

    /**
     * Routes with type 2 from the server and the chosen PM route and stop positions, kept in the
     * same way as the AM ones.
     */
    var allRoutePM = arrayListOf<RoutePrice>()
    var indexRoutePMSelected = -1
    var indexStopPMSelected  = -1

    /**
     * These lists back the spinner adapters directly, so they are cleared and refilled in place
     * and each change is followed by notifyDataSetChanged; replacing the list objects would detach
     * them from their adapters.
     */
    val namesRouteAM = ArrayList<String>()
    val namesStopAM  = ArrayList<String>()

    val namesRoutePM = ArrayList<String>()
    val namesStopPM  = ArrayList<String>()


    //Date Pickers
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    /**
     * Assigned on each call to showChooseDates and handed to the date pickers it opens; the two
     * calendars outlive the dialog, so reopening it starts from the dates picked last time.
     */
    lateinit var endDate  : DatePickerDialog.OnDateSetListener
    /**
     * Both start at the moment the activity is created and are changed only by the date picker
     * listeners.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar   = Calendar.getInstance()


    ////////////////////////////////////////////////////////////////////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout has to be set before click() and the other setup calls, since all of them
        // look up views with findViewById.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_hd)

        // Listeners are wired first so the spinner and checkbox changes that follow already update
        // the selection fields.
        click()

        // For student accounts the child picker is labelled and locked so it cannot be changed;
        // the list is still loaded, and the spinner's default selection supplies
        // indexChildSelected.
        if(userLogged?.permission.equals("student")!!){
            findViewById<TextView>(R.id.lblSelectChild).text = "YOUR NAME"
            findViewById<ImageView>(R.id.imgSpinnerChild).visibility = View.INVISIBLE
            findViewById<Spinner>(R.id.spnChild).isEnabled = false
        }

        // The adapter is attached inside setupSpnRouteType before setSelection runs, so selecting
        // "Both" reaches the listener, which lays out the AM and PM sections.
        setupSpnRouteType()
        findViewById<Spinner>(R.id.spnRouteType).setSelection(2) //by default

        // Starts the network chain: the route pickers are built only after this request succeeds.
        getChildren()
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// CLICKS
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private fun click(){
        //Close
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }

        //Book button
        findViewById<Button>(R.id.btnBook).setOnClickListener {
            // The cutoff check runs first; if it or the input check fails, a toast explains why
            // and no dialog opens.
            if(checkEndOfYear() && isCorrectData()){
                popupConfirmBook("Ok", "Cancel")
            }
        }

        //CheckBoxes
        findViewById<CheckBox>(R.id.chkMondayAM).setOnCheckedChangeListener { buttonView, isChecked ->
            processTextDaysAM()
            // Each AM checkbox rebuilds the AM day string before repricing, so the price always
            // uses the current ticks.
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkTuesdayAM).setOnCheckedChangeListener { buttonView, isChecked ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkWednesdayAM).setOnCheckedChangeListener { buttonView, isChecked ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkThursdayAM).setOnCheckedChangeListener { buttonView, isChecked ->
            processTextDaysAM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkFridayAM).setOnCheckedChangeListener { buttonView, isChecked ->
            processTextDaysAM()
            calculateAndShowPrice()
        }

        // The PM checkboxes work like the AM ones but update textDaysPM, which only counts when
        // both directions are chosen.
        findViewById<CheckBox>(R.id.chkMondayPM).setOnCheckedChangeListener { buttonView, isChecked ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkTuesdayPM).setOnCheckedChangeListener { buttonView, isChecked ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkWednesdayPM).setOnCheckedChangeListener { buttonView, isChecked ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkThursdayPM).setOnCheckedChangeListener { buttonView, isChecked ->
            processTextDaysPM()
            calculateAndShowPrice()
        }
        findViewById<CheckBox>(R.id.chkFridayPM).setOnCheckedChangeListener { buttonView, isChecked ->
            processTextDaysPM()
            calculateAndShowPrice()
        }

        // Both duration boxes send a tag to processOptionDuration, which decides their final
        // checked state: 1 is the current year, 2 is chosen dates.
        findViewById<CheckBox>(R.id.chCurrentYear).setOnClickListener {
            processOptionDuration(1)
        }
        findViewById<CheckBox>(R.id.chSelectDates).setOnClickListener {
            processOptionDuration(2)
        }

    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// API calls
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private fun getChildren(){
        // Uses a safe call on the client, so if buildApiClient returns null no request is sent and
        // nothing is shown.
        val api = buildApiClient(this)
        val studentsSimple = api?.getStudentsSimple()
        studentsSimple?.enqueue(object : Callback<ArrayList<StudentSimple>>{
            override fun onResponse(
                call: Call<ArrayList<StudentSimple>>,
                response: Response<ArrayList<StudentSimple>>
            ) {
                // The route pickers are built only after a successful response, so on failure or
                // an error code the route and stop spinners keep no adapter.
                if(response.isSuccessful){
                    // The non-null assertion means a successful response with an empty body throws
                    // here.
                    allChildren = response.body()!!
                    setupSpnChilds()

                    prepareRouteStopPickers()
                }else{
                    showFailToast(this@BookingHDActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                showFailToast(this@BookingHDActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Fills the child spinner with names in the same order as allChildren, so the chosen position
     * indexes that list directly in book().
     */
    private fun setupSpnChilds() {
        val list = ArrayList<String>()
        for(item in allChildren) list.add(item.name)
        // ArrayAdapter copies nothing out of the list; it reads it to draw each row with the
        // lblTextSpinner view of item_spinner.
        val adapter: ArrayAdapter<String> = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, list)
        adapter.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnChild).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexChildSelected = pos
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnChild).adapter = adapter
    }

    /**
     * Offers the three fixed route types; choosing one records the index, shows or hides the
     * direction sections, then reprices.
     */
    private fun setupSpnRouteType(){
        val list = ArrayList<String>()
        for(item in allRouteType) list.add(item)
        val adapter: ArrayAdapter<String> = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, list)
        adapter.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRouteType).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexRouteTypeSelected = pos
                compressUncompressViews()
                calculateAndShowPrice()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnRouteType).adapter = adapter
    }

    /**
     * Sets up the four route and stop spinners on empty name lists first, then downloads the
     * routes and refills the lists; selecting a route refills its stop list in turn.
     */
    private fun prepareRouteStopPickers(){
        //STOPS AM
        val adapterStopAM: ArrayAdapter<String> = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopAM)
        adapterStopAM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnStopAM).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexStopAMSelected = pos

                calculateAndShowPrice()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnStopAM).adapter = adapterStopAM


        //STOPS PM
        val adapterStopPM: ArrayAdapter<String> = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesStopPM)
        adapterStopPM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnStopPM).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                indexStopPMSelected = pos

                calculateAndShowPrice()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnStopPM).adapter = adapterStopPM

        //ROUTES AM
        val adapterRouteAM: ArrayAdapter<String> = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRouteAM)
        adapterRouteAM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRouteAM).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // A new route makes the old stop index meaningless, so the stop names are rebuilt
                // from this route's stops and the stop index goes back to 0 before repricing.
                indexRouteAMSelected = pos

                namesStopAM.clear()
                for(item in allRouteAM[indexRouteAMSelected].stops) namesStopAM.add(item.stop)
                indexStopAMSelected = 0
                adapterStopAM.notifyDataSetChanged()

                // Setting the stop spinner to position 0 updates what it shows to match the
                // refilled list and the reset index.
                findViewById<Spinner>(R.id.spnStopAM).setSelection(indexStopAMSelected)
                calculateAndShowPrice()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnRouteAM).adapter = adapterRouteAM

        //ROUTES PM
        val adapterRoutePM: ArrayAdapter<String> = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, namesRoutePM)
        adapterRoutePM.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnRoutePM).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // The PM route spinner follows the same steps as the AM one, on the PM lists and
                // index fields.
                indexRoutePMSelected = pos

                namesStopPM.clear()
                for(item in allRoutePM[indexRoutePMSelected].stops) namesStopPM.add(item.stop)
                indexStopPMSelected = 0
                adapterStopPM.notifyDataSetChanged()

                findViewById<Spinner>(R.id.spnStopPM).setSelection(indexStopPMSelected)
                calculateAndShowPrice()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnRoutePM).adapter = adapterRoutePM



        //DOWNLOAD ALL ROUTES AND STOPS AM & PM
        val api = buildApiClient(this)
        // The request asks for every route at once; each route's type field later decides which
        // direction it belongs to.
        val allRoutesAndStops = api?.getAllRoutesAndStops(-1)
        allRoutesAndStops?.enqueue(object : Callback<ArrayList<RoutePrice>>{
            override fun onResponse(
                call: Call<ArrayList<RoutePrice>>,
                response: Response<ArrayList<RoutePrice>>
            ) {
                if(response.isSuccessful){
                    // An empty list leaves the current routes and selections as they were; the
                    // body is asserted non-null here, so a successful response without a body
                    // throws.
                    if(!response.body()!!.isEmpty()){
                        allRouteAM.clear()
                        allRoutePM.clear()

                        for (item in response.body()!!) {
                            // Type 1 routes go to AM and type 2 to PM; any other type is ignored.
                            if(item.type == 1) {
                                allRouteAM.add(item)
                            }else if(item.type == 2) {
                                allRoutePM.add(item)
                            }
                        }

                        // Names are rebuilt from the freshly split route lists, so name position n
                        // always matches route position n.
                        namesRouteAM.clear()
                        namesRoutePM.clear()

                        // Route index 0 is set directly; its stops are loaded when the route
                        // spinner reports a selection and runs its listener.
                        indexRouteAMSelected = 0
                        indexRoutePMSelected = 0

                        for(item in allRouteAM) namesRouteAM.add(item.route)
                        for(item in allRoutePM) namesRoutePM.add(item.route)

                        adapterRouteAM.notifyDataSetChanged()
                        adapterRoutePM.notifyDataSetChanged()
                    }
                }
            }

            override fun onFailure(call: Call<ArrayList<RoutePrice>>, t: Throwable) {
                showFailToast(this@BookingHDActivity, getString(R.string.connect_error))
            }
        })
    }


    /**
     * Handles a tap on either duration box; tag 1 books from today to END_DAY_YEAR and reprices,
     * and tag 2 opens the date dialog.
     */
    private fun processOptionDuration(tag: Int) {
        // Reset clears both boxes and the dates; the toggle below then ticks only the tapped box,
        // so a tap on a box that is already ticked leaves it ticked and runs the option again.
        resetOptionDuration()

        optionDurationSelected = tag
        if(tag == 1){
            findViewById<CheckBox>(R.id.chCurrentYear).isChecked = !findViewById<CheckBox>(R.id.chCurrentYear).isChecked
        }else{
            findViewById<CheckBox>(R.id.chSelectDates).isChecked = !findViewById<CheckBox>(R.id.chSelectDates).isChecked
        }

        if(optionDurationSelected == 1){
            // The start is today, formatted as yyyy-MM-dd to match the strings that book() sends.
            startDateBooking = dateFormatterBD.format(Date())  //it is at today
            endDateBooking   = END_DAY_YEAR

            calculateAndShowPrice()
        }else{
            // For chosen dates, the dates, the info label and the repricing are left to the
            // dialog's Assign button.
            showChooseDates()
        }
    }

    //Reset checkbox option
    private fun resetOptionDuration(){
        // Unticks both boxes, clears the dates, hides the info label and marks the option unset,
        // so pricing and validation treat the duration as not chosen.
        findViewById<CheckBox>(R.id.chCurrentYear).isChecked = false
        findViewById<CheckBox>(R.id.chSelectDates).isChecked = false

        startDateBooking = ""
        endDateBooking   = ""
        findViewById<TextView>(R.id.lblDurationInfo).visibility = View.INVISIBLE

        optionDurationSelected = -1
    }


    /**
     * Rebuilds textDaysAM from the five AM checkboxes in Monday–Friday order; for example, ticking
     * Monday and Wednesday gives "monday,wednesday", and no ticks gives "".
     */
    private fun processTextDaysAM(){
        var textDays = ""
        if(findViewById<CheckBox>(R.id.chkMondayAM).isChecked)    textDays = "monday"
        // A comma is added only when something is already in the string, so the result never
        // starts with a comma.
        if(findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked)   if(textDays == "") textDays = "tuesday" else textDays += ",tuesday"
        if(findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) if(textDays == "") textDays = "wednesday" else textDays += ",wednesday"
        if(findViewById<CheckBox>(R.id.chkThursdayAM).isChecked)  if(textDays == "") textDays = "thursday" else textDays += ",thursday"
        if(findViewById<CheckBox>(R.id.chkFridayAM).isChecked)    if(textDays == "") textDays = "friday" else textDays += ",friday"

        textDaysAM = textDays
    }

    /**
     * The same as processTextDaysAM for the PM checkboxes, writing textDaysPM.
     */
    private fun processTextDaysPM(){
        var textDays = ""
        if(findViewById<CheckBox>(R.id.chkMondayPM).isChecked)    textDays = "monday"
        if(findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked)   if(textDays == "") textDays = "tuesday" else textDays += ",tuesday"
        if(findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) if(textDays == "") textDays = "wednesday" else textDays += ",wednesday"
        if(findViewById<CheckBox>(R.id.chkThursdayPM).isChecked)  if(textDays == "") textDays = "thursday" else textDays += ",thursday"
        if(findViewById<CheckBox>(R.id.chkFridayPM).isChecked)    if(textDays == "") textDays = "friday" else textDays += ",friday"

        textDaysPM = textDays
    }


    //Compress or uncompress views depending on the route type selected
    private fun compressUncompressViews(){
        // For "Both", the AM day row is relabelled "WEEK DAYS AM" and every AM and PM section is
        // shown.
        if(indexRouteTypeSelected == 2){
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS AM"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.VISIBLE

            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.VISIBLE

            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE

        }else if(indexRouteTypeSelected == 0){
            // Inbound only shows the AM day row and the AM route and stop, and hides everything
            // for PM.
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.GONE

        }else if(indexRouteTypeSelected == 1){
            // Outbound only keeps the AM day row as the single "WEEK DAYS" row and shows only the
            // PM route and stop, so textDaysAM holds the chosen days in this mode.
            findViewById<TextView>(R.id.lblWeekdaysAM).text = "WEEK DAYS"
            findViewById<TextView>(R.id.lblWeekdaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekDaysPM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopAM).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clRouteStopPM).visibility = View.VISIBLE
        }
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private fun calculateAndShowPrice(){
        // The total is hidden first, so when an input is missing the screen shows no total at all.
        findViewById<TextView>(R.id.lblTotal).visibility = View.GONE

        // PM days are required only for "Both"; in the other modes the single visible day row
        // feeds textDaysAM.
        if(indexRouteTypeSelected == 2 ){
            if(textDaysPM == "" ) return
        }

        if(textDaysAM  == "" ) return
        // All four route and stop indexes must be set whatever the route type, because both prices
        // are read just below.
        if(indexRouteAMSelected == -1 || indexStopAMSelected == -1 || indexRoutePMSelected == -1 || indexStopPMSelected == -1 )  return
        // With no duration option there is no period to price.
        if(optionDurationSelected == -1) return


        // Prices are read from the chosen stop of the chosen route; each stop carries its own
        // price.
        val priceAM = allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].price
        val pricePM = allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].price

        // Option 1 uses the term tables and discounts; option 2 counts the actual dates in the
        // chosen range.
        if(optionDurationSelected == 1){ //Full Year
            calculateRegularPrice(priceAM, pricePM)

        }else{  //Ad-hoc
            calculateAdHocPrice(priceAM, pricePM)

        }
    }

    /**
     * Returns false and shows a toast once the current time is past midnight at the start of
     * END_DAY_YEAR; until then booking goes ahead.
     */
    private fun checkEndOfYear():Boolean{
        val endYearDate = dateFormatterBD.parse(END_DAY_YEAR)

        // The formatter has no time, so the cutoff is midnight at the start of that day, and
        // booking is refused for the whole of that day as well.
        if(endYearDate!!.compareTo(Date()) < 0){
            showFailToast(this, "Your app needs updating. Please update the app on the store. (if there is no new version contact technical support)")
            return false
        }

        return true
    }

    /**
     * Collects one line per missing input, joined by newlines, for example "- No student
     * selected\n- No duration option selected", and shows them all in one toast.
     */
    private fun isCorrectData():Boolean{
        var text = ""

        // indexChildSelected stays -1 only until the child spinner reports a selection, which
        // happens once the children have loaded.
        if(indexChildSelected == -1){
            if(text == "") text = "- No student selected"
            else          text += "\n- No student selected"
        }

        if(textDaysAM == ""){
            if(text == "") text = "- No day selected"
            else          text += "\n- No day selected"
        }

        // The PM day check applies only in "Both" mode, matching the rule in
        // calculateAndShowPrice.
        if(indexRouteTypeSelected == 2 && textDaysPM == ""){
            if(text == "") text = "- No day PM selected"
            else          text += "\n- No day PM selected"
        }

        if(optionDurationSelected == -1){
            if(text == "") text = "- No duration option selected"
            else          text += "\n- No duration option selected"
        }

        // Like pricing, this needs both directions to have a route and a stop chosen, whatever the
        // route type.
        if(indexRouteAMSelected == -1 || indexRoutePMSelected == -1){
            if(text == "") text = "- No route selected"
            else          text += "\n- No route selected"
        }

        if(indexStopAMSelected == -1 || indexStopPMSelected == -1){
            if(text == "") text = "- No stop selected"
            else          text += "\n- No stop selected"
        }

        // An empty text means every check passed.
        if(text == "") return true

        showFailToast(this, text)
        return false
    }

    /**
     * Counts journeys per week: ticked AM boxes, plus ticked PM boxes only in "Both" mode; for
     * example, all five days both ways gives 10.
     */
    private fun countDaysSelected():Int{
        var days = 0
        if(findViewById<CheckBox>(R.id.chkMondayAM).isChecked)  days++
        if(findViewById<CheckBox>(R.id.chkTuesdayAM).isChecked) days++
        if(findViewById<CheckBox>(R.id.chkWednesdayAM).isChecked) days++
        if(findViewById<CheckBox>(R.id.chkThursdayAM).isChecked) days++
        if(findViewById<CheckBox>(R.id.chkFridayAM).isChecked) days++
        
        if(indexRouteTypeSelected == 2) {
            // In single-direction modes the PM boxes are hidden and left out of the count, so at
            // most 5 is returned there.
            if(findViewById<CheckBox>(R.id.chkMondayPM).isChecked)  days++
            if(findViewById<CheckBox>(R.id.chkTuesdayPM).isChecked) days++
            if(findViewById<CheckBox>(R.id.chkWednesdayPM).isChecked) days++
            if(findViewById<CheckBox>(R.id.chkThursdayPM).isChecked) days++
            if(findViewById<CheckBox>(R.id.chkFridayPM).isChecked) days++
        }

        // The result sets the discount band in calculateRegularPrice and is sent as
        // journeysPerWeek.
        return days
    }

    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private fun book(){
        // Keys use bracketed indexes, one bookings[n] entry per direction, plus four fields for
        // the whole booking.
        val bodyPost = HashMap<String, String>()

        // "Both" sends two entries with the same student, period and dates: entry 0 for the AM
        // route and stop with textDaysAM, and entry 1 for the PM ones with textDaysPM.
        if(indexRouteTypeSelected == 2){
            bodyPost["bookings[0][idStudent]"]    = allChildren[indexChildSelected].idStudent.toString()
            bodyPost["bookings[0][period]"]       = "day"
            bodyPost["bookings[0][date]"]         = dateFormatterBD.format(Date())
            bodyPost["bookings[0][postcode]"]     = ""
            bodyPost["bookings[0][idRoute]"]      = allRouteAM[indexRouteAMSelected].idRoute.toString()
            bodyPost["bookings[0][idStop]"]       = allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop.toString()
            bodyPost["bookings[0][days]"]         = textDaysAM
            bodyPost["bookings[0][dateStart]"]    = startDateBooking
            bodyPost["bookings[0][dateEnd]"]      = endDateBooking

            // The PM entry repeats the student and dates; only the route, stop and day string
            // differ from entry 0.
            bodyPost["bookings[1][idStudent]"]    = allChildren[indexChildSelected].idStudent.toString()
            bodyPost["bookings[1][period]"]       = "day"
            bodyPost["bookings[1][date]"]         = dateFormatterBD.format(Date())
            bodyPost["bookings[1][postcode]"]     = ""
            bodyPost["bookings[1][idRoute]"]      = allRoutePM[indexRoutePMSelected].idRoute.toString()
            bodyPost["bookings[1][idStop]"]       = allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop.toString()
            bodyPost["bookings[1][days]"]         = textDaysPM
            bodyPost["bookings[1][dateStart]"]    = startDateBooking
            bodyPost["bookings[1][dateEnd]"]      = endDateBooking
        }else{
            // A single direction sends one entry; the route and stop come from the AM or PM lists
            // by route type, while the days always come from textDaysAM, the only day row shown in
            // these modes.
            val idRouteSend = if(indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected].idRoute else allRoutePM[indexRoutePMSelected].idRoute
            val idStopSend  = if(indexRouteTypeSelected == 0) allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].idStop else allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].idStop

            bodyPost["bookings[0][idStudent]"]    = allChildren[indexChildSelected].idStudent.toString()
            bodyPost["bookings[0][period]"]       = "day"
            bodyPost["bookings[0][date]"]         = dateFormatterBD.format(Date())
            bodyPost["bookings[0][postcode]"]     = ""
            bodyPost["bookings[0][idRoute]"]      = idRouteSend.toString()
            bodyPost["bookings[0][idStop]"]       = idStopSend.toString()
            bodyPost["bookings[0][days]"]         = textDaysAM
            bodyPost["bookings[0][dateStart]"]    = startDateBooking
            bodyPost["bookings[0][dateEnd]"]      = endDateBooking
        }

        // These four fields describe the whole request rather than one entry.
        bodyPost["campus"]             = ""
        // Counted again from the checkboxes at booking time, using the same rule the discount
        // used.
        bodyPost["journeysPerWeek"]    = countDaysSelected().toString()
        // Locale.US makes the decimal separator a dot on any device; 250.5 is sent as "250.50".
        bodyPost["priceBookingHD"]     = String.format(Locale.US, "%.2f", totalPrice)
        bodyPost["durationBooking"]    = optionDurationSelected.toString()

        // The button stays disabled while the request is pending, so a second tap cannot send the
        // same booking again; both callbacks enable it again.
        findViewById<Button>(R.id.btnBook).isEnabled     = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE


        val api = buildApiClient(this)
        // A null client means nothing is sent, and in that case the button stays disabled and the
        // progress bar keeps showing.
        api?.postInsertBookingHD(bodyPost)?.enqueue(object :Callback<ResponseBody>{
            override fun onResponse(call: Call<ResponseBody>,response: Response<ResponseBody>) {
                // The button and progress bar are restored before any message, whatever the
                // outcome.
                findViewById<Button>(R.id.btnBook).isEnabled     = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                // Every result is shown in the same dialog, which stays on this screen because
                // goHome is false; only the text and the icon change.
                if(response.isSuccessful){
                    showPopupMessageConfirm(false, "Booking request confirmed", true)
                }else{
                    // 402 has its own message. It means nothing was booked
                    // because a bus was full.
                    if(response.code() == 402){
                        showPopupMessageConfirm(false, "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance", false)
                    }else{
                        showPopupMessageConfirm(false, "The booking request could not be completed and no booking has been made. Please try again or contact the transport department for assistance", false)
                    }
                }
            }

            // A network failure shows only the generic connection toast, not the booking dialog.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@BookingHDActivity, getString(R.string.connect_error))
                findViewById<Button>(R.id.btnBook).isEnabled     = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private fun calculateRegularPrice(priceAM: Double, pricePM: Double) {
        // Prices a full-year booking: each direction's stop price is cut by a percentage based on
        // weekly journeys, then multiplied by the charged weekday count of each term and added up
        // over the three terms.
        val countDaysSelected = countDaysSelected()
        // Splitting "" gives a list holding one empty string, which matches no weekday key, so no
        // days are counted for that direction.
        val daysSelectedAM = textDaysAM.split(",")
        val daysSelectedPM = textDaysPM.split(",")

        //Calculate discount
        var discountAM = 0.0
        var discountPM = 0.0

        // Fewer than 5 journeys gets no discount; each direction uses its own stop's radlett flag
        // to choose the rate.
        if(countDaysSelected in 5..9){
            discountAM = if(allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].radlett == 1) DISCOUNT_5_9_RADLETT else DISCOUNT_5_9_DEFAULT //%
            discountPM = if(allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].radlett == 1) DISCOUNT_5_9_RADLETT else DISCOUNT_5_9_DEFAULT //%

        }else if(countDaysSelected == 10){
            // Ten journeys is the highest count possible, reached only in "Both" mode with all ten
            // boxes ticked.
            discountAM = if(allRouteAM[indexRouteAMSelected].stops[indexStopAMSelected].radlett == 1) DISCOUNT_10_RADLETT else DISCOUNT_10_DEFAULT //%
            discountPM = if(allRoutePM[indexRoutePMSelected].stops[indexStopPMSelected].radlett == 1) DISCOUNT_10_RADLETT else DISCOUNT_10_DEFAULT //%
        }

        // Applies the percentage; for example a 5.00 stop with 16.5 off gives 5.00 - 0.825 = 4.175
        // per journey.
        val discountedPriceAM = priceAM - ((discountAM/100) * priceAM)
        val discountedPricePM = pricePM - ((discountPM/100) * pricePM)
        

        //TERM 1
        var daysInTermAM = 0
        var daysInTermPM = 0
        // Adds up the charged count of each selected weekday; with all five days ticked, term 1
        // gives 5 × 12 = 60, and at 4.175 each that is 250.50 for one direction.
        for (item in DAYS_TERM_1){
            if(daysSelectedAM.contains(item.key)) daysInTermAM += item.value
            if(daysSelectedPM.contains(item.key)) daysInTermPM += item.value
        }

        // The term cost follows the route type; inbound or outbound alone counts one direction,
        // and the else branch is 0.0.
        val autumnPrice = when (indexRouteTypeSelected) {
            2    -> daysInTermAM * (discountedPriceAM) + daysInTermPM * (discountedPricePM) //AM & PM
            0    -> daysInTermAM * (discountedPriceAM) //AM
            // In outbound mode the days come from the visible AM day row, so the AM day count is
            // priced at the PM stop's discounted rate.
            1    -> daysInTermAM * (discountedPricePM) //PM
            else -> 0.0
        }


        //TERM 2
        daysInTermAM = 0
        daysInTermPM = 0
        // Term 2 repeats the count with its own table; the counters were set back to 0 just above,
        // so term 1 days are not carried over.
        for (item in DAYS_TERM_2){
            if(daysSelectedAM.contains(item.key)) daysInTermAM += item.value
            if(daysSelectedPM.contains(item.key)) daysInTermPM += item.value
        }

        val springPrice = when (indexRouteTypeSelected) {
            2    -> daysInTermAM * (discountedPriceAM) + daysInTermPM * (discountedPricePM) //AM & PM
            0    -> daysInTermAM * (discountedPriceAM) //AM
            1    -> daysInTermAM * (discountedPricePM) //PM
            else -> 0.0
        }


        //TERM 3
        daysInTermAM = 0
        daysInTermPM = 0
        // Term 3 is counted the same way with the last table.
        for (item in DAYS_TERM_3){
            if(daysSelectedAM.contains(item.key)) daysInTermAM += item.value
            if(daysSelectedPM.contains(item.key)) daysInTermPM += item.value
        }

        val summerPrice = when (indexRouteTypeSelected) {
            2    -> daysInTermAM * (discountedPriceAM) + daysInTermPM * (discountedPricePM) //AM & PM
            0    -> daysInTermAM * (discountedPriceAM) //AM
            1    -> daysInTermAM * (discountedPricePM) //PM
            else -> 0.0
        }


        //Total Price
        totalPrice = autumnPrice + springPrice + summerPrice

        // Shows each term's cost and the sum, with two decimals each.
        findViewById<TextView>(R.id.lblTotal).text = String.format("Autumn Term: £%.2f\nSpring Term: £%.2f\nSummer Term: £%.2f\nTotal: £%.2f", autumnPrice, springPrice, summerPrice, totalPrice)
        findViewById<TextView>(R.id.lblTotal).visibility = View.VISIBLE
    }

    
    /**
     * Prices an ad-hoc booking: it lists every calendar day from start to end inclusive, counts
     * those whose weekday is selected, and charges each at the stop price plus 20%.
     */
    private fun calculateAdHocPrice(priceAM: Double, pricePM: Double) {
        // Define start and end date objects
        var startDate = dateFormatterBD.parse(startDateBooking)
        // Both strings are yyyy-MM-dd, as written by processOptionDuration or the date dialog.
        val endDate = dateFormatterBD.parse(endDateBooking)

        // The start date is always included, even when the end falls before it and the loop below
        // never runs.
        val datesInRange = ArrayList<Date>()
        datesInRange.add(startDate)

        // Splitting "" gives one empty entry, which never matches a weekday name.
        val daysSelectedAM = textDaysAM.split(",")
        val daysSelectedPM = textDaysPM.split(",")

        // Perform the loop to add days from start date to the end date
        while (startDate.compareTo(endDate) < 0) {
            // A new Calendar each pass starts from the current date; adding one day per pass
            // appends the dates up to and including the end date.
            val calendar = Calendar.getInstance()
            calendar.time = startDate

            // Calendar.add rolls over month and year ends, so ranges across a month boundary are
            // counted correctly.
            calendar.add(Calendar.DATE, 1) //Plus one day
            startDate = calendar.time
            
            datesInRange.add(startDate)
        }

        var daysCountAM = 0
        var daysCountPM = 0
        for(item in datesInRange){
            // Day names are formatted in English so they match the keys
            // used in textDaysAM and textDaysPM, such as "monday".
            val dayOfWeek = dateFormatterDayOfWeek.format(item).lowercase()

            // Both directions are counted in "Both" mode; inbound counts only AM days.
            if(indexRouteTypeSelected == 2){
                if(daysSelectedAM.contains(dayOfWeek)) daysCountAM += 1
                if(daysSelectedPM.contains(dayOfWeek)) daysCountPM += 1

            }else if(indexRouteTypeSelected == 0){
                if(daysSelectedAM.contains(dayOfWeek)) daysCountAM += 1

            }else if(indexRouteTypeSelected == 1){
                // In outbound mode the days come from the visible AM day row, but they are counted
                // as PM journeys so the PM stop price applies below.
                if(daysSelectedAM.contains(dayOfWeek)) daysCountPM += 1

            }
        }
        
        
        // Each journey costs the price plus 20%: a 5.00 stop costs 6.00, so Monday and Tuesday
        // ticked over one Monday-to-Friday week is 2 × 6.00 = 12.00.
        if(indexRouteTypeSelected == 2){  
            // If the route type is none of 0, 1 or 2, no branch runs and totalPrice keeps its
            // previous value.
            totalPrice = ((priceAM*0.20) + priceAM) * daysCountAM + ((pricePM*0.20) + pricePM) * daysCountPM
        }else if(indexRouteTypeSelected == 0){ //AM
            totalPrice = ((priceAM*0.20) + priceAM) * daysCountAM
        }else if(indexRouteTypeSelected == 1){//PM
            totalPrice = ((pricePM*0.20) + pricePM) * daysCountPM
        }

        // Ad-hoc pricing shows only a total, without a per-term breakdown.
        findViewById<TextView>(R.id.lblTotal).text = String.format("Total: £%.2f", totalPrice)
        findViewById<TextView>(R.id.lblTotal).visibility = View.VISIBLE
    }




    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //POPUPS
    private fun showChooseDates(){
        //Dialog
        val dialog = Dialog(this)
        // A plain dialog without a title bar, with start and end date fields, an Assign button and
        // a close icon.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_choose_date)

        //Init date formatter
        val format = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

        //Text
        dialog.findViewById<TextView>(R.id.lblEndDateChangeRouteSbt).text = "End Date:\n(Leave blank to repeat the booking until the end of the current year)"

        //Date Picker Start Date
        startDate = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, month)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, day)

            // The start label is written as dd/MM/yyyy, which the Assign handler later parses with
            // dateFormatterPretty.
            dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = format.format(startDayCalendar.time)
            // When the new start is after the chosen end, the end is moved forward to the start,
            // so the end never falls before the start.
            if (endDayCalendar.before(startDayCalendar)) endDayCalendar.timeInMillis = startDayCalendar.timeInMillis
            // An empty end label means the booking runs to the end of the year, so the label is
            // updated only when an end date was already shown.
            if (dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.isNotEmpty())
                dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = format.format(endDayCalendar.time)
        }

        //Date Picker End Date
        endDate = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, month)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, day)

            // Choosing an end date fills the end label, which turns off the end-of-year behaviour
            // in Assign.
            dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = format.format(endDayCalendar.time)
        }

        //Set Today to init
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = format.format(startDayCalendar.time)

        //Date pickers click
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).setOnClickListener {
            // The picker opens on the last chosen start date and reports back through the
            // startDate listener.
            val datePickerDialog = DatePickerDialog(this, R.style.AppThemeDatePicker, startDate,
                startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH),
                startDayCalendar.get(Calendar.DAY_OF_MONTH))

            // minDate is today, whatever start was picked before.
            datePickerDialog.datePicker.minDate = System.currentTimeMillis()

            datePickerDialog.show()
        }

        // The end picker cannot go earlier than the chosen start, so the same limit applies here
        // as in the start listener.
        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog(this, R.style.AppThemeDatePicker, endDate,
                endDayCalendar.get(Calendar.YEAR),
                endDayCalendar.get(Calendar.MONTH),
                endDayCalendar.get(Calendar.DAY_OF_MONTH))

            datePickerDialog.datePicker.minDate = startDayCalendar.timeInMillis

            datePickerDialog.show()
        }

        //Assign
        dialog.findViewById<Button>(R.id.btnAssign).setOnClickListener {
            //Set text and date selected
            startDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString()))

            // A filled end label is converted from dd/MM/yyyy to yyyy-MM-dd; a blank one falls
            // back to END_DAY_YEAR.
            if(dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.isNotEmpty()){
                findViewById<TextView>(R.id.lblDurationInfo).text = String.format("From %s to %s", dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString(), dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())
                // Parses the label text that the end listener wrote, so both steps rely on the
                // same dd/MM/yyyy pattern.
                endDateBooking = dateFormatterBD.format(dateFormatterPretty.parse(dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString()))
            }else{
                findViewById<TextView>(R.id.lblDurationInfo).text = String.format("From %s to the end of the current year", dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString())
                // Matches the "current year" option's end date, so both durations stop at the same
                // cutoff.
                endDateBooking = END_DAY_YEAR
            }
            findViewById<TextView>(R.id.lblDurationInfo).visibility = View.VISIBLE

            calculateAndShowPrice()

            //Dismiss
            dialog.dismiss()
        }

        //Close button
        dialog.findViewById<ImageView>(R.id.imgClosePopup).setOnClickListener {
            // Closing the dialog drops the chosen-dates option, so both duration boxes end up
            // unticked and repricing hides the total.
            resetOptionDuration()
            // Repricing after the reset hides any total left over from an earlier option.
            calculateAndShowPrice()
            dialog.dismiss()
        }

        //Show dialog
        dialog.setCancelable(false)
        // Non-cancelable, so the dialog closes only through Assign or the close icon, both of
        // which leave the duration state consistent.
        val window = dialog.window
        val wlp    = window!!.attributes
        wlp.width  = ViewGroup.LayoutParams.MATCH_PARENT
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    
    /**
     * Asks for confirmation before booking; only the left button calls book(), and the other two
     * controls just close the dialog.
     */
    private fun popupConfirmBook(leftButtonText: String, rightButtonText: String){
        //Dialog
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_confirm_2buttons)

        //Views
        val imgClose = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)
        val lblText  = dialog.findViewById<TextView>(R.id.lblText)
        val btnLeft  = dialog.findViewById<Button>(R.id.btnLeft)
        val btnRight = dialog.findViewById<Button>(R.id.btnRight)

        // Chosen-dates bookings add a line saying the ticket cannot be cancelled, amended or
        // transferred; full-year bookings do not.
        lblText.text = if (optionDurationSelected == 1) "I confirm I have read and understood the coach service Terms & Conditions and Code of Conduct. The fare for this ticket will appear on your next school invoice." else "I confirm I have read and understood the coach service Terms & Conditions and Code of Conduct. This ticket cannot be cancelled, amended, or transferred once booked. The fare for this ticket will appear on your next school invoice."
        btnLeft.text = leftButtonText
        btnRight.text = rightButtonText

        // book() starts the request, then the dialog closes straight away, without waiting for the
        // response.
        btnLeft.setOnClickListener {
            book()
            dialog.dismiss()
        }

        btnRight.setOnClickListener {
            dialog.dismiss()
        }

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        // The window size and background are set after show().
        dialog.show()
        val window = dialog.window
        val wlp    = window!!.attributes
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Shows the result of a booking with a success or error icon; OK closes the whole activity
     * when goHome is true, and otherwise only this dialog.
     */
    private fun showPopupMessageConfirm(goHome: Boolean, text: String, isSuccess: Boolean){
        //Dialog
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)

        //Views
        val imgClose = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)
        val imgStatus = dialog.findViewById<ImageView>(R.id.imgStatus)
        val lblText  = dialog.findViewById<TextView>(R.id.lblText)
        val btnOk = dialog.findViewById<Button>(com.obvaria.sbt_integration.hurst.R.id.btnOk)

        lblText.text = text

        // The icon depends only on isSuccess, so callers choose the message text and the icon
        // separately.
        if(isSuccess){
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_check_success))
        }else{
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_error_fail))
        }

        // Every call in this class passes goHome as false, so OK leaves the user on the booking
        // screen.
        btnOk.setOnClickListener {
            if(goHome){
                finish()
            }else{
                dialog.dismiss()
            }
        }

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        val window = dialog.window
        val wlp    = window!!.attributes
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
