/*
 * Collects a request for a student not to ride the bus over a date range, with a morning and/or
 * afternoon flag and a written reason, and posts it to the API. onCreate runs setupView first,
 * which creates the date listeners and fills the child spinner from the intent, then applies
 * accessibility preferences and wires the buttons and pickers. The two Calendar fields are shared
 * state: the pickers change them, updateLabel writes them into the date fields, and the send
 * handler parses those field texts back for the request. A successful response closes the screen,
 * while any failure keeps it open for a retry.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_no_school_bus_attendance.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NoSchoolBusAttendanceActivity : AppCompatActivity() {

    /**
     * Assigned in setupView; being lateinit, both must exist before any date field is tapped.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    /**
     * Both start at the current moment; the pickers change only year, month and day, so the time
     * of day stays as it was at creation.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    /**
     * simpleDB is the server format; simpleNormal matches the pattern updateLabel writes, so field
     * text can be parsed back.
     */
    val simpleDB = SimpleDateFormat("yyyy-MM-dd")
    val simpleNormal = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Weekday name in the device locale, shown beside each date.
     */
    val simpleWeekDay = SimpleDateFormat("EEEE", Locale.getDefault())
    var prefs: SharedPreferences? = null
    val PREFS_FILENAME = "SHARED_PREFERENCES"

    /**
     * Filled from the "childs" intent extra in the same order as the spinner entries, so the
     * spinner's selected position indexes it directly.
     */
    lateinit var childs: ArrayList<ChildSbt>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_school_bus_attendance)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setupView()
        prefs = getSharedPreferences(PREFS_FILENAME, 0)
        // Runs after setupView set the status bar to Bluelight, so the contrast colour overrides
        // it.
        if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST",false)) {
            headerNoBus.setBackgroundColor(getColor(R.color.sbtContrast))
            btnSendExcuseBus.setBackgroundColor(getColor(R.color.sbtContrast))
            btnDiscardExcuseBus.setTextColor(getColor(R.color.sbtContrast))
            window.statusBarColor = getColor(R.color.sbtContrast)
        }
        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE",false)) {
            textToVoice(this@NoSchoolBusAttendanceActivity, getString(R.string.no_school_bus_attendance))
        }

        //Ocultar seleccion de hijos en caso de ser estudiante
        if (userLogged?.permission == UserTypes.STUDENT.type) {
            lblSelectChildChangeRouteSbt.visibility = View.GONE
            imgSelectChildChangeRouteSbt.visibility = View.GONE
            spnSelectChildChangeRouteSbt.visibility = View.GONE
        }

        // clicksSpinner calls updateLabel, so both date fields first show the creation day.
        clicks()
        clicksSpinner()
    }

    private fun clicksSpinner() {
        updateLabel()
        spnStartDateSbtAttendance.setOnClickListener {
            val dialog = DatePickerDialog(this, R.style.AppThemeDatePicker, startDate, startDayCalendar.get(Calendar.YEAR), startDayCalendar.get(Calendar.MONTH), startDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The start picker's minimum is today, whatever start was picked before.
            dialog.datePicker.minDate = System.currentTimeMillis()
            dialog.show()
        }

        spnEndDateSbtAttendance.setOnClickListener {
            val dialog = DatePickerDialog(this, R.style.AppThemeDatePicker, endDate, endDayCalendar.get(Calendar.YEAR), endDayCalendar.get(Calendar.MONTH), endDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The end picker cannot go earlier than the current start, and the start listener
            // moves end forward, so end never precedes start.
            dialog.datePicker.minDate = startDayCalendar.timeInMillis
            dialog.show()
        }
    }

    private fun clicks() {
        btnCloseSbtAttendance.setOnClickListener {
            finish()
        }
        btnDiscardExcuseBus.setOnClickListener{
            finish()
        }
        btnSendExcuseBus.setOnClickListener {
            // Checks a time frame first, then a non-empty reason; a request is sent only when both
            // pass.
            if (chkAmSbtAttendance.isChecked || chkFmSbtAttendance.isChecked) {
                if (txtReasonSbtAttendance.text.isNotEmpty()) {
                    // The button stays disabled until a callback re-enables it, which prevents
                    // duplicate submissions while a request is in flight.
                    pbRequest.visibility = View.VISIBLE
                    btnSendExcuseBus.isEnabled = false
                    // Both date fields are parsed as dd/MM/yyyy and re-emitted as yyyy-MM-dd;
                    // morning checked with afternoon unchecked sends the flags as 1 and 0.
                    buildApiClient(this)!!.postNoBusAttendance(childs[spnSelectChildChangeRouteSbt.selectedItemPosition].idStudent,
                            simpleDB.format(simpleNormal.parse(spnStartDateSbtAttendance.text.toString())), simpleDB.format(simpleNormal.parse(spnEndDateSbtAttendance.text.toString())),
                            if (chkAmSbtAttendance.isChecked) 1 else 0, if (chkFmSbtAttendance.isChecked) 1 else 0, txtReasonSbtAttendance.text.toString())
                            .enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                    pbRequest.visibility = View.GONE
                                    btnSendExcuseBus.isEnabled = true
                                    // A non-successful response shows a fail toast and keeps the
                                    // screen open with the button re-enabled.
                                    if (response.isSuccessful)
                                    {
                                        showSuccessToast(this@NoSchoolBusAttendanceActivity, getString(R.string.resquest_success))
                                        finish()
                                    } else {
                                        showFailToast(this@NoSchoolBusAttendanceActivity, getString(R.string.connect_error))
                                    }
                                }

                                // A network error gets the same toast as a non-successful response
                                // and leaves the form open.
                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    showFailToast(this@NoSchoolBusAttendanceActivity, getString(R.string.connect_error))
                                    pbRequest.visibility = View.GONE
                                    btnSendExcuseBus.isEnabled = true
                                }
                            })
                } else {
                    showFailToast(this, getString(R.string.message_empty))
                }
            } else {
                showFailToast(this, getString(R.string.select_time_frame))
            }
        }
    }

    private fun setupView() {
        window.statusBarColor = resources.getColor(R.color.Bluelight)
        // Only the build whose idSchool is 28 gets a different header icon.
        if (BuildConfig.idSchool == 28) {
            this.findViewById<ImageView>(R.id.imageView2).setImageDrawable(resources.getDrawable(R.drawable.icon_top_route_cancellation))
        }
        startDate = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, month)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // If end now falls before start it copies start's full instant; for example, with end
            // on day 10 and start moved to day 12, end becomes day 12.
            if (endDayCalendar.before(startDayCalendar)) endDayCalendar.timeInMillis = startDayCalendar.timeInMillis
            updateLabel()
        }
        endDate = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, month)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // No comparison with start here; the end picker's minDate already keeps choices at or
            // after start.
            updateLabel()
        }

        // The spinner is only populated when the extra is present.
        if (intent.getSerializableExtra("childs") != null) {
            val childList = ArrayList<String>()
            childs = intent.getSerializableExtra("childs") as java.util.ArrayList<ChildSbt>
            for (child in childs) {
                childList.add(child.name)
            }
            setupSpn(spnSelectChildChangeRouteSbt, R.layout.item_spinner, R.id.lblTextSpinner, childList)
        }
    }

    /**
     * Writes both dates in dd/MM/yyyy, the pattern the send handler parses, and fills the
     * day_of_week string with each weekday name.
     */
    private fun updateLabel() {
        val myFormat = "dd/MM/yyyy"
        val sdf = SimpleDateFormat(myFormat)

        spnStartDateSbtAttendance.text = sdf.format(startDayCalendar.time)
        dayOfWeekStart.text = String.format(getString(R.string.day_of_week), simpleWeekDay.format(startDayCalendar.time))
        spnEndDateSbtAttendance.text = sdf.format(endDayCalendar.time)
        dayOfWeekEnd.text = String.format(getString(R.string.day_of_week), simpleWeekDay.format(endDayCalendar.time))
    }

    /**
     * The same item layout serves both the closed spinner and its dropdown rows, with the label id
     * naming the text view inside it.
     */
    private fun setupSpn(layoutContainer: Spinner, layoutItemSpinner: Int, layoutLblSpinner: Int, listSpinnerOptions: List<String>): Unit {
        val spinnerAdapter = ArrayAdapter<String>(this, layoutItemSpinner, layoutLblSpinner, listSpinnerOptions)
        spinnerAdapter.setDropDownViewResource(layoutItemSpinner)
        layoutContainer.adapter = spinnerAdapter
    }
}
