/*
 * A form screen that collects a driver's school-run transport settings and posts them as one
 * multipart request. The settings are transport modes, postcode, tracking consent backed by a
 * drawn signature, car details, fuel type, start and end dates, weekdays and car sharing. onCreate
 * builds the localized fuel labels and wires every listener through clicks(). When a DriveSetting
 * extra is present, fillData() then copies it into the widgets. Saving reads the widgets back,
 * turns checkbox groups into comma lists, and sends the request through buildApiClient. The
 * activity finishes with RESULT_OK only on a successful response, or when closed or backed out.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Bitmap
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.DriveSetting
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.savebitmap
import com.github.gcacace.signaturepad.views.SignaturePad
import com.muddzdev.styleabletoastlibrary.StyleableToast

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("DEPRECATION")
class TransportSettingsActivity : AppCompatActivity() {
    /**
     * Localized spinner labels, filled in onCreate before clicks() builds the adapter from them;
     * index 0 is the hint.
     */
    private lateinit var fuelTypes: Array<String>
    /**
     * Assigned in clicks() and handed to the start-date picker, which calls it with the chosen
     * day.
     */
    lateinit var startDate : DatePickerDialog.OnDateSetListener
    lateinit var endDate : DatePickerDialog.OnDateSetListener
    /**
     * yyyy-MM-dd is the form sent to the API and stored in DriveSetting; simplePretty's dd/MM/yyyy
     * is the form shown in the date fields, and save parses the shown text back with it.
     */
    private val simpleDB = SimpleDateFormat("yyyy-MM-dd")
    private val simplePretty = SimpleDateFormat("dd/MM/yyyy")
    // Values sent to the API, index-aligned with the localized fuelTypes
    private var fuelTypesAPI = arrayOf("-- Fuel type --", "Petrol", "Diesel", "Electric", "Hybrid", "Other")
    /**
     * Fuel value sent to the API, copied from fuelTypesAPI by spinner position; empty until a
     * position above 0 is selected.
     */
    private var fuelType = ""
    /**
     * Set only when a non-empty signature is accepted in showDialogSign; while non-null, save
     * attaches it as the signImage part.
     */
    private var imageSign : Bitmap? = null
    /**
     * Both calendars start at the current moment, so each picker first opens on today; the
     * listeners then move them to the chosen day.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    /**
     * Only set when the driveSetting extra exists, and only fillData reads it, which runs in that
     * same branch.
     */
    private lateinit var driveSetting: DriveSetting
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transport_settings)
        // Six slots in the same order as fuelTypesAPI, so a spinner position maps straight to the
        // API value.
        fuelTypes = arrayOf("","","","","","")
        fuelTypes[0] = getString(R.string.hint_fuel)
        fuelTypes[1] = getString(R.string.gasoline)
        fuelTypes[2] = getString(R.string.diesel)
        fuelTypes[3] = getString(R.string.electric)
        fuelTypes[4] = getString(R.string.hybrid)
        // The label is lower-cased, then its first letter is upper-cased.
        fuelTypes[5] = getString(R.string.other).toLowerCase().capitalize()

        // clicks() runs before fillData() because fillData's spinner selection needs the adapter
        // and listener that clicks() installs.
        if (intent.getSerializableExtra("driveSetting") != null){
            driveSetting = intent.getSerializableExtra("driveSetting") as DriveSetting
            clicks()
            fillData()
        }
        else{
            clicks()
        }
        // After any prefill, shows the share section when the box is checked, using the same rule
        // as the checked-change listener.
        if (findViewById<CheckBox>(R.id.chkShareCar).isChecked)
            findViewById<ConstraintLayout>(R.id.clCarShare).visibility = View.VISIBLE
    }
    /**
     * Installs the date listeners and pickers, close, share, tracking, spinner and save handlers;
     * it holds no state of its own beyond the fields it writes.
     */
    private fun clicks() {
        // Picking a date also moves the calendar, which the picker then opens on.
        startDate = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, month)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // The field text becomes the dd/MM/yyyy form that save later parses back.
            findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text = simplePretty.format(startDayCalendar.time)
        }

        endDate= DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->

            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, month)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = simplePretty.format(endDayCalendar.time)

        }
        findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).setOnClickListener {
            // The dialog opens on the day held in startDayCalendar, so a second visit starts from
            // the last pick.
            val dpd = DatePickerDialog(this, R.style.AppThemeDatePicker,startDate,
                startDayCalendar.get(Calendar.YEAR),startDayCalendar.get(Calendar.MONTH),startDayCalendar.get(Calendar.DAY_OF_MONTH))
            // Dates before the current moment are blocked, whatever was picked before.
            // fillData() does not touch this calendar.
            dpd.datePicker.minDate = System.currentTimeMillis()
            dpd.show()
        }

        findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            val dpd = DatePickerDialog(this, R.style.AppThemeDatePicker,endDate,
                endDayCalendar.get(Calendar.YEAR),endDayCalendar.get(Calendar.MONTH),endDayCalendar.get(Calendar.DAY_OF_MONTH))
            dpd.datePicker.minDate = System.currentTimeMillis()
            dpd.show()
        }
        // Closing returns RESULT_OK without sending anything, the same as the back button.
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
        findViewById<CheckBox>(R.id.chkShareCar).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                findViewById<ConstraintLayout>(R.id.clCarShare).visibility = View.VISIBLE
            else
                findViewById<ConstraintLayout>(R.id.clCarShare).visibility = View.GONE
        }
        // A click listener, not a checked-change one, so only a user tap opens the signature
        // dialog. Programmatic checks in fillData do not, and unticking leaves imageSign as it
        // was.
        findViewById<CheckBox>(R.id.chkAllowTracking).setOnClickListener {
            if (findViewById<CheckBox>(R.id.chkAllowTracking).isChecked)
                showDialogSign()
        }
        // Each row uses item_spinner with its text placed in lblTextSpinner; the dropdown uses the
        // same layout.
        val adapter: ArrayAdapter<String> = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            fuelTypes
        )
        adapter.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnFueltype).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // Position 0 is the hint and is skipped, so fuelType keeps its previous value; for
                // example, position 2 gives "Diesel".
                if (pos > 0)
                    fuelType = fuelTypesAPI[pos]
            }
        }
        findViewById<Spinner>(R.id.spnFueltype).adapter = adapter
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Postcode is the only field required here; every other field falls back to a default
            // below.
            if (findViewById<EditText>(R.id.txtPostCode).text.isNotEmpty()){
                // Disabling the button and showing progress blocks repeat saves while a request is
                // built or running; each path below that sends nothing restores both.
                findViewById<Button>(R.id.btnSave).isEnabled = false
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                // The signature bitmap is written to a file by savebitmap and sent as an image
                // part named signImage; with no signature the part is null.
                val signView : MultipartBody.Part? = if (imageSign != null) {
                    val file = savebitmap(imageSign!!)
                    val requestFile = RequestBody.create(MediaType.parse("image/*"), file)
                    MultipartBody.Part.createFormData("signImage", file.name, requestFile)
                }
                else{
                    null
                }
                // An empty capacity becomes 0, matching fillData, which leaves the field empty for
                // 0.
                val capacity = if (findViewById<EditText>(R.id.txtCapacity).text.isNotEmpty())
                    Integer.parseInt(findViewById<EditText>(R.id.txtCapacity).text.toString())
                else 0

                // If the field still shows the "today" string, the current date is used; otherwise
                // the shown dd/MM/yyyy text is parsed and reformatted as yyyy-MM-dd.
                val start = if (findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text.toString() == getString(R.string.today)){
                    simpleDB.format(Date())
                }
                else
                    simpleDB.format(simplePretty.parse(findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text.toString() ))

                // While the end field shows the "optional" placeholder, an empty string is sent as
                // the end date.
                val end = if (findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString() != getString(R.string.optional))
                    simpleDB.format(simplePretty.parse(findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString()))
                else
                    ""

                // "-1" stands for no year; fillData leaves the field empty when it reads "-1"
                // back.
                val year = if (findViewById<EditText>(R.id.txtYear).text.isEmpty() )
                    "-1"
                else
                    findViewById<EditText>(R.id.txtYear).text.toString()
                // Sharing a car needs at least one weekday; no request is made here, so the button
                // and progress are reset by hand.
                if (getWeekDaysSelected().isEmpty() && findViewById<CheckBox>(R.id.chkShareCar).isChecked){
                    StyleableToast.Builder(this)
                        .text(getString(R.string.select_day_least))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
                    findViewById<Button>(R.id.btnSave).isEnabled = true
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
                else{
                    // buildApiClient may return null; then no call is built and the else branch
                    // below resets the UI.
                    val api = buildApiClient(this)
                    var postDriveSetting : Call<ResponseBody>? = null
                    if (api != null) {
                        // Arguments in order: transport list, postcode, tracking flag 1 or 0,
                        // make, model, plate, year, fuel, start, end, weekday list, capacity,
                        // share flag 1 or 0 and signature part. Text values are wrapped as
                        // text/plain bodies.
                        postDriveSetting = api.postSetDriveSetting(
                            RequestBody.create(MediaType.parse("text/plain"), getTransportTypes()),
                            RequestBody.create(MediaType.parse("text/plain"),
                                findViewById<EditText>(R.id.txtPostCode).text.toString()),
                            if (findViewById<CheckBox>(R.id.chkAllowTracking).isChecked) 1 else 0,

                            RequestBody.create(MediaType.parse("text/plain"),
                                findViewById<EditText>(R.id.txtMake).text.toString()),

                            RequestBody.create(MediaType.parse("text/plain"),
                                findViewById<EditText>(R.id.txtModel).text.toString()),

                            RequestBody.create(MediaType.parse("text/plain"),
                                findViewById<EditText>(R.id.txtPlate).text.toString()),

                            RequestBody.create(MediaType.parse("text/plain"),year),

                            RequestBody.create(MediaType.parse("text/plain"),fuelType),

                            RequestBody.create(MediaType.parse("text/plain"),start),

                            RequestBody.create(MediaType.parse("text/plain"),end),

                            RequestBody.create(MediaType.parse("text/plain"),getWeekDaysSelected()),

                            capacity, if (findViewById<CheckBox>(R.id.chkShareCar).isChecked) 1 else 0,
                            signView
                        )
                    }
                    if (postDriveSetting != null) {
                        postDriveSetting.enqueue(object : Callback<ResponseBody> {
                            override fun onResponse(
                                call: Call<ResponseBody>,
                                response: Response<ResponseBody>
                            ) {
                                // Only a successful HTTP response closes the screen with
                                // RESULT_OK. Any other status simply re-enables the form, with no
                                // message shown.
                                if (response.isSuccessful){
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }
                                findViewById<Button>(R.id.btnSave).isEnabled = true
                                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            }

                            // Runs when the call itself fails, for example with no connection; it
                            // shows connect_error and re-enables the form.
                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                StyleableToast.Builder(this@TransportSettingsActivity)
                                    .text(getString(R.string.connect_error))
                                    .textColor(Color.WHITE)
                                    .backgroundColor(resources.getColor(R.color.Pink))
                                    .show()
                                findViewById<Button>(R.id.btnSave).isEnabled = true
                                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            }
                        })
                    }
                    else {
                        findViewById<Button>(R.id.btnSave).isEnabled = true
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }
                }

            }
            else{
                StyleableToast.Builder(this)
                    .text(getString(R.string.postcode_required))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        }
    }
    /**
     * Back behaves like the close icon: RESULT_OK and finish, with nothing saved.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }
    /**
     * Joins the checked days in Monday-to-Sunday order, with commas only between items. For
     * example, Monday and Friday give "monday,friday", and no days give "", which save checks for.
     */
    private fun getWeekDaysSelected() : String{
       var str = ""
        if (findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked){
            str += if (str.isEmpty())
                "monday"
            else
                ",monday"
        }
        if (findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked){
            str += if (str.isEmpty())
                "tuesday"
            else
                ",tuesday"
        }
        if (findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked){
            str += if (str.isEmpty())
                "wednesday"
            else
                ",wednesday"
        }
        if (findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked){
            str += if (str.isEmpty())
                "thursday"
            else
                ",thursday"
        }
        if (findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked){
            str += if (str.isEmpty())
                "friday"
            else
                ",friday"
        }
        if (findViewById<CheckBox>(R.id.chkSaturdayChangeRouteSbt).isChecked){
            str += if (str.isEmpty())
                "saturday"
            else
                ",saturday"
        }
        if (findViewById<CheckBox>(R.id.chkSundayChangeRouteSbt).isChecked){
            str += if (str.isEmpty())
                "sunday"
            else
                ",sunday"
        }
        return str
    }
    /**
     * Same joining for transport modes in the order car, bus, train, walk, bicycle, motorbike; for
     * example, Bus and Walk give "bus,walk". These are the same strings fillData matches.
     */
    private fun getTransportTypes() : String{
        var str = ""
        if (findViewById<CheckBox>(R.id.chkCar).isChecked){
            str += if (str.isEmpty())
                "car"
            else
                ",car"
        }
        if (findViewById<CheckBox>(R.id.chkBus).isChecked){
            str += if (str.isEmpty())
                "bus"
            else
                ",bus"
        }
        if (findViewById<CheckBox>(R.id.chkTrain).isChecked){
            str += if (str.isEmpty())
                "train"
            else
                ",train"
        }
        if (findViewById<CheckBox>(R.id.chkWalk).isChecked){
            str += if (str.isEmpty())
                "walk"
            else
                ",walk"
        }
        if (findViewById<CheckBox>(R.id.chkBike).isChecked){
            str += if (str.isEmpty())
                "bicycle"
            else
                ",bicycle"
        }
        if (findViewById<CheckBox>(R.id.chkMotor).isChecked){
            str += if (str.isEmpty())
                "motorbike"
            else
                ",motorbike"
        }
        return str
    }
    /**
     * Shows the consent dialog for tracking; isSaved records whether a signature was accepted, so
     * the cancel listener knows whether to untick tracking.
     */
    private fun showDialogSign(){
        val valDialog: Dialog =  Dialog(this)
        valDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        valDialog.setContentView(R.layout.dialog_sign_consent)
        var isSaved = false

        // The !! assumes dialog_sign_consent contains all five views, since findViewById returns
        // null for an id the layout lacks.
        val imgClose = valDialog.findViewById<ImageView>(R.id.imgClose)!!
        val lblDescrip = valDialog.findViewById<TextView>(R.id.lblDescrip)!!
        val pad = valDialog.findViewById<SignaturePad>(R.id.signaturePad)!!
        val lblClear = valDialog.findViewById<TextView>(R.id.lblClear)!!
        val btnSend = valDialog.findViewById<Button>(R.id.btnSend)!!

        // Closing counts as cancelling, so an unsigned consent unticks tracking (see below).
        imgClose.setOnClickListener {
            valDialog.cancel()
        }
        lblDescrip.text = getString(R.string.consent_tracking)

        lblClear.setOnClickListener {
            pad.clear()
        }

        lblClear.setTextColor(resources.getColor(R.color.greenRun))
        btnSend.setBackgroundColor(resources.getColor(R.color.greenRun))

        btnSend.setOnClickListener {
            // An empty pad shows must_sign_consent and keeps the dialog open.
            if (!pad.isEmpty) {
                isSaved = true
                // Replaces any earlier signature, so the latest accepted one is what save sends.
                imageSign  = pad.signatureBitmap
                // dismiss rather than cancel, so the cancel listener does not run; isSaved guards
                // it as well.
                valDialog.dismiss()
            }
            else{
                StyleableToast.Builder(this)
                    .text(getString(R.string.must_sign_consent))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        }
        // Runs on the close icon, and also on back or an outside touch, which cancel a Dialog by
        // default; without a saved signature, tracking is unticked.
        valDialog.setOnCancelListener {
            if (!isSaved)
                findViewById<CheckBox>(R.id.chkAllowTracking).isChecked = false
        }
        valDialog.show()

        // The dialog's window is stretched to full width with wrapped height.
        val window: Window = valDialog.window!!
        val wlp: WindowManager.LayoutParams = window.attributes

        wlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT
        val wlp2: Window = valDialog.window!!
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        wlp2.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    /**
     * Maps stored values back onto the widgets. Strings with no matching branch are ignored, so
     * those boxes stay as the layout left them.
     */
    private fun fillData(){
        driveSetting.transportType.forEach {
            when (it) {
                "bicycle" -> {
                    findViewById<CheckBox>(R.id.chkBike).isChecked = true
                }
                "bus" -> {
                    findViewById<CheckBox>(R.id.chkBus).isChecked = true
                }
                "car" -> {
                    findViewById<CheckBox>(R.id.chkCar).isChecked = true
                }
                "train" -> {
                    findViewById<CheckBox>(R.id.chkTrain).isChecked = true
                }
                "walk" -> {
                    findViewById<CheckBox>(R.id.chkWalk).isChecked = true
                }
                "motorbike" -> {
                    findViewById<CheckBox>(R.id.chkMotor).isChecked = true
                }
            }
        }
        findViewById<EditText>(R.id.txtPostCode).setText(driveSetting.postalCode)
        // Checking the box fires the checked-change listener from clicks(), which shows
        // clCarShare.
        findViewById<CheckBox>(R.id.chkShareCar).isChecked = driveSetting.isShare
        // Setting this box in code does not open the signature dialog, so imageSign stays null and
        // no signature is resent unless the user taps the box again.
        findViewById<CheckBox>(R.id.chkAllowTracking).isChecked = driveSetting.isTracking
        findViewById<EditText>(R.id.txtMake).setText(driveSetting.car.make)
        findViewById<EditText>(R.id.txtModel).setText(driveSetting.car.model)
        findViewById<EditText>(R.id.txtPlate).setText(driveSetting.car.plate)
        // "-1" is the no-year marker written by save, so the field is left empty.
        if (driveSetting.car.year != "-1")
            findViewById<EditText>(R.id.txtYear).setText(driveSetting.car.year)
        // Each position matches the fuelTypesAPI index, and the selection listener then sets
        // fuelType from it. An unknown value leaves the hint selected and fuelType empty.
        when (driveSetting.car.fuelType) {
            "Diesel" -> {
                findViewById<Spinner>(R.id.spnFueltype).setSelection(2)
            }
            "Electric" -> {
                findViewById<Spinner>(R.id.spnFueltype).setSelection(3)
            }
            "Hybrid" -> {
                findViewById<Spinner>(R.id.spnFueltype).setSelection(4)
            }
            "Other" -> {
                findViewById<Spinner>(R.id.spnFueltype).setSelection(5)
            }
            "Petrol" -> {
                findViewById<Spinner>(R.id.spnFueltype).setSelection(1)
            }
        }
        // A capacity of 0 leaves the field empty; save turns the empty field back into 0.
        if (driveSetting.car.capacity != 0)
            findViewById<EditText>(R.id.txtCapacity).setText(driveSetting.car.capacity.toString())
        // Stored dates are yyyy-MM-dd and shown as dd/MM/yyyy. An empty start leaves the layout's
        // text in place, which save handles when it is the "today" string.
        if (driveSetting.dateStart.isNotEmpty()){
            findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text = simplePretty.format(simpleDB.parse(driveSetting.dateStart))
        }
        // An empty or zeroed end date keeps the placeholder, so a later save sends an empty end
        // date again.
        if (driveSetting.dateEnd.isEmpty() || driveSetting.dateEnd == "0000-00-00")
        else{
            findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = simplePretty.format(simpleDB.parse(driveSetting.dateEnd))

        }
        // Ticks one weekday box per stored name, the same names getWeekDaysSelected writes.
        driveSetting.weekdays.forEach {
            when (it) {
                "friday" -> {
                    findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked = true
                }
                "monday" -> {
                    findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = true
                }
                "saturday" -> {
                    findViewById<CheckBox>(R.id.chkSaturdayChangeRouteSbt).isChecked = true
                }
                "sunday" -> {
                    findViewById<CheckBox>(R.id.chkSundayChangeRouteSbt).isChecked = true
                }
                "thursday" -> {
                    findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked = true
                }
                "tuesday" -> {
                    findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked = true
                }
                "wednesday" -> {
                    findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked = true
                }
            }
        }
    }
}
