/*
 * Shows one lesson's attendance screen: the lesson header, its student list, and buttons to start
 * the lesson and to save. The lesson and the attendance symbols arrive as intent extras. Once the
 * lesson is marked as started, either in the data passed in or through the start dialog, NFC
 * foreground dispatch routes each scanned tag to processIntent. processIntent reads the tag's text
 * and passes it to changeStatusChild, which marks the matching student present and redraws the
 * list. Saving flattens every student into form fields. It posts them as a lesson start if the
 * lesson was started on this screen, or as an update otherwise; on success it closes with
 * RESULT_OK.
 */
package com.obvaria.sbt_integration.ui.sat

import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.adapter.StudentAdapter
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sat.model.Symbol
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.userLogged
import com.muddzdev.styleabletoastlibrary.StyleableToast

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_setup_class.*
import kotlinx.android.synthetic.main.dialog_start_class.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registers itself as the adapter's listener each time a StudentAdapter is built, in
 * setupStudentList and changeStatusChild.
 */
class SetupClassActivity : AppCompatActivity(), StudentAdapter.ChangeChildStateClickListener {

    /**
     * Comes from the "CLASS" extra. Its started flag decides button states, list mode and NFC, and
     * its students are edited in place by tag reads and before each post.
     */
    lateinit var lesson: SubjectTeacher

    /**
     * Set in onCreate from whether the device has a default NFC adapter; every dispatch call and
     * every tag-handling path checks it together with isNfc.
     */
    private var isNfcSupported = true
    private var isNfc = true
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Stays null until the lesson is started, either already on entry in onCreate or later in
     * startNFC; onResume only uses it when lesson.started is true.
     */
    private var nfcPendingIntent : PendingIntent? = null

    /**
     * Set only by the start dialog; it makes the save button call startLessonFirstTime instead of
     * updateLesson.
     */
    var firstTime = false
    /**
     * Filled from the "symbols" extra; changeStatusChild copies element 0 as the symbol for a
     * student found by tag, so it must not be empty when a tag matches.
     */
    var symbols = arrayListOf<Symbol>()

    /**
     * Formats with the device's default time zone; the result is the start time sent by
     * postStartLesson.
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * Written only in the start dialog, in the same click that sets firstTime, so
     * startLessonFirstTime always finds it set.
     */
    lateinit var hourStarted : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_class)

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        isNfcSupported = nfcAdapter != null

        // Both extras must be present and of these types, otherwise the casts throw and the screen
        // cannot open.
        lesson = intent?.getSerializableExtra("CLASS") as SubjectTeacher
        symbols = intent?.getSerializableExtra("symbols") as ArrayList<Symbol>

        if (isNfc && isNfcSupported && lesson.started) {
            // SINGLE_TOP makes tag reads go to onNewIntent of this instance instead of opening a
            // new copy of the screen. Mutable, so that the NFC service can fill in the tag.
            nfcPendingIntent = PendingIntent.getActivity(
                this,
                0,
                Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE
            )

            // Handles a tag intent that launched the screen directly; other intents do not match
            // the NFC actions and are ignored.
            processIntent(intent)
        }
        
        // The list must be built first, because setupView and clicks only change the views around
        // it.
        setupStudentList()
        setupView()
        setupLessonData()
        clicks()

    }

    private fun setupLessonData() {

        // Takes the hour and minute from lesson.time, which must contain ':'. The hour is shown in
        // 12-hour form and %S upper-cases the suffix. For example, "14:30" gives "02:30 PM -
        // <subject>", and "12:00" gives "12:00 PM".
        val lessonHour = lesson.time.split(":")[0].toInt()
        lblDateNameSetupClass.text = String.format(
            "%02d:%s %S - %s",
            if (lessonHour % 12 == 0) 12 else lessonHour % 12,
            lesson.time.split(":")[1],
            if (lessonHour >= 12) "PM" else "AM",
            lesson.subject
        )

        // The label named for the teacher shows the class name of the lesson.
        lblTeacherNameSetupClass.text = lesson.className
    }

    /**
     * Used after the start dialog, when onResume has already run. It enables dispatch itself,
     * because onResume would only do that on the next resume.
     */
    private fun startNFC(){
        if (isNfc && isNfcSupported && lesson.started) {
            nfcPendingIntent = PendingIntent.getActivity(
                this,
                0,
                Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE
            )

            nfcAdapter?.enableForegroundDispatch(this, nfcPendingIntent, null, null)

            processIntent(intent)
        }

    }

    private fun setupView(){
        // Before the start, only the state button is enabled, so the dialog can be opened. After
        // it, the state button is locked green and discard and save become active.
        if (lesson.started) {
            setupBottom(btnStateSetupClass, getString(R.string.started), resources.getColor(R.color.GreenDark),false)
            // The colour 0 is Color.TRANSPARENT, so the discard button's background tint becomes
            // fully transparent.
            setupBottom(btnDiscardSetupClass,getString(R.string.discard),0, true)
            setupBottom(btnSaveNotifySetupClass,getString(R.string.save_notify),resources.getColor(R.color.attendance), true)
            btnDiscardSetupClass.setTextColor(resources.getColor(R.color.attendance))
        }else if(!lesson.started){
            setupBottom(btnStateSetupClass,getString(R.string.not_started),resources.getColor(R.color.Grey), true)
            setupBottom(btnDiscardSetupClass,getString(R.string.discard),0, false)
            setupBottom(btnSaveNotifySetupClass,getString(R.string.save_notify),resources.getColor(R.color.Grey), false)
            btnDiscardSetupClass.setTextColor(resources.getColor(R.color.Grey))
        }
    }

    private fun setupStudentList(){
        rcChildsSetupClass.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL,false)

        // Built from lesson.started as it is now, so it is rebuilt after starting to switch the
        // list into the started mode.
        val adapter = StudentAdapter(lesson.students, lesson.started, symbols)
        adapter.setChangeChildStateClickListener(this)

        rcChildsSetupClass.adapter = adapter
    }

    private fun clicks(){

        imgCloseSetupClass.setOnClickListener {
            finish()
        }

        // firstTime decides which of the two endpoints receives the same form fields.
        btnSaveNotifySetupClass.setOnClickListener {

            if(firstTime){
                startLessonFirstTime()
            }else{
                updateLesson()
            }

        }

        btnStateSetupClass.setOnClickListener {

            // The button is also disabled by setupView once the lesson has started, so this check
            // and the disabled state agree.
            if(!lesson.started){

                val dialog = Dialog(this)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_start_class)

                val lessonHour = lesson.time.split(":")[0].toInt()
                // Same 12-hour header format as setupLessonData, shown in the dialog.
                dialog.lblDateNameDialogClass.text = String.format(
                    "%02d:%s %S - %s",
                    if (lessonHour % 12 == 0) 12 else lessonHour % 12,
                    lesson.time.split(":")[1],
                    if (lessonHour >= 12) "PM" else "AM",
                    lesson.subject
                )

                // A missing logged-in user or name part is formatted as the text "null".
                dialog.lblTeacherNameSurnameDialogClass.text = String.format("%s %s %s", userLogged?.name, userLogged?.surname1, userLogged?.surname2)

                dialog.btnStartClassDialogClass.setOnClickListener {

                    // The start is kept only in memory and reaches the server when the user saves;
                    // closing the screen first loses it.
                    lesson.started = true

                    firstTime = true

                    val c = Date()

                    val formattedDate = simpleDB.format(c)

                    hourStarted = formattedDate

                    setupBottom(btnStateSetupClass,getString(R.string.started), resources.getColor(R.color.GreenDark), false)

                    setupStudentList()
                    setupView()
                    dialog.dismiss()
                    // Must run after lesson.started is set, because startNFC returns at once while
                    // the lesson is not started.
                    startNFC()
                }

                dialog.btnDiscardClassDialogClass.setOnClickListener {
                    dialog.dismiss()
                }

                dialog.show()

                val window = dialog.window
                val layoutParams = window!!.attributes

                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }

        btnDiscardSetupClass.setOnClickListener {
            this.finish()
        }
    }


    private fun startLessonFirstTime(){

        // linkedMapOf keeps insertion order, so fields go out grouped per student. For example,
        // the first student yields students[0][idStudent], students[0][status],
        // students[0][reason] and students[0][idAttendanceSymbol].
        val map = linkedMapOf<String, String>()

        lesson.students.forEach {
            map["students[${lesson.students.indexOf(it)}][idStudent]"] = it.idStudent.toString()

            // A student whose status is "other" is sent as "late" and keeps the reason; every
            // other status is sent with its reason cleared. These changes are made on the student
            // objects, so they remain even if the request fails.
            if(it.status == "other"){
                it.status = "late"
            }else{
                it.reason = ""
            }

            map["students[${lesson.students.indexOf(it)}][status]"] = it.status
            map["students[${lesson.students.indexOf(it)}][reason]"] = it.reason
            map["students[${lesson.students.indexOf(it)}][idAttendanceSymbol]"] = it.attendanceStatusSymbol.idAttendanceSymbol.toString()

        }

        // Sends the timetable id and hourStarted along with the student fields.
        buildApiClient(this)!!.postStartLesson(lesson.idSubjectTimetable, hourStarted, map).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // A non-successful response shows a warning and keeps the screen open.
                if (response.isSuccessful){

                    StyleableToast.Builder(this@SetupClassActivity)
                        .text(getString(R.string.attendance_updated))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.green))
                        .show()

                    // Lets the calling screen know that attendance was saved before this screen
                    // closes.
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    StyleableToast.Builder(this@SetupClassActivity)
                        .text(getString(R.string.dont_leave))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .length(Toast.LENGTH_LONG)
                        .show()
                }
            }

            // A network failure shows the same warning as a rejected response, and the screen
            // stays open so the user can save again.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                StyleableToast.Builder(this@SetupClassActivity)
                    .text(getString(R.string.dont_leave))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .length(Toast.LENGTH_LONG)
                    .show()
            }
        })
    }

    private fun updateLesson(){

        // Builds the same per-student fields as startLessonFirstTime; only the endpoint differs,
        // with no start time.
        val map = linkedMapOf<String, String>()

        lesson.students.forEach {
            map["students[${lesson.students.indexOf(it)}][idStudent]"] = it.idStudent.toString()

            if(it.status == "other"){
                it.status = "late"
            }else{
                it.reason = ""
            }

            map["students[${lesson.students.indexOf(it)}][status]"] = it.status
            map["students[${lesson.students.indexOf(it)}][reason]"] = it.reason
            map["students[${lesson.students.indexOf(it)}][idAttendanceSymbol]"] = it.attendanceStatusSymbol.idAttendanceSymbol.toString()

        }

        buildApiClient(this)!!.postUpdateLesson(lesson.idSubjectTimetable, map).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful){

                    StyleableToast.Builder(this@SetupClassActivity)
                        .text(getString(R.string.attendance_updated))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.green))
                        .show()

                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    StyleableToast.Builder(this@SetupClassActivity)
                        .text(getString(R.string.dont_leave))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .length(Toast.LENGTH_LONG)
                        .show()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                StyleableToast.Builder(this@SetupClassActivity)
                    .text(getString(R.string.dont_leave))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .length(Toast.LENGTH_LONG)
                    .show()
            }
        })
    }

    /**
     * All four flags follow enabled together, so a disabled button also stops receiving clicks and
     * focus; the tint colours the button's existing background.
     */
    private fun setupBottom(textView: TextView, title: String, color: Int, enabled: Boolean) {
        textView.text = title
        textView.background.setTint(color)
        textView.isFocusable = enabled
        textView.isEnabled = enabled
        textView.isClickable = enabled
        textView.isActivated = enabled
    }

    // Foreground dispatch without filters delivers every tag as ACTION_TAG_DISCOVERED.
    private fun processIntent(checkIntent: Intent) {
        if (
            isNfc &&
            (checkIntent.action == NfcAdapter.ACTION_NDEF_DISCOVERED ||
                checkIntent.action == NfcAdapter.ACTION_TAG_DISCOVERED)
        ) {
            // get the read message from intent
            val nfcMessages = checkIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            if (nfcMessages == null || nfcMessages.isEmpty()) return

            // Only the first record of the first NDEF message is read; anything after it on the
            // tag is ignored.
            val nfcMessage = nfcMessages[0] as NdefMessage

            if (nfcMessage.records == null || nfcMessage.records.isEmpty()) return
            val record = nfcMessage.records[0]
            val recordPayload = record.payload
            // Decodes the whole payload, header included, with the platform default charset.
            val text = String(recordPayload)

            // skip the text record header (status byte and language code)
            val nfc: String = text.substring(1 + (recordPayload[0].toInt() and 0x3F), text.length)

            changeStatusChild(nfc)
        }
    }

    /**
     * Seconds since the epoch; 0 means no tag has been read on this screen yet.
     */
    private var lastSyncTime : Long = 0
    private var lastSyncStudent = ""

    private fun changeStatusChild(nfc: String) {
        // A repeated read of the same tag is dropped here with no sound and no toast.
        if(lessThanOneMinute(nfc)) {
            var isSuccess = false

            for (student in lesson.students) {
                // Every student whose nfc equals the tag text is marked present, so a tag shared
                // by two students marks both.
                if (student.nfc == nfc) {
                    playSoundCorrect()
                    student.status = "present"
                    // A new Symbol copied from symbols[0] is assigned, so later edits to one
                    // student's symbol do not change the shared list entry.
                    student.attendanceStatusSymbol = Symbol(symbols[0].idAttendanceSymbol, symbols[0].idAttendanceSymbolGroup, symbols[0].symbol, symbols[0].status)
                    isSuccess = true

                    StyleableToast.Builder(this)
                        .text(student.name + " " + getString(R.string.is_present))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Green))
                        .length(Toast.LENGTH_SHORT)
                        .show()
                }
            }

            if (!isSuccess) {
                playSoundWrong()

                StyleableToast.Builder(this)
                    .text(getString(R.string.not_belong_class))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .length(Toast.LENGTH_SHORT)
                    .show()
            }

            // A new adapter is set even when no student matched, so the list always shows the
            // current state of lesson.students.
            val adapter = StudentAdapter(lesson.students, lesson.started, symbols)
            adapter.setChangeChildStateClickListener(this)
            rcChildsSetupClass.adapter = adapter
        }
    }

    /**
     * The body is empty, so callbacks from the adapter cause no action in this screen.
     */
    override fun onStateChildListener(position: Int, childState: String) {

    }

    override fun onResume() {
        super.onResume()

        if (isNfc && isNfcSupported && lesson.started) {
            // Foreground dispatch only works while the activity is resumed, so it is turned on
            // here and off in onPause. Passing null filters sends every tag to this screen.
            nfcAdapter?.enableForegroundDispatch(this, nfcPendingIntent, null, null)
        }

    }

    override fun onPause() {
        super.onPause()

        // Turns dispatch off even when the lesson was never started.
        if (isNfc && isNfcSupported) {
            nfcAdapter?.disableForegroundDispatch(this)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // With SINGLE_TOP, tags scanned while this screen is in front arrive here, not in
        // onCreate.
        if (intent != null) processIntent(intent)

    }

    private fun playSoundCorrect(){
        // Each sound gets its own MediaPlayer, released when playback finishes, so quick repeated
        // scans do not share one player.
        val mp: MediaPlayer = MediaPlayer.create(this, R.raw.sound_success)
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }

    private fun playSoundWrong(){
        val mp: MediaPlayer = MediaPlayer.create(this, R.raw.sound_error)
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }

    // returns false when the same tag is read again consecutively
    private fun lessThanOneMinute(student: String) : Boolean {
        // Uses whole seconds, to match the 60-second comparison below.
        val timestamp = System.currentTimeMillis() / 1000

        // The very first read is always accepted and recorded.
        if (lastSyncTime == 0L) {
            lastSyncTime = timestamp
            lastSyncStudent = student
        } else {
            // A repeat of the last tag after more than 60 seconds still returns false and only
            // updates the stored time. lastSyncTime is otherwise written only on the first read.
            if (timestamp - lastSyncTime > 60 && lastSyncStudent == student) {
                lastSyncStudent = student
                lastSyncTime = timestamp
                return false
            }
            if (lastSyncStudent == student) {
                return false
            }
            // A different tag is accepted and becomes the last tag. For example, reading A, A, B,
            // A gives true, false, true, true.
            lastSyncStudent = student
        }

        return true
    }

}
