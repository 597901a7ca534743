/*
 * Fetches every student's absences, shows the absences of one child picked in a spinner, and lets
 * the user cancel an absence entirely or over a chosen date range. getData stores the server list
 * in allStudentsAbsences. On the first non-empty load, setupSpinner and setupRec build the views,
 * and processStudentInfo then pushes the selected child's absents into mAdapter. Deletions run
 * from showPopupDialogDelete to deleteAbsent, either directly or through the date pickers of
 * showPopupPartialDelete. A successful deletion calls getData(false), which refreshes the data but
 * keeps the existing views. indexSelectedChild is shared state that the adapter, the dialogs and
 * the delete calls all read.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.Dialog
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
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.StudentsAbsences
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import es.alesagal.recycleradapter.RecyclerAdapter
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class AbsencesListAndRemoveActivity : AppCompatActivity() {

    /**
     * Replaced on each successful load and indexed with indexSelectedChild, so that index has to
     * stay below its size.
     */
    lateinit var allStudentsAbsences: ArrayList<StudentsAbsences>
    /**
     * Spinner position of the shown child, which is also its index in allStudentsAbsences; it
     * starts at the first student.
     */
    var indexSelectedChild = 0

    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>

    /**
     * Date pattern used by the API fields dateStart and dateEnd and by the delete request; it is
     * parsed and formatted with the default locale.
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /**
     * Display pattern for the list rows and the partial-delete fields; the apply button parses the
     * field text back with this pattern.
     */
    var simplePretty = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_absences_list_and_remove)
        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }

        // Passing true lets the first non-empty response build the spinner and the list exactly
        // once.
        getData(true)
    }

    /**
     * Shows the progress bar and loads asynchronously. isFirstTime picks between building the
     * views and only refreshing the data that existing views show.
     */
    private fun getData(isFirstTime: Boolean) {
        findViewById<ProgressBar>(R.id.progressBarAbsent).visibility = View.VISIBLE
        // The !! throws a NullPointerException when buildApiClient returns null, before any
        // request is made.
        val apiClient = buildApiClient(this)!!
        apiClient.getStudentAbsent().enqueue(object : Callback<ArrayList<StudentsAbsences>> {
            override fun onResponse(
                call: Call<ArrayList<StudentsAbsences>>,
                response: Response<ArrayList<StudentsAbsences>>
            ) {
                findViewById<ProgressBar>(R.id.progressBarAbsent).visibility = View.GONE

                // A response that is not successful only hides the progress bar, with no message
                // to the user.
                if (response.isSuccessful) {
                    // An empty body on a successful response throws here. When the first load is
                    // empty, nothing is set up and the layout stays as inflated; an empty reload
                    // detaches the adapter and shows the empty label.
                    allStudentsAbsences = response.body()!!

                    if (allStudentsAbsences.isNotEmpty()) {
                        if (isFirstTime) {
                            setupSpinner()
                            setupRec()
                        }
                        // Runs on reloads too, so the current spinner selection is redisplayed
                        // with the fresh data.
                        processStudentInfo()
                    } else if (!isFirstTime) {
                        // Clearing the adapter empties the rows even though mAdapter still holds
                        // the previous data.
                        findViewById<RecyclerView>(R.id.recAbsences).adapter = null
                        findViewById<TextView>(R.id.lblEmptyAbsences).visibility = View.VISIBLE
                    }
                }
            }

            override fun onFailure(call: Call<ArrayList<StudentsAbsences>>, t: Throwable) {
                findViewById<ProgressBar>(R.id.progressBarAbsent).visibility = View.GONE
                showFailToast(this@AbsencesListAndRemoveActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Names are added in list order, so a spinner position maps straight to an index in
     * allStudentsAbsences.
     */
    private fun setupSpinner() {
        val items = ArrayList<String>()

        for (student in allStudentsAbsences) {
            items.add(student.name)
        }

        val adapter = ArrayAdapter(
            this, R.layout.item_spinner,
            R.id.lblTextSpinner, items
        )

        adapter.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnChild).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The shared index is updated before the refresh so that the adapter and later
                // dialogs read the newly chosen child.
                indexSelectedChild = position
                processStudentInfo()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        findViewById<Spinner>(R.id.spnChild).adapter = adapter
    }

    private fun setupRec() {
        val linearLayoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recAbsences).layoutManager = linearLayoutManager

        // Starts with the current child's absents; processStudentInfo swaps in other lists later
        // through setData.
        mAdapter = object : RecyclerAdapter<ViewHolderImpl>(
            allStudentsAbsences[indexSelectedChild].absents,
            R.layout.item_absences,
            ViewHolderImpl::class.java
        ) {
            override fun onBindViewHolder(
                viewHolder: ViewHolderImpl,
                position: Int
            ) {
                // Each row parses the API date with simpleDB and shows it with simplePretty; a
                // value that does not parse throws and stops the bind.
                viewHolder.run {
                    lblFrom.text = String.format(
                        "From: %s",
                        simplePretty.format(simpleDB.parse(allStudentsAbsences[indexSelectedChild].absents[position].dateStart)!!)
                    )
                    lblTo.text = String.format(
                        "To: %s",
                        simplePretty.format(simpleDB.parse(allStudentsAbsences[indexSelectedChild].absents[position].dateEnd)!!)
                    )

                    // position is the row index in the current child's absents, and both dialogs
                    // use it to find idException and the dates.
                    imgDelete.setOnClickListener {
                        showPopupDialogDelete(position)
                    }
                }
            }
        }

        findViewById<RecyclerView>(R.id.recAbsences).adapter = mAdapter
    }

    /**
     * Must run after setupRec, because mAdapter is lateinit and reading it earlier throws
     * UninitializedPropertyAccessException. The empty label is shown whenever the selected child
     * has no absences.
     */
    private fun processStudentInfo() {
        findViewById<TextView>(R.id.lblEmptyAbsences).visibility =
            if (allStudentsAbsences[indexSelectedChild].absents.isEmpty()) View.VISIBLE else View.GONE
        mAdapter.setData(allStudentsAbsences[indexSelectedChild].absents)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * View Holder per RecyclerView
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes an item layout that lacks one of these ids fail when the holder is created.
         */
        val lblFrom = view.findViewById<TextView>(R.id.lblFrom)!!
        val lblTo = view.findViewById<TextView>(R.id.lblTo)!!
        val imgDelete = view.findViewById<ImageView>(R.id.imgDelete)!!
    }

    /**
     * The choice index drives the action: 0 deletes the whole absence, 1 opens the range dialog,
     * and Cancel or any other index only closes the dialog.
     */
    fun showPopupDialogDelete(indexSelected: Int) {
        val items = arrayOf("Delete the entire absence", "Delete a partial absence", "Cancel")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.would_like_you)
        builder.setItems(
            items
        ) { _, which ->
            when (which) {
                0 -> {
                    // The empty date strings never reach the server, because deleteAbsent sends
                    // single spaces in their place when the removal is complete.
                    deleteAbsent(
                        allStudentsAbsences[indexSelectedChild].absents[indexSelected].idException,
                        true, "", ""
                    )
                }
                1 -> {
                    showPopupPartialDelete(indexSelected)
                }
                else -> {

                }
            }
        }
        builder.create()
        builder.show()
    }

    /**
     * Sends one cancellation request. For a full removal it sends flag 1 and two single-space
     * dates; for a partial one it sends flag 0 and the given yyyy-MM-dd dates. Success shows a
     * toast and reloads, code 410 shows the route error, and any other error code shows nothing.
     */
    private fun deleteAbsent(
        idException: Int,
        isCompleteRemove: Boolean,
        dateStartDelete: String,
        dateEndDelete: String
    ) {
        val apiClient = buildApiClient(this)!!
        apiClient.partiallyCancelAbsent(
            idException,
            if (isCompleteRemove) 1 else 0,
            if (isCompleteRemove) " " else dateStartDelete,
            if (isCompleteRemove) " " else dateEndDelete
        ).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                when {
                    response.isSuccessful -> {
                        showSuccessToast(
                            this@AbsencesListAndRemoveActivity,
                            getString(R.string.cancelation_sent_success)
                        )
                        // Passing false refreshes the data inside the existing spinner and
                        // adapter, so the chosen child stays selected.
                        getData(false)
                    }
                    response.code() == 410 -> {
                        showFailToast(
                            this@AbsencesListAndRemoveActivity, getString(
                                R.string.imposible_cancel_route
                            )
                        )
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@AbsencesListAndRemoveActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Opens a custom dialog whose two fields start at the absence's own range. myCalendarStart and
     * myCalendarEnd hold the picked dates, and each listener writes to its calendar and then its
     * field.
     */
    private fun showPopupPartialDelete(indexSelected: Int) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_delete_partial_absence)

        val myCalendarStart = Calendar.getInstance()
        val myCalendarEnd = Calendar.getInstance()

        myCalendarStart.time =
            simpleDB.parse(allStudentsAbsences[indexSelectedChild].absents[indexSelected].dateStart)!!
        myCalendarEnd.time =
            simpleDB.parse(allStudentsAbsences[indexSelectedChild].absents[indexSelected].dateEnd)!!

        val startDate =
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                myCalendarStart[Calendar.YEAR] = year
                myCalendarStart[Calendar.MONTH] = monthOfYear
                myCalendarStart[Calendar.DAY_OF_MONTH] = dayOfMonth

                dialog.findViewById<TextView>(R.id.txtStartDateAbsence).text =
                    simplePretty.format(myCalendarStart.time)
            }

        val endDate =
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                myCalendarEnd[Calendar.YEAR] = year
                myCalendarEnd[Calendar.MONTH] = monthOfYear
                myCalendarEnd[Calendar.DAY_OF_MONTH] = dayOfMonth

                dialog.findViewById<TextView>(R.id.txtEndDateAbsence).text =
                    simplePretty.format(myCalendarEnd.time)
            }

        dialog.findViewById<TextView>(R.id.txtStartDateAbsence).text =
            simplePretty.format(myCalendarStart.time)
        dialog.findViewById<TextView>(R.id.txtEndDateAbsence).text =
            simplePretty.format(myCalendarEnd.time)

        dialog.findViewById<TextView>(R.id.txtStartDateAbsence).setOnClickListener {
            val dialogStartDate = DatePickerDialog(
                this, R.style.AppThemeDatePicker, startDate,

                myCalendarStart[Calendar.YEAR],
                myCalendarStart[Calendar.MONTH],
                myCalendarStart[Calendar.DAY_OF_MONTH]
            )
            // The minimum is the current start, so the start can only move later, and each new
            // pick raises the minimum of the next one.
            dialogStartDate.datePicker.minDate = myCalendarStart.timeInMillis
            dialogStartDate.show()
        }

        dialog.findViewById<TextView>(R.id.txtEndDateAbsence).setOnClickListener {
            val dialogEndDate = DatePickerDialog(
                this, R.style.AppThemeDatePicker, endDate,

                myCalendarEnd[Calendar.YEAR],
                myCalendarEnd[Calendar.MONTH],
                myCalendarEnd[Calendar.DAY_OF_MONTH]
            )
            // The end picker is bounded below by the chosen start, not by the old end, so an end
            // date before the start cannot be picked.
            dialogEndDate.datePicker.minDate = myCalendarStart.timeInMillis
            dialogEndDate.show()
        }

        // The dates come from the field text rather than the calendars: dd/MM/yyyy is parsed back
        // and sent as yyyy-MM-dd.
        dialog.findViewById<Button>(R.id.btnApply).setOnClickListener {
            deleteAbsent(
                allStudentsAbsences[indexSelectedChild].absents[indexSelected].idException,
                false,
                simpleDB.format(
                    simplePretty.parse(
                        dialog.findViewById<TextView>(R.id.txtStartDateAbsence).text.toString()
                    )!!
                ),
                simpleDB.format(
                    simplePretty.parse(
                        dialog.findViewById<TextView>(R.id.txtEndDateAbsence).text.toString()
                    )!!
                )
            )
            // The dialog closes as soon as the request is queued; the outcome is reported only by
            // the toasts in deleteAbsent.
            dialog.dismiss()
        }

        dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            dialog.cancel()
        }
        dialog.show()
        // Sets the window's layout parameters to full width and content height after show. The
        // transparent window background lets the layout's own background show.
        val layoutParams = dialog.window!!.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
