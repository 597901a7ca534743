/*
 * Runs a transport booking screen. The user picks a child, a route direction, a period type and
 * week days, then picks a route and stop either by postcode search on a map or from route and stop
 * spinners. Add asks the server to price each booking through addToList. Checkout sends
 * ordersBooking to GoCheckoutActivity and takes the returned list back in onActivityResult, and
 * insertBookings posts that list as bracket-indexed form keys. State is shared across listeners
 * and network callbacks in fields: routesNear with indexRouteSelection, childSelected, dateType,
 * days and the dateStart/dateEnd range. BuildConfig.idSchool switches which controls, labels and
 * follow-up dialogs apply.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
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
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.model.ResponseBooking
import com.obvaria.sbt_integration.model.RouteBooking
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.sbt.model.RouteShort
import com.obvaria.sbt_integration.ui.sbt.model.StudentDays
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.askForDate
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import es.alesagal.recycleradapter.RecyclerAdapter
import kotlinx.android.synthetic.main.activity_booking_service.*
import kotlinx.android.synthetic.main.dialog_choose_date.*
import kotlinx.android.synthetic.main.dialog_show_days.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the map callback for the postcode dialog's MapView, so onMapReady stores the map in gmap
 * for drawRoutes to put markers on.
 */
class BookingServiceActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Read once in onCreate, only for the spoken screen title flag.
     */
    var prefs: SharedPreferences? = null
    /**
     * Replaced as a whole by the getChildren reply. childSelected indexes into it.
     */
    var childs = ArrayList<ChildHealth>()
    /**
     * -1 means every child, set when the spinner's leading "All" entry is picked; any other value
     * is an index into childs.
     */
    private var childSelected: Int = 0
    /**
     * 1 or 2, from the direction spinner. It is passed to the postcode route search and to
     * getAllRoutes.
     */
    private var routeSelected: Int = 1
    /**
     * simpleDB is the form sent to the server and simplePretty the one shown on screen, so
     * "05/09/2022" on a label becomes "2022-09-05" once parsed and reformatted.
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd")
    var simplePretty = SimpleDateFormat("dd/MM/yyyy")

    /**
     * Keeps the last adapter built by drawRoutes.
     */
    private var mAdapter: RecyclerAdapter<ViewHolderImpl>? = null

    /**
     * Set in onMapReady and set back to null when the route dialog closes, so the ?. calls in
     * drawRoutes do nothing while no map is live.
     */
    var gmap: GoogleMap? = null
    /**
     * Candidate route/stop pairs. Bookings use the entry at indexRouteSelection, and a manual pick
     * replaces the whole list with a single entry at index 0.
     */
    var routesNear = ArrayList<RouteBooking>()
    private lateinit var mapViewActivity: MapView

    /**
     * The bookings handed to checkout and posted by insertBookings. Checkout's result replaces
     * this list.
     */
    var ordersBooking = ArrayList<OrderBooking>()

    /**
     * Period code sent as typeDate and as bookings[i][period]. The radio buttons set "1" to "4",
     * one build uses "day", and students are fixed to "4".
     */
    private var dateType = "1"
    var indexRouteSelection = 0
    private var isShuttle = false
    /**
     * Comma-joined weekday names, rebuilt by checkWeekDays right before each Add.
     */
    private var days = ""
    /**
     * Last postcode searched. It is copied into every booking built afterwards, including ones
     * whose route was picked manually.
     */
    private var currentPostcode = ""

    var priceTerm = 300

    val PREFS_FILENAME = "SHARED_PREFERENCES"

    /**
     * Fields rather than locals, so a reopened date dialog starts from the previously picked
     * dates.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()

    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    /**
     * showChooseDates resets both values on every opening. insertBookings sends them only when
     * dateStart has been filled and dateType is "4".
     */
    private var dateStart = ""
    private var dateEnd = "0000-00-00"

    private var indexDulwichTermSelected = -1

    /**
     * Filled only by configSpnCampus. valueCampusSelected is posted as "campus" with every insert
     * and stays blank when no campus spinner is set up.
     */
    var allOptionCampus = ArrayList<String>()
    var valueCampusSelected = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_service)

        // Students have no child or radio choice, so the period is fixed to "4". On build 11 the
        // date range dialog opens at once, and closing it ends the screen.
        if (userLogged?.permission == UserTypes.STUDENT.type) {
            clChildChangeRouteSbt.visibility = View.GONE
            lblStartDateChangeRouteSbt.visibility = View.GONE

            dateType = "4"
            radioGroup.visibility = View.GONE

            if (BuildConfig.idSchool == 11)
                showChooseDates()
        }

        // The flag read here decides whether the title is spoken aloud on entry.
        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        if (prefs?.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)!!)
            textToVoice(this, "Booking Service")

        if (BuildConfig.isPaymentMethods)
            btnAddToList.text = getString(R.string.add_list)

        if (BuildConfig.idSchool == 22)
            configSpnTermDulwich()

        if (BuildConfig.idSchool == 11)
            configSpnCampus()

        // Asynchronous. The child spinner and the direction spinner are only built once this reply
        // arrives.
        getChildren()
        clicks()
    }


    /**
     * The spinner reports its initial position after the adapter is set, so the first campus
     * becomes valueCampusSelected unless the user changes it.
     */
    fun configSpnCampus() {

        allOptionCampus.add("Kings Campus")
        allOptionCampus.add("Castle Campus")

        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allOptionCampus)
        adapter.setDropDownViewResource(R.layout.item_spinner)
        spnCampus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                p0: AdapterView<*>?,
                p1: View?,
                pos: Int,
                p3: Long
            ) {
                valueCampusSelected = allOptionCampus[pos]
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }
        }
        spnCampus.adapter = adapter
        clCampus.visibility = View.VISIBLE
    }

    /**
     * A single fixed term option. The chosen position is stored, and insertBookings uses fixed
     * range dates for this build instead.
     */
    fun configSpnTermDulwich() {
        val allOptionsDulwich = ArrayList<String>()

        imgSelectTermDulwich.visibility = View.VISIBLE
        spnSelectTermDulwich.visibility = View.VISIBLE

        allOptionsDulwich.add("Current academic year (22/23)")

        val adapter =
            ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allOptionsDulwich)
        adapter.setDropDownViewResource(R.layout.item_spinner)
        spnSelectTermDulwich.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                indexDulwichTermSelected = pos
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }
        spnSelectTermDulwich.adapter = adapter

    }

    private fun clicks() {
        // The start date label begins as today. Add parses it back with simplePretty, so the label
        // must stay in dd/MM/yyyy.
        spnStartDateChangeRouteSbt.text = simplePretty.format(Date())
        spnStartDateChangeRouteSbt.setOnClickListener {
            askForDate(this, spnStartDateChangeRouteSbt, R.style.AppThemeDatePickerNote)
        }

        // Build 11 first asks whether to search by postcode or pick by hand. Every other build
        // goes straight to the postcode dialog.
        txtRouteChangeRouteSbt.setOnClickListener {
            if (BuildConfig.idSchool != 11) {
                showDialogSelectRoute()
            } else {
                showAlertPickRouteStop()
            }
        }

        // Each period button also calls loadRouteTypes. That sets a fresh adapter on the direction
        // spinner, which sends its selection and routeSelected back to the first entry.
        rb1.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                dateType = "1"
                spnStartDateChangeRouteSbt.visibility = View.GONE
                loadRouteTypes()
                lblFromTo.text = ""
            }
        }

        rb2.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                dateType = "2"
                spnStartDateChangeRouteSbt.visibility = View.GONE
                loadRouteTypes()
                lblFromTo.text = ""
            }
        }

        rb3.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                dateType = "3"
                loadRouteTypes()
                spnStartDateChangeRouteSbt.visibility = View.GONE
                lblFromTo.text = ""
            }
        }

        // Build 37 uses a single-day period and shows the start date picker. Other builds use "4",
        // and build 11 then opens the date range dialog.
        rb4.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                //show pickdate
                if (BuildConfig.idSchool != 37) {
                    dateType = "4"
                } else {
                    dateType = "day"
                    spnStartDateChangeRouteSbt.visibility = View.VISIBLE
                }
                loadRouteTypes()

                if (BuildConfig.idSchool == 11)
                    showChooseDates()
            }
        }

        btnAddToList.setOnClickListener {

            // A non-empty route label is taken to mean routesNear already holds the chosen route
            // at indexRouteSelection.
            if (txtRouteChangeRouteSbt.text.isNotEmpty()) {

                //check days
                checkWeekDays()
                if (days.isEmpty()) {
                    showFailToast(this, "You must select some day")
                    return@setOnClickListener
                }

                // Disabled to stop repeat adds while a request is running. In this file it is
                // turned back on only on error replies and on network failure in insertBookings.
                btnAddToList.isEnabled = false
                // "All" sends one price request per child, each with its own OrderBooking. For
                // example, two children with days "monday,friday" give two addToList calls sharing
                // the same stop and period.
                if (childSelected == -1) {
                    childs.forEach {
                        addToList(
                            OrderBooking(
                                routesNear[indexRouteSelection].idStop,
                                routesNear[indexRouteSelection].idRoute,
                                it.idStudent,
                                dateType,
                                days,
                                routesNear[indexRouteSelection].route,
                                routesNear[indexRouteSelection].stop,
                                it.name,
                                0.0,
                                simpleDB.format(simplePretty.parse(spnStartDateChangeRouteSbt.text.toString())),
                                currentPostcode,
                                "",
                                ""
                            )
                        )
                    }
                } else {
                    // A single child uses the same fields. Only the student id and name come from
                    // childs[childSelected].
                    addToList(
                        OrderBooking(
                            routesNear[indexRouteSelection].idStop,
                            routesNear[indexRouteSelection].idRoute,
                            childs[childSelected].idStudent,
                            dateType,
                            days,
                            routesNear[indexRouteSelection].route,
                            routesNear[indexRouteSelection].stop,
                            childs[childSelected].name,
                            0.0,
                            simpleDB.format(simplePretty.parse(spnStartDateChangeRouteSbt.text.toString())),
                            currentPostcode,
                            "",
                            ""
                        )
                    )
                }

            } else {
                showFailToast(this, getString(R.string.you_must_select_route))
            }
        }

        // Request code 1 is the one onActivityResult checks before it takes the returned list.
        btnCheckout.setOnClickListener {
            val intent = Intent(this, GoCheckoutActivity::class.java)
            intent.putExtra("orderRoutes", ordersBooking)
            startActivityForResult(intent, 1)
        }

        // Tapping the range label reopens the date dialog, which clears the previously assigned
        // range.
        lblFromTo.setOnClickListener {
            showChooseDates()
        }

    }

    /**
     * Index 0 opens the postcode dialog and 1 the manual spinners. "Cancel" matches no branch and
     * only closes the list.
     */
    private fun showAlertPickRouteStop() {
        val options = arrayOf<CharSequence>("By Postcode", "By Manual search", "Cancel")

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.how_select_route)
        builder.setItems(options) { dialog, i ->
            when (i) {
                0 -> showDialogSelectRoute()
                1 -> showDialogManuallySelectRoute()
            }
        }
        builder.create()
        builder.show()
    }

    /**
     * The price request carries only the stop, period and week days. The full booking and this
     * activity go to AddToListCallback, which handles the reply.
     */
    private fun addToList(booking: OrderBooking) {
        progressBar.visibility = View.VISIBLE
        buildApiClient(this)?.postCalculatePriceBookingParent(
            booking.idStop,
            booking.typeDate,
            booking.weekDays
        )?.enqueue(AddToListCallback(booking, this))
    }

    /**
     * Restores the defaults: all five weekdays ticked, the first period, today's date and no
     * route. Checking rb1 runs its listener only when it was not already checked.
     */
    fun resetFields() {
        chkMondayChangeRouteSbt.isChecked = true
        chkTuesdayChangeRouteSbt.isChecked = true
        chkWednesdayChangeRouteSbt.isChecked = true
        chkThursdayChangeRouteSbt.isChecked = true
        chkFridayChangeRouteSbt.isChecked = true
        rb1.isChecked = true
        spnStartDateChangeRouteSbt.text = simplePretty.format(Date())
        txtRouteChangeRouteSbt.text = ""
        indexRouteSelection = 0
    }

    /**
     * Flattens ordersBooking into indexed keys. With two bookings the map holds
     * bookings[0][idStudent], bookings[1][idStudent] and so on. The range fields come from the
     * shared dateStart/dateEnd, so every booking in one post gets the same range.
     */
    fun insertBookings() {

        val postValues = HashMap<String, String>()
        ordersBooking.forEachIndexed { i, item ->
            postValues["bookings[" + i + "][idStudent]"] = item.idStudent.toString()
            postValues["bookings[" + i + "][period]"] = item.typeDate
            postValues["bookings[" + i + "][date]"] = item.date
            postValues["bookings[" + i + "][postcode]"] = item.postcode
            postValues["bookings[" + i + "][idRoute]"] = item.idRoute.toString()
            postValues["bookings[" + i + "][idStop]"] = item.idStop.toString()
            postValues["bookings[" + i + "][days]"] = item.weekDays
            // Build 22 always posts the fixed academic-year range. Other builds add a range only
            // for the "4" period after Assign has filled dateStart.
            if (BuildConfig.idSchool != 22){

                if (dateStart.isNotEmpty() && dateType == "4") {
                    postValues["bookings[" + i + "][dateStart]"] = dateStart
                    postValues["bookings[" + i + "][dateEnd]"] = dateEnd
                }
            } else {

                postValues["bookings[" + i + "][dateStart]"] = "2022-09-02"
                postValues["bookings[" + i + "][dateEnd]"] = "2023-07-06"

            }
        }

        // Added once, outside the loop, so one campus applies to the whole post.
        postValues["campus"] = valueCampusSelected

        buildApiClient(this)?.postInsertBookingParent(postValues)
            ?.enqueue(object : Callback<ResponseBooking> {
                override fun onResponse(
                    call: Call<ResponseBooking>,
                    response: Response<ResponseBooking>
                ) {
                    // Hidden for every reply, success or error.
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful) {
                        // Builds outside this list end here after a confirmation. Builds in the
                        // list go on to read daysCalendar from the body.
                        if (BuildConfig.idSchool != 28 && BuildConfig.idSchool != 11 && BuildConfig.idSchool != 37 && BuildConfig.idSchool != -1 && BuildConfig.idSchool != 45 && BuildConfig.idSchool != 48 && BuildConfig.idSchool != 49) {

                            if (BuildConfig.idSchool != 22) {
                                // goHome is true, so pressing OK finishes the screen.
                                showPopupMessageConfirm(true, "Booking done successfully!", true)

                            } else {
                                // Build 22 stays on the screen with an emptied list and a blank
                                // route label, so a second booking can be made.
                                ordersBooking.clear()
                                txtRouteChangeRouteSbt.text = ""
                                showPopupMessageConfirm(
                                    false,
                                    "Your booking is now confirmed. \n\n" +
                                            "If your child is using both the AM and PM routes, you need to make two separate bookings. " +
                                            "Make sure you select the appropriate route type when making each of them. " +
                                            "Thank you.",
                                    true
                                )
                            }

                            return
                        }

                        // One popup per student entry. Dialogs shown later sit on top, so the
                        // first entry's popup is closed last, and it is the one flagged to finish
                        // the activity.
                        if (response.body()?.daysCalendar?.isNotEmpty()!!) {
                            response.body()?.daysCalendar!!.forEach {
                                if (response.body()?.daysCalendar?.first()!!.idStudent == it.idStudent) {
                                    showPopUpWithDates(it, true)
                                } else {
                                    showPopUpWithDates(it, false)
                                }
                            }
                        } else {
                            // An empty daysCalendar means nothing to report per day, so a plain
                            // confirmation with goHome is shown.
                            showPopupMessageConfirm(
                                true,
                                "Booking request confirmed",
                                true
                            )
                        }
                    } else {
                        // 402 gets the capacity message. Other error codes get a generic message.
                        // Both re-enable the add button.
                        if (response.code() == 402) {
                            btnAddToList.isEnabled = true
                            progressBar.visibility = View.GONE
                            showPopupMessageConfirm(
                                false,
                                "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance",
                                false
                            )
                        } else {
                            btnAddToList.isEnabled = true
                            showPopupMessageConfirm(
                                false,
                                "The booking could not be completed. Please try again.",
                                false
                            )
                        }

                    }
                }

                // A network failure re-enables Add and hides progress, leaving ordersBooking as it
                // was so the user can retry.
                override fun onFailure(call: Call<ResponseBooking>, t: Throwable) {
                    btnAddToList.isEnabled = true
                    progressBar.visibility = View.GONE
                    showFailToast(this@BookingServiceActivity, getString(R.string.connect_error))
                }

            })
    }

    /**
     * The row's only label uses the spinner item id lblTextSpinner. DaysAdapter receives this
     * holder class for its rows.
     */
    class ViewHolderImplDays(val view: View) : RecyclerView.ViewHolder(view) {
        val lblDate: TextView = view.findViewById(R.id.lblTextSpinner)
    }

    /**
     * A full-screen popup listing one student's returned days. It cannot be cancelled with back,
     * so OK is the only way out. When isLastStudent is true, that dismissal finishes the activity.
     */
    private fun showPopUpWithDates(studentDays: StudentDays, isLastStudent: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_show_days)
        dialog.lblTitle?.text = "Alert for " + studentDays.name
        dialog.recyDays?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val adapter: RecyclerAdapter<ViewHolderImplDays> = DaysAdapter(
            this, studentDays,
            studentDays.days, ViewHolderImplDays::class.java
        )
        dialog.recyDays?.adapter = adapter
        dialog.btnOk.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setOnDismissListener {
            if (isLastStudent) {
                finish()
            }
        }
        dialog.setCancelable(false)
        // The attributes object is edited in place to make the window fill the screen. The
        // transparent background lets the layout's own shape show.
        val lp = dialog.window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    private fun showChooseDates() {
        // Clears any earlier range, so closing this dialog without Assign leaves no range to post.
        dateStart = ""
        dateEnd = "0000-00-00"
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_choose_date)
        val myFormat = "dd/MM/yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.getDefault())

        // Both listeners rewrite both labels, but the start listener rewrites the end label only
        // once an end date has been picked, so a blank end field stays blank. A start past the
        // end moves the end up to it.
        startDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, monthOfYear)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            dialog.spnStartDateChooseDatesSbt.text = sdf.format(startDayCalendar.time)

            // For example, with end 05/03 and a new start of 10/03, the end calendar moves to
            // 10/03.
            if (endDayCalendar.before(startDayCalendar)) endDayCalendar.timeInMillis = startDayCalendar.timeInMillis
            if (dialog.spnEndDateChangeRouteSbt.text.isNotEmpty())
                dialog.spnEndDateChangeRouteSbt.text = sdf.format(endDayCalendar.time)
        }

        endDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, monthOfYear)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            dialog.spnStartDateChooseDatesSbt.text = sdf.format(startDayCalendar.time)

            dialog.spnEndDateChangeRouteSbt.text = sdf.format(endDayCalendar.time)
        }

        dialog.spnStartDateChooseDatesSbt.text = sdf.format(startDayCalendar.time)
        dialog.spnStartDateChooseDatesSbt.setOnClickListener {
            DatePickerDialog(
                this@BookingServiceActivity,
                R.style.AppThemeDatePicker,
                startDate,
                startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH),
                startDayCalendar.get(Calendar.DAY_OF_MONTH)
            ).apply {
                // The start picker's minimum is today and the end picker's is the start
                // calendar's current value, so the end date cannot come before the start.
                datePicker.minDate = System.currentTimeMillis()
                show()
            }
        }

        dialog.spnEndDateChangeRouteSbt.setOnClickListener {
            DatePickerDialog(
                this@BookingServiceActivity,
                R.style.AppThemeDatePicker,
                endDate,
                endDayCalendar.get(Calendar.YEAR),
                endDayCalendar.get(Calendar.MONTH),
                endDayCalendar.get(Calendar.DAY_OF_MONTH)
            ).apply {
                // The minimum is read when the picker opens, so it reflects the latest start pick.
                datePicker.minDate = startDayCalendar.timeInMillis
                show()
            }
        }

        // For example, start "05/09/2022" with a blank end gives dateStart "2022-09-05". dateEnd
        // keeps its reset value and the label reads "to the end of the current term".
        dialog.btnAssign.setOnClickListener {
            dateStart =
                simpleDB.format(simplePretty.parse(dialog.spnStartDateChooseDatesSbt.text.toString()))

            if (dialog.spnEndDateChangeRouteSbt.text.isNotEmpty()) {
                lblFromTo.text = String.format(
                    "From %s to %s",
                    dialog.spnStartDateChooseDatesSbt.text.toString(),
                    dialog.spnEndDateChangeRouteSbt.text.toString()
                )
                dateEnd =
                    simpleDB.format(simplePretty.parse(dialog.spnEndDateChangeRouteSbt.text.toString()))
            } else {
                lblFromTo.text = String.format("From %s to the end of the current term", dialog.spnStartDateChooseDatesSbt.text.toString())
            }
            dialog.dismiss()
        }
        // Students have no other period to fall back to, so closing ends the screen. Everyone else
        // is moved back to the first period through rb1's listener, which sets dateType to "1".
        dialog.imgClosePopup.setOnClickListener {
            if (!userLogged?.permission.isNullOrEmpty() && userLogged?.permission == "student") {
                finish()
            } else {
                rb1.performClick()
                dialog.dismiss()
            }
        }
        // The dialog cannot be cancelled with back, so leaving it goes through Assign or the close
        // icon.
        dialog.setCancelable(false)
        val lp = dialog.window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Ticked days are joined in weekday order. Monday and Wednesday give "monday,wednesday", and
     * no ticks give an empty string, which Add rejects.
     */
    fun checkWeekDays() {
        days = ""
        if (chkMondayChangeRouteSbt.isChecked) days += (if (days.isEmpty()) "monday" else ",monday")
        if (chkTuesdayChangeRouteSbt.isChecked) days += (if (days.isEmpty()) "tuesday" else ",tuesday")
        if (chkWednesdayChangeRouteSbt.isChecked) days += (if (days.isEmpty()) "wednesday" else ",wednesday")
        if (chkThursdayChangeRouteSbt.isChecked) days += (if (days.isEmpty()) "thursday" else ",thursday")
        if (chkFridayChangeRouteSbt.isChecked) days += (if (days.isEmpty()) "friday" else ",friday")
    }

    /**
     * goHome decides whether OK finishes the activity or only closes the dialog. The close icon
     * only dismisses. isSuccess picks the status icon.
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

        // Window size and background are set after show().
        val lp = dialog.window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * The MapView lives inside a dialog, so its lifecycle is driven by hand: onCreate and onResume
     * here, and onPause and onDestroy on dismiss. mapViewActivity is reassigned on every opening
     * so drawRoutes works on the current dialog's map.
     */
    private fun showDialogSelectRoute() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_select_route)
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val txtPostCode = dialog.findViewById<EditText>(R.id.txtPostCode)
        val btnSearch = dialog.findViewById<Button>(R.id.btnSearch)
        val recyRoutes = dialog.findViewById<RecyclerView>(R.id.recyRoutes)
        mapViewActivity = dialog.findViewById<MapView>(R.id.mapView)
        val progressBar = dialog.findViewById<ProgressBar>(R.id.progressBar)

        recyRoutes.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        //recycler divider
        val dividerItemDecoration = DividerItemDecoration(this, LinearLayoutManager(this).orientation)
        recyRoutes.addItemDecoration(dividerItemDecoration)

        MapsInitializer.initialize(this)
        mapViewActivity.onCreate(dialog.onSaveInstanceState())
        mapViewActivity.onResume()
        // The activity is the callback, so the ready map lands in gmap through onMapReady.
        mapViewActivity.getMapAsync(this)

        dialog.setOnDismissListener {
            val mapView = dialog.findViewById<MapView>(R.id.mapView)
            mapView.onPause()
            mapView.onDestroy()
            // Cleared so marker calls made after the dialog closes do nothing.
            gmap = null
        }

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        // An empty postcode field only shows a toast. Otherwise the postcode is stored for later
        // bookings, and RoutesNearCallback receives the list, dialog, progress bar and field to
        // handle the reply.
        btnSearch.setOnClickListener {
            val imm: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(txtPostCode.windowToken, 0)

            if (txtPostCode.text.isNotEmpty()) {
                txtPostCode.isFocusable = false
                currentPostcode = txtPostCode.text.toString()
                progressBar.visibility = View.VISIBLE

                buildApiClient(this)?.postGetRoutesBookingParent(
                    txtPostCode.text.toString(),
                    routeSelected,
                    "a",
                    "a"
                )?.enqueue(
                    RoutesNearCallback(
                        this,
                        recyRoutes,
                        dialog,
                        progressBar,
                        txtPostCode
                    )
                )
            } else {

                showFailToast(this, getString(R.string.all_fields))
            }
        }

        dialog.show()

        val lp = dialog.window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Row views for the route list. The stop text sits in the view with id lblDate.
     */
    class ViewHolderImpl(val view: View) :
        RecyclerView.ViewHolder(view) {

        val lblRoute: TextView = view.findViewById<TextView>(R.id.lblTitle) as TextView
        val lblStop: TextView = view.findViewById<TextView>(R.id.lblDate) as TextView
        val lblTime: TextView = view.findViewById<TextView>(R.id.lblTime) as TextView
    }

    /**
     * Called with a recycler and dialog from the postcode flow. The map is hidden when routesNear
     * is empty. Each run clears old markers, sets a new DrawRoutesAdapter and adds one marker per
     * route at its coordinates, titled "route - stop".
     */
    fun drawRoutes(recyRoutes: RecyclerView, dialog: Dialog) {
        if (routesNear.isEmpty()) {
            mapViewActivity.visibility = View.GONE
        } else {
            mapViewActivity.visibility = View.VISIBLE
        }

        gmap?.clear()
        val adapter: RecyclerAdapter<ViewHolderImpl> = DrawRoutesAdapter(
            this, dialog, routesNear, ViewHolderImpl::class.java
        )

        mAdapter = adapter

        recyRoutes.adapter = mAdapter
        routesNear.forEach { route ->

            gmap?.addMarker(
                MarkerOptions()
                    .position(LatLng(route.latitude, route.longitude))
                    .title(String.format("%s - %s", route.route, route.stop))
            )

        }
    }

    /**
     * Lets the user pick a route and stop from spinners loaded with getAllRoutes for the current
     * direction. Save replaces routesNear with a single RouteBooking that has zero coordinates and
     * clears ordersBooking. The Add button then uses index 0.
     */
    private fun showDialogManuallySelectRoute() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_select_route_manually)
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val spnRoute = dialog.findViewById<Spinner>(R.id.spnRoute)
        val spnStop = dialog.findViewById<Spinner>(R.id.spnStop)
        val btnSave = dialog.findViewById<Button>(R.id.btnSavePickRouteManually)
        // Local selection state captured by the listeners below. Both start at -1 and stay there
        // until a choice is made.
        var indexRouteSelected = -1
        var indexStopSelected = -1
        var listRoutesRetrofit = arrayListOf<RouteShort>()
        val allRoutes = ArrayList<String>()
        val allStops = ArrayList<String>()

        val adapterStops = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allStops)
        adapterStops.setDropDownViewResource(R.layout.item_spinner)
        spnStop.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                p0: AdapterView<*>?,
                p1: View?,
                pos: Int,
                p3: Long
            ) {
                indexStopSelected = pos
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
                indexStopSelected = -1
            }
        }
        spnStop.adapter = adapterStops

        val adapterRoutes =
            ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allRoutes)
        adapterRoutes.setDropDownViewResource(R.layout.item_spinner)
        spnRoute.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                allStops.clear()
                indexRouteSelected = pos
                // Changing the route resets the stop choice to the first stop of the new route, so
                // a stop index from the old route is never applied to the new one.
                indexStopSelected = -1
                // The stop list is rebuilt in place because adapterStops holds a reference to
                // allStops.
                listRoutesRetrofit[pos].stops.forEach {
                    allStops.add(it.stop)
                }
                adapterStops.notifyDataSetChanged()
                if (allStops.isNotEmpty()) {
                    spnStop.setSelection(0)
                    indexStopSelected = 0
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
                indexRouteSelected = -1
                indexStopSelected = -1
            }
        }
        spnRoute.adapter = adapterRoutes

        buildApiClient(this)?.getAllRoutes(routeSelected)?.enqueue(object : Callback<ArrayList<RouteShort>> {
            override fun onResponse(call: Call<ArrayList<RouteShort>>, response: Response<ArrayList<RouteShort>>) {
                if (response.isSuccessful) {
                    // The listeners read this var when they run, so they see the fetched list
                    // rather than the empty initial one.
                    listRoutesRetrofit = response.body()!!
                    listRoutesRetrofit.forEach {
                        allRoutes.add(it.route)
                    }
                    adapterRoutes.notifyDataSetChanged()
                }
            }

            override fun onFailure(call: Call<ArrayList<RouteShort>>, t: Throwable) {
                showFailToast(this@BookingServiceActivity, getString(R.string.connect_error))
            }

        })

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        // Save is refused until both a route and a stop are selected, since the indexes are
        // still -1 before that.
        btnSave.setOnClickListener {
            if (indexRouteSelected == -1 || indexStopSelected == -1) {
                showFailToast(this, getString(R.string.you_must_select_route))
                return@setOnClickListener
            }
            // The route label belongs to the activity layout, so it is looked up on the activity
            // rather than the dialog.
            val txtRoute = findViewById<TextView>(R.id.txtRouteChangeRouteSbt)
            val route = listRoutesRetrofit[indexRouteSelected]
            val stop = route.stops[indexStopSelected]

            txtRoute.text = String.format("%s: %s", route.route, stop.stop)

            // Bookings already added for the earlier route are dropped along with the old
            // candidates.
            ordersBooking.clear()
            routesNear.clear()
            indexRouteSelection = 0

            routesNear.add(
                RouteBooking(
                    stop.idStop,
                    route.idRoute,
                    route.route,
                    stop.stop,
                    0.0,
                    0.0,
                    ""
                )
            )
            dialog.dismiss()
        }

        dialog.show()

        val lp = dialog.window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Used only for build 28 when a child is chosen. It asks for that child's current days on the
     * selected route, and a non-empty reply overwrites the weekday ticks. Nothing is requested
     * while routesNear is empty, and failures are ignored.
     */
    fun getWeekdaysAssignments() {
        if (routesNear.isNotEmpty()) {
            val idRoute = routesNear[indexRouteSelection].idRoute
            buildApiClient(this)?.getActualAssign(idRoute, childs[childSelected].idStudent)
                    ?.enqueue(object : Callback<ArrayList<String>> {
                        override fun onResponse(
                                call: Call<ArrayList<String>>,
                                response: Response<ArrayList<String>>
                        ) {
                            if (response.isSuccessful) {
                                val daysActuales = response.body()
                                if (daysActuales?.isNotEmpty()!!) {
                                    checkDaysFromArray(response.body()!!)
                                }
                            }
                        }

                        override fun onFailure(call: Call<ArrayList<String>>, t: Throwable) {}
                    })
        }
    }

    /**
     * All days are unticked first, so days missing from the reply end up unticked. For example,
     * ["tuesday","thursday"] leaves just those two ticked, and unknown strings are skipped.
     */
    private fun checkDaysFromArray(daysActuales: ArrayList<String>) {
        checkDays(false)
        daysActuales.forEach {
            when (it) {
                "monday" -> chkMondayChangeRouteSbt.isChecked = true
                "tuesday" -> chkTuesdayChangeRouteSbt.isChecked = true
                "wednesday" -> chkWednesdayChangeRouteSbt.isChecked = true
                "thursday" -> chkThursdayChangeRouteSbt.isChecked = true
                "friday" -> chkFridayChangeRouteSbt.isChecked = true
            }
        }
    }

    /**
     * Loads the parent's children. On success it builds the child spinner. On failure it disables
     * Add, since bookings need a child.
     */
    private fun getChildren() {
        buildApiClient(this)?.getChildrenHealthParent()?.enqueue(object : Callback<ArrayList<ChildHealth>> {
            override fun onResponse(
                call: Call<ArrayList<ChildHealth>>,
                response: Response<ArrayList<ChildHealth>>
            ) {
                if (response.isSuccessful) {
                    // Get children of the parent
                    childs = response.body()!!
                    setupSpnChilds()
                }
            }

            override fun onFailure(call: Call<ArrayList<ChildHealth>>, t: Throwable) {
                btnAddToList.isEnabled = false
                showFailToast(this@BookingServiceActivity, getString(R.string.connect_error))
            }

        })
    }

    /**
     * Except on build 28, position 0 is "All", so pos 2 maps to childs[1] and pos 0 to -1. On
     * build 28 the position is the index itself.
     */
    private fun setupSpnChilds() {
        val allOptions = ArrayList<String>()
        if (BuildConfig.idSchool != 28) allOptions.add(getString(R.string.all))
        childs.forEach {
            allOptions.add(it.name)
        }
        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allOptions)
        adapter.setDropDownViewResource(R.layout.item_spinner)
        spnSelectChildChangeRouteSbt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    pos: Int,
                    p3: Long
            ) {
                if (BuildConfig.idSchool != 28) {
                    childSelected = if (pos == 0) -1 else pos - 1
                } else {
                    childSelected = pos
                    getWeekdaysAssignments()
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }
        spnSelectChildChangeRouteSbt.adapter = adapter

        // Built here so the direction spinner appears together with the child list.
        loadRouteTypes()
    }

    private fun checkDays(marked: Boolean) {
        chkMondayChangeRouteSbt.isChecked = marked
        chkTuesdayChangeRouteSbt.isChecked = marked
        chkWednesdayChangeRouteSbt.isChecked = marked
        chkThursdayChangeRouteSbt.isChecked = marked
        chkFridayChangeRouteSbt.isChecked = marked
    }

    /**
     * Adjusts visible controls per build and rebuilds the direction spinner. Its selection maps to
     * routeSelected, with 1 for the first direction and 2 for the second.
     */
    private fun loadRouteTypes() {
        val allRoutesTypes = arrayListOf<String>()

        if (BuildConfig.idSchool == 48) {
            rb1.text = "Term (Select a route to see the price)"
            rb2.visibility = View.GONE
            rb3.visibility = View.GONE
            rb4.visibility = View.GONE
            clWeekdaysChangeRouteSbt.visibility = View.GONE
        }

        if (BuildConfig.idSchool != 11) {
            lblInfo.visibility = View.GONE
        }

        if (BuildConfig.idSchool == 45) {
            lblStartDateChangeRouteSbt.visibility = View.GONE
            radioGroup.visibility = View.GONE
        } else if (BuildConfig.idSchool == 22) {
            lblStartDateChangeRouteSbt.visibility = View.GONE
            radioGroup.visibility = View.GONE
        }


        if (BuildConfig.idSchool != 28) {
            if (BuildConfig.idSchool != 49) {
                allRoutesTypes.add("To School (AM)")
                allRoutesTypes.add("Home (PM)")
            } else {
                allRoutesTypes.add("To School")
                allRoutesTypes.add("From School")
            }
            val adapterClients =
                ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allRoutesTypes)
            adapterClients.setDropDownViewResource(R.layout.item_spinner)
            spnNewRouteChangeRouteSbt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                        p0: AdapterView<*>?,
                        p1: View?,
                        pos: Int,
                        p3: Long
                ) {
                    // On build 49 the label "To School" does not match here and gives 2, so the
                    // next lines recompute it to 1.
                    routeSelected = if (allRoutesTypes[pos] == "To School (AM)") 1 else 2
                    if (BuildConfig.idSchool == 49) {
                        routeSelected = if (allRoutesTypes[pos] == "To School") 1 else 2
                        // The morning direction on build 49 books every weekday: all boxes are
                        // ticked and the picker is hidden. The afternoon direction shows the
                        // picker again.
                        if (routeSelected == 1) {
                            checkDays(true)
                            clWeekdaysChangeRouteSbt.visibility = View.GONE
                        } else {
                            clWeekdaysChangeRouteSbt.visibility = View.VISIBLE
                        }

                        lblStartDateChangeRouteSbt.visibility = View.GONE
                        radioGroup.visibility = View.GONE
                    }
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }
            }
            spnNewRouteChangeRouteSbt.adapter = adapterClients
        } else {
            lblStartDateChangeRouteSbt.visibility = View.GONE
            radioGroup.visibility = View.GONE

            allRoutesTypes.add("Morning to Westbrook")
            allRoutesTypes.add("Evening from Westbrook")

            val adapterClients =
                    ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, allRoutesTypes)
            adapterClients.setDropDownViewResource(R.layout.item_spinner)
            spnNewRouteChangeRouteSbt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                        p0: AdapterView<*>?,
                        p1: View?,
                        pos: Int,
                        p3: Long
                ) {

                    routeSelected = if (allRoutesTypes[pos] == "Morning to Westbrook") 1 else 2
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }
            }
            spnNewRouteChangeRouteSbt.adapter = adapterClients
        }
    }

    /**
     * Maps specific route ids to an availability notice shown in an alert. Any id not listed
     * leaves the message empty and shows nothing.
     */
    internal fun showMessageRoutes(idRoute: Int) {

        var message = ""

        when (idRoute) {
            661, 677, 679, 698 -> {
                message = "This service is available on Monday mornings only."
            }
            662, 678, 680, 699 -> {
                message = "This service is available on Friday evenings only."
            }
            673 -> {
                message = "This service is available on Tuesday to Friday mornings only, please use Route 13 AM for Monday mornings"
            }
            694, 696 -> {
                message = "This service is available on Monday and Thursday mornings only."
            }
            695, 697 -> {
                message = "This service is available on Wednesday and Friday evenings only."
            }
            700 -> {
                message = "This chaperoned train service is available on Monday mornings only."
            }
            701 -> {
                message = "This chaperoned train service is available on Friday evenings only."
            }
        }

        if (message.isNotEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert))
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create()
                .show()

        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        gmap = googleMap
    }

    /**
     * Only request 1 with RESULT_OK replaces ordersBooking with the list checkout returned. A
     * cancelled checkout keeps the current list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                ordersBooking =
                        data?.getSerializableExtra("orderRoutes") as ArrayList<OrderBooking>
            }
        }
    }

}
