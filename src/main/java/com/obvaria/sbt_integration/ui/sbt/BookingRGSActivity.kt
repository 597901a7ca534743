/*
 * Lets the user book school transport for one child: pick a child, one of ten routes from a
 * hard-coded fare table, one of six fare options, a direction, weekdays or a start date, and a
 * shuttle departure time. onCreate starts two asynchronous API loads, for the children and for the
 * inbound and outbound routes, and then wires the spinners. The spinner listeners keep the
 * selection fields and the displayed price current, and showHideOptions decides which controls
 * apply to the chosen option. On btnGo, createFieldMap turns the selections into OrderBooking rows
 * matched against the fetched routes, and these are posted as indexed form fields for a capacity
 * check. Public addOrder appends cart entries to finalOrdersBooking, and showDialogCart totals
 * them, applies any user credit and opens PaymentActivity with every booking flattened into one
 * list.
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
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.sbt.model.OptionPriceRGS
import com.obvaria.sbt_integration.ui.sbt.model.OrderBookingExtend
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.RouteChange
import com.obvaria.sbt_integration.ui.sbt.model.RouteRGS
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.getUserLogged
import com.obvaria.sbt_integration.utils.showFailToast

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_booking_r_g_s.*
import kotlinx.android.synthetic.main.dialog_cart_rgs.btnGoPayment
import kotlinx.android.synthetic.main.dialog_cart_rgs.imgCloseCart
import kotlinx.android.synthetic.main.dialog_cart_rgs.lblCredit
import kotlinx.android.synthetic.main.dialog_cart_rgs.recyOrdersRGS

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds all booking state in mutable fields shared by the spinner listeners, createFieldMap,
 * addOrder and the cart dialog, so any of these may run in any order once onCreate has wired the
 * views.
 */
class BookingRGSActivity : AppCompatActivity() {

    /**
     * Filled only by a successful getChildren response; until then it is empty and createFieldMap
     * returns without building any booking.
     */
    private var childs = arrayListOf<ChildHealth>()
    /**
     * Inbound and outbound route lists from getRoutes. createFieldMap matches route names against
     * them, so while the response has not arrived both stay empty and btnGo reports the route as
     * unavailable.
     */
    private var routesInbound = arrayListOf<Route>()
    private var routesOutbound = arrayListOf<Route>()
    /**
     * Index into childs, taken straight from the child spinner position; it stays 0 when only one
     * child is listed.
     */
    private var childSelected = 0
    /**
     * Route spinner position. 0 is the "Select a route" placeholder, and positions 1 to 10 map to
     * routeRGS[pos - 1]; 10 is "School Shuttle", which createFieldMap and showHideOptions handle
     * separately.
     */
    private var routeSelected = 0
    /**
     * Option spinner position: 0 is the placeholder, and 1 to 6 follow the labels in
     * setupSpnOptions and the order of each route's six price entries.
     */
    private var optionSelected = 0
    /**
     * Direction spinner position: 0 is "Inbound" and 1 is "Outbound", in the order setupSpnType
     * adds them.
     */
    private var typeSelected = 0
    /**
     * Departure time text from spnHour. createFieldMap requires an outbound shuttle route name to
     * contain it, and while it is empty any name passes that test.
     */
    private var hourSelected = ""
    private var price = 0.0
    /**
     * Per-unit price after any employee discount. Both btnGo and addOrder multiply it by
     * countDaysSelected to get the order total.
     */
    private var priceOptionSelected = 0.0
    /**
     * Filled once in setupSpnRoutes with ten entries, in the same order as the route spinner
     * labels after the placeholder.
     */
    private var routeRGS = arrayListOf<RouteRGS>()
    /**
     * Cart totals written by showDialogCart: the sum of entry prices, that sum after credit, and
     * the credit left over. The payment button reads them.
     */
    var totalDialog = 0.0
    var totalWithCredit = 0.0
    var newCredit = 0.0
    /**
     * Converts the date shown on spnDate from the dd/MM/yyyy display form into the yyyy-MM-dd form
     * sent in each booking.
     */
    private var simpleDB: SimpleDateFormat = SimpleDateFormat(
        "yyyy-MM-dd",
        Locale.getDefault()
    )
    private val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    /**
     * Rebuilt by every createFieldMap call and read by btnGo to build the capacity-check request.
     */
    val orderBookings = arrayListOf<OrderBooking>()
    /**
     * Date backing the date picker. It starts at the current moment, so spnDate shows today until
     * the user picks another day.
     */
    var startDayCalendar: Calendar = Calendar.getInstance()
    private var dateStart = ""
    /**
     * Cart contents. Each entry groups the bookings of one order with its labels and total, and
     * showDialogCart both sums and flattens them.
     */
    var finalOrdersBooking = arrayListOf<OrderBookingExtend>()
    private var idStop = 0
    /**
     * Assigned in setupSpnDate before any picker can open, so the lateinit is initialised by the
     * time a click uses it.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    /**
     * Kept as a Double so it multiplies priceOptionSelected directly. setupCheckboxesDays sets it
     * to 1.0, and checkDaysSelected sets it to the number of ticked boxes, from 0 to 5.
     */
    private var countDaysSelected = 0.0
    /**
     * Comma-separated list of the ticked weekdays, for example "monday,wednesday". The per-term
     * per-day options send it in each booking.
     */
    var dayWeekSelected = "monday"
    private lateinit var routeChange:RouteChange
    /**
     * Read by createFieldMap. Touching it before both a route and an option have been chosen
     * throws, because the lateinit has not been assigned yet.
     */
    private lateinit var optionSelectedItem:OptionPriceRGS
    /**
     * The two network calls run in the background while the spinners are set up.
     * setupCheckboxesDays runs before clicks, so its isChecked writes happen before the checkbox
     * listeners exist, and it sets countDaysSelected and dayWeekSelected directly.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_r_g_s)

        getChildren()
        getRoutes()
        // Must run before setupSpnOptions and before any price lookup, because it is the only
        // place that fills routeRGS.
        setupSpnRoutes()
        setupSpnOptions()
        setupSpnType()
        setupCheckboxesDays()
        setupSpnDate()
        setupSpnHours()
        // Registers the button and checkbox listeners last. Later calls to setupCheckboxesDays
        // from showHideOptions therefore fire the checkbox listeners and recompute the days
        // through checkDaysSelected.
        clicks()
    }

    /**
     * The listener copies the picked year, month and day into startDayCalendar and redisplays it
     * through sdf. The text of spnDate is the only place createFieldMap and addOrder read the date
     * from.
     */
    private fun setupSpnDate() {
        startDate =
            DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->
                startDayCalendar[Calendar.YEAR] = year
                startDayCalendar[Calendar.MONTH] = month
                startDayCalendar[Calendar.DAY_OF_MONTH] = day
                spnDate.text = sdf.format(startDayCalendar.time)
            }
        // Shows the initial date right away, so createFieldMap always finds a parseable dd/MM/yyyy
        // string even when the user never opens the picker.
        spnDate.text = sdf.format(startDayCalendar.time)

        spnDate.setOnClickListener {
            // The picker opens on the date last chosen, because it reads the year, month and day
            // back from startDayCalendar.
            val dialog = DatePickerDialog(
                this@BookingRGSActivity, R.style.AppThemeDatePicker,
                startDate, startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH),
                startDayCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // Blocks picking days before the current moment. Earlier days show as disabled.
            dialog.datePicker.minDate = System.currentTimeMillis()
            dialog.show()
        }
    }

    /**
     * Resets the weekdays to Monday only. This keeps countDaysSelected at 1.0, so for options
     * without checkboxes the total equals the single unit price; for example 41.05 × 1.0 shows
     * £41.05.
     */
    private fun setupCheckboxesDays() {
        countDaysSelected = 1.0
        dayWeekSelected = "monday"
        chkMondayChangeRouteSbt.isChecked = true
        chkTuesdayChangeRouteSbt.isChecked = false
        chkWednesdayChangeRouteSbt.isChecked = false
        chkThursdayChangeRouteSbt.isChecked = false
        chkFridayChangeRouteSbt.isChecked = false

    }

    /**
     * The order of the two labels fixes the meaning of typeSelected: 0 is Inbound and 1 is
     * Outbound.
     */
    private fun setupSpnType() {
        val types: ArrayList<String> = ArrayList()
        types.add("Inbound")
        types.add("Outbound")

        val adapter = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            types
        )
        adapter.setDropDownViewResource(R.layout.item_spinner)

        spnType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                // Re-running showHideOptions is needed because, for the single options on the
                // shuttle route, the hour spinner is only shown when the direction is Outbound.
                typeSelected = pos
                showHideOptions()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        spnType.adapter = adapter
    }

    /**
     * On success, routeChange keeps the whole response and the two direction lists are taken from
     * it. On a failed response or an error nothing changes, so the lists stay empty.
     */
    private fun getRoutes() {
        val api = buildApiClient(this)!!


        api.getRoutes().enqueue(object : Callback<RouteChange> {
            override fun onResponse(
                call: Call<RouteChange>,
                response: Response<RouteChange>
            ) {

                if (response.isSuccessful) {
                    routeChange = response.body()!!
                    // The cast requires the deserialised lists to be ArrayList instances; any
                    // other list type throws ClassCastException here.
                    routesInbound = routeChange.inbound as ArrayList<Route>
                    routesOutbound = routeChange.outbound as ArrayList<Route>
                }
            }

            override fun onFailure(call: Call<RouteChange>, t: Throwable) {


            }
        })
    }

    /**
     * Wires the close, cart, go and weekday controls. btnGo checks the selections, builds the
     * bookings and sends the capacity check.
     */
    private fun clicks() {
        imgClose.setOnClickListener {
            finish()
        }

        imgCart.setOnClickListener {
            showDialogCart()
        }
        btnGo.setOnClickListener {
            // Both values are spinner positions, so 0 means the placeholder row is still selected.
            if (routeSelected == 0 || optionSelected == 0) {
                showFailToast(this, "You should select a route and an option")
            } else {
                // The total is zero when no weekday box is ticked, since countDaysSelected is then
                // 0.0. For example, all five boxes cleared gives 20.52 × 0.0 = 0.0, which leads to
                // the day-selection toast.
                val totalPrice = priceOptionSelected * countDaysSelected
                if (totalPrice == 0.0) {
                    showFailToast(this, "You must select at least one day")
                } else {
                    // Rebuilds orderBookings from the current selections. It is empty when the
                    // children have not loaded or no fetched route name matches.
                    createFieldMap()
                    if (orderBookings.isNotEmpty()) {
                        progressBar.visibility = View.VISIBLE

                        // Each booking becomes seven form keys indexed by its position. For
                        // example, the first booking yields "bookings[0][idStudent]" through
                        // "bookings[0][days]", and the second starts at "bookings[1][...]".
                        val hashMapBookings = HashMap<String, String>()

                        for ((index, booking) in orderBookings.withIndex()) {
                            hashMapBookings["bookings[$index][idStudent]"] = booking.idStudent.toString()
                            hashMapBookings["bookings[$index][period]"] = booking.typeDate
                            hashMapBookings["bookings[$index][date]"] = booking.date
                            hashMapBookings["bookings[$index][postcode]"] = booking.postcode
                            hashMapBookings["bookings[$index][idRoute]"] = booking.idRoute.toString()
                            hashMapBookings["bookings[$index][idStop]"] = booking.idStop.toString()
                            hashMapBookings["bookings[$index][days]"] = booking.weekDays
                        }

                        // The safe calls mean that when no client is built, nothing is enqueued;
                        // the progress bar stays visible and no toast is shown.
                        val api = buildApiClient(this)

                        val callApi:Call<ArrayList<Int>>? =api?.postCheckCapacityPayment(hashMapBookings)



                        // The result of the capacity check is handled by SeatAvailabilityCallback.
                        // This handler adds nothing to the cart itself.
                        callApi?.enqueue(SeatAvailabilityCallback(this))
                    } else {
                        showFailToast(
                            this,
                            "This route is not available. Please, contact with your school administrator"
                        )
                    }
                }
            }
        }

        // All five checkboxes share one handler that recounts every box, so the order in which the
        // user toggles them does not matter.
        chkMondayChangeRouteSbt.setOnCheckedChangeListener { button, b ->
            checkDaysSelected()
        }

        chkTuesdayChangeRouteSbt.setOnCheckedChangeListener { button, b ->
            checkDaysSelected()
        }

        chkWednesdayChangeRouteSbt.setOnCheckedChangeListener { button, b ->
            checkDaysSelected()
        }

        chkThursdayChangeRouteSbt.setOnCheckedChangeListener { button, b ->
            checkDaysSelected()
        }

        chkFridayChangeRouteSbt.setOnCheckedChangeListener { button, b ->
            checkDaysSelected()
        }
    }

    /**
     * Builds one OrderBooking for every fetched route whose name matches the selection, across up
     * to two direction lists. Every row uses the route's first stop, the selected child, the date
     * from spnDate converted to yyyy-MM-dd, and the same trailing 0.0, "A", "" and "" arguments.
     */
    private fun createFieldMap() {
        // Clearing first keeps the rows of an earlier tap from being sent again.
        orderBookings.clear()
        // Returning here leaves orderBookings empty, which btnGo reports as an unavailable route.
        if (childs.isEmpty()) return
        //ARMAMOS LA MATRIZ
        //si la ruta en shuttle (10) hay que reestructurar el type basado en la opcion seleccionada
        if (routeSelected == 10) {
            //si es return
            if (optionSelectedItem.isReturn) {
                // A return option on the shuttle route matches inbound routes only by the word
                // "Shuttle", with no time filter.
                for (route in routesInbound) {
                    if (route.name.contains("Shuttle")) {
                        // The fourth argument is "1" when the option's isPerTerm flag is set and
                        // "day" otherwise. The fifth is dayWeekSelected only when isPerDay is also
                        // set, and all five weekdays in every other case.
                        if (optionSelectedItem.isPerTerm) {
                            // Per-term per-day option (spinner 3 or 4): the ticked weekdays are
                            // sent, for example "monday,friday".
                            if (optionSelectedItem.isPerDay) {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop,
                                        route.idRoute,
                                        childs[childSelected].idStudent,
                                        "1",
                                        dayWeekSelected,
                                        route.name,
                                        route.stops[0].name,
                                        childs[childSelected].name,
                                        0.0,
                                        simpleDB.format(sdf.parse(spnDate.text.toString())),
                                        "A", "", ""
                                    )
                                )
                            } else {
                                // Per-term option without per-day (spinner 1 or 2): all five
                                // weekdays are sent regardless of the checkboxes.
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop,
                                        route.idRoute,
                                        childs[childSelected].idStudent,
                                        "1",
                                        "monday,tuesday,wednesday,thursday,friday",
                                        route.name,
                                        route.stops[0].name,
                                        childs[childSelected].name,
                                        0.0,
                                        simpleDB.format(sdf.parse(spnDate.text.toString())),
                                        "A", "", ""
                                    )
                                )
                            }
                        } else {//si es per day
                            // Option without the per-term flag: "day" is sent with all five
                            // weekdays, and the chosen day travels only in the converted date from
                            // spnDate.
                            orderBookings.add(
                                OrderBooking(
                                    route.stops[0].idStop,
                                    route.idRoute,
                                    childs[childSelected].idStudent,
                                    "day",
                                    "monday,tuesday,wednesday,thursday,friday",
                                    route.name,
                                    route.stops[0].name,
                                    childs[childSelected].name,
                                    0.0,
                                    simpleDB.format(sdf.parse(spnDate.text.toString())),
                                    "A", "", ""
                                )
                            )
                        }
                    }
                }

                // The return option also adds the matching outbound routes, so a return order
                // holds both directions' rows in one list.
                for (route in routesOutbound) {
                    // Outbound shuttle routes must also contain the departure time text. For
                    // example, with hourSelected "16:30", only outbound names containing "Shuttle"
                    // and "16:30" pass.
                    if (route.name.contains("Shuttle") && route.name.contains(hourSelected)) {
                        if (optionSelectedItem.isPerTerm) {
                            if (optionSelectedItem.isPerDay) {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop,
                                        route.idRoute,
                                        childs[childSelected].idStudent,
                                        "1",
                                        dayWeekSelected,
                                        route.name,
                                        route.stops[0].name,
                                        childs[childSelected].name,
                                        0.0,
                                        simpleDB.format(sdf.parse(spnDate.text.toString())),
                                        "A", "", ""
                                    )
                                )
                            } else {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop,
                                        route.idRoute,
                                        childs[childSelected].idStudent,
                                        "1",
                                        "monday,tuesday,wednesday,thursday,friday",
                                        route.name,
                                        route.stops[0].name,
                                        childs[childSelected].name,
                                        0.0,
                                        simpleDB.format(sdf.parse(spnDate.text.toString())),
                                        "A", "", ""
                                    )
                                )
                            }
                        } else {//si es per day
                            orderBookings.add(
                                OrderBooking(
                                    route.stops[0].idStop,
                                    route.idRoute,
                                    childs[childSelected].idStudent,
                                    "day",
                                    "monday,tuesday,wednesday,thursday,friday",
                                    route.name,
                                    route.stops[0].name,
                                    childs[childSelected].name,
                                    0.0,
                                    simpleDB.format(sdf.parse(spnDate.text.toString())),
                                    "A", "", ""
                                )
                            )
                        }
                    }

                }
            } else {
                //es single
                if (typeSelected == 0) {//es inbound
                    // A single option on the shuttle route reads only one direction list, chosen
                    // by typeSelected: 0 uses the inbound list.
                    for (route in routesInbound) {
                        if (route.name.contains("Shuttle")) {
                            if (optionSelectedItem.isPerTerm) {
                                if (optionSelectedItem.isPerDay) {
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop,
                                            route.idRoute,
                                            childs[childSelected].idStudent,
                                            "1",
                                            dayWeekSelected,
                                            route.name,
                                            route.stops[0].name,
                                            childs[childSelected].name,
                                            0.0,
                                            simpleDB.format(sdf.parse(spnDate.text.toString())),
                                            "A", "", ""
                                        )
                                    )
                                } else {
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop,
                                            route.idRoute,
                                            childs[childSelected].idStudent,
                                            "1",
                                            "monday,tuesday,wednesday,thursday,friday",
                                            route.name,
                                            route.stops[0].name,
                                            childs[childSelected].name,
                                            0.0,
                                            simpleDB.format(sdf.parse(spnDate.text.toString())),
                                            "A", "", ""
                                        )
                                    )
                                }
                            } else {//si es per day
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop,
                                        route.idRoute,
                                        childs[childSelected].idStudent,
                                        "day",
                                        "monday,tuesday,wednesday,thursday,friday",
                                        route.name,
                                        route.stops[0].name,
                                        childs[childSelected].name,
                                        0.0,
                                        simpleDB.format(sdf.parse(spnDate.text.toString())),
                                        "A", "", ""
                                    )
                                )
                            }
                        }
                    }
                } else {//es outbound
                    // typeSelected 1, Outbound: the same name and departure time test as the
                    // return branch applies.
                    for (route in routesOutbound) {
                        if (route.name.contains("Shuttle") && route.name.contains(hourSelected)) {
                            if (optionSelectedItem.isPerTerm) {
                                if (optionSelectedItem.isPerDay) {
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop,
                                            route.idRoute,
                                            childs[childSelected].idStudent,
                                            "1",
                                            dayWeekSelected,
                                            route.name,
                                            route.stops[0].name,
                                            childs[childSelected].name,
                                            0.0,
                                            simpleDB.format(sdf.parse(spnDate.text.toString())),
                                            "A", "", ""
                                        )
                                    )
                                } else {
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop,
                                            route.idRoute,
                                            childs[childSelected].idStudent,
                                            "1",
                                            "monday,tuesday,wednesday,thursday,friday",
                                            route.name,
                                            route.stops[0].name,
                                            childs[childSelected].name,
                                            0.0,
                                            simpleDB.format(sdf.parse(spnDate.text.toString())),
                                            "A", "", ""
                                        )
                                    )
                                }
                            } else {//si es per day
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop,
                                        route.idRoute,
                                        childs[childSelected].idStudent,
                                        "day",
                                        "monday,tuesday,wednesday,thursday,friday",
                                        route.name,
                                        route.stops[0].name,
                                        childs[childSelected].name,
                                        0.0,
                                        simpleDB.format(sdf.parse(spnDate.text.toString())),
                                        "A", "", ""
                                    )
                                )
                            }
                        }

                    }
                }
            }
        } else {
            //si es return
            if (optionSelectedItem.isReturn) {
                // Routes other than the shuttle match by substring against the fare table name.
                // For example, routeSelected 4 uses routeRGS[3].name, "Hanley", and takes every
                // fetched route whose name contains it.
                for (route in routesInbound) {
                    // The match uses the routeRGS name rather than the spinner label, so position
                    // 2 matches by "Droitwich Station" even though its label is "Droitwich Station
                    // Shuttle".
                    if (route.name.contains(routeRGS[routeSelected - 1].name)) {
                        if (optionSelectedItem.isPerTerm) {
                            if (optionSelectedItem.isPerDay) {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop,
                                        route.idRoute,
                                        childs[childSelected].idStudent,
                                        "1",
                                        dayWeekSelected,
                                        route.name,
                                        route.stops[0].name,
                                        childs[childSelected].name,
                                        0.0,
                                        simpleDB.format(sdf.parse(spnDate.text.toString())),
                                        "A", "", ""
                                    )
                                )
                            } else {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop,
                                        route.idRoute,
                                        childs[childSelected].idStudent,
                                        "1",
                                        "monday,tuesday,wednesday,thursday,friday",
                                        route.name,
                                        route.stops[0].name,
                                        childs[childSelected].name,
                                        0.0,
                                        simpleDB.format(sdf.parse(spnDate.text.toString())),
                                        "A", "", ""
                                    )
                                )

                            }
                        } else {
                            orderBookings.add(
                                OrderBooking(
                                    route.stops[0].idStop,
                                    route.idRoute,
                                    childs[childSelected].idStudent,
                                    "day",
                                    "monday,tuesday,wednesday,thursday,friday",
                                    route.name,
                                    route.stops[0].name,
                                    childs[childSelected].name,
                                    0.0,
                                    simpleDB.format(sdf.parse(spnDate.text.toString())),
                                    "A", "", ""
                                )
                            )
                        }
                    }
                }

                // The return option adds matches from both lists. With two inbound matches and one
                // outbound match, orderBookings ends with three rows.
                for (route in routesOutbound) {
                    if (route.name.contains(routeRGS[routeSelected - 1].name)) {
                        if (optionSelectedItem.isPerTerm) {
                            if (optionSelectedItem.isPerDay) {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop,
                                        route.idRoute,
                                        childs[childSelected].idStudent,
                                        "1",
                                        dayWeekSelected,
                                        route.name,
                                        route.stops[0].name,
                                        childs[childSelected].name,
                                        0.0,
                                        simpleDB.format(sdf.parse(spnDate.text.toString())),
                                        "A", "", ""
                                    )
                                )
                            } else {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop,
                                        route.idRoute,
                                        childs[childSelected].idStudent,
                                        "1",
                                        "monday,tuesday,wednesday,thursday,friday",
                                        route.name,
                                        route.stops[0].name,
                                        childs[childSelected].name,
                                        0.0,
                                        simpleDB.format(sdf.parse(spnDate.text.toString())),
                                        "A", "", ""
                                    )
                                )

                            }
                        } else {
                            orderBookings.add(
                                OrderBooking(
                                    route.stops[0].idStop,
                                    route.idRoute,
                                    childs[childSelected].idStudent,
                                    "day",
                                    "monday,tuesday,wednesday,thursday,friday",
                                    route.name,
                                    route.stops[0].name,
                                    childs[childSelected].name,
                                    0.0,
                                    simpleDB.format(sdf.parse(spnDate.text.toString())),
                                    "A", "", ""
                                )
                            )
                        }
                    }
                }
            } else {
                // A single option on the other routes reads one list chosen by typeSelected, with
                // the same name test and the same three argument combinations as the return case.
                if (typeSelected == 0) {//es inbound
                    for (route in routesInbound) {
                        if (route.name.contains(routeRGS[routeSelected - 1].name)) {
                            if (optionSelectedItem.isPerTerm) {
                                if (optionSelectedItem.isPerDay) {
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop,
                                            route.idRoute,
                                            childs[childSelected].idStudent,
                                            "1",
                                            dayWeekSelected,
                                            route.name,
                                            route.stops[0].name,
                                            childs[childSelected].name,
                                            0.0,
                                            simpleDB.format(sdf.parse(spnDate.text.toString())),
                                            "A", "", ""
                                        )
                                    )
                                } else {
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop,
                                            route.idRoute,
                                            childs[childSelected].idStudent,
                                            "1",
                                            "monday,tuesday,wednesday,thursday,friday",
                                            route.name,
                                            route.stops[0].name,
                                            childs[childSelected].name,
                                            0.0,
                                            simpleDB.format(sdf.parse(spnDate.text.toString())),
                                            "A", "", ""
                                        )
                                    )
                                }
                            } else {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop,
                                        route.idRoute,
                                        childs[childSelected].idStudent,
                                        "day",
                                        "monday,tuesday,wednesday,thursday,friday",
                                        route.name,
                                        route.stops[0].name,
                                        childs[childSelected].name,
                                        0.0,
                                        simpleDB.format(sdf.parse(spnDate.text.toString())),
                                        "A", "", ""
                                    )
                                )
                            }
                        }
                    }
                } else {//es outbound
                    // Outbound single on these routes: no time filter applies, since the departure
                    // time is only used for the shuttle route.
                    for (route in routesOutbound) {
                        if (route.name.contains(routeRGS[routeSelected - 1].name)) {
                            if (optionSelectedItem.isPerTerm) {
                                if (optionSelectedItem.isPerDay) {
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop,
                                            route.idRoute,
                                            childs[childSelected].idStudent,
                                            "1",
                                            dayWeekSelected,
                                            route.name,
                                            route.stops[0].name,
                                            childs[childSelected].name,
                                            0.0,
                                            simpleDB.format(sdf.parse(spnDate.text.toString())),
                                            "A", "", ""
                                        )
                                    )
                                } else {
                                    orderBookings.add(
                                        OrderBooking(
                                            route.stops[0].idStop,
                                            route.idRoute,
                                            childs[childSelected].idStudent,
                                            "1",
                                            "monday,tuesday,wednesday,thursday,friday",
                                            route.name,
                                            route.stops[0].name,
                                            childs[childSelected].name,
                                            0.0,
                                            simpleDB.format(sdf.parse(spnDate.text.toString())),
                                            "A", "", ""
                                        )
                                    )
                                }
                            } else {
                                orderBookings.add(
                                    OrderBooking(
                                        route.stops[0].idStop,
                                        route.idRoute,
                                        childs[childSelected].idStudent,
                                        "day",
                                        "monday,tuesday,wednesday,thursday,friday",
                                        route.name,
                                        route.stops[0].name,
                                        childs[childSelected].name,
                                        0.0,
                                        simpleDB.format(sdf.parse(spnDate.text.toString())),
                                        "A", "", ""
                                    )
                                )
                            }
                        }
                    }
                }
            }


        }
    }

    /**
     * When the call succeeds, the child list replaces childs and only then is the child spinner
     * built. Until that point the spinner has no adapter and childSelected stays 0.
     */
    private fun getChildren() {
        val api = buildApiClient(this)
        val call = api?.getChildrenHealthParent()

        call?.enqueue(object : Callback<ArrayList<ChildHealth>> {
            override fun onResponse(
                call: Call<ArrayList<ChildHealth>>,
                response: Response<ArrayList<ChildHealth>>
            ) {

                if (response.isSuccessful) {
                    // The non-null assertion throws if a successful response comes with an empty
                    // body.
                    childs = response.body()!!
                    setupSpnChilds()
                }
            }

            override fun onFailure(call: Call<ArrayList<ChildHealth>>, t: Throwable) {


            }

        })
    }

    /**
     * The spinner rows are the child names in list order, so the selected position indexes childs
     * directly.
     */
    private fun setupSpnChilds() {
        val items: ArrayList<String> = ArrayList()
        for (health in childs) {
            items.add(health.name)
        }

        val adapter = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            items
        )
        adapter.setDropDownViewResource(R.layout.item_spinner)

        // Stores only the index. The child's id and name are read later, when createFieldMap
        // builds each booking.
        spnChilds.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                childSelected = pos
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        spnChilds.adapter = adapter
    }

    /**
     * Builds the fixed fare table and the route spinner. The table has ten routes with six entries
     * each, in the option order of setupSpnOptions.
     */
    private fun setupSpnRoutes() {


        //cofton
        val priceOptionsCofton: ArrayList<OptionPriceRGS> = ArrayList()
        // The three booleans in each entry follow the option labels: the first is false only for
        // the two PER DAY labels, the second is true for every PER DAY label, and the third is
        // true for every RETURN label.
        priceOptionsCofton.add(OptionPriceRGS(262.11, true, false, true))
        priceOptionsCofton.add(OptionPriceRGS(131.95, true, false, false))
        priceOptionsCofton.add(OptionPriceRGS(52.77, true, true, true))
        priceOptionsCofton.add(OptionPriceRGS(26.39, true, true, false))
        priceOptionsCofton.add(OptionPriceRGS(4.69, false, true, true))
        priceOptionsCofton.add(OptionPriceRGS(2.35, false, true, false))
        // Insertion order matters: routeRGS[i] must line up with spinner label i + 1, because
        // every lookup uses routeSelected - 1.
        routeRGS.add(RouteRGS("Cofton", priceOptionsCofton))
        //droitwich estacion
        val priceOptionsDroitwichStation: ArrayList<OptionPriceRGS> = ArrayList()
        priceOptionsDroitwichStation.add(OptionPriceRGS(54.00, true, false, true))
        priceOptionsDroitwichStation.add(OptionPriceRGS(29.30, true, false, false))
        priceOptionsDroitwichStation.add(OptionPriceRGS(11.73, true, true, true))
        priceOptionsDroitwichStation.add(OptionPriceRGS(5.86, true, true, false))
        priceOptionsDroitwichStation.add(OptionPriceRGS(1.17, false, true, true))
        priceOptionsDroitwichStation.add(OptionPriceRGS(0.59, false, true, false))
        routeRGS.add(RouteRGS("Droitwich Station", priceOptionsDroitwichStation))
        //marlbrook
        val priceOptionsMarlbrook: ArrayList<OptionPriceRGS> = ArrayList()
        priceOptionsMarlbrook.add(OptionPriceRGS(262.11, true, false, true))
        priceOptionsMarlbrook.add(OptionPriceRGS(131.50, true, false, false))
        priceOptionsMarlbrook.add(OptionPriceRGS(52.77, true, true, true))
        priceOptionsMarlbrook.add(OptionPriceRGS(26.39, true, true, false))
        priceOptionsMarlbrook.add(OptionPriceRGS(4.69, false, true, true))
        priceOptionsMarlbrook.add(OptionPriceRGS(2.35, false, true, false))
        routeRGS.add(RouteRGS("Marlbrook", priceOptionsMarlbrook))
        //hanley
        val priceOptionsHanley: ArrayList<OptionPriceRGS> = ArrayList()
        priceOptionsHanley.add(OptionPriceRGS(204.94, true, false, true))
        priceOptionsHanley.add(OptionPriceRGS(102.50, true, false, false))
        priceOptionsHanley.add(OptionPriceRGS(41.05, true, true, true))
        priceOptionsHanley.add(OptionPriceRGS(20.52, true, true, false))
        priceOptionsHanley.add(OptionPriceRGS(3.52, false, true, true))
        priceOptionsHanley.add(OptionPriceRGS(1.76, false, true, false))
        routeRGS.add(RouteRGS("Hanley", priceOptionsHanley))
        //inkberrow
        val priceOptionsInkberrow: ArrayList<OptionPriceRGS> = ArrayList()
        priceOptionsInkberrow.add(OptionPriceRGS(340.21, true, false, true))
        priceOptionsInkberrow.add(OptionPriceRGS(170.05, true, false, false))
        priceOptionsInkberrow.add(OptionPriceRGS(69.19, true, true, true))
        priceOptionsInkberrow.add(OptionPriceRGS(34.01, true, true, false))
        priceOptionsInkberrow.add(OptionPriceRGS(5.86, false, true, true))
        priceOptionsInkberrow.add(OptionPriceRGS(2.93, false, true, false))
        routeRGS.add(RouteRGS("Inkberrow", priceOptionsInkberrow))
        //kidderminster
        val priceOptionsKidderminster: ArrayList<OptionPriceRGS> = ArrayList()
        priceOptionsKidderminster.add(OptionPriceRGS(315.23, true, false, true))
        priceOptionsKidderminster.add(OptionPriceRGS(158.30, true, false, false))
        priceOptionsKidderminster.add(OptionPriceRGS(63.33, true, true, true))
        priceOptionsKidderminster.add(OptionPriceRGS(31.66, true, true, false))
        priceOptionsKidderminster.add(OptionPriceRGS(5.86, false, true, true))
        priceOptionsKidderminster.add(OptionPriceRGS(2.93, false, true, false))
        routeRGS.add(RouteRGS("Kidderminster", priceOptionsKidderminster))
        //malvern
        val priceOptionsMalvern: ArrayList<OptionPriceRGS> = ArrayList()
        priceOptionsMalvern.add(OptionPriceRGS(204.94, true, false, true))
        priceOptionsMalvern.add(OptionPriceRGS(102.60, true, false, false))
        priceOptionsMalvern.add(OptionPriceRGS(41.05, true, true, true))
        priceOptionsMalvern.add(OptionPriceRGS(20.52, true, true, false))
        priceOptionsMalvern.add(OptionPriceRGS(3.52, false, true, true))
        priceOptionsMalvern.add(OptionPriceRGS(1.76, false, true, false))
        routeRGS.add(RouteRGS("Malvern", priceOptionsMalvern))
        //ombersley
        val priceOptionsOmbersley: ArrayList<OptionPriceRGS> = ArrayList()
        priceOptionsOmbersley.add(OptionPriceRGS(204.94, true, false, true))
        priceOptionsOmbersley.add(OptionPriceRGS(102.60, true, false, false))
        priceOptionsOmbersley.add(OptionPriceRGS(39.87, true, true, true))
        priceOptionsOmbersley.add(OptionPriceRGS(20.52, true, true, false))
        priceOptionsOmbersley.add(OptionPriceRGS(3.52, false, true, true))
        priceOptionsOmbersley.add(OptionPriceRGS(1.76, false, true, false))
        routeRGS.add(RouteRGS("Ombersley", priceOptionsOmbersley))
        //pershore
        val priceOptionsPershore: ArrayList<OptionPriceRGS> = ArrayList()
        priceOptionsPershore.add(OptionPriceRGS(235.72, true, false, true))
        priceOptionsPershore.add(OptionPriceRGS(123.15, true, false, false))
        priceOptionsPershore.add(OptionPriceRGS(49.26, true, true, true))
        priceOptionsPershore.add(OptionPriceRGS(24.63, true, true, false))
        priceOptionsPershore.add(OptionPriceRGS(4.10, false, true, true))
        priceOptionsPershore.add(OptionPriceRGS(2.35, false, true, false))
        routeRGS.add(RouteRGS("Pershore", priceOptionsPershore))
        //school shuttle
        val priceOptionsShuttleSchool: ArrayList<OptionPriceRGS> = ArrayList()
        priceOptionsShuttleSchool.add(OptionPriceRGS(175.91, true, false, true))
        priceOptionsShuttleSchool.add(OptionPriceRGS(93.80, true, false, false))
        priceOptionsShuttleSchool.add(OptionPriceRGS(37.53, true, true, true))
        priceOptionsShuttleSchool.add(OptionPriceRGS(18.76, true, true, false))
        priceOptionsShuttleSchool.add(OptionPriceRGS(3.52, false, true, true))
        priceOptionsShuttleSchool.add(OptionPriceRGS(1.76, false, true, false))
        routeRGS.add(RouteRGS("School Shuttle", priceOptionsShuttleSchool))
        //hay que hacer un arreglo de strings para armar el spinner con los nombre de las rutas
        val typeRoutes: ArrayList<String> = ArrayList()
        // Position 0 is a placeholder, so real routes start at 1. The labels after it must stay in
        // step with the routeRGS insertion order above.
        typeRoutes.add("Select a route")
        typeRoutes.add("Cofton")
        typeRoutes.add("Droitwich Station Shuttle")
        typeRoutes.add("Marlbrook")
        typeRoutes.add("Hanley")
        typeRoutes.add("Inkberrow")
        typeRoutes.add("Kidderminster")
        typeRoutes.add("Malvern")
        typeRoutes.add("Ombersley")
        typeRoutes.add("Pershore")
        typeRoutes.add("School Shuttle")

        val adapter = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            typeRoutes
        )
        adapter.setDropDownViewResource(R.layout.item_spinner)

        // Reacting to a new route: the price is recomputed, the controls are re-laid for
        // route-specific rules such as the shuttle hour, and the chosen fare entry is refreshed.
        spnRoute.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                routeSelected = pos
                calculatePrice()
                showHideOptions()
                // Re-fetches the fare entry because changing the route alone changes which table
                // the same option position points into.
                if (pos != 0 && optionSelected != 0) optionSelectedItem = routeRGS[pos - 1].optionPriceRGS[optionSelected - 1]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        spnRoute.adapter = adapter
    }


    /**
     * The label order fixes optionSelected: 1 and 2 are per term with all five days, 3 and 4 are
     * per term with chosen days, and 5 and 6 are per day with a date. Odd positions are return and
     * even positions are single.
     */
    private fun setupSpnOptions() {
        val typeOptions: ArrayList<String> = ArrayList()
        typeOptions.add("Select an option")
        typeOptions.add("PER TERM | 5 DAYS | RETURN")
        typeOptions.add("PER TERM | 5 DAYS | SINGLE")
        typeOptions.add("PER TERM | PER DAY | RETURN")
        typeOptions.add("PER TERM | PER DAY | SINGLE")
        typeOptions.add("PER DAY | RETURN")
        typeOptions.add("PER DAY | SINGLE")

        val adapter = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            typeOptions
        )
        adapter.setDropDownViewResource(R.layout.item_spinner)

        // Showing and hiding controls runs before the price is recomputed. Both read only the
        // selection fields, so the displayed total depends only on the current route and option.
        spnOption.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                optionSelected = pos
                showHideOptions()
                calculatePrice()
                if (routeSelected != 0 && pos != 0) {
                    // The option labels in setupSpnOptions and each route's six OptionPriceRGS
                    // entries share one order. Position pos selects entry pos-1 because position 0
                    // is the "Select an option" placeholder. optionSelectedItem is assigned here
                    // and in the route listener, once both a route and an option are chosen;
                    // createFieldMap reads it.
                    optionSelectedItem = routeRGS[routeSelected - 1].optionPriceRGS[pos-1]
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        spnOption.adapter = adapter
    }

    /**
     * These texts are matched as substrings of outbound shuttle route names in createFieldMap, so
     * they must appear in those names exactly as written.
     */
    private fun setupSpnHours() {
        val hours: ArrayList<String> = ArrayList()
        hours.add("16:05")
        hours.add("16:30")
        hours.add("17:05")

        val adapter = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            hours
        )
        adapter.setDropDownViewResource(R.layout.item_spinner)

        spnHour.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                // Stores the label text itself rather than the position, because createFieldMap
                // compares it to route names.
                hourSelected = hours[pos]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        spnHour.adapter = adapter
    }


    /**
     * Nothing happens while either spinner is on its placeholder, so price, priceOptionSelected
     * and lblTotal keep their previous values.
     */
    private fun calculatePrice() {
        if (routeSelected != 0 && optionSelected != 0) {
            // The discount applies when the logged-in user's surname1, lowercased, contains
            // "employee". A missing user or surname makes the comparison false, so the full price
            // is used.
            if (getUserLogged()?.surname1?.lowercase(Locale.getDefault())
                    ?.contains("employee") == true
            ) {
                // Halves the listed fare. For example, 204.94 / 2 = 102.47 is shown as "Total:
                // £102.47".
                price = routeRGS[routeSelected - 1].optionPriceRGS[optionSelected - 1].price / 2
                lblTotal.text = "Total: £%.2f".format(price)
                priceOptionSelected = price
            } else {
                price = routeRGS[routeSelected - 1].optionPriceRGS[optionSelected - 1].price
                lblTotal.text = "Total: £%.2f".format(price)
                priceOptionSelected = price
            }
        }
    }

    /**
     * Sets which inputs apply to the chosen option. Return options (1, 3, 5) hide the direction
     * spinner, options 3 and 4 show the weekday boxes, and options 5 and 6 show the date picker.
     * Position 0 matches no branch and leaves the views as they were.
     */
    private fun showHideOptions() {
        when (optionSelected) {
            // Every branch calls setupCheckboxesDays, so switching options resets the weekdays to
            // Monday and countDaysSelected to 1.
            1 -> {
                lblType.visibility = View.GONE
                spnType.visibility = View.GONE
                clWeekdaysChangeRouteSbt.visibility = View.GONE
                setupCheckboxesDays()
                //DAY PICKER
                lblDayPicker.visibility = View.GONE
                spnDate.visibility = View.GONE
                // On the shuttle route (position 10) a return option always needs a departure
                // time, because it includes outbound rows.
                if (routeSelected == 10) {
                    lblHour.visibility = View.VISIBLE
                    spnHour.visibility = View.VISIBLE
                } else {
                    lblHour.visibility = View.GONE
                    spnHour.visibility = View.GONE
                }

            }
            // A single option shows the direction spinner. The hour only matters for the shuttle
            // route going Outbound (typeSelected 1), since only outbound shuttle rows are filtered
            // by time.
            2 -> {
                lblType.visibility = View.VISIBLE
                spnType.visibility = View.VISIBLE
                clWeekdaysChangeRouteSbt.visibility = View.GONE
                setupCheckboxesDays()
                //DAY PICKER
                lblDayPicker.visibility = View.GONE
                spnDate.visibility = View.GONE
                if (routeSelected == 10 && typeSelected == 1) {
                    lblHour.visibility = View.VISIBLE
                    spnHour.visibility = View.VISIBLE
                } else {
                    lblHour.visibility = View.GONE
                    spnHour.visibility = View.GONE
                }
            }
            // Per-term per-day return: the weekday boxes are shown and their ticks set both the
            // day count and dayWeekSelected.
            3 -> {
                lblType.visibility = View.GONE
                spnType.visibility = View.GONE
                clWeekdaysChangeRouteSbt.visibility = View.VISIBLE
                setupCheckboxesDays()
                //DAY PICKER
                lblDayPicker.visibility = View.GONE
                spnDate.visibility = View.GONE
                if (routeSelected == 10) {
                    lblHour.visibility = View.VISIBLE
                    spnHour.visibility = View.VISIBLE
                } else {
                    lblHour.visibility = View.GONE
                    spnHour.visibility = View.GONE
                }

            }
            4 -> {
                lblType.visibility = View.VISIBLE
                spnType.visibility = View.VISIBLE
                clWeekdaysChangeRouteSbt.visibility = View.VISIBLE
                setupCheckboxesDays()
                //DAY PICKER
                lblDayPicker.visibility = View.GONE
                spnDate.visibility = View.GONE
                if (routeSelected == 10 && typeSelected == 1) {
                    lblHour.visibility = View.VISIBLE
                    spnHour.visibility = View.VISIBLE
                } else {
                    lblHour.visibility = View.GONE
                    spnHour.visibility = View.GONE
                }
            }
            // Per-day return: only the date picker decides the travel day, and the weekday boxes
            // stay hidden with one day counted.
            5 -> {
                lblType.visibility = View.GONE
                spnType.visibility = View.GONE
                clWeekdaysChangeRouteSbt.visibility = View.GONE
                setupCheckboxesDays()
                //DAY PICKER
                lblDayPicker.visibility = View.VISIBLE
                spnDate.visibility = View.VISIBLE
                if (routeSelected == 10) {
                    lblHour.visibility = View.VISIBLE
                    spnHour.visibility = View.VISIBLE
                } else {
                    lblHour.visibility = View.GONE
                    spnHour.visibility = View.GONE
                }

            }
            6 -> {
                lblType.visibility = View.VISIBLE
                spnType.visibility = View.VISIBLE
                clWeekdaysChangeRouteSbt.visibility = View.GONE
                setupCheckboxesDays()
                //DAY PICKER
                lblDayPicker.visibility = View.VISIBLE
                spnDate.visibility = View.VISIBLE
                if (routeSelected == 10 && typeSelected == 1) {
                    lblHour.visibility = View.VISIBLE
                    spnHour.visibility = View.VISIBLE
                } else {
                    lblHour.visibility = View.GONE
                    spnHour.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Appends one cart entry for the given bookings, labelled with the current spinner texts and
     * priced at priceOptionSelected × countDaysSelected. For example, 26.39 × 3 ticked days =
     * 79.17.
     */
    fun addOrder(ordersBooking: ArrayList<OrderBooking>) {
        val totalPrice = priceOptionSelected * countDaysSelected
        // The cart label for the days follows whichever control is visible: the picked date for
        // per-day options, the ticked weekdays for options 3 and 4, and otherwise all five
        // weekdays.
        val dateSelected = if (spnDate.visibility == View.VISIBLE) {
            spnDate.text.toString()
        } else if (clWeekdaysChangeRouteSbt.visibility == View.VISIBLE) {
            dayWeekSelected
        } else {
            "monday,tuesday,wednesday,thursday,friday"
        }

        // selectedItem is only read from a visible spinner; a hidden one contributes an empty
        // string.
        val extraType = if(spnType.visibility == View.VISIBLE) spnType.selectedItem.toString() else ""
        val extraHour = if(spnHour.visibility == View.VISIBLE) spnHour.selectedItem.toString() else ""

        // Copies the entries into a new list, so clearing the passed list afterwards does not
        // empty the stored cart entry.
        val arrayOrdersBooking = arrayListOf<OrderBooking>()
        for (booking in ordersBooking) {
            arrayOrdersBooking.add(booking)
        }
        finalOrdersBooking.add(
            OrderBookingExtend(
                arrayOrdersBooking,
                spnRoute.selectedItem.toString(),
                spnOption.selectedItem.toString(),
                totalPrice,
                extraType,
                dateSelected,
                extraHour
            )
        )

        if (finalOrdersBooking.isEmpty()) {
            imgCart.visibility = View.GONE
            lblNumberOrders.visibility = View.GONE
        } else {
            imgCart.visibility = View.VISIBLE
            lblNumberOrders.visibility = View.VISIBLE
        }

        // The badge shows the number of cart entries, not the number of bookings. A return order
        // holding two rows counts as one.
        lblNumberOrders.text = finalOrdersBooking.size.toString()
    }

    /**
     * Builds a full-screen cart dialog each time it opens. Totals are recomputed from
     * finalOrdersBooking, user credit is applied, and the payment button sends the flattened
     * bookings and the amount due.
     */
    private fun showDialogCart() {

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_cart_rgs)


        // Resets the shared totals so that reopening the dialog does not add to the previous sums.
        totalDialog = 0.0
        totalWithCredit = 0.0
        newCredit = 0.0
        for (single in finalOrdersBooking) {
            this.totalDialog += single.price
        }
        // Looks the total label up inside the dialog, because the synthetic lblTotal imported from
        // the activity layout refers to the activity's own label.
        dialog.findViewById<TextView>(R.id.lblTotal).text = "Total: £%.2f".format(totalDialog)

        // Only a positive credit changes the totals and shows lblCredit. A missing user, a missing
        // credit or a credit of zero leaves totalWithCredit and newCredit at 0.0.
        getUserLogged()?.credit?.let { credit ->
            if (credit > 0) {
                // The amount due cannot go below zero. For example, a total of 100 with credit 30
                // gives 70; with credit 150 it gives 0.
                if (this.totalDialog - credit < 0) {
                    totalWithCredit = 0.0
                } else {
                    totalWithCredit = this.totalDialog - credit
                }

                // Leftover credit is whatever the total does not use. Credit 150 against a total
                // of 100 leaves 50; credit 30 against 100 leaves 0.
                if (this.totalDialog >= credit) {
                    newCredit = 0.0
                } else {
                    newCredit = credit - this.totalDialog
                }

                // For example, a total of 100 with credit 30 shows "-£30.00 credit = £70.00".
                dialog.lblCredit.text = "-£%.2f credit = £%.2f".format(
                    credit,
                    totalWithCredit
                )
                dialog.lblCredit.visibility = View.VISIBLE
            }
        }

        dialog.recyOrdersRGS.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter receives the dialog and the live cart list rather than a copy, and
        // ViewHolderCart supplies the row views.
        dialog.recyOrdersRGS.adapter =
            CartAdapter(this, dialog, finalOrdersBooking, ViewHolderCart::class.java)

        dialog.imgCloseCart.setOnClickListener {
            dialog.dismiss()
        }

        // Payment flattens every cart entry's bookings into one list, so two entries of two rows
        // each send four bookings.
        dialog.btnGoPayment.setOnClickListener {

            val orderBookings = arrayListOf<OrderBooking>()

            for (extend in finalOrdersBooking) {
                for (bookings in extend.orders) {
                    orderBookings.add(bookings)
                }
            }

            // An empty flattened list, for example after every cart entry has been removed, shows
            // an error instead of opening payment.
            if (orderBookings.isNotEmpty()) {
                //creamos un intent para abrir actividad de pago
                val intent = Intent(this, PaymentActivity::class.java)
                // Fixed extras sent with every payment: pound currency, its symbol, the code
                // "free" and idBuy 1, alongside the serialised bookings.
                intent.putExtra("currency", "gbp")
                intent.putExtra("currencySymbol", "£")
                intent.putExtra("code", "free")
                intent.putExtra("idBuy", 1)
                intent.putExtra("orderBookings", orderBookings as Serializable)
                // lblCredit's visibility decides which amount is sent. This method makes it
                // VISIBLE only for a positive credit. Otherwise the full total goes with newCredit
                // -1.0; when it is visible, the credited amount goes with the leftover credit.
                if ((dialog.lblCredit).visibility == View.GONE) {
                    intent.putExtra("price", this.totalDialog)
                    intent.putExtra("newCredit", -1.0)
                } else {
                    intent.putExtra("price", this.totalWithCredit)
                    intent.putExtra("newCredit", this.newCredit)
                }

                startActivity(intent)
            } else {
                showFailToast(this, "Error with orders. Close and reopen this view")
            }
        }

        // The window's size attributes are changed after show(), once the dialog has a window; the
        // transparent background lets the layout draw its own frame.
        dialog.show()
        val window = dialog.window
        val layoutParams = window!!.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Rebuilds the day count and the weekday list from all five boxes in Monday-to-Friday order,
     * then updates the displayed total.
     */
    fun checkDaysSelected() {
        countDaysSelected = 0.0
        var daysSelected = ""

        // A comma is added only after the first ticked day. For example, Tuesday and Thursday give
        // "tuesday,thursday" with a count of 2.0.
        if (chkMondayChangeRouteSbt.isChecked) {
            countDaysSelected += 1
            daysSelected =
                "$daysSelected${if (daysSelected.isEmpty()) "monday" else ",monday"}"
        }

        if (chkTuesdayChangeRouteSbt.isChecked) {
            countDaysSelected += 1
            daysSelected =
                "$daysSelected${if (daysSelected.isEmpty()) "tuesday" else ",tuesday"}"
        }

        if (chkWednesdayChangeRouteSbt.isChecked) {
            countDaysSelected += 1
            daysSelected =
                "$daysSelected${if (daysSelected.isEmpty()) "wednesday" else ",wednesday"}"
        }

        if (chkThursdayChangeRouteSbt.isChecked) {
            countDaysSelected += 1
            daysSelected =
                "$daysSelected${if (daysSelected.isEmpty()) "thursday" else ",thursday"}"
        }

        if (chkFridayChangeRouteSbt.isChecked) {
            countDaysSelected += 1
            daysSelected =
                "$daysSelected${if (daysSelected.isEmpty()) "friday" else ",friday"}"
        }

        // With no box ticked, dayWeekSelected becomes "" and the count becomes 0.0, which makes
        // btnGo ask for at least one day.
        dayWeekSelected = daysSelected

        // The shown total is the unit price times the ticked days. For example, 20.52 × 2 = 41.04
        // shows "Total: £41.04".
        lblTotal.text = "Total: £%.2f".format(
            priceOptionSelected * countDaysSelected
        )
    }

    /**
     * Holds the views of one cart row. Each lookup uses !!, so an item layout missing any of these
     * ids throws when the holder is created.
     */
    class ViewHolderCart(val view: View) : RecyclerView.ViewHolder(view) {
        val lblTotalSingleOrder = view.findViewById<TextView>(R.id.lblTotalSingleOrder)!!
        val lblStudentSingleOrder = view.findViewById<TextView>(R.id.lblStudentSingleOrder)!!
        val lblRouteSingleOrder = view.findViewById<TextView>(R.id.lblRouteSingleOrder)!!
        val lblOptionSingleOrder = view.findViewById<TextView>(R.id.lblOptionSingleOrder)!!
        val lblExtraInfo = view.findViewById<TextView>(R.id.lblExtraInfo)!!
        val imgTrash = view.findViewById<ImageView>(R.id.imgTrash)!!
    }
}
