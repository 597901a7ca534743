/*
 * Shows the late routes offered to the signed-in user's students and lets them assign a student to
 * a route or remove one, with a slide-in menu and a notifications panel drawn over the screen.
 * onCreate inflates both overlay views, wires them up, and then starts loadData, whose response
 * fills the student spinner; choosing a student calls drawRoutes to rebuild the route list.
 * Assigning happens in a dialog built by showDialogAssign, which sets selectedRoute before asking
 * for its embedded map, so that onMapReady can place a marker for each stop. The start and end
 * calendars, selectedChild and both overlay views are activity fields shared by the dialogs and
 * click handlers, so they keep their values between dialog openings.
 */
package com.obvaria.sbt_integration.ui.late

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.ChangeNextTravelTypeActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.health.ClearNotificationsCallback
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingBrightonActivity
import com.obvaria.sbt_integration.ui.sbt.BookingHDActivity
import com.obvaria.sbt_integration.ui.sbt.BookingHurstActivity
import com.obvaria.sbt_integration.ui.sbt.BookingKESActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingReptonActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.BookingWhitActivity
import com.obvaria.sbt_integration.ui.sbt.model.InfoLate
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.StudentLate
import com.obvaria.sbt_integration.utils.BOOKING_BRIGHTON_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_HD_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_HURST_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_KES_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_REPTON_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_RGS_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_WHITGIGT_VERSION
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.joooonho.SelectableRoundedImageView
import com.squareup.picasso.Picasso
import es.alesagal.recycleradapter.RecyclerAdapter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import jp.wasabeef.blurry.Blurry
import kotlin.jvm.internal.Ref
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Serves as the OnMapReadyCallback for the map inside the assign dialog, so the map's setup
 * depends on activity state and not on dialog state.
 */
class LateRouteActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Replaced by a new adapter on every drawRoutes call, so it always reflects the most recently
     * chosen student.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Both picker listeners are reassigned each time showDialogAssign runs, so they always write
     * into the labels of the dialog that is currently open.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    /**
     * Inflated in onCreate but never attached there; openMenu and closeMenu add it to and remove
     * it from constraintLayoutHome, and isAttachedToWindow serves as its open flag.
     */
    var viewMenu: View? = null
    var viewNotifications: View? = null
    /**
     * Set by showDialogAssign before getMapAsync and read in onMapReady; reading it before any
     * dialog has opened would throw, because it is lateinit.
     */
    private lateinit var selectedRoute: Route
    /**
     * Points to the MapView of the most recently built assign dialog.
     */
    private lateinit var mapViewActivity: MapView
    private var gmap: GoogleMap? = null
    /**
     * Holds the chosen student's idStudent, not a spinner position; it stays 0 until a student is
     * picked, and both the assign and unassign requests send it.
     */
    private var selectedChild = 0;
    /**
     * Both lists are replaced wholesale by loadData, and fillViews reads them by position, so the
     * spinner's order has to match the order of students.
     */
    private var students = arrayListOf<StudentLate>()
    private var routes = arrayListOf<Route>()


    /**
     * Both calendars start at the moment the activity is created and are never reset, so dates
     * picked in one assign dialog reappear when the next one opens.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    /**
     * Formats only the weekday name, in the device locale, for the day-of-week labels under each
     * date.
     */
    val simpleWeekDay = SimpleDateFormat("EEEE", Locale.getDefault())

    /**
     * The order matters: both overlay views must be inflated before setupProfile,
     * setupNotifications and clicks run, because those methods dereference them with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_late_route)

        // The parent is passed only so the root gets its layout params; attachToRoot is false, so
        // each menu stays hidden until openMenu adds it.
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, findViewById(R.id.constraintLayoutHome), false)
        viewNotifications = LayoutInflater.from(this).inflate(R.layout.nav_notifications, findViewById(R.id.constraintLayoutHome), false)

        setupProfile()
        setupNotifications()
        // Makes the bottom app bar the action bar, so onCreateOptionsMenu inflates its items there
        // and its navigation icon can open the menu.
        setSupportActionBar(findViewById(R.id.bottom_appbar))
        clicks()
        checkPermissionSTA()
        // Fetches the data last, after every view it fills has been set up.
        loadData()


    }

    /**
     * Wires the screen and overlay taps that do not depend on user or school settings.
     */
    private fun clicks() {
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { finish() }
        findViewById<BottomAppBar>(R.id.bottom_appbar).setNavigationOnClickListener {
            openMenu()
        }
        viewNotifications!!.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener {
            closeNotifications()
        }

        viewMenu!!.findViewById<ConstraintLayout>(R.id.clNavMenu).setOnClickListener { closeMenu() }
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
            if ("" != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("")))
            } else {
                startActivity(Intent(this, AboutUsActivity::class.java))
            }
        }

        // Opens the privacy policy page with ACTION_VIEW in whichever app handles the URL.
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://app.example/privacy-policy.html")
                )
            )
        }

    }

    /**
     * Asynchronous: a successful response replaces students and routes and then calls fillViews, a
     * response that is not successful changes nothing and shows nothing, and only a transport
     * failure shows the connection toast. If buildApiClient returns null, no request is made.
     */
    internal fun loadData() {
        buildApiClient(this)?.getInfoLate()?.enqueue(object : Callback<InfoLate> {
            override fun onResponse(call: Call<InfoLate>, response: Response<InfoLate>) {
                if (response.isSuccessful) {
                    students = response.body()?.students!!
                    routes = response.body()?.lateRoutes!!
                    fillViews()
                }
            }

            override fun onFailure(call: Call<InfoLate>, t: Throwable) {
                showFailToast(this@LateRouteActivity, getString(R.string.connect_error))
            }

        })
    }

    /**
     * Builds the student spinner. For a STUDENT user, the first student's routes are drawn at
     * once, without waiting for a spinner selection.
     */
    private fun fillViews() {
        if (userLogged?.permission == UserTypes.STUDENT.type) {
            selectedChild = students[0].idStudent;
            drawRoutes(students[0].idRouteLate)
        }

        // Names are added in the order of students, so spinner position n maps to students[n].
        val data = arrayListOf<String>()
        for (child in students) {
            data.add(child.name)
        }

        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, data)
        adapter.setDropDownViewResource(R.layout.item_spinner)
        // The listener is set before the adapter, so the spinner's initial selection of position 0
        // also reaches onItemSelected and draws that student's routes.
        findViewById<Spinner>(R.id.spnChildChoose).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(p0: AdapterView<*>?) { }

                override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        pos: Int,
                        id: Long
                    ) {
                    // Records the student for later assign and unassign calls, then redraws the
                    // list using that student's idRouteLate.
                    selectedChild = students[pos].idStudent;
                    drawRoutes(students[pos].idRouteLate)
                }
            }
        findViewById<Spinner>(R.id.spnChildChoose).adapter = adapter
    }

    /**
     * Builds a new layout manager and a new DrawRoutesAdapter on every call, passing the whole
     * route list together with the student's late-route id.
     */
    private fun drawRoutes(idRoute: Int) {
        val llmLayout = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyRoutes).layoutManager = llmLayout

        this.mAdapter = DrawRoutesAdapter(this,idRoute ,routes, ViewHolderImpl::class.java)
        findViewById<RecyclerView>(R.id.recyRoutes).setAdapter(mAdapter)

        // The empty label depends only on whether the server returned any routes, not on which
        // student is selected.
        if (routes.isEmpty()) {
            findViewById<TextView>(R.id.lblEmptyRoutes).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.lblEmptyRoutes).visibility = View.GONE
        }

    }

    /**
     * Builds a new assign dialog for the given route each time it is called. The date, weekday and
     * stop choices are collected there, and btnAssign posts them for selectedChild.
     */
    internal fun showDialogAssign(route: Route) {
        // Must be set before getMapAsync below, because onMapReady reads the stops from
        // selectedRoute.
        selectedRoute = route;
        val dialog = Dialog(this)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_assign_lateroute)
        // The dialog is shown before its window attributes are changed at the end of this method,
        // so the width and background are applied to a window that already exists.
        dialog.show()

        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val spinnerPickUp = dialog.findViewById<Spinner>(R.id.spnPickUpChoose)
        val spinnerDropOff = dialog.findViewById<Spinner>(R.id.spnDropOffChoose)
        val btnAssign = dialog.findViewById<Button>(R.id.btnAssign)
        val spinnerStartDate = dialog.findViewById<TextView>(R.id.spnStartDateChangeRouteSbt)
        val spinnerEndDate = dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt)
        val chkMonday = dialog.findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt)
        val chkTuesday = dialog.findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt)
        val chkWednesday = dialog.findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt)
        val chkThursday = dialog.findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt)
        val chkFriday = dialog.findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt)
        var dayOfWeekStart = dialog.findViewById<TextView>(R.id.dayOfWeekStart)
        var dayOfWeekEnd = dialog.findViewById<TextView>(R.id.dayOfWeekEnd)
        mapViewActivity = dialog.findViewById<MapView>(R.id.mapView)

        // The day-first format is used for display and for reparsing the labels, and the
        // year-first format is used for the request body; both use the default locale.
        val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
        val dbDateFormat = SimpleDateFormat("yyyy-MM-dd")

        // Setup listening listeners... Default date (today)
        startDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, monthOfYear)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            spinnerStartDate.text = simpleDateFormat.format(startDayCalendar.time)
            dayOfWeekStart.text = String.format(getString(R.string.day_of_week), simpleWeekDay.format(startDayCalendar.time))
            // For example, picking a start two days after the current end copies the start's
            // millis into endDayCalendar, so both labels then show the same day.
            if (endDayCalendar.before(startDayCalendar)) endDayCalendar.timeInMillis = startDayCalendar.timeInMillis
            spinnerEndDate.text = simpleDateFormat.format(endDayCalendar.time)
            dayOfWeekEnd.text = String.format(getString(R.string.day_of_week), simpleWeekDay.format(endDayCalendar.time))
        }

        // No clamp is needed here, because the end picker's minDate already stops an end date
        // earlier than the start.
        endDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, monthOfYear)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            spinnerEndDate.text = simpleDateFormat.format(endDayCalendar.time)
            dayOfWeekEnd.text = String.format(getString(R.string.day_of_week), simpleWeekDay.format(endDayCalendar.time))
        }

        // The initial labels come from the shared calendars, so they show today or whatever was
        // picked in an earlier dialog.
        spinnerStartDate.text = simpleDateFormat.format(startDayCalendar.time)
        spinnerEndDate.text = simpleDateFormat.format(endDayCalendar.time)

        spinnerStartDate.setOnClickListener {
            // Opens the picker on the currently stored start date; choosing a date runs the
            // startDate listener above.
            val datePickerDialog = DatePickerDialog(this, R.style.AppThemeDatePicker, startDate, startDayCalendar.get(Calendar.YEAR), startDayCalendar.get(Calendar.MONTH), startDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The start picker's minimum is today, whatever start was picked before.
            datePickerDialog.datePicker.minDate = System.currentTimeMillis()
            datePickerDialog.show()
        }

        spinnerEndDate.setOnClickListener {
            val datePickerDialog = DatePickerDialog(this, R.style.AppThemeDatePicker, endDate, endDayCalendar.get(Calendar.YEAR), endDayCalendar.get(Calendar.MONTH), endDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The end date can never be earlier than the current start date. A later start date
            // moves it up.
            datePickerDialog.datePicker.minDate = startDayCalendar.timeInMillis
            datePickerDialog.show()
        }

        // Fills the weekday labels once at open time; after that, the picker listeners keep them
        // up to date.
        dayOfWeekStart.text = String.format(getString(R.string.day_of_week), simpleWeekDay.format(startDayCalendar.time))
        dayOfWeekEnd.text = String.format(getString(R.string.day_of_week), simpleWeekDay.format(endDayCalendar.time))

        // Initializes the Maps SDK before the MapView and BitmapDescriptorFactory in onMapReady
        // are used.
        MapsInitializer.initialize(this)
        // A MapView inside a dialog does not receive activity lifecycle calls, so they are
        // forwarded by hand here and in the dismiss listener.
        mapViewActivity.onCreate(dialog.onSaveInstanceState())
        mapViewActivity.onResume()
        // The result is delivered to this activity's onMapReady.
        mapViewActivity.getMapAsync(this)
        // Captured in a local so that dismissing this dialog tears down its own map, even if a
        // later dialog has reassigned mapViewActivity by then.
        val dialogMapView = mapViewActivity
        dialog.setOnDismissListener {
            dialogMapView.onPause()
            dialogMapView.onDestroy()
        }

        // A comma-joined list of lowercase weekday names, always in Monday-to-Friday order
        // whatever the click order; with Monday and Thursday checked it is "monday,thursday".
        var days: String = ""
        // Mutable int holders, starting at 0, handed to the spinner listeners, so that the
        // selections they record can be read later when btnAssign is clicked.
        var pickUpId = Ref.IntRef()
        var dropOffId = Ref.IntRef()

        // This first pass picks up any boxes the layout checks by default.
        if (chkMonday.isChecked) {
            days += if (days.isEmpty()) "monday" else ",monday"
        }
        if (chkTuesday.isChecked) {
            days += if (days.isEmpty()) "tuesday" else ",tuesday"
        }
        if (chkWednesday.isChecked) {
            days += if (days.isEmpty()) "wednesday" else ",wednesday"
        }
        if (chkThursday.isChecked) {
            days += if (days.isEmpty()) "thursday" else ",thursday"
        }
        if (chkFriday.isChecked) {
            days += if (days.isEmpty()) "friday" else ",friday"
        }


        // Each checkbox listener rebuilds the string from all five boxes, so unchecking a day
        // drops it; for example, unchecking Monday in "monday,friday" leaves "friday".
        chkMonday.setOnClickListener {
            days = ""
            if (chkMonday.isChecked) {
                days += if (days.isEmpty()) "monday" else ",monday"
            }
            if (chkTuesday.isChecked) {
                days += if (days.isEmpty()) "tuesday" else ",tuesday"
            }
            if (chkWednesday.isChecked) {
                days += if (days.isEmpty()) "wednesday" else ",wednesday"
            }
            if (chkThursday.isChecked) {
                days += if (days.isEmpty()) "thursday" else ",thursday"
            }
            if (chkFriday.isChecked) {
                days += if (days.isEmpty()) "friday" else ",friday"
            }
        }


        chkTuesday.setOnClickListener {
            days = ""
            if (chkMonday.isChecked) {
                days += if (days.isEmpty()) "monday" else ",monday"
            }
            if (chkTuesday.isChecked) {
                days += if (days.isEmpty()) "tuesday" else ",tuesday"
            }
            if (chkWednesday.isChecked) {
                days += if (days.isEmpty()) "wednesday" else ",wednesday"
            }
            if (chkThursday.isChecked) {
                days += if (days.isEmpty()) "thursday" else ",thursday"
            }
            if (chkFriday.isChecked) {
                days += if (days.isEmpty()) "friday" else ",friday"
            }
        }

        chkWednesday.setOnClickListener {
            days = ""
            if (chkMonday.isChecked) {
                days += if (days.isEmpty()) "monday" else ",monday"
            }
            if (chkTuesday.isChecked) {
                days += if (days.isEmpty()) "tuesday" else ",tuesday"
            }
            if (chkWednesday.isChecked) {
                days += if (days.isEmpty()) "wednesday" else ",wednesday"
            }
            if (chkThursday.isChecked) {
                days += if (days.isEmpty()) "thursday" else ",thursday"
            }
            if (chkFriday.isChecked) {
                days += if (days.isEmpty()) "friday" else ",friday"
            }
        }

        chkThursday.setOnClickListener {
            days = ""
            if (chkMonday.isChecked) {
                days += if (days.isEmpty()) "monday" else ",monday"
            }
            if (chkTuesday.isChecked) {
                days += if (days.isEmpty()) "tuesday" else ",tuesday"
            }
            if (chkWednesday.isChecked) {
                days += if (days.isEmpty()) "wednesday" else ",wednesday"
            }
            if (chkThursday.isChecked) {
                days += if (days.isEmpty()) "thursday" else ",thursday"
            }
            if (chkFriday.isChecked) {
                days += if (days.isEmpty()) "friday" else ",friday"
            }
        }

        chkFriday.setOnClickListener {
            days = ""
            if (chkMonday.isChecked) {
                days += if (days.isEmpty()) "monday" else ",monday"
            }
            if (chkTuesday.isChecked) {
                days += if (days.isEmpty()) "tuesday" else ",tuesday"
            }
            if (chkWednesday.isChecked) {
                days += if (days.isEmpty()) "wednesday" else ",wednesday"
            }
            if (chkThursday.isChecked) {
                days += if (days.isEmpty()) "thursday" else ",thursday"
            }
            if (chkFriday.isChecked) {
                days += if (days.isEmpty()) "friday" else ",friday"
            }
        }

        // Dismissing here also runs the dismiss listener, which pauses and destroys the map.
        imgClose.setOnClickListener { dialog.dismiss() }

        // Receives the pickUpId holder, the route and this activity.
        val dialogPickUp = PickUpSpinnerListener(
            pickUpId,
            route, this@LateRouteActivity
        )

        // The request is sent only if at least one weekday is checked. Both date labels are parsed
        // back from day-first text and rewritten year-first, together with the stop ids held in
        // the two Ref holders.
        btnAssign.setOnClickListener {

            if (days.length > 0) {
                val call = buildApiClient(this)?.postAssignStudentLate(
                    selectedChild,
                    route.idRoute,
                    pickUpId.element,
                    dropOffId.element,
                    dbDateFormat.format(simpleDateFormat.parse(spinnerStartDate.text.toString())),
                    dbDateFormat.format(simpleDateFormat.parse(spinnerEndDate.text.toString())),
                    days
                )
                // The callback is given the dialog along with this activity.
                call?.enqueue(AssignResponseCallback(this, dialog))
            } else {
                showFailToast(
                    this,
                    getString(R.string.select_day_least)
                )
            }
        }

        // Both spinners list route.stops in their own order, so a spinner position lines up with
        // the index in route.stops.
        val adapterPickUp = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            route.stops.map { stop -> stop.name })
        adapterPickUp.setDropDownViewResource(R.layout.item_spinner)
        // As with the student spinner, the listener is attached before the adapter, so the initial
        // selection is reported too.
        spinnerPickUp.onItemSelectedListener = dialogPickUp
        spinnerPickUp.adapter = adapterPickUp


        val adapterDropOff = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            route.stops.map { stop -> stop.name })
        adapterDropOff.setDropDownViewResource(R.layout.item_spinner)
        spinnerDropOff.onItemSelectedListener = DropOffSpinnerListener(
            dropOffId,
            route,
            this@LateRouteActivity
        )
        spinnerDropOff.adapter = adapterDropOff

        // Stretches the dialog to full screen width, lets its height follow the content, and
        // clears the default background so only the layout's own drawing shows.
        val wmlp = dialog.window!!.attributes
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * Adds one titled marker per stop of selectedRoute; the camera is not moved here.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        gmap = googleMap

        // A single icon descriptor is shared by every marker.
        val stopIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_1)

        for (stop in selectedRoute.stops) {
            val coord = LatLng(stop.latitude, stop.longitude)
            gmap?.addMarker(
                MarkerOptions().position(coord).title(String.format("%s", stop.name))
                    .icon(stopIcon)
            )
        }
    }



    /**
     * Asks for confirmation before unassigning. The request uses selectedChild as it stands when
     * Accept is tapped, not as it was when the dialog opened.
     */
    internal fun showDialogDelete(idRoute: Int) {
        val dialog = Dialog(this)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_unassign_lateroute)

        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        val btnAccept = dialog.findViewById<Button>(R.id.btnAccept)

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnAccept.setOnClickListener {
            // If buildApiClient returns null, tapping Accept does nothing and the dialog stays
            // open.
            val call = buildApiClient(this)?.postUnassignStudentLate(idRoute, selectedChild)
            call?.enqueue(UnassignResponseCallback(this, dialog))
        }
        dialog.show()

        val wmlp = dialog.window!!.attributes

        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shows the student chooser only for USER accounts; for any other permission its visibility is
     * left as the layout sets it.
     */
    private fun checkPermissionSTA() {
        if (userLogged?.permission == UserTypes.USER.type) {
            findViewById<ConstraintLayout>(R.id.clChild).visibility = View.VISIBLE
        }
    }

    /**
     * Looks up each row's views once per holder; each cast throws if the row layout lacks that id.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblTitle = view.findViewById(R.id.lblRoute) as TextView
        val imgRight = view.findViewById(R.id.imgRight) as ImageView
        val clRoute = view.findViewById(R.id.clRoute) as ConstraintLayout
        val btnCancel = view.findViewById(R.id.btnCancel) as Button
    }

    /**
     * Sets up the slide-in menu: user details, destination handlers, and item visibility driven by
     * BuildConfig flags, the school id and the user's permission.
     */
    private fun setupProfile() {

        val imgProfile = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName = viewMenu!!.findViewById<TextView>(R.id.lblName)
        val lblUsername = viewMenu!!.findViewById<TextView>(R.id.lblUsername)
        val rlInicio = viewMenu!!.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact)
        val imgFacebook = viewMenu!!.findViewById<ImageView>(R.id.facebook)
        val imgTwitter = viewMenu!!.findViewById<ImageView>(R.id.twitter)
        val imgInstagram = viewMenu!!.findViewById<ImageView>(R.id.instagram)
        val imgLinkedin = viewMenu!!.findViewById<ImageView>(R.id.linkedin)
        val rlLogOut = viewMenu!!.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotification = viewMenu!!.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlBooking = viewMenu!!.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu!!.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlMyBookings)
        val rlAccessibility = viewMenu!!.findViewById<RelativeLayout>(R.id.rlAccessibility)
        val bookingService = viewMenu!!.findViewById<TextView>(R.id.lblBookingServiceText)
        val school = BuildConfig.idSchool

        // For school id 11 only, the booking item gets a fixed English label instead of the one
        // from the layout.
        if (school == 11) {
            bookingService.text = "Travel type (Season ticket or BAYG)"
        }

        rlAccessibility.setOnClickListener {
           startActivity(Intent(this, AccessibilityActivity::class.java))
        }

        // Each of these items is shown or hidden purely by a build flag; the permission checks
        // further down can only hide rlBooking further.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE

        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE

        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        // Picasso loads the user's image URL asynchronously into the round avatar.
        val url = userLogged!!.img
        Picasso.get().load(url).into(imgProfile)

        imgBackWhite.setOnClickListener { closeMenu() }

        rlMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }

        lblName.text = userLogged!!.name
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2
        // The home item only closes the menu, because this screen is already open.
        rlInicio.setOnClickListener { closeMenu() }
        rlCalendar.setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java))
        }

        // hide booking service for corporate passengers and students
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            rlBooking.visibility = View.GONE
        } else if (userLogged?.permission == UserTypes.STUDENT.type) {
            rlBooking.visibility = View.GONE
        }

        if (school == 11) {
            if (userLogged?.permission == "student") {
                rlBooking.visibility = View.GONE
            }
        }

        // Corporate users always go to BookingActivity. Other users are routed by school id: the
        // listed ids pass through checkVersionBooking first, 11 opens the travel-type screen
        // directly, and any other id opens BookingServiceActivity.
        rlBooking.setOnClickListener {
            if (userLogged?.permission == "corporate") {
                startActivity(Intent(this, BookingActivity::class.java))
            } else {
                when (school) {
                    28 -> checkVersionBooking(
                        BOOKING_HURST_VERSION,
                        Intent(this, BookingHurstActivity::class.java)
                    )
                    48 -> checkVersionBooking(
                        BOOKING_RGS_VERSION,
                        Intent(this, BookingRGSActivity::class.java)
                    )
                    53 -> checkVersionBooking(
                        BOOKING_HD_VERSION,
                        Intent(this, BookingHDActivity::class.java)
                    )
                    54 -> checkVersionBooking(
                        BOOKING_WHITGIGT_VERSION,
                        Intent(this, BookingWhitActivity::class.java)
                    )
                    56 -> checkVersionBooking(
                        BOOKING_BRIGHTON_VERSION,
                        Intent(this, BookingBrightonActivity::class.java)
                    )
                    57 -> checkVersionBooking(
                        BOOKING_REPTON_VERSION,
                        Intent(this, BookingReptonActivity::class.java)
                    )
                    61 -> checkVersionBooking(
                        BOOKING_KES_VERSION,
                        Intent(this, BookingKESActivity::class.java)
                    )

                    // Check drop off / travel type
                    11 -> {
                        startActivity(Intent(this, ChangeNextTravelTypeActivity::class.java))
                    }
                    else -> startActivity((Intent(this, BookingServiceActivity::class.java)))
                }
            }
        }

        rlEditProfile.setOnClickListener {
            // Launched with request code 2.
            startActivityForResult(Intent(this, EditProfileActivity::class.java), 2)
        }

        // ACTION_SENDTO with a bare mailto: limits the chooser to email apps; the subject names
        // the user's first school.
        rlContact.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
                putExtra(
                    Intent.EXTRA_SUBJECT,
                    "SchoolBusTracker - Support " + userLogged!!.schools[0].school
                )
            }
            startActivity(intent)
        }
        // Each social icon does nothing when the first school's link for it is an empty string.
        imgFacebook.setOnClickListener {
            if (userLogged!!.schools[0].facebook != "") {
                val uri = Uri.parse(userLogged!!.schools[0].facebook)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }
        imgTwitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                val uri = Uri.parse(userLogged!!.schools[0].twitter)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }
        imgInstagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                val uri = Uri.parse(userLogged!!.schools[0].instagram)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }
        imgLinkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                val uri = Uri.parse(userLogged!!.schools[0].linkedin)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing back after logging
        // out cannot return to this screen.
        rlLogOut.setOnClickListener {
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        rlNotification.setOnClickListener {
            startActivity(Intent(this, NotificationsSettingsActivity::class.java))
        }
    }

    /**
     * Wires the notifications overlay. Its list is fetched once, when the activity is created, and
     * it is not refreshed when the panel opens.
     */
    private fun setupNotifications() {

        val recyclerNotification = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotif = viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmpty = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)
        val imgClear = viewNotifications!!.findViewById<ImageView>(R.id.imgClear)

        imgClear.setOnClickListener {
            // If there is no API client, the click is ignored without a toast.
            val call = buildApiClient(this)?.postRemoveNotifications("all") ?: return@setOnClickListener
            call.enqueue(ClearNotificationsCallback(this, recyclerNotification, lblEmpty))
        }

        // Sends the platform name as the request argument. On success, the layout manager and
        // adapter are replaced, and lblEmpty is toggled by the size of the list.
        buildApiClient(this)!!.getNotifications("android").enqueue(
            object : Callback<List<Notification>> {
                override fun onResponse(call: Call<List<Notification>>?, response: Response<List<Notification>>?) {
                    if (response != null && response.isSuccessful) {
                        val notifications = response.body() as List<Notification>
                        val llmLayout = LinearLayoutManager(
                            this@LateRouteActivity,
                            LinearLayoutManager.VERTICAL,
                            false
                        )
                        recyclerNotification.layoutManager = llmLayout

                        val mAdapter =
                            NotificationsAdapter(notifications, this@LateRouteActivity)
                        recyclerNotification.setAdapter(mAdapter)

                        if (notifications.isEmpty()) {
                            lblEmpty.visibility = View.VISIBLE
                        } else {
                            lblEmpty.visibility = View.GONE
                        }
                    }
                }

                override fun onFailure(call: Call<List<Notification>>?, t: Throwable?) {
                    showFailToast(this@LateRouteActivity, getString(R.string.connect_error))
                }

            }
        )

        imgBackWhiteNotif.setOnClickListener { closeNotifications() }
    }

    /**
     * Hides the calendar action whenever the build flag turns the calendar off.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_bottom, menu)
        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.app_bar_calendar -> {
                item.isVisible = BuildConfig.isCalendar
                startActivity(Intent(this, CalendarActivity::class.java))
                true
            }
            R.id.app_bar_notification -> {
                openNotifications()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Opens only when neither overlay is attached, so the two panels never stack. It blurs the
     * content, then slides the menu in from the start edge.
     */
    private fun openMenu() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                Blurry.with(this@LateRouteActivity).radius(25).sampling(2)
                    .color(resources.getColor(R.color.BlueDark))
                    .animate(500)
                    .onto(findViewById(R.id.constraintLayoutHome))
                TransitionManager.beginDelayedTransition(
                    findViewById(R.id.constraintLayoutHome), Slide(
                        Gravity.START
                    )
                )

                findViewById<ConstraintLayout>(R.id.constraintLayoutHome).addView(viewMenu)
            }
        }
    }

    /**
     * Asks the server whether this booking version is accepted. A successful response opens the
     * given screen, while an error status or a network failure both show the update-needed toast.
     */
    private fun checkVersionBooking(version: Int, intent: Intent) {
        buildApiClient(this)!!.checkVersionBooking(version).enqueue(
            object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        startActivity(intent)
                    } else {
                        showFailToast(
                            this@LateRouteActivity,
                            getString(R.string.need_update_booking_app_version)
                        )
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(
                        this@LateRouteActivity,
                        getString(R.string.need_update_booking_app_version)
                    )
                }
            }
        )
    }


    /**
     * Removes the blur, then animates the menu out. If the menu is not attached, removeView finds
     * no child and changes nothing.
     */
    private fun closeMenu() {
        Blurry.delete(findViewById(R.id.constraintLayoutHome))

        TransitionManager.beginDelayedTransition(
            findViewById(R.id.constraintLayoutHome), Slide(
                Gravity.START
            )
        )
        findViewById<ConstraintLayout>(R.id.constraintLayoutHome).removeView(viewMenu)
    }

    /**
     * Mirrors openMenu, but slides in from the end edge.
     */
    private fun openNotifications() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                Blurry.with(this@LateRouteActivity).radius(25).sampling(2)
                    .color(resources.getColor(R.color.BlueDark))
                    .animate(500)
                    .onto(findViewById(R.id.constraintLayoutHome))
                TransitionManager.beginDelayedTransition(
                    findViewById(R.id.constraintLayoutHome), Slide(
                        Gravity.END
                    )
                )

                findViewById<ConstraintLayout>(R.id.constraintLayoutHome).addView(
                    viewNotifications
                )
            }
        }
    }

    private fun closeNotifications() {
        Blurry.delete(findViewById(R.id.constraintLayoutHome))

        TransitionManager.beginDelayedTransition(
            findViewById(R.id.constraintLayoutHome), Slide(
                Gravity.END
            )
        )
        findViewById<ConstraintLayout>(R.id.constraintLayoutHome).removeView(
            viewNotifications
        )
    }

     /**
      * If notifications are open, back closes them. If no overlay is open, back leaves the screen.
      * If the menu is open, the first branch is skipped and the final check closes it instead.
      */
     override fun onBackPressed() {
        if (viewNotifications!!.isAttachedToWindow) {
            closeNotifications()
        } else if (!viewMenu!!.isAttachedToWindow) {
            super.onBackPressed()
        }

        if (viewMenu!!.isAttachedToWindow) {
            closeMenu()
        }
    }
}
