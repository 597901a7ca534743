/*
 * Builds the teacher's note form. onCreate fills the type spinner, attaches the options list,
 * requests the classes and wires the clicks. Spinner listeners store the chosen class index and
 * NoteType, and the add button appends typed options to optionsNote. The create button checks
 * these, converts the picked date to the server's form and posts it all. classSelected stays -1
 * until the class spinner reports a selection, so nothing can be created before the classes
 * arrive.
 */
package com.obvaria.sbt_integration.ui.notes

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.notes.adapter.AddOptionsNoteAdapter
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.utils.NoteType
import com.obvaria.sbt_integration.utils.askForDate
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast
import kotlinx.android.synthetic.main.activity_create_note_teacher.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat

/**
 * A teacher writes a note for one of their classes: type, title, subtitle, content, an optional
 * date, the options to answer (every type but INFO) and whether parents must sign. A created note
 * ends the screen with RESULT_OK, so the notes list reloads.
 */
class CreateNoteTeacherActivity : AppCompatActivity(), AddOptionsNoteAdapter.RemoveOptionClickListener {

    /**
     * Replaced by the server's list when it arrives. classSelected indexes into it.
     */
    private var classes = arrayListOf<SubjectTeacher>()
    /**
     * -1 means no class is chosen yet, and the create click refuses to post while it is negative.
     */
    private var classSelected = -1
    /**
     * Matches the first label in setupTypes, the entry the spinner shows before the user picks
     * one.
     */
    private var typeSelected = NoteType.MULTIPLE
    /**
     * The options adapter is given this same list, so its size is the count shown in the options
     * label.
     */
    private val optionsNote = arrayListOf<String>()
    private lateinit var optionsAdapter: AddOptionsNoteAdapter

    /**
     * The picker writes dd/MM/yyyy; the server keeps note dates as yyyy-MM-dd HH:mm:ss.
     */
    private val simplePretty = SimpleDateFormat("dd/MM/yyyy")
    private val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_note_teacher)
        // setupOptions runs before clicks is wired because the add click notifies optionsAdapter,
        // a lateinit that must already be set.
        setupTypes()
        setupOptions()
        getClasses()
        clicks()
    }

    private fun getClasses() {
        // With a null client the safe calls send nothing, and the class spinner stays empty.
        buildApiClient(this)?.getClasses()?.enqueue(object : Callback<List<SubjectTeacher>> {
            override fun onResponse(call: Call<List<SubjectTeacher>>, response: Response<List<SubjectTeacher>>) {
                if (response.isSuccessful) {
                    // An empty body leaves the spinner with no entries, so classSelected never
                    // leaves -1 and creating stays blocked.
                    classes = ArrayList(response.body()!!)
                    val classesName = arrayListOf<String>()
                    classes.forEach {
                        classesName.add(it.className)
                    }
                    val adapter: ArrayAdapter<String> = ArrayAdapter<String>(this@CreateNoteTeacherActivity, R.layout.item_spinner, R.id.lblTextSpinner, classesName)
                    adapter.setDropDownViewResource(R.layout.item_spinner)
                    // The listener is attached before the adapter, so the spinner's first
                    // selection of position 0 is recorded too.
                    spnClassNote.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                            classSelected = pos
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }
                    }
                    spnClassNote.adapter = adapter
                }
            }

            override fun onFailure(call: Call<List<SubjectTeacher>>, t: Throwable) {
                showToast(getString(R.string.connect_error))
            }
        })
    }

    /**
     * The labels follow the order of NoteType, so a position is also the type's ordinal.
     */
    private fun setupTypes() {
        val labels = arrayListOf(
            getString(R.string.note_type_multiple),
            getString(R.string.note_type_single),
            getString(R.string.note_type_multiple_reason),
            getString(R.string.note_type_single_reason),
            getString(R.string.note_type_info),
            getString(R.string.note_type_trip)
        )
        val adapter: ArrayAdapter<String> = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, labels)
        adapter.setDropDownViewResource(R.layout.item_spinner)
        spnTypeNote.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // Reordering the labels or NoteType, or adding a label without a matching
                // constant, picks the wrong type or throws for a position past the end.
                typeSelected = NoteType.values()[pos]
                // An INFO note has nothing to answer, so it takes no options.
                val visibility = if (typeSelected == NoteType.INFO) View.GONE else View.VISIBLE
                lblOptionsNote.visibility = visibility
                llAddOptionNote.visibility = visibility
                rcOptionsNote.visibility = visibility
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        spnTypeNote.adapter = adapter
    }

    private fun setupOptions() {
        optionsAdapter = AddOptionsNoteAdapter(optionsNote)
        optionsAdapter.setRemoveOptionClickListenerClickListener(this)
        rcOptionsNote.adapter = optionsAdapter
    }

    override fun onRemoveClickListener() {
        drawOptionsCount()
    }

    private fun drawOptionsCount() {
        // Called after each add and after each removal reported by the adapter, so the count
        // always equals optionsNote.size.
        lblOptionsNote.text = getString(R.string.options) + " (" + optionsNote.size + ")"
    }

    private fun clicks() {
        imgCloseCreateNote.setOnClickListener {
            finish()
        }

        lblDateNote.setOnClickListener {
            askForDate(this, lblDateNote, R.style.AppThemeDatePickerNote)
        }

        btnAddOptionNote.setOnClickListener {
            // Only emptiness is checked, so text made only of spaces is still added.
            if (txtOptionNote.text.isNotEmpty()) {
                optionsNote.add(txtOptionNote.text.toString())
                // Only the new last row is announced, matching the single append just made.
                optionsAdapter.notifyItemInserted(optionsNote.size - 1)
                txtOptionNote.setText("")
                drawOptionsCount()
            }
        }

        btnCreateNote.setOnClickListener {
            // Subtitle and date are optional. Only class, title and content are required.
            if (classSelected < 0 || txtTitleNote.text.isEmpty() || txtContentNote.text.isEmpty()) {
                showToast(getString(R.string.all_fields))
                return@setOnClickListener
            }
            // Every type but INFO needs at least one option to answer before posting.
            if (typeSelected != NoteType.INFO && optionsNote.isEmpty()) {
                showToast(getString(R.string.add_least_one_option))
                return@setOnClickListener
            }
            // Options go as form fields "options[i]", e.g. options[0]=Yes and options[1]=No.
            val fields = mutableMapOf<String, String>()
            // Options typed before switching to INFO stay in optionsNote but are not sent.
            if (typeSelected != NoteType.INFO) {
                optionsNote.forEachIndexed { i, option ->
                    fields["options[$i]"] = option
                }
            }
            // The picker gives no time, so a dd/MM/yyyy date becomes yyyy-MM-dd with 00:00:00. An
            // empty label sends an empty string.
            val date = if (lblDateNote.text.isNotEmpty()) simpleDB.format(simplePretty.parse(lblDateNote.text.toString())) else ""

            // The type goes as typeSelected.type, not its ordinal, and the needs-sign box goes as
            // 1 or 0. The client is forced non-null here.
            buildApiClient(this)!!.postCreateNote(
                classes[classSelected].idClass,
                txtTitleNote.text.toString(),
                txtSubtitleNote.text.toString(),
                txtContentNote.text.toString(),
                date,
                typeSelected.type,
                fields,
                if (chkNeedsSign.isChecked) 1 else 0
            ).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        // RESULT_OK tells the caller a note was created. Any failure keeps the
                        // form open with everything typed.
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        showToast(getString(R.string.there_was_an_error))
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showToast(getString(R.string.connect_error))
                }
            })
        }
    }

    /**
     * Every message in this screen, errors and field warnings alike, uses this same white-on-pink
     * toast.
     */
    private fun showToast(text: String) {
        StyleableToast.Builder(this)
            .text(text)
            .textColor(Color.WHITE)
            .backgroundColor(resources.getColor(R.color.Pink))
            .show()
    }
}
