/*
 * Runs one school-run chat room screen. It loads message history page by page over a REST client
 * and keeps a socket.io connection for live messages, typing status and joining or leaving the
 * room, showing everything newest-first in a reversed list backed by allHistory. onCreate reads
 * the Room, and optionally a SimpleDataRun, from the intent, wires the clicks, builds the list,
 * enqueues the first history page and only then opens the socket; onDestroy undoes the socket
 * work. Attachments go from a gallery, camera or document result through uploadAttach to a
 * multipart upload, whose response is emitted as a chat message. A dialog path lets the user send
 * a request to another parent or open a private chat that replaces this screen.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.chat.model.FileUpload
import com.obvaria.sbt_integration.ui.chat.model.Message
import com.obvaria.sbt_integration.ui.chat.model.Room
import com.obvaria.sbt_integration.ui.schoolrun.model.SimpleDataRun
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.copyInputStreamToFile
import com.obvaria.sbt_integration.utils.receiveNotification
import com.obvaria.sbt_integration.utils.savebitmap
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import es.alesagal.recycleradapter.RecyclerAdapter
import kotlinx.android.synthetic.main.activity_chat_school_run.*
import java.io.File
import java.io.IOException
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatSchoolRunActivity: AppCompatActivity(){
    // para utilizar socket
    private val EVENT_SEND_MESSAGE = "createMessage"
    /**
     * Socket event names. createMessage, join and leave are only emitted, newMessage is only
     * listened to, and isTyping is both emitted and listened to.
     */
    private val RECEIVE_MESSAGE = "newMessage"
    private val EVENT_JOIN = "join"
    private val EVENT_LEAVE = "leave"
    private val EVENT_TYPING = "isTyping"

    /**
     * Read by updateLabelTypingInGroup, where its size picks the wording of the typing label.
     */
    var namesOfTypings = arrayListOf<String>()

    // Each chat screen keeps its own socket: a private chat opened from a group starts before the
    // group screen is destroyed, and that onDestroy must disconnect the group's socket, not the new one.
    private lateinit var mSocket: Socket

    /**
     * Set once in configList; every local change to allHistory is pushed to it again with
     * setData(allHistory).
     */
    internal lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    lateinit var room: Room
    /**
     * Messages in display order: index 0 is the newest and sits at the bottom of the reversed
     * list. History pages are appended at the end, and messages sent from here are inserted at 0.
     */
    var allHistory = arrayListOf<Message>()
    /**
     * Stays false until the first history request finishes, successfully or not; sendMessage
     * refuses to send before then.
     */
    var isFirstDownloaded = false

    val formatPrettyMinutes = SimpleDateFormat("HH:mm")
    /**
     * Timestamp format given to locally created Message objects.
     */
    val formatBD = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    // Key SELECT PHOTO
    private val SELECTED_FILE = 0
    /**
     * Written by createImageFile just before the camera starts, and read back when the
     * REQUEST_CAMERA result arrives.
     */
    private var currentPhotoPath = ""
    /**
     * Request codes told apart in onActivityResult: SELECTED_FILE for the gallery, REQUEST_CAMERA
     * for a capture, REQUEST_DOCUMENT for a file pick.
     */
    private val REQUEST_CAMERA = 1
    private val REQUEST_DOCUMENT = 2

    /**
     * With RESULT_OK, this code makes onActivityResult reset paging and download history again
     * from page 0.
     */
    private val REQUEST_RELOAD_TITLE_AND_IMAGE = 6

    /**
     * True from the start of uploadAttach until either upload callback runs; while it is true,
     * back press only shows a toast.
     */
    var isUploading = false

    /**
     * Rebuilt each time the request dialog opens; they write the picked day into the calendars
     * below and into the dialog's date labels.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener

    /**
     * These calendars outlive the dialog, so a picker reopens on the last chosen day, and the end
     * picker takes its minimum from startDayCalendar.
     */
    var startDayCalendar: Calendar = Calendar.getInstance()
    var endDayCalendar: Calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_school_run)

        // The intent must carry a "room" extra; downloadHistory and every socket payload read from
        // this Room.
        room = intent.getSerializableExtra("room") as Room

        // Optional; showDialogRequest reads simpleDataRun, so it has to be present before a
        // request dialog is opened.
        if (intent.getSerializableExtra("simpleData") != null) {
            simpleDataRun = intent.getSerializableExtra("simpleData") as SimpleDataRun
        }

        // clicks and configList run before downloadHistory, so the adapter exists when the first
        // page arrives.
        clicks()

        configList()
        downloadHistory()

        lblTitleRoom.text = room?.name

        // With a photo, it is loaded circle-cropped; otherwise lblInit shows up to two initials on
        // a white-tinted background.
        if (!room?.photo.isNullOrEmpty()) {
            imgChat.visibility = View.VISIBLE
            lblInit.visibility = View.GONE
            Glide.with(this)
                .load(room?.photo).apply(RequestOptions.circleCropTransform())
                .into(imgChat)
        } else {
            imgChat.visibility = View.GONE

            lblInit.apply {
                var firstLetter = ""
                var secondLetter = ""
                room?.let {
                    // Initials: "Maple Street Run" gives "MS"; a single word "Rover" gives "RO";
                    // an empty name gives an empty label.
                    val words = it.name.split(" ").filter { w -> w.isNotEmpty() }
                    if (words.size > 1) {
                        firstLetter = words[0][0].toString().uppercase()
                        secondLetter = words[1][0].toString().uppercase()
                        text = "$firstLetter$secondLetter"
                    } else {
                        val word = words.firstOrNull().orEmpty()
                        firstLetter = word.take(1).uppercase()
                        secondLetter = word.drop(1).take(1).uppercase()
                        text = "$firstLetter$secondLetter"
                    }
                }
            }
            clPhoto.background.setTint(Color.WHITE)
        }

        // The socket is opened last, after the first history request has been enqueued.
        prepareSocket()
    }

    /**
     * The platform's default HTTPS hostname verifier, handed to the socket options.
     */
    val myHostnameVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    // platform trust managers: server certificates are checked against the system store
    val trustAllCerts: Array<TrustManager> =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(null as KeyStore?)
            trustManagers
        }

    /**
     * Builds a TLS context from the trust managers above, creates a fresh socket and registers the
     * listeners. The room is joined right away and joined again after every reconnect.
     */
    fun prepareSocket() {
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustAllCerts, null)

        val options = IO.Options()
        options.hostnameVerifier = myHostnameVerifier
        options.sslContext = sslContext
        // forceNew gives this screen its own connection instead of a shared, cached one.
        options.forceNew = true
        options.reconnection = true

        // The endpoint can be overridden through the URL_SOCKET_CHAT system property; otherwise
        // the built-in fallback is used.
        mSocket = IO.socket(System.getProperty("URL_SOCKET_CHAT", "https://ws.service.example:3002"), options)

        mSocket.connect()
        // The listener fields are registered by reference, and onDestroy passes the same
        // references to off().
        mSocket.on(RECEIVE_MESSAGE, onNewMessageReceive)
        mSocket.on(EVENT_TYPING, onTypingStatus)
        // On reconnect the same socket keeps its listeners, so only join is emitted again.
        mSocket.on("reconnect") {
            joinToRoom()
        }

        joinToRoom()
    }

    fun clicks() {
        imgBack.setOnClickListener {
            // RESULT_OK is set before finishing, just as in onBackPressed, so the caller sees the
            // same result either way.
            setResult(Activity.RESULT_OK)
            finish()
        }

        btnSend.setOnClickListener {
            sendMessage()
        }

        lblTitleRoom.setOnClickListener {
        }

        btnAttach.setOnClickListener {
            // Both camera and storage permission must already be granted to go straight to the
            // attach menu; otherwise Dexter asks first.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                showAttachDialog()
            } else {
                validatePermissions()
            }
        }

        txtMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The first keystroke after an idle period sends typing=true once; later
                // keystrokes only refresh the timestamp.
                dateTyping?.let {
                    dateTyping = Date()
                } ?: run {
                    dateTyping = Date()
                    sendTypingStatus(true)
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // Each edit schedules a check 3 s later that sends typing=false only if the last
                // keystroke is at least 2 s old. For keys at 0 s and 1.5 s, the check at 3 s sees
                // 1.5 s and does nothing, and the check at 4.5 s sees 3 s and stops typing.
                Handler().postDelayed({
                    dateTyping?.let {
                        val seconds = (Date().time - it.time) / 1000

                        if (seconds >= 2) {
                            dateTyping = null
                            sendTypingStatus(false)
                        }
                    }
                }, 3000)
            }

        })
    }

    override fun onBackPressed() {
        // Leaving is blocked while an upload is running, because its callbacks still touch this
        // screen's views.
        if (!isUploading) {
            setResult(Activity.RESULT_OK)
            finish()
        } else showFailToast(this, getString(R.string.uploading))
    }

    private fun configList() {
        // reverseLayout is true, so adapter position 0 (the newest message) is drawn at the
        // bottom, and scrolling up moves toward the end of the list, where older pages are
        // appended.
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, true)

        rcMessages.layoutManager = layoutManager

        mAdapter = ConfigListAdapter(this, allHistory, ViewHolderImpl::class.java)

        rcMessages.adapter = mAdapter

        rcMessages.addOnScrollListener(ConfigListScrollListener(layoutManager, this))
    }

    /**
     * Paging state shared by downloadHistory and the scroll listener; the reload branch of
     * onActivityResult resets all three together.
     */
    var isLastPage = false
    var isLoading = false
    var pageSelected = 0
    internal lateinit var simpleDataRun: SimpleDataRun

    /**
     * Base scroll listener that asks for the next page once the end of the list comes into view.
     * Subclasses supply the two flags and the loader.
     */
    abstract class PaginationScrollListener(var layoutManager: LinearLayoutManager) :
        RecyclerView.OnScrollListener() {

        abstract val isLastPage: Boolean
        abstract val isLoading: Boolean

        abstract fun loadMoreItems()

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

            super.onScrolled(recyclerView, dx, dy)

            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

            // Example: 20 items with 8 visible starting at position 12 gives 8 + 12 >= 20, so it
            // loads. Nothing is requested while a load is running, after an empty page, or when no
            // item is visible (position -1).
            if (!isLoading && !isLastPage) {
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                    && firstVisibleItemPosition >= 0
                ) {
                    loadMoreItems()
                }
            }
        }

    }

    /**
     * Join and leave use idRoom, while chat messages carry idRoomUser; leave also sends the user's
     * id.
     */
    private fun joinToRoom() {
        val jsonObject = JSONObject()
        jsonObject.put("room", room?.idRoom)
        mSocket.emit(EVENT_JOIN, jsonObject)
    }

    private fun leaveRoom() {
        val jsonObject = JSONObject()
        jsonObject.put("room", room?.idRoom)
        jsonObject.put("idUser", userLogged?.idUserapp)
        mSocket.emit(EVENT_LEAVE, jsonObject)
    }

    private fun sendMessage() {
        // Blocks sending until the first page has arrived, so the local echo is not mixed into an
        // empty, still-loading list.
        if (!isFirstDownloaded) {
            showFailToast(this, getString(R.string.loading_messages))
            return
        }

        val text = txtMessage.text.toString()

        // Only an empty field is ignored; whitespace-only text is still sent.
        if (text != "") {
            txtMessage.setText("")

            // A plain text message is type 1 with idFile -1 and an empty nameFile; attachments use
            // the same fields through sendAttach.
            val jsonObject = JSONObject()
            jsonObject.put("from", userLogged!!.name)
            jsonObject.put("text", text)
            jsonObject.put("type", 1)
            jsonObject.put("idFile", -1)
            jsonObject.put("idRoomUser", room?.idRoomUser)
            jsonObject.put("nameFile", "")
            jsonObject.put("idUser", userLogged!!.idUserapp)

            mSocket.emit(EVENT_SEND_MESSAGE, jsonObject)

            // Local echo shown at once without waiting for the server, stamped with the device
            // clock and the user's id.
            val tempMessages = Message(
                "",
                text,
                1,
                -1,
                formatBD.format(Date()),
                "",
                userLogged?.idUserapp!!
            )

            allHistory.add(0, tempMessages)

            mAdapter.setData(allHistory)
        }
    }

    /**
     * Same payload and local echo as sendMessage, but text carries the uploaded file's url and
     * type, idFile and nameFile come from the upload response.
     */
    private fun sendAttach(type: Int, id: Int, url: String, name: String) {
        val jsonObject = JSONObject()
        jsonObject.put("from", userLogged!!.name)
        jsonObject.put("text", url)
        jsonObject.put("type", type)
        jsonObject.put("idFile", id)
        jsonObject.put("idRoomUser", room?.idRoomUser)
        jsonObject.put("nameFile", name)
        jsonObject.put("idUser", userLogged!!.idUserapp)

        mSocket.emit(EVENT_SEND_MESSAGE, jsonObject)

        val tempMessages = Message(
            "",
            url,
            type,
            id,
            formatBD.format(Date()),
            name,
            userLogged?.idUserapp!!
        )

        allHistory.add(0, tempMessages)

        mAdapter.setData(allHistory)
    }

    /**
     * null means not typing; otherwise it holds the time of the last keystroke, for the delayed
     * check in afterTextChanged.
     */
    var dateTyping: Date? = null

    /**
     * Typing status is addressed by idRoom and carries the sender's display name.
     */
    private fun sendTypingStatus(isTyping: Boolean) {
        val jsonObject = JSONObject()
        jsonObject.put("from", userLogged!!.name)
        jsonObject.put("room", room?.idRoom)
        jsonObject.put("isTyping", isTyping)
        mSocket.emit(EVENT_TYPING, jsonObject)
    }

    /**
     * Socket callbacks are not on the main thread, so the raw args are handed to runnables run
     * through runOnUiThread, together with this activity.
     */
    private val onNewMessageReceive = Emitter.Listener { args ->
        runOnUiThread(NewMessageRunnable(args, this@ChatSchoolRunActivity))
    }

    private val onTypingStatus = Emitter.Listener { args ->
        runOnUiThread(TypingStatusRunnable(args, this@ChatSchoolRunActivity))
    }

    /**
     * Fetches page pageSelected for this room and appends it to allHistory. Both callbacks clear
     * isLoading and hide the progress bar, so the scroll listener can ask again.
     */
    fun downloadHistory() {
        prgBar.visibility = View.VISIBLE

        // The !! makes a null API client throw here, before any request is made.
        val apiService = buildApiClient(this)!!

        apiService.getHistory(room.idRoom, pageSelected).enqueue(object :
            Callback<ArrayList<Message>> {
            override fun onResponse(
                call: Call<ArrayList<Message>>,
                response: Response<ArrayList<Message>>
            ) {
                // Set even for a non-successful response, which unblocks sendMessage.
                isFirstDownloaded = true
                prgBar.visibility = View.INVISIBLE
                isLoading = false

                if (response.isSuccessful) {
                    if (response.body() != null) {
                        // An empty page means the oldest message is already shown.
                        isLastPage = response.body()!!.isEmpty()
                        // The page advances only for a successful response with a body, even an
                        // empty one; an empty page also sets isLastPage, so no further request
                        // follows.
                        pageSelected++
                        allHistory.addAll(response.body()!!)

                        mAdapter.setData(allHistory)
                    }
                }
            }

            // A failed request leaves pageSelected unchanged, so the next scroll retries the same
            // page.
            override fun onFailure(call: Call<ArrayList<Message>>, t: Throwable) {
                isLoading = false
                isFirstDownloaded = true
                prgBar.visibility = View.INVISIBLE
                showFailToast(
                    this@ChatSchoolRunActivity,
                    this@ChatSchoolRunActivity.resources.getString(R.string.connect_error)
                )
            }

        })
    }

    /**
     * Three or more typers give "3 " plus people_is_typing. Two give "A, B" plus are_typing, and
     * one gives "A" plus is_typing.
     */
    fun updateLabelTypingInGroup() {
        val string =
            when {
                namesOfTypings.size >= 3 -> String.format(
                    "%d %s",
                    namesOfTypings.size,
                    resources.getText(R.string.people_is_typing)
                )
                else -> {
                    var names = ""

                    for ((index, value) in namesOfTypings.withIndex()) {
                        names =
                            if (index == 0) String.format("%s", value)
                            else String.format("%s, %s", names, value)
                    }


                    if (namesOfTypings.size > 1) String.format(
                        "%s %s",
                        names,
                        resources.getText(R.string.are_typing)
                    )
                    else String.format("%s %s", names, resources.getText(R.string.is_typing))
                }
            }

        lblIsTyping.text = string

        // With no typers the label text ends up as just " is_typing", but the label is hidden.
        if (namesOfTypings.isNotEmpty()) {
            lblIsTyping.visibility = View.VISIBLE
        } else lblIsTyping.visibility = View.GONE
    }


    /**
     * Holds the views of every message variant in one item layout: own and other text, document
     * and image, plus event rows.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        // my texto
        val clMyText: ConstraintLayout = view.findViewById(R.id.clMyText)
        val lblMyText: TextView = view.findViewById(R.id.lblMyText)
        val lblMyCreated: TextView = view.findViewById(R.id.lblMyCreated)
        // other texto
        val clOtherText: ConstraintLayout = view.findViewById(R.id.clOtherText)
        val lblNamePersonText: TextView = view.findViewById(R.id.lblNamePersonText)
        val lblOtherText: TextView = view.findViewById(R.id.lblOtherText)
        val lblOtherCreated: TextView = view.findViewById(R.id.lblOtherCreated)
        // my document
        val clMyDocument: ConstraintLayout = view.findViewById(R.id.clMyDocument)
        val lblMyDocument: TextView = view.findViewById(R.id.lblMyDocument)
        val lblMyCreatedDocument: TextView = view.findViewById(R.id.lblMyCreatedDocument)
        // other document
        val clOtherDocument: ConstraintLayout = view.findViewById(R.id.clOtherDocument)
        val lblNamePersonDocument: TextView = view.findViewById(R.id.lblNamePersonDocument)
        val lblOtherDocument: TextView = view.findViewById(R.id.lblOtherDocument)
        val lblOtherCreatedDocument: TextView = view.findViewById(R.id.lblOtherCreatedDocument)
        // my image
        val clMyImage: ConstraintLayout = view.findViewById(R.id.clMyImage)
        val imgMyImage: ImageView = view.findViewById(R.id.imgMyImage)
        val lblMyCreatedImage: TextView = view.findViewById(R.id.lblMyCreatedImage)
        // other image
        val clOtherImage: ConstraintLayout = view.findViewById(R.id.clOtherImage)
        val lblNamePersonImage: TextView = view.findViewById(R.id.lblNamePersonImage)
        val imgOtherImage: ImageView = view.findViewById(R.id.imgOtherImage)
        val lblOtherCreatedImage: TextView = view.findViewById(R.id.lblOtherCreatedImage)
        // events
        val clEvents: ConstraintLayout = view.findViewById(R.id.clEvents)
        val lblTextEvent: TextView = view.findViewById(R.id.lblTextEvent)
    }

    /**
     * Item 0 opens the request dialog and item 1 opens a private chat with the same parent id.
     */
    internal fun showChatOrRequest(idParent: Int) {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.select_action))
        dialog.setItems(arrayOf(getString(R.string.send_a_request), getString(R.string.open_private_chat))) { _, which ->
            when (which) {
                0 -> showDialogRequest(idParent)
                1 -> openPrivateChat(idParent)
            }
        }.show()
    }

    /**
     * Builds the request dialog: date pickers, spinners for class, stop and travel direction, and
     * weekday checkboxes. Spinner listeners write into Ref holders that the Apply listener reads
     * when pressed.
     */
    private fun showDialogRequest(idParent: Int) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_send_request)

        // rescatando widgets
        val imgClose = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.imgClose) as ImageView
        val lblTitleClass = dialog.findViewById(R.id.textView44) as TextView
        val cbxClass = dialog.findViewById(R.id.spnClass) as Spinner
        val imgSpnClass = dialog.findViewById(R.id.imgSpnClass) as ImageView
        val lblTitleStop = dialog.findViewById(R.id.textView45) as TextView
        val cbxStop = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.spnStop) as Spinner
        val imgSpnStop = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.imgSpnStop) as ImageView
        val cbxTypeTravel = dialog.findViewById(R.id.spnTypeTravel) as Spinner
        val cbxStartDate = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.spnStartDateChangeRouteSbt) as TextView
        val cbxEndDate = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.spnEndDateChangeRouteSbt) as TextView
        // DAYS LECTIVE
        val chkMonday = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.chkMondayChangeRouteSbt) as CheckBox
        val chkTuesday = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.chkTuesdayChangeRouteSbt) as CheckBox
        val chkWednesday = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.chkWednesdayChangeRouteSbt) as CheckBox
        val chkThursday = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.chkThursdayChangeRouteSbt) as CheckBox
        val chkFriday = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.chkFridayChangeRouteSbt) as CheckBox
        val chkSaturday = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.chkSaturdayChangeRouteSbt) as CheckBox
        val chkSunday = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.chkSundayChangeRouteSbt) as CheckBox
        // APPLY
        val btnApply = dialog.findViewById(com.obvaria.sbt_integration.hurst.R.id.btnApply) as Button

        // holders updated by the spinner listeners
        val idChild = Ref.IntRef()
        val idStop = Ref.IntRef()
        val typeTravel = Ref.ObjectRef<String>()
        // Preset to "inbound" so a value exists before the travel-type spinner reports a
        // selection.
        typeTravel.element = "inbound"

        // The class spinner and its title are only made visible for the USER permission type;
        // other users send their own id as the child (see onDialogConfirm).
        if (userLogged?.permission == UserTypes.USER.type) {
            lblTitleClass.visibility = View.VISIBLE
            cbxClass.visibility = View.VISIBLE
            imgSpnClass.visibility = View.VISIBLE
        }

        // events
        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
        val simpleDateFormat2 = SimpleDateFormat("yyyy-MM-dd")

        startDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            startDayCalendar[Calendar.YEAR] = year
            startDayCalendar[Calendar.MONTH] = monthOfYear
            startDayCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
            cbxStartDate.text = simpleDateFormat.format(startDayCalendar.time)
        }

        endDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            endDayCalendar[Calendar.YEAR] = year
            endDayCalendar[Calendar.MONTH] = monthOfYear
            endDayCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
            cbxEndDate.text = simpleDateFormat.format(endDayCalendar.time)
        }

        cbxStartDate.setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this,
                R.style.AppThemeDatePicker,
                startDate,
                startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH),
                startDayCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // The start picker cannot go before the current moment, whatever was picked before.
            datePickerDialog.datePicker.minDate = System.currentTimeMillis()
            datePickerDialog.show()
        }

        cbxEndDate.setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this,
                R.style.AppThemeDatePicker,
                endDate,
                endDayCalendar.get(Calendar.YEAR),
                endDayCalendar.get(Calendar.MONTH),
                endDayCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // The end date cannot be earlier than the currently chosen start day.
            datePickerDialog.datePicker.minDate = startDayCalendar.timeInMillis
            datePickerDialog.show()
        }

        // llenado de los SPINNERS
        // CLASSES
        val listChild = ArrayList<String>()
        // Spinner entries follow the order of simpleDataRun.children, and the !! fails if that
        // list is null.
        for (child in simpleDataRun?.children!!) {
            listChild.add(child.name)
        }

        val adapterChild = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, listChild)
        adapterChild.setDropDownViewResource(R.layout.item_spinner)

        cbxClass.onItemSelectedListener = ChildItemSelectedListener(idChild, this)
        cbxClass.adapter = adapterChild

        // STOPS
        val listStops = ArrayList<String>()
        // Stop names come from simpleDataRun.stops in their given order, and the !! fails if that
        // list is null.
        for (stops in simpleDataRun?.stops!!) {
            listStops.add(stops.name)
        }

        val adapterStop = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, listStops)
        adapterStop.setDropDownViewResource(R.layout.item_spinner)

        cbxStop.onItemSelectedListener = StopItemSelectedListener(idStop, this)
        cbxStop.adapter = adapterStop

        // type of travel
        val listTypesTravels = ArrayList<String>()

        // Two fixed entries in the order inbound, then outbound.
        listTypesTravels.add(getString(R.string.inbound_low))
        listTypesTravels.add(getString(R.string.outbound_low))

        val adapterTypeTravels = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, listTypesTravels)
        adapterTypeTravels.setDropDownViewResource(R.layout.item_spinner)

        cbxTypeTravel.onItemSelectedListener = TravelTypeSelectedListener(typeTravel, lblTitleStop, cbxStop, imgSpnStop)
        cbxTypeTravel.adapter = adapterTypeTravels

        // All dialog views, both date formats and the Ref holders go to the click listener, which
        // hands them to onDialogConfirm.
        btnApply.setOnClickListener(DialogConfirmClickListener(chkMonday, chkTuesday, chkWednesday, chkThursday, chkFriday, chkSaturday,
            chkSunday, cbxStartDate, this, simpleDateFormat2, simpleDateFormat, cbxEndDate, idStop, idParent, typeTravel, idChild, dialog))

        dialog.show()
        // Sized after show(): full width, height fitting the content, with a transparent window
        // background.
        val window = dialog.window
        val lp = window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = lp
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    companion object {
        /**
         * The Apply click of the request dialog, reached through DialogConfirmClickListener with the
         * dialog's views and the holders its spinners update.
         */
        fun onDialogConfirm(
            chkMonday: CheckBox, chkTuesday: CheckBox, chkWednesday: CheckBox, chkThursday: CheckBox,
            chkFriday: CheckBox, chkSaturday: CheckBox, chkSunday: CheckBox, cbxStartDate: TextView,
            activity: ChatSchoolRunActivity, simpleDateFormat2: SimpleDateFormat, simpleDateFormat: SimpleDateFormat,
            cbxEndDate: TextView, idStop: Ref.IntRef, idParent: Int, typeTravel: Ref.ObjectRef<*>, idChild: Ref.IntRef,
            dialog: Dialog, view: View
        ) {
            // Checked days are joined with commas in fixed Monday-to-Sunday order: Monday and
            // Wednesday give "monday,wednesday", and none gives "".
            var daysLective = ""

            if (chkMonday.isChecked) {
                daysLective = if (daysLective.isEmpty()) "monday" else "$daysLective,monday"
            }
            if (chkTuesday.isChecked) {
                daysLective = if (daysLective.isEmpty()) "tuesday" else "$daysLective,tuesday"
            }
            if (chkWednesday.isChecked) {
                daysLective = if (daysLective.isEmpty()) "wednesday" else "$daysLective,wednesday"
            }
            if (chkThursday.isChecked) {
                daysLective = if (daysLective.isEmpty()) "thursday" else "$daysLective,thursday"
            }
            if (chkFriday.isChecked) {
                daysLective = if (daysLective.isEmpty()) "friday" else "$daysLective,friday"
            }
            if (chkSaturday.isChecked) {
                daysLective = if (daysLective.isEmpty()) "saturday" else "$daysLective,saturday"
            }
            if (chkSunday.isChecked) {
                daysLective = if (daysLective.isEmpty()) "sunday" else "$daysLective,sunday"
            }

            // If the label still reads the today string, the current date is used; otherwise the
            // dd/MM/yyyy label is parsed and sent as yyyy-MM-dd.
            var startDate = if (cbxStartDate.text.toString() == activity.getString(R.string.today))
                simpleDateFormat2.format(Date())
            else
                simpleDateFormat2.format(simpleDateFormat.parse(cbxStartDate.text.toString())!!)

            // An end label still reading the optional string is sent as an empty end date.
            var endDate = if (cbxEndDate.text.toString() == activity.getString(R.string.optional))
                ""
            else
                simpleDateFormat2.format(simpleDateFormat.parse(cbxEndDate.text.toString())!!)

            // For any permission other than USER, the logged-in user's own id replaces the
            // spinner's child id.
            if (userLogged?.permission != UserTypes.USER.type) {
                idChild.element = userLogged?.idUserapp!!
            }

            // The request is sent only when at least one day is checked; otherwise a pink toast
            // asks for a day. The dialog stays open in both cases here, and SendRequestCallback
            // receives it.
            if (daysLective.isNotEmpty()) {
                val apiSend = buildApiClient(activity)
                val call = apiSend?.postSendRequest(
                    idChild.element,
                    idParent,
                    startDate,
                    endDate,
                    daysLective,
                    typeTravel.element as String,
                    idStop.element
                )
                call?.enqueue(SendRequestCallback(activity, dialog))

            } else {
                StyleableToast.Builder(activity)
                    .text(activity.getString(R.string.select_day_least))
                    .textColor(Color.WHITE)
                    .backgroundColor(activity.resources.getColor(R.color.Pink))
                    .show()
            }
        }
    }

    // abrir chat privado
    private fun openPrivateChat(idParent: Int) {
        // Asks the server for a private chat room with this parent.
        prgBar.visibility = View.VISIBLE

        val apiService = buildApiClient(this)
        apiService?.postCreateChat(idParent)?.enqueue(object: Callback<Room> {
            override fun onResponse(call: Call<Room>, response: Response<Room>) {
                prgBar.visibility = View.GONE

                // On success, a new chat screen is started with the returned Room and no
                // simpleData extra, and this one finishes. A non-successful response only hides
                // the progress bar.
                if (response.isSuccessful) {
                    // se puede abrir el chat
                    val intent = Intent(this@ChatSchoolRunActivity, ChatSchoolRunActivity::class.java)
                    intent.putExtra("room", response.body())
                    startActivity(intent)
                    finish()
                }
            }

            override fun onFailure(call: Call<Room>, t: Throwable) {
                showFailToast(this@ChatSchoolRunActivity, getString(R.string.connect_error))
                prgBar.visibility = View.GONE
            }
        })
    }

    private fun validatePermissions() {
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    // The decision is made by checking both permissions again rather than by
                    // reading the report; only if both are granted does the attach menu open.
                    if (ContextCompat.checkSelfPermission(
                            this@ChatSchoolRunActivity,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            this@ChatSchoolRunActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {

                        showAttachDialog()
                    } else {
                        showFailToast(
                            this@ChatSchoolRunActivity,
                            getString(R.string.should_permissions)
                        )
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // Continues the request without showing any rationale of its own.
                    token?.continuePermissionRequest()
                }

            }).check()
    }

    /**
     * Item 0 is the gallery, item 1 the camera and item 2 a document pick.
     */
    private fun showAttachDialog() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.select_action))
        dialog.setItems(
            arrayOf(
                getString(R.string.select_photo_gallery),
                getString(R.string.capture_photo),
                getString(R.string.select_file)
            )
        ) { _, which ->
            when (which) {
                0 -> {
                    openGallery()
                }
                1 -> {
                    openCamera()
                }
                2 -> {
                    openPickDocument()
                }
            }
        }.show()
    }

    private fun openPickDocument() {
        val siginIntent = Intent().setType("application/*").setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(
            Intent.createChooser(siginIntent, getString(R.string.select_file)),
            REQUEST_DOCUMENT
        )
    }

    private fun openGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(
                intent,
                getString(R.string.select_an_image)
            ), SELECTED_FILE
        )
    }

    private fun openCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Nothing happens when no camera app can handle the intent or when the image file cannot
        // be created.
        takePictureIntent.resolveActivity(packageManager)?.also {
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                null
            }

            photoFile?.also {
                // The authority packageName.fileprovider must match a FileProvider declared in the
                // manifest; the camera writes the photo through this URI.
                val photoURI: Uri = FileProvider.getUriForFile(
                    this,
                    "${application.packageName}.fileprovider",
                    it
                )

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_CAMERA)
            }
        }
    }

    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            // keep the path for the camera result
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Returns the provider's display name for content URIs, falling back to the last path segment.
     */
    fun getFileName(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Only the first row of the query is read.
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            }
        }
        if (result == null) {
            // fall back to the last segment of the path
            result = uri.path
            // Example: path "/docs/a/report.pdf" gives "report.pdf"; with no '/', lastIndexOf
            // returns -1 and the whole path is kept; a null path stays null.
            val cut = result?.lastIndexOf('/')
            if (cut != -1) {
                result = result?.substring(cut!! + 1)
            }
        }
        return result
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) -> {
                // The camera has written into the file made by createImageFile, so its saved path
                // is uploaded as an image.
                val fileBitmap = File(currentPhotoPath)
                uploadAttach(fileBitmap, true)
            }

            (requestCode == SELECTED_FILE && resultCode == Activity.RESULT_OK && data != null) -> {
                try {
                    // The picked image is decoded into a bitmap, written to a file with savebitmap
                    // and uploaded as an image; an IOException is only printed.
                    val bitmap: Bitmap =
                        MediaStore.Images.Media.getBitmap(
                            applicationContext.contentResolver,
                            data.data
                        )

                    // grabar
                    val newFile = bitmap.savebitmap()
                    uploadAttach(newFile, true)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            (requestCode == REQUEST_DOCUMENT && resultCode == Activity.RESULT_OK && data != null) -> {
                // The picked document is copied into external storage under its display name, then
                // uploaded as a non-image file.
                val uri = data.data!!

                val fileName = getFileName(uri)

                val baseDir = Environment.getExternalStorageDirectory()
                // Only the last name component is kept, so a name such as "../x.pdf" becomes
                // "x.pdf".
                val file = File(baseDir, File(fileName).name)
                // The copy goes ahead only if the canonical parent is the base directory itself;
                // otherwise the result is dropped without copying or uploading.
                if (file.canonicalFile.parentFile != baseDir.canonicalFile) {
                    return
                }
                val inputStream = contentResolver.openInputStream(uri)!!
                file.copyInputStreamToFile(inputStream)
                uploadAttach(file, false)
            }
            (requestCode == REQUEST_RELOAD_TITLE_AND_IMAGE && resultCode == Activity.RESULT_OK) -> {
                // Clears the list and every paging flag before downloading, so the reload starts
                // again from page 0.
                updateTitleAndPhoto()
                allHistory.clear()
                isLastPage = false
                isLoading = false
                pageSelected = 0
                downloadHistory()
            }
        }
    }

    internal fun updateTitleAndPhoto() {
    }

    fun uploadAttach(file: File, isImage: Boolean) {
        val mimeType = if (isImage) "image/*" else "application/*"
        val typeSelected = if (isImage) 3 else 2

        prgBar.visibility = View.VISIBLE

        // Back, attach and send stay disabled and isUploading stays true until one of the two
        // callbacks restores them.
        imgBack.isEnabled = false
        btnAttach.isEnabled = false
        btnSend.isEnabled = false

        isUploading = true

        val inputFile = RequestBody.create(MediaType.parse(mimeType), file)
        // A single multipart field named "file", carrying the local file name.
        val filePart = MultipartBody.Part.createFormData("file", file.name, inputFile)

        val ioService = buildApiClient(this@ChatSchoolRunActivity)!!

        ioService.uploadFile(filePart).enqueue(object : Callback<FileUpload?> {
            override fun onFailure(call: Call<FileUpload?>, t: Throwable) {
                prgBar.visibility = View.GONE

                imgBack.isEnabled = true
                btnAttach.isEnabled = true
                btnSend.isEnabled = true

                isUploading = false

                showFailToast(
                    this@ChatSchoolRunActivity,
                    getString(R.string.connect_error)
                )
            }

            override fun onResponse(call: Call<FileUpload?>, response: Response<FileUpload?>) {
                prgBar.visibility = View.GONE

                imgBack.isEnabled = true
                btnAttach.isEnabled = true
                btnSend.isEnabled = true

                isUploading = false

                // Only a successful response with a body becomes a chat message; any other
                // response just restores the controls with no toast.
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        sendAttach(
                            typeSelected,
                            body.idFile,
                            body.url,
                            body.name
                        )
                    }
                }
            }

        })
    }

    /**
     * Records whether onResume has flipped the shared receiveNotification flag, so each flip is
     * undone exactly once.
     */
    private var notificationToggled = false

    override fun onStop() {
        if (notificationToggled) {
            // Flips receiveNotification back when the screen stops, undoing the flip made in
            // onResume.
            receiveNotification = !receiveNotification
            notificationToggled = false
        }
        super.onStop()
    }

    override fun onResume() {
        if (!notificationToggled) {
            // Flips the shared flag once per visible period; the notificationToggled check keeps a
            // second onResume without onStop from flipping it again.
            receiveNotification = !receiveNotification
            notificationToggled = true
        }
        super.onResume()
    }

    override fun onDestroy() {
        // Typing=false and leave are emitted before disconnecting, while the socket can still
        // send. The listeners are removed by the same references that prepareSocket registered.
        sendTypingStatus(false)
        mSocket.off(RECEIVE_MESSAGE, onNewMessageReceive)
        mSocket.off(EVENT_TYPING, onTypingStatus)
        leaveRoom()
        mSocket.disconnect()
        super.onDestroy()
    }

}
