/*
 * Shows one note passed in through the intent and lets the viewer answer, sign or hide it,
 * depending on the logged-in user's permission. onCreate runs loadNoteData first: it reads the
 * note, sets which views show for the permission and note type, and prepares the shared noteToSend
 * answers. clicks then wires the buttons. The signature dialog stores a bitmap in signBitmap and
 * makes imgSign visible, and the send handler takes that visibility as proof of signing. Sending
 * posts either the chosen answers with an optional signature file or a hide request, and a
 * "wh_201" code broadcasts ON_NOTE_READED and closes the screen through the overridden finish,
 * which sets RESULT_OK.
 */
package com.obvaria.sbt_integration.ui.notes

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.DiscoverUIPlugin
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.ApiResponse
import com.obvaria.sbt_integration.model.EventModel
import com.obvaria.sbt_integration.ui.notes.adapter.OptionsNoteAdapter
import com.obvaria.sbt_integration.ui.notes.model.NoteAnswer
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.obvaria.sbt_integration.utils.NoteType
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.changeParamsView
import com.obvaria.sbt_integration.utils.noteToSend
import com.obvaria.sbt_integration.utils.savebitmap
import com.obvaria.sbt_integration.utils.userLogged
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.gson.GsonBuilder
import com.muddzdev.styleabletoastlibrary.StyleableToast
import java.text.SimpleDateFormat
import java.util.ArrayList
import jp.wasabeef.blurry.Blurry
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DetailsNoteActivity : AppCompatActivity() {

    /**
     * Filled from the intent extra in loadNoteData; the click handlers read it, so it must be set
     * before any of them runs.
     */
    private lateinit var note: NoteModel
    /**
     * Intent extra key that the note is read from; the caller has to put a NoteModel under this
     * same key.
     */
    private val EXTRA_NOTE = "EXTRA_NOTE"
    /**
     * Set only by the signature dialog's send button, and read when an answer is sent for a note
     * with needsSign equal to 1.
     */
    private lateinit var signBitmap: Bitmap

    /**
     * Multipart "sign" part built from the saved signature; it stays null unless a signature file
     * has been attached, and it is passed to postAnswerNote either way.
     */
    var fileToUpload1: MultipartBody.Part? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_note)
        // loadNoteData must run before clicks because the handlers use the lateinit note, and it
        // decides which buttons are still visible to click.
        loadNoteData()
        clicks()
    }

    private fun loadNoteData() {
        // The unchecked cast throws if the extra is missing or is not a NoteModel, so the screen
        // cannot open without one.
        note = intent.getSerializableExtra(EXTRA_NOTE) as NoteModel

        // The first matching permission wins; any permission outside these four keeps the layout's
        // default labels and buttons.
        when {
            userLogged?.permission == UserTypes.USER.type -> {
                if (note.needsSign == 1) {
                    findViewById<TextView>(R.id.lblSign).visibility = View.VISIBLE
                }
                // When the shared noteToSend is not yet marked read, its answers are reset to an
                // empty reason and one false per option. For example, three options give [false,
                // false, false], which the send handler later indexes by option position.
                if (!noteToSend!!.read!!) {
                    val listBoolean = ArrayList<Boolean>()
                    (0 until note.options.size).forEach {
                        listBoolean.add(false)
                    }
                    noteToSend!!.answers = NoteAnswer("", listBoolean)
                }
            }
            userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type -> {
                if (note.needsSign == 1) {
                    findViewById<TextView>(R.id.lblSign).visibility = View.VISIBLE
                }
                if (!noteToSend!!.read!!) {
                    val listBoolean = ArrayList<Boolean>()
                    (0 until note.options.size).forEach {
                        listBoolean.add(false)
                    }
                    noteToSend!!.answers = NoteAnswer("", listBoolean)
                }
            }
            // These roles get a "delete" label on the send button, which the send handler turns
            // into a hide request, and they lose the discard button.
            userLogged?.permission == UserTypes.TEACHER.type -> {
                findViewById<TextView>(R.id.btnSendNoteResponse).text =
                    getString(R.string.delete)
                findViewById<TextView>(R.id.btnDiscardNoteResponse).visibility = View.GONE
            }
            userLogged?.permission == UserTypes.CORPORATE.type -> {
                findViewById<TextView>(R.id.btnSendNoteResponse).text =
                    getString(R.string.delete)
                findViewById<TextView>(R.id.btnDiscardNoteResponse).visibility = View.GONE
            }
        }

        // The note type picks which inputs appear: plain choice types and TRIP hide the reason
        // field, the reason types keep it, and INFO shows neither options nor reason.
        when (note.type) {
            NoteType.MULTIPLE.type -> {
                findViewById<EditText>(R.id.txtNoteDetailsReason).visibility = View.GONE
                setupOptionList()
            }
            NoteType.SINGLE.type -> {
                findViewById<EditText>(R.id.txtNoteDetailsReason).visibility = View.GONE
                setupOptionList()
            }
            NoteType.MULTIPLE_REASON.type -> {
                setupOptionList()
                // The reason field is pre-filled only when the note already carries answers;
                // otherwise it starts empty and editable.
                if (note.answers != null) {
                    findViewById<EditText>(R.id.txtNoteDetailsReason).setText(note.answers!!.reason)
                }
            }
            NoteType.SINGLE_REASON.type -> {
                setupOptionList()
                if (note.answers != null) {
                    findViewById<EditText>(R.id.txtNoteDetailsReason).setText(note.answers!!.reason)
                }
            }
            // For info notes the discard button always hides, and the send button is hidden for
            // every permission not equal to "teacher".
            NoteType.INFO.type -> {
                findViewById<RecyclerView>(R.id.rcNoteOptions).visibility = View.GONE
                findViewById<EditText>(R.id.txtNoteDetailsReason).visibility = View.GONE
                if (userLogged!!.permission == "teacher") {
                    if (userLogged?.permission != UserTypes.CORPORATE.type) {
                        findViewById<TextView>(R.id.btnSendNoteResponse).visibility = View.GONE
                    }
                } else {
                    findViewById<TextView>(R.id.btnSendNoteResponse).visibility = View.GONE
                }
                findViewById<TextView>(R.id.btnDiscardNoteResponse).visibility = View.GONE
            }
            NoteType.TRIP.type -> {
                findViewById<EditText>(R.id.txtNoteDetailsReason).visibility = View.GONE
                setupOptionList()
            }
        }

        // This runs after the type branch, so an answered note always ends with both buttons
        // hidden and the reason locked, overriding the "delete" setup above.
        if (note.answers != null) {
            findViewById<EditText>(R.id.txtNoteDetailsReason).isEnabled = false
            findViewById<TextView>(R.id.btnSendNoteResponse).visibility = View.GONE
            findViewById<TextView>(R.id.btnDiscardNoteResponse).visibility = View.GONE
        }

        findViewById<TextView>(R.id.lblNoteDetailsTittle).text = note.title
        findViewById<TextView>(R.id.lblNoteDetailsSubtitle).text = note.subtitle
        findViewById<TextView>(R.id.lblNoteDetailsDescription).text = note.content
        // Dates arrive as "yyyy-MM-dd HH:mm:ss" and are split into a "dd-MM-yyyy" date and an
        // "HH:mm" time. parse throws ParseException on any other format; a null or empty date
        // skips parsing and hides both labels instead.
        val formatter = SimpleDateFormat("dd-MM-yyyy")
        val formatterHour = SimpleDateFormat("HH:mm")
        val formatterIn = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        if (!note.date.isNullOrEmpty()) {
            findViewById<TextView>(R.id.lblNoteDetailsDate).text =
                formatter.format(formatterIn.parse(note.date))
            findViewById<TextView>(R.id.lblNoteDetailsHour).text =
                formatterHour.format(formatterIn.parse(note.date))
        } else {
            findViewById<TextView>(R.id.textView12).visibility = View.GONE
            findViewById<TextView>(R.id.textView14).visibility = View.GONE
        }

    }

    private fun clicks() {
        // Both close and discard go through the overridden finish, so the caller also gets
        // RESULT_OK when nothing was sent.
        findViewById<ImageView>(R.id.btnCloseDetailsNote).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.btnDiscardNoteResponse).setOnClickListener {
            finish()
        }

        // Opens the signature dialog over a blurred background; the blur is added by openDialog
        // and must be removed on every way the dialog closes.
        findViewById<TextView>(R.id.lblSign).setOnClickListener {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_sign_note)
            val btnSend = dialog.findViewById<Button>(com.obvaria.sbt_integration.hurst.R.id.btnSend)
            val signPad = dialog.findViewById<SignaturePad>(R.id.signaturePad)
            val lblClear = dialog.findViewById<TextView>(R.id.lblClear)
            val imgClose = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)
            // Closing without sending leaves signBitmap and imgSign as they were, so an earlier
            // signature still counts.
            imgClose.setOnClickListener {
                dialog.dismiss()
                val con = findViewById<ConstraintLayout>(R.id.clNotes)
                Blurry.delete(con)
            }

            lblClear.setOnClickListener {
                // Clears only the pad; a signature already accepted with the send button stays
                // stored.
                signPad.clear()
            }

            btnSend.setOnClickListener {
                // The bitmap is kept for upload. The green tint and the visible imgSign are the
                // only signed marker the send handler checks.
                signBitmap = signPad.signatureBitmap
                findViewById<TextView>(R.id.lblSign).background.setTint(resources.getColor(R.color.green))
                findViewById<ImageView>(R.id.imgSign).visibility = View.VISIBLE
                dialog.dismiss()
                val con = findViewById<ConstraintLayout>(R.id.clNotes)
                Blurry.delete(con)
            }

            dialog.show()
            // The window size and transparent background are set after show on the dialog's
            // window.
            dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // Back press or an outside touch cancels the dialog; this removes the blur the same
            // way the close and send buttons do.
            dialog.setOnCancelListener {
                val con = findViewById<ConstraintLayout>(R.id.clNotes)
                Blurry.delete(con)
            }
            openDialog()
        }

        findViewById<TextView>(R.id.btnSendNoteResponse).setOnClickListener {
            // Only USER, CORPORATE_PASSENGER, TEACHER and CORPORATE permissions issue a request
            // from this button. USER and CORPORATE_PASSENGER post the answers; TEACHER and
            // CORPORATE post a hide request, matching the "delete" label set in loadNoteData.
            if (userLogged?.permission == UserTypes.USER.type || userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
                // Keys are "answers[i]" with 1 for a chosen option and 0 otherwise. For example,
                // answers [false, true, false] give answers[0]=0, answers[1]=1, answers[2]=0 and
                // set flag, because at least one option is chosen.
                val fields = mutableMapOf<String, Int>()
                var flag = false
                ((0 until noteToSend!!.options.size).forEach {
                    if (noteToSend!!.answers!!.options[it]) {
                        fields["answers[" + it + "]"] = 1
                        flag = true
                    } else {
                        fields["answers[" + it + "]"] = 0
                    }
                })

                if (flag) {
                    // A signed note may be sent; otherwise only notes that need no signature
                    if (findViewById<ImageView>(R.id.imgSign).visibility != View.VISIBLE || this.note.needsSign != 1) {
                        // Traced: needsSign 1 with a signature passes; needsSign 1 without one
                        // shows the must-sign toast; 0 passes; any other value stops here whether
                        // signed or not.
                        if (this.note.needsSign != 0) {
                            StyleableToast.Builder(this).text(getString(R.string.must_sign_note))
                                .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                                .show()
                            return@setOnClickListener
                        }
                    }

                    if (this.note.needsSign == 1) {
                        val file = savebitmap(signBitmap)
                        val requestBody1: RequestBody = RequestBody.create(MediaType.parse("image/*"), file)
                        fileToUpload1 = MultipartBody.Part.createFormData(
                            "sign",
                            file!!.name,
                            requestBody1
                        )
                    }

                    // The note id, the option flags, the reason text as a text/plain body and the
                    // optional sign part go out in one multipart request, sent asynchronously.
                    val call1 = buildApiClient(this)!!.postAnswerNote(
                        this.note.idNote,
                        fields, RequestBody.create(MediaType.parse("text/plain"), findViewById<EditText>(R.id.txtNoteDetailsReason).text.toString()),fileToUpload1
                    )
                    call1.enqueue(object : Callback<Any> {
                        override fun onFailure(call: Call<Any>, t: Throwable) {
                            // Callbacks can arrive after the user has left; skipping them while
                            // finishing avoids toasts from a closing screen.
                            if (isFinishing)
                                return
                            StyleableToast.Builder(this@DetailsNoteActivity)
                                .text(getString(R.string.there_was_an_error))
                                .textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.color_primary)).show()
                        }

                        override fun onResponse(call: Call<Any>, response: Response<Any>) {
                            if (isFinishing)
                                return

                            // The body arrives as a generic object, so it is serialized back to
                            // JSON and parsed again as ApiResponse to read its code.
                            val builder = GsonBuilder().create()
                            val json = builder.toJson(response.body())
                            try {
                                // Success needs HTTP 200 and a Content-Type whose media type is
                                // not text/html. With no Content-Type header the !! throws, and
                                // the catch below shows the error toast.
                                if (response.code() == 200 && !response.headers()["Content-Type"]!!.split(";")[0].equals(
                                        "text/html"
                                    )
                                ) {
                                    val apiResponse = builder.fromJson(json, ApiResponse::class.java)
                                    when (apiResponse.code) {
                                        "wh_201" -> {
                                            // The read flag is cleared and the bus event is sent
                                            // before finish, so listeners hear of the answer as
                                            // the screen closes.
                                            noteToSend!!.read = false
                                            DiscoverUIPlugin.getBus()
                                                .sendEvent(EventModel(EventModel.ON_NOTE_READED))
                                            finish()
                                            StyleableToast.Builder(this@DetailsNoteActivity)
                                                .text(getString(R.string.note_answered))
                                                .textColor(Color.WHITE)
                                                .backgroundColor(resources.getColor(R.color.color_primary)).show()

                                        }
                                        else -> {
                                            StyleableToast.Builder(this@DetailsNoteActivity)
                                                .text(getString(R.string.there_was_an_error))
                                                .textColor(Color.WHITE).show()
                                        }
                                    }
                                } else {
                                    // A non-200 or HTML response always ends in the generic error
                                    // toast, whatever the body says.
                                    val apiResponse = builder.fromJson(json, ApiResponse::class.java)
                                    StyleableToast.Builder(this@DetailsNoteActivity)
                                        .text(getString(R.string.there_was_an_error))
                                        .textColor(Color.WHITE)
                                        .backgroundColor(resources.getColor(R.color.color_primary))
                                        .show()

                                }
                            } catch (e: java.lang.Exception) {
                                // Any exception during parsing or header checks, including a body
                                // that does not map to ApiResponse, shows the generic error toast.
                                StyleableToast.Builder(this@DetailsNoteActivity)
                                    .text(getString(R.string.there_was_an_error))
                                    .textColor(Color.WHITE)
                                    .backgroundColor(resources.getColor(R.color.color_primary)).show()
                            }
                        }
                    })
                } else {
                    // Reached when every option is false; nothing is sent and the screen stays
                    // open.
                    StyleableToast.Builder(this).text(getString(R.string.least_one_option))
                        .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                        .show()
                }
            } else if (userLogged?.permission == UserTypes.TEACHER.type || userLogged?.permission == UserTypes.CORPORATE.type) {
                // Sends only the note id; no answers, reason or signature are included for these
                // roles.
                val call = buildApiClient(this)!!.postHideNote(
                    this.note.idNote
                )

                call.enqueue(object : Callback<Any> {
                    override fun onFailure(call: Call<Any>, t: Throwable) {
                        if (isFinishing)
                            return
                        StyleableToast.Builder(this@DetailsNoteActivity)
                            .text(getString(R.string.there_was_an_error))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.color_primary)).show()
                    }

                    override fun onResponse(call: Call<Any>, response: Response<Any>) {
                        if (isFinishing)
                            return

                        val builder = GsonBuilder().create()
                        val json = builder.toJson(response.body())
                        try {
                            if (response.code() == 200 && !response.headers()["Content-Type"]!!.split(";")[0].equals(
                                    "text/html"
                                )
                            ) {
                                val apiResponse = builder.fromJson(json, ApiResponse::class.java)


                                // For the hide request, only "wh_201" closes the screen and
                                // broadcasts the event. Any other code or exception leaves
                                // the screen open without a message; a failure shows an error.
                                when (apiResponse.code) {
                                    "wh_201" -> {
                                        DiscoverUIPlugin.getBus()
                                            .sendEvent(EventModel(EventModel.ON_NOTE_READED))
                                        finish()

                                    }
                                    else -> {
                                    }
                                }


                            } else {
                                val apiResponse = builder.fromJson(json, ApiResponse::class.java)

                            }
                        } catch (e: java.lang.Exception) {
                        }

                    }
                })

            }
        }
    }

    /**
     * Blurs clNotes with radius 25, downsampled by 2, tinted black and animated over 100 ms;
     * Blurry.delete on the same layout removes it.
     */
    private fun openDialog() {
        Blurry.with(this).radius(25).sampling(2).color(resources.getColor(R.color.black))
            .animate(100).onto(findViewById<ConstraintLayout>(R.id.clNotes))
    }

    /**
     * Every exit, by button or after a successful request, reports RESULT_OK, so the result code
     * alone does not tell the caller whether anything was sent.
     */
    override fun finish() {
        setResult(Activity.RESULT_OK);
        super.finish()
    }

    /**
     * Builds the vertical option list and sizes the RecyclerView so that all options fit without
     * their own scrolling.
     */
    private fun setupOptionList() {
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rcNoteOptions).layoutManager = linearLayoutManager
        val adapter: OptionsNoteAdapter
        // An answered note passes its stored option flags to the adapter for display; an
        // unanswered one passes an empty list.
        if (note.answers != null) {
            adapter = OptionsNoteAdapter(note.answers!!.options, note.type!!, note.options)
        } else {
            adapter = OptionsNoteAdapter(ArrayList(), note.type!!, note.options)
        }

        findViewById<RecyclerView>(R.id.rcNoteOptions).adapter = adapter
        // The height is the option count times the item height dimension, truncated to whole
        // pixels before multiplying. For example, 4 options at 120.6 px give 4 × 120 = 480.
        changeParamsView(
            null, note.options.size * resources.getDimension(R.dimen.item_option_note_height).toInt(),
            findViewById<RecyclerView>(R.id.rcNoteOptions)
        )
    }
}
