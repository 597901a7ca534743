/*
 * Lets a user ask for a change of bus route for one of their children, for the inbound or the
 * outbound direction. The child list comes from the launching intent, while all routes and the
 * child's assigned routes arrive through asynchronous API calls that fill the spinners. Every
 * selection, date and weekday box writes into one of two drafts, `inbound` or `outbound`, and
 * which one is active is decided everywhere by whether `belowInbound` is visible. The calendars,
 * checkboxes and reason field are shared by both directions. The submit button validates the
 * active draft in a fixed order before posting it and showing a result popup or a toast.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChangeRoute
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.RouteChange
import com.obvaria.sbt_integration.ui.sbt.model.Stop
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.textToVoice

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_change_route.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

/**
 * Both directions share the same form controls. Only the `inbound` and `outbound` drafts and the
 * cached route lists keep per-direction data, so any new control must also branch on
 * `belowInbound` visibility.
 */
class ChangeRouteActivity : AppCompatActivity() {
    /**
     * Both calendars start at the current moment. `setupView` resets the start calendar, and each
     * calendar changes afterwards only through its own date picker listener.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    /**
     * Filled from the intent extra "childs". Its index matches positions in the child spinner, and
     * entry 0 is used for the first assigned-routes fetch.
     */
    var childs = arrayListOf<ChildSbt>()

    /**
     * Positions in the new-route spinner index straight into these two lists, because the spinner
     * is built from their names with no extra entry.
     */
    var routesInbound = arrayListOf<Route>()
    var routesOutbound = arrayListOf<Route>()
    /**
     * When a list holds more than one route, the old-route spinner gets a blank first entry, so
     * spinner position p maps to index p-1 here.
     */
    var routesInboundAssigned = arrayListOf<Route>()
    var routesOutboundAssigned = arrayListOf<Route>()
    /**
     * Stops of the currently selected new route. Both stop spinners are built from it, so their
     * positions index straight into this list.
     */
    var stops = arrayListOf<Stop>()
    /**
     * Overwritten by both `getRoutes` and `getRoutesAssigned`, so it only holds whichever response
     * arrived last.
     */
    lateinit var routeChange: RouteChange

    /**
     * Each draft starts with -1 ids, empty strings and a Monday-to-Friday day list. The submit
     * handler treats an `idOldRoute` of -1 as no old route chosen.
     */
    var inbound = ChangeRoute(-1, "","", -1,-1,-1,-1,1, "monday,tuesday,wednesday,thursday,friday","")
    var outbound = ChangeRoute(-1, "","", -1,-1,-1,-1,1, "monday,tuesday,wednesday,thursday,friday","")

    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener

    /**
     * Read only in `onCreate` for the accessibility flags.
     */
    var prefs: SharedPreferences? = null
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    /**
     * Names of the chosen pick-up and drop-off stops, kept only for the campus check in
     * `checkisCorrectCampusBSG`.
     */
    var textStopUp = ""
    var textStopDown = ""

    /**
     * `setupView` runs before `autoPressWeekDays` because it fills the date labels that
     * `autoPressWeekDays` parses. It also assigns the lateinit date listeners that the picker
     * buttons installed in `clicksSpinner` need once tapped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_route)
        prefs = getSharedPreferences(PREFS_FILENAME, 0)
        // With the contrast flag set, the header, the request button, the discard button text and
        // the status bar all switch to the contrast colour.
        if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {
            headerChange.setBackgroundColor(getColor(R.color.sbtContrast))
            btnRequestChangeRouteSbt.setBackgroundColor(getColor(R.color.sbtContrast))
            btnDiscardChangeRouteSbt.setTextColor(getColor(R.color.sbtContrast))
            window.statusBarColor = getColor(R.color.sbtContrast)
        }
        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
            textToVoice(this,getString(R.string.change_route))
        }
        setupView()
        clicks()
        clicksSpinner()
        // This only sets the initial state. Afterwards the exception checkbox listener switches
        // the end-date control on and off.
        spnEndDateChangeRouteSbt.setEnabled(true)

        // This does nothing unless the active draft's exception value is 1.
        autoPressWeekDays()
    }

    /**
     * Fills the child and period spinners, starts both route fetches and installs every spinner
     * and date listener. The fetches are asynchronous, so the route spinners stay empty until
     * their callbacks run.
     */
    private fun clicksSpinner() {
        if (intent.getSerializableExtra("childs") != null) {
            val adapter = mutableListOf<String>()
            childs = intent.getSerializableExtra("childs") as ArrayList<ChildSbt>
            childs.forEach {
                adapter.add(it.name)
            }
            setupSpn(spnSelectChildChangeRouteSbt,R.layout.item_spinner,R.id.lblTextSpinner,adapter)
        }
        // Both calls return at once. The new-route and old-route spinners are filled later, inside
        // their Retrofit callbacks.
        getRoutes()
        getRoutesAssigned(childs[0].idStudent)

        // Position 0 ("Permanent") hides the extra period controls, and any other position shows
        // them. See the listener below.
        setupSpn(spnSelectPeriodChangeRouteSbt,R.layout.item_spinner,R.id.lblTextSpinner,listOf<String>("Permanent","Customize"))

        spnStartDateChangeRouteSbt.setOnClickListener {
            // The picker opens on the currently chosen start day. Picking a day calls the
            // `startDate` listener set in `setupView`.
            DatePickerDialog(this, R.style.AppThemeDatePicker, startDate, startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH),
                startDayCalendar.get(Calendar.DAY_OF_MONTH)).apply {
                // The minimum is today, whatever start was picked before.
                datePicker.minDate = System.currentTimeMillis()
                show()
            }
        }

        spnEndDateChangeRouteSbt.setOnClickListener {
            DatePickerDialog(this, R.style.AppThemeDatePicker, endDate, endDayCalendar.get(Calendar.YEAR),
                endDayCalendar.get(Calendar.MONTH),
                endDayCalendar.get(Calendar.DAY_OF_MONTH)).apply {
                // The end picker cannot go below the chosen start. A start picked later can still
                // pass the end, and `isCorrectOrderDates` catches that on submit.
                datePicker.minDate = startDayCalendar.timeInMillis
                show()
            }
        }

        spnSelectPeriodChangeRouteSbt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, p3: Long) {
                if (pos == 0) {
                    clPeriodExtrasChangeRouteSbt.visibility = View.GONE
                }else{
                    clPeriodExtrasChangeRouteSbt.visibility = View.VISIBLE
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        spnNewRouteChangeRouteSbt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, p3: Long) {
                // The chosen route's stop list replaces `stops`, and both stop spinners are
                // rebuilt from it. The pick-up and drop-off choices therefore always come from the
                // new route.
                if (belowInbound.visibility == View.VISIBLE) {
                    inbound.idNewRoute = routesInbound[pos].idRoute
                    stops = routesInbound[pos].stops as ArrayList<Stop>
                    var adapter = mutableListOf<String>()
                    stops.forEach {
                        adapter.add(it.name)
                    }
                    setupSpn(spnStopUpChangeRouteSbt,R.layout.item_spinner,R.id.lblTextSpinner,adapter)
                    setupSpn(spnStopDownChangeRouteSbt,R.layout.item_spinner,R.id.lblTextSpinner,adapter)
                }else{
                    outbound.idNewRoute = routesOutbound[pos].idRoute
                    stops = routesOutbound[pos].stops as ArrayList<Stop>

                    var adapter = mutableListOf<String>()
                    stops.forEach {
                        adapter.add(it.name)
                    }
                    setupSpn(spnStopUpChangeRouteSbt,R.layout.item_spinner,R.id.lblTextSpinner,adapter)
                    setupSpn(spnStopDownChangeRouteSbt,R.layout.item_spinner,R.id.lblTextSpinner,adapter)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        spnOldRouteChangeRouteSbt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Example: with three inbound assigned routes A, B, C, the spinner shows "", A, B, C.
            // Position 0 gives -1, and position 2 gives B at index 1. With a single route there is
            // no blank, so position 0 is that route.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, p3: Long) {
                // With several assigned routes the first entry is blank and means "none selected"
                if (belowInbound.visibility == View.VISIBLE) {
                    if (routesInboundAssigned.size > 1) {
                        if (pos == 0)
                            inbound.idOldRoute = -1
                        else
                            inbound.idOldRoute = routesInboundAssigned[pos-1].idRoute
                    }else {
                        inbound.idOldRoute = routesInboundAssigned[pos].idRoute
                    }
                }else{
                    if (routesOutboundAssigned.size > 1) {
                        if (pos == 0)
                            outbound.idOldRoute = -1
                        else
                            outbound.idOldRoute = routesOutboundAssigned[pos-1].idRoute
                    }else {
                        outbound.idOldRoute = routesOutboundAssigned[pos].idRoute
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }


        // The student id goes only into the active draft. Switching direction copies it across in
        // `clicks`. Assigned routes are then fetched again for the chosen child.
        spnSelectChildChangeRouteSbt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, p3: Long) {
                if (belowInbound.visibility == View.VISIBLE) {
                    inbound.idStudent = childs[pos].idStudent
                }else{
                    outbound.idStudent = childs[pos].idStudent
                }
                getRoutesAssigned(childs[pos].idStudent)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Besides the id, the stop name is kept so the campus check can test it on submit.
        spnStopUpChangeRouteSbt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, p3: Long) {
                if (belowInbound.visibility == View.VISIBLE) {
                    inbound.idStopUp = stops[pos].idStop
                }else{
                    outbound.idStopUp = stops[pos].idStop
                }
                textStopUp = stops[pos].name
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        spnStopDownChangeRouteSbt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, p3: Long) {
                if (belowInbound.visibility == View.VISIBLE) {
                    inbound.idStopDown = stops[pos].idStop
                }else{
                    outbound.idStopDown = stops[pos].idStop
                }
                textStopDown = stops[pos].name
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    /**
     * Loads all routes for both directions, but fills the new-route spinner with inbound names
     * whatever the active direction. An unsuccessful HTTP response is ignored without any message,
     * and only a transport failure shows the connection toast.
     */
    private fun getRoutes() {
        val api = buildApiClient(this@ChangeRouteActivity)
        api!!.getRoutes().enqueue(object : retrofit2.Callback<RouteChange>{
            override fun onResponse(call: Call<RouteChange>, response: Response<RouteChange>) {
                if (response.isSuccessful){
                    routeChange = response.body()!!
                    routesInbound = routeChange.inbound as ArrayList<Route>
                    routesOutbound = routeChange.outbound as ArrayList<Route>
                    var adapter = mutableListOf<String>()
                    routesInbound.forEach {
                        adapter.add(it.name)
                    }
                    setupSpn(spnNewRouteChangeRouteSbt,R.layout.item_spinner,R.id.lblTextSpinner,adapter)
                }
            }
            override fun onFailure(call: Call<RouteChange>, t: Throwable) {
                showFailToast(this@ChangeRouteActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Loads the routes already assigned to a student and fills the old-route spinner for the
     * active direction only. The other direction's list is cached and used when its tab is tapped.
     */
    private fun getRoutesAssigned(idStudent: Int) {
        val api = buildApiClient(this@ChangeRouteActivity)
        api!!.postGetRoutesAssigned(idStudent).enqueue(object : retrofit2.Callback<RouteChange>{
            override fun onResponse(call: Call<RouteChange>, response: Response<RouteChange>) {
                if (response.isSuccessful){
                    routeChange = response.body()!!
                    routesInboundAssigned = routeChange.inbound as ArrayList<Route>
                    routesOutboundAssigned = routeChange.outbound as ArrayList<Route>

                    if (belowInbound.visibility == View.VISIBLE) {
                        var adapter = mutableListOf<String>()
                        routesInboundAssigned.forEach {
                            adapter.add(it.name)
                        }
                        // The blank entry is added only when there is a real choice to make. An
                        // empty list sets -1, so submit reports that an old route must be
                        // selected.
                        if (adapter.size > 1) adapter.add(0,"")
                        if (adapter.isEmpty()) {
                            inbound.idOldRoute = -1
                        }
                        setupSpn(spnOldRouteChangeRouteSbt,R.layout.item_spinner,R.id.lblTextSpinner,adapter)
                    }else{
                        var adapter = mutableListOf<String>()
                        routesOutboundAssigned.forEach {
                            adapter.add(it.name)
                        }
                        if (adapter.size > 1) adapter.add(0,"")
                        if (adapter.isEmpty()) {
                            outbound.idOldRoute = -1
                        }
                        setupSpn(spnOldRouteChangeRouteSbt,R.layout.item_spinner,R.id.lblTextSpinner,adapter)
                    }

                }
            }
            override fun onFailure(call: Call<RouteChange>, t: Throwable) {
                showFailToast(this@ChangeRouteActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Rebuilds the active draft's day list from the seven checkboxes, always in Monday-to-Sunday
     * order, with commas only between entries. Example: Monday, Wednesday and Friday ticked give
     * "monday,wednesday,friday". No boxes ticked give an empty string, which submit rejects.
     */
    fun checkWeekDays() {
        var days = ""
        if (chkMondayChangeRouteSbt.isChecked) {
            days+= if (days.isEmpty()) "monday" else ",monday"
        }
        if (chkTuesdayChangeRouteSbt.isChecked) {
            days+= if (days.isEmpty()) "tuesday" else ",tuesday"
        }
        if (chkWednesdayChangeRouteSbt.isChecked) {
            days+= if (days.isEmpty()) "wednesday" else ",wednesday"
        }
        if (chkThursdayChangeRouteSbt.isChecked) {
            days+= if (days.isEmpty()) "thursday" else ",thursday"
        }
        if (chkFridayChangeRouteSbt.isChecked) {
            days+= if (days.isEmpty()) "friday" else ",friday"
        }
        if (chkSaturdayChangeRouteSbt.isChecked) {
            days+= if (days.isEmpty()) "saturday" else ",saturday"
        }
        if (chkSundayChangeRouteSbt.isChecked) {
            days+= if (days.isEmpty()) "sunday" else ",sunday"
        }
        if (belowInbound.visibility == View.VISIBLE) {
            inbound.weekDays = days
        }else{
            outbound.weekDays = days
        }
    }

    private fun clicks() {
        // Tapping the inbound header copies the student id from outbound only when the tab
        // actually changes. It then rebuilds both route spinners from the cached lists and
        // refreshes the inbound draft's dates, exception and weekdays from the shared controls.
        rlInboundSbt.setOnClickListener {
            if (belowInbound.visibility != View.VISIBLE) inbound.idStudent = outbound.idStudent

            belowInbound.visibility = View.VISIBLE
            belowOutbound.visibility = View.GONE
            var adapterNewRoute = mutableListOf<String>()
            routesInbound.forEach {
                adapterNewRoute.add(it.name)
            }
            var adapterOldRoute = mutableListOf<String>()
            routesInboundAssigned.forEach {
                adapterOldRoute.add(it.name)
            }
            if (adapterOldRoute.size > 1) adapterOldRoute.add(0,"")

            if (adapterOldRoute.isEmpty()) {
                inbound.idOldRoute = -1
            }
            setupSpn(spnNewRouteChangeRouteSbt,R.layout.item_spinner,R.id.lblTextSpinner,adapterNewRoute)
            setupSpn(spnOldRouteChangeRouteSbt,R.layout.item_spinner,R.id.lblTextSpinner,adapterOldRoute)
            // This must come after the visibility change so that `updateLabel` writes the dates
            // into the inbound draft.
            updateLabel()
            inbound.exception = if (chkExceptionChangeRouteSbt.isChecked) 1 else 0
            checkWeekDays()
        }

        // This mirrors the inbound handler, with the roles of the two drafts and route lists
        // swapped.
        rlOutBoundSbt.setOnClickListener {
            if (belowOutbound.visibility != View.VISIBLE) outbound.idStudent = inbound.idStudent
            belowInbound.visibility = View.GONE
            belowOutbound.visibility = View.VISIBLE
            var adapterNewRoute = mutableListOf<String>()
            routesOutbound.forEach {
                adapterNewRoute.add(it.name)
            }
            var adapterOldRoute = mutableListOf<String>()
            routesOutboundAssigned.forEach {
                adapterOldRoute.add(it.name)
            }

            if (adapterOldRoute.size > 1) adapterOldRoute.add(0,"")
            if (adapterOldRoute.isEmpty()) {
                outbound.idOldRoute = -1
            }
            setupSpn(spnNewRouteChangeRouteSbt,R.layout.item_spinner,R.id.lblTextSpinner,adapterNewRoute)
            setupSpn(spnOldRouteChangeRouteSbt,R.layout.item_spinner,R.id.lblTextSpinner,adapterOldRoute)
            updateLabel()
            outbound.exception = if (chkExceptionChangeRouteSbt.isChecked) 1 else 0
            checkWeekDays()
        }

        // Each weekday box rebuilds the whole day string rather than adding or removing one day.
        chkMondayChangeRouteSbt.setOnClickListener {
            checkWeekDays()
        }
        chkTuesdayChangeRouteSbt.setOnClickListener {
            checkWeekDays()
        }
        chkWednesdayChangeRouteSbt.setOnClickListener {
            checkWeekDays()
        }
        chkThursdayChangeRouteSbt.setOnClickListener {
            checkWeekDays()
        }
        chkFridayChangeRouteSbt.setOnClickListener {
            checkWeekDays()
        }
        chkSaturdayChangeRouteSbt.setOnClickListener {
            checkWeekDays()
        }
        chkSundayChangeRouteSbt.setOnClickListener {
            checkWeekDays()
        }

        btnCloseChangeRouteSbt.setOnClickListener {
            finish()
        }

        btnDiscardChangeRouteSbt.setOnClickListener {
            finish()
        }

        // Checks run in this order: date order, then the campus rule, old route, at least one
        // weekday, and a non-empty reason. The first failing check shows its toast and nothing is
        // sent.
        btnRequestChangeRouteSbt.setOnClickListener {
            if (isCorrectOrderDates()) {

                // The campus rule applies only when the build's `idSchool` equals 11.
                val idSchool = BuildConfig.idSchool
                if (idSchool != null) {
                    if (idSchool == 11) {
                        if (!checkisCorrectCampusBSG()) {
                            if (belowInbound.visibility == View.VISIBLE) {
                                showFailToast(this@ChangeRouteActivity, getString(R.string.drop_off_must_be_campus))
                            }else{
                                showFailToast(this@ChangeRouteActivity, getString(R.string.pick_up_must_be_campus))
                            }
                            return@setOnClickListener
                        }
                    }
                }

                if (belowInbound.visibility == View.VISIBLE) {
                    if (inbound.idOldRoute != -1) {
                        if (inbound.weekDays.isNotEmpty()) {
                            if (txtReasonChangeRouteSbt.text.isNotEmpty()) {
                                // When the change is not an exception, the picked end date is
                                // dropped and the fixed string below is sent instead.
                                if (inbound.exception == 0) {
                                    inbound.dateEnd = "0000-00-00"
                                }
                                // The button is disabled until either callback runs, so repeated
                                // taps cannot send the same request twice meanwhile.
                                pbRequest.visibility = View.VISIBLE
                                btnRequestChangeRouteSbt.isEnabled = false
                                val api = buildApiClient(this@ChangeRouteActivity)
                                api!!.postNewChangeRoute(inbound.idStudent,inbound.dateStart,inbound.dateEnd,inbound.idNewRoute,inbound.idOldRoute,inbound.idStopUp,inbound.idStopDown,inbound.exception, inbound.weekDays,txtReasonChangeRouteSbt.text.toString()).enqueue(object : retrofit2.Callback<ResponseBody>{
                                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                        pbRequest.visibility = View.GONE
                                        btnRequestChangeRouteSbt.isEnabled = true
                                        if (response.isSuccessful){
                                            // With `goHome` false, the popup's OK button only
                                            // dismisses it and the screen stays open.
                                            showPopupMessageConfirm(false, getString(R.string.inbound_sent), true)
                                        }else if (response.code() == 410) {
                                            showPopupMessageConfirm(false, "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance",false)
                                        }else{
                                            showFailToast(this@ChangeRouteActivity, getString(R.string.connect_error))
                                        }
                                    }
                                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                        pbRequest.visibility = View.GONE
                                        btnRequestChangeRouteSbt.isEnabled = true
                                        showFailToast(this@ChangeRouteActivity, getString(R.string.connect_error))
                                    }
                                })
                            }else{
                                showFailToast(this@ChangeRouteActivity, getString(R.string.write_reason))
                            }
                        }else{
                            showFailToast(this@ChangeRouteActivity, getString(R.string.select_day_least))
                        }
                    }else{
                        showFailToast(this@ChangeRouteActivity, getString(R.string.must_select_old_route))
                    }
                }else{
                    if (outbound.idOldRoute != -1) {
                        if (outbound.weekDays.isNotEmpty()) {
                            if (txtReasonChangeRouteSbt.text.isNotEmpty()) {
                                if (outbound.exception == 0) {
                                    outbound.dateEnd = "0000-00-00"
                                }
                                pbRequest.visibility = View.VISIBLE
                                btnRequestChangeRouteSbt.isEnabled = false
                                val api = buildApiClient(this@ChangeRouteActivity)
                                api!!.postNewChangeRoute(outbound.idStudent,outbound.dateStart,outbound.dateEnd,outbound.idNewRoute,outbound.idOldRoute,outbound.idStopUp,outbound.idStopDown,outbound.exception, outbound.weekDays,txtReasonChangeRouteSbt.text.toString()).enqueue(object : retrofit2.Callback<ResponseBody>{
                                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                        pbRequest.visibility = View.GONE
                                        btnRequestChangeRouteSbt.isEnabled = true
                                        if (response.isSuccessful){
                                            showPopupMessageConfirm(false, getString(R.string.outbound_sent), true)
                                        }else if (response.code() == 410) {
                                            showPopupMessageConfirm(false, "Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance",false)
                                        }else{
                                            showFailToast(this@ChangeRouteActivity, getString(R.string.connect_error))
                                        }
                                    }
                                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                        pbRequest.visibility = View.GONE
                                        btnRequestChangeRouteSbt.isEnabled = true
                                        showFailToast(this@ChangeRouteActivity, getString(R.string.connect_error))
                                    }
                                })
                            }else{
                                showFailToast(this@ChangeRouteActivity, getString(R.string.write_reason))
                            }
                        }else{
                            showFailToast(this@ChangeRouteActivity, getString(R.string.select_day_least))
                        }
                    }else{
                        showFailToast(this@ChangeRouteActivity, getString(R.string.must_select_old_route))
                    }
                }

            }
        }

        // The checkbox enables the end-date control and sets the active draft's exception value.
        // It does not re-run `autoPressWeekDays`.
        chkExceptionChangeRouteSbt.setOnCheckedChangeListener { buttonView, isChecked ->
            spnEndDateChangeRouteSbt.setEnabled(isChecked)
            if (belowInbound.visibility == View.VISIBLE) {
                inbound.exception = if (isChecked) 1 else 0
            }else{
                outbound.exception = if (isChecked) 1 else 0
            }
        }
    }

    /**
     * When `idSchool` is 11, the inbound draft needs a drop-off stop whose name contains "Campus",
     * and the outbound draft needs such a pick-up stop. The test is case-sensitive. Any other
     * `idSchool` passes.
     */
    private fun checkisCorrectCampusBSG(): Boolean {
        val idSchool = BuildConfig.idSchool
        if (idSchool != null) {
            if (idSchool == 11) {
                if (belowInbound.visibility == View.VISIBLE) {
                    if (!textStopDown.contains("Campus"))
                        return false
                }else{
                    if (!textStopUp.contains("Campus"))
                        return false
                }
            }
        }
        return true
    }

    /**
     * Sets the start to now, shows the labels, and defines the two picker listeners. Each listener
     * stores the chosen day, refreshes labels and draft dates, and re-ticks the weekdays.
     */
    private fun setupView() {
        val window: Window = this.getWindow()
        startDayCalendar.time = Date()
        updateLabel()

        startDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, monthOfYear)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateLabel()
            autoPressWeekDays()
        }

        endDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, monthOfYear)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateLabel()
            autoPressWeekDays()
        }
    }

    /**
     * Each calendar is formatted twice: "dd/MM/yyyy" for the labels and "yyyy-MM-dd" for the
     * active draft. Other methods parse the label text back with the first pattern, so the two
     * patterns must stay matched.
     */
    private fun updateLabel() {
        val myFormat = "dd/MM/yyyy"
        val myFormatService = "yyyy-MM-dd"
        val sdf = SimpleDateFormat(myFormat)
        val sdfService = SimpleDateFormat(myFormatService)
        spnStartDateChangeRouteSbt.text = sdf.format(startDayCalendar.time)
        spnEndDateChangeRouteSbt.text = sdf.format(endDayCalendar.time)

        if (belowInbound.visibility == View.VISIBLE) {
            inbound.dateStart = sdfService.format(startDayCalendar.time)
            inbound.dateEnd = sdfService.format(endDayCalendar.time)
        }else{
            outbound.dateStart = sdfService.format(startDayCalendar.time)
            outbound.dateEnd = sdfService.format(endDayCalendar.time)
        }
    }

    /**
     * A fresh adapter is set every time, so each rebuild replaces the spinner's items and its
     * current choice.
     */
    private fun setupSpn(layoutContainer: Spinner, layoutItemSpinner: Int, layoutLblSpinner: Int, list: List<String>) {
        val adapter = ArrayAdapter(this@ChangeRouteActivity, layoutItemSpinner, layoutLblSpinner, list)
        adapter.setDropDownViewResource(layoutItemSpinner)
        layoutContainer.adapter = adapter
    }


    /**
     * Shows a full-width, untitled message dialog. `isSuccess` picks the check or error icon.
     * `goHome` decides whether OK closes the whole screen or only the dialog, while the close icon
     * always only dismisses it.
     */
    fun showPopupMessageConfirm(goHome: Boolean, text: String, isSuccess: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message_booking)
        // These two ids come from a different generated R class than the rest of the layout.
        val imgClose = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.imgClose) as ImageView
        val imgStatus = dialog.findViewById(R.id.imgStatus) as ImageView
        val lblText = dialog.findViewById(R.id.lblText) as TextView
        val btnOk = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.btnOk) as Button

        lblText.text = text
        if (isSuccess) {
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_check_success))
        }else{
            imgStatus.setImageDrawable(getDrawable(R.drawable.icon_error_fail))
        }

        btnOk.setOnClickListener {
            if (goHome) finish() else dialog.dismiss()
        }

        imgClose.setOnClickListener { dialog.dismiss() }

        dialog.show()

        // Full-width sizing and the transparent background are applied to the dialog's window
        // after `show()`.
        val window = dialog.window
        val lp: WindowManager.LayoutParams = window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = lp
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Checks order only for an exception request, by parsing both labels as "dd/MM/yyyy". Equal
     * days pass, and an end day before the start day fails with a toast.
     */
    fun isCorrectOrderDates(): Boolean {
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val isException = if (belowInbound.visibility == View.VISIBLE) {
            inbound.exception
        }else{
            outbound.exception
        }

        if (isException == 1) {
            val tempDate: Date = sdf.parse(spnEndDateChangeRouteSbt.text.toString())!!
            if (tempDate.compareTo(sdf.parse(spnStartDateChangeRouteSbt.text.toString())) < 0){
                showFailToast(this@ChangeRouteActivity, getString(R.string.end_date_cannot_earlier_start_date))
                return false
            }
        }
        return true
    }

    /**
     * For an exception request, clears every weekday box and the active draft's days. It then
     * walks from the start day up to seven days while not past the end, ticking each weekday
     * reached. Example: a Thursday-to-Monday range visits Thu, Fri, Sat, Sun and Mon, then stops,
     * which ticks Mon, Thu and Fri and gives "monday,thursday,friday".
     */
    fun autoPressWeekDays() {
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val dayFormat = SimpleDateFormat("EEEE", Locale.ENGLISH)

        val isException = if (belowInbound.visibility == View.VISIBLE) {
            inbound.exception
        }else{
            outbound.exception
        }
        if (isException == 1) {
            var startDate = sdf.parse(spnStartDateChangeRouteSbt.text.toString())
            var endDate = sdf.parse(spnEndDateChangeRouteSbt.text.toString())
            var c = Calendar.getInstance()

            chkMondayChangeRouteSbt.isChecked = false
            chkTuesdayChangeRouteSbt.isChecked = false
            chkWednesdayChangeRouteSbt.isChecked = false
            chkThursdayChangeRouteSbt.isChecked = false
            chkFridayChangeRouteSbt.isChecked = false
            chkSaturdayChangeRouteSbt.isChecked = false
            chkSundayChangeRouteSbt.isChecked = false
            if (belowInbound.visibility == View.VISIBLE) {
                inbound.weekDays = ""
            }else{
                outbound.weekDays = ""
            }
            // Tick the weekdays covered by the range, looking at most one week ahead
            for (i in 0..6) {
                // The parsed label dates carry no time of day, so the end day itself is still
                // included.
                if (startDate!! > endDate)
                    break
                // Saturday and Sunday fall through to `else`, so the walk never ticks their boxes.
                when(dayFormat.format(startDate).toLowerCase()) {
                    "monday" -> {
                        chkMondayChangeRouteSbt.isChecked = true
                    }
                    "tuesday" -> {
                        chkTuesdayChangeRouteSbt.isChecked = true
                    }
                    "wednesday" -> {
                        chkWednesdayChangeRouteSbt.isChecked = true
                    }
                    "thursday" -> {
                        chkThursdayChangeRouteSbt.isChecked = true
                    }
                    "friday" -> {
                        chkFridayChangeRouteSbt.isChecked = true
                    }
                    else -> {
                    }
                }
                // The shared calendar moves the walk forward by one calendar day.
                c.time = startDate
                c.add(Calendar.DATE, 1)
                startDate = c.time
            }
            // Setting `isChecked` in code does not fire the click listeners, so the day string is
            // rebuilt here explicitly.
            checkWeekDays()
        }
    }
}
