/*
 * Lists a student's route assignments fetched from the server and lets the user delete one or ask
 * for a different travel pass type for next term. onCreate sets up the list, starts the fetch,
 * then applies accessibility options read from shared preferences. The fetch callback stores the
 * result in assignments and calls drawAssignments, which attaches a new adapter over that list. A
 * successful delete or pass change calls getAssignments again, so the list is always refetched and
 * redrawn rather than edited in place.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.StudentRoute
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged

import es.alesagal.recycleradapter.RecyclerAdapter

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AssignmentsActivity : AppCompatActivity() {
    var prefs: SharedPreferences? = null
    /**
     * Replaced as a whole by each successful fetch; drawAssignments and the row handlers all read
     * from this field, and it stays empty until the first response arrives.
     */
    var assignments: ArrayList<StudentRoute> = arrayListOf()
    /**
     * Parses the year-month-day strings sent by the server and is also used to compare end dates
     * with now. simplePretty turns the parsed dates into day/month/year for display. Neither
     * format is given a locale, so both use the device default.
     */
    val simpleDB = SimpleDateFormat("yyyy-MM-dd")
    val simplePretty = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Name of the preferences file read in onCreate for the accessibility flags; it is opened with
     * mode 0, which is private.
     */
    val PREFS_FILENAME = "SHARED_PREFERENCES"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assignments)
        // The layout manager and divider are installed first; the fetch is asynchronous, so the
        // adapter is attached later from its callback.
        setupRecycler()
        getAssignments()

        prefs = getSharedPreferences(PREFS_FILENAME, 0)

        // Both accessibility flags default to false when unset. High contrast tints the header
        // layout and the status bar with the same contrast colour.
        if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {
            findViewById<ConstraintLayout>(R.id.constraintLayout9).background.setTint(getColor(R.color.sbtContrast))
            window.statusBarColor = getColor(R.color.sbtContrast)
        }

        // Reads the screen title aloud when the voice-title option is on.
        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false))
            textToVoice(this, getString(R.string.route_assignments))


        // The close icon just finishes the activity; nothing is saved.
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }
    }

    private fun setupRecycler() {
        // Gives a vertical, top-to-bottom list with a divider between rows.
        findViewById<RecyclerView>(R.id.recyAssignments).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyAssignments).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    /**
     * Runs from onCreate and again after a successful delete or pass change. The spinner is shown
     * here and hidden in both callbacks. On a non-successful HTTP status the list already on
     * screen is kept unchanged.
     */
    internal fun getAssignments() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        buildApiClient(this)?.getRoutesAssignments()?.enqueue(object : Callback<ArrayList<StudentRoute>> {
            override fun onResponse(call: Call<ArrayList<StudentRoute>>, response: Response<ArrayList<StudentRoute>>) {
                if (response.isSuccessful) {
                    // The new list replaces the old one before drawing, because the adapter built
                    // in drawAssignments binds to this field.
                    assignments = response.body()!!
                    drawAssignments()
                }
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

            override fun onFailure(call: Call<ArrayList<StudentRoute>>, t: Throwable) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })
    }

    /**
     * Each call toggles the empty label and installs a brand new adapter over assignments instead
     * of notifying the previous one.
     */
    private fun drawAssignments() {

        if (assignments.isEmpty()) {
            findViewById<TextView>(R.id.lblEmptyAssignments).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.lblEmptyAssignments).visibility = View.GONE
        }

        // RecyclerAdapter inflates item_assignment and builds ViewHolderImpl from its class; this
        // override fills in each row.
        findViewById<RecyclerView>(R.id.recyAssignments).adapter = object : RecyclerAdapter<ViewHolderImpl>(assignments, R.layout.item_assignment, ViewHolderImpl::class.java) {

            override fun onBindViewHolder(holder: ViewHolderImpl, position: Int) {
                holder.lblName.text = assignments[position].name
                holder.lblRoute.text = assignments[position].route
                // The background is reset first because holders are recycled; without it, a row
                // greyed out as ended would pass its colour on to a current one.
                holder.view.setBackgroundColor(Color.TRANSPARENT)
                // An empty end date marks an open-ended assignment, shown as the formatted start
                // date followed by " - Undefined". With both dates set, the row reads as two
                // dd/MM/yyyy dates joined by " - ".
                if (assignments[position].dateEnd.isNotEmpty()) {
                    holder.lblDate.text = simplePretty.format(simpleDB.parse(assignments[position].dateStart)) + " - " + simplePretty.format(simpleDB.parse(assignments[position].dateEnd))

                    // Grey out assignments that have already ended
                    if (simpleDB.parse(assignments[position].dateEnd).before(Date())) {
                        holder.view.setBackgroundColor(Color.parseColor("#EFEFEF"))
                    }

                } else {
                    holder.lblDate.text = simplePretty.format(simpleDB.parse(assignments[position].dateStart)) + " - Undefined"
                }

                // Builds a comma-separated list of localized day names in the order the server
                // sends them. For example, ["monday", "wednesday"] gives the two localized names
                // joined by ", ". A comma is added only once something is already present. Any
                // value other than the five weekday names, such as "saturday", adds nothing.
                var weekdays = ""
                for (weekday in assignments[position].weekdays) {
                    when (weekday) {
                        "monday" -> weekdays += if (weekdays.isEmpty()) {
                            getString(R.string.monday)
                        } else {
                            ", " + getString(R.string.monday)
                        }
                        "tuesday" -> weekdays += if (weekdays.isEmpty()) {
                            getString(R.string.tuesday)
                        } else {
                            ", " + getString(R.string.tuesday)
                        }
                        "wednesday" -> weekdays += if (weekdays.isEmpty()) {
                            getString(R.string.wednesday)
                        } else {
                            ", " + getString(R.string.wednesday)
                        }
                        "thursday" -> weekdays += if (weekdays.isEmpty()) {
                            getString(R.string.thursday)
                        } else {
                            ", " + getString(R.string.thursday)
                        }
                        "friday" -> weekdays += if (weekdays.isEmpty()) {
                            getString(R.string.friday)
                        } else {
                            ", " + getString(R.string.friday)
                        }
                    }
                }
                holder.lblWeekDays.text = weekdays
                // The label strings are concatenated directly with the stop values, so any
                // separator or space must be part of the string resource.
                holder.lblStopUp.text = getString(R.string.stopup) + assignments[position].stopUp
                holder.lblStopDown.text = getString(R.string.stopdown) + assignments[position].stopDown

                // The travel pass is only shown to plain users of school 11
                if (BuildConfig.idSchool?.toInt() == 11) {
                    if (userLogged?.permission == "user") {
                        holder.lblTravelPass.text = assignments[position].typePass
                        holder.imgPass.visibility = View.VISIBLE
                    }
                }
                // haveIconTrash is a build flag, so the delete icon is shown or hidden for the
                // whole build, not decided per row.
                if (BuildConfig.haveIconTrash) {
                    holder.imgDelete.visibility = View.VISIBLE
                } else {
                    holder.imgDelete.visibility = View.GONE
                }
                // Deletion needs confirmation: only Yes calls deleteAssignment with this row's
                // idException, and No just closes the alert.
                holder.imgDelete.setOnClickListener {
                    AlertDialog.Builder(this@AssignmentsActivity)
                            .setTitle(getString(R.string.alert))
                            .setMessage(getString(R.string.sure_delete_booking))
                            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                                deleteAssignment(assignments[position].idException)
                            }
                            .setNegativeButton(getString(R.string.no)) { _, _ -> }
                            .create()
                            .show()
                }

                // The pass icon is only made visible in the school check above, but its listener
                // is attached on every row.
                holder.imgPass.setOnClickListener {
                    showDialogChangePass(assignments[position])
                }
            }
        }

    }

    /**
     * Builds a dialog that preselects the radio button matching the current pass type; an
     * unrecognized type leaves all four unchecked. Only btnNextTerm sends a request to the server.
     */
    internal fun showDialogChangePass(assignment: StudentRoute) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_change_pass);

        when (assignment.typePass) {
            "Full Season Ticket" -> dialog.findViewById<RadioButton>(R.id.rb1).isChecked = true
            "AM Only Season Ticket" -> dialog.findViewById<RadioButton>(R.id.rb2).isChecked = true
            "PM Only Season Ticket" -> dialog.findViewById<RadioButton>(R.id.rb3).isChecked = true
            "BAYG" -> dialog.findViewById<RadioButton>(R.id.rb4).isChecked = true
        }

        dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            dialog.dismiss()
        }

        // This button saves nothing: it hides the dialog spinner, closes the dialog and tells the
        // user to contact the school.
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).setOnClickListener {
            dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
            dialog.dismiss()
            showFailToast(this, getString(R.string.please_contact_the_school))
        }

        dialog.findViewById<Button>(R.id.btnNextTerm).setOnClickListener {
            // Maps the checked button back to the same strings used for preselection; if none is
            // checked, the result is the empty string.
            val selectedOption = if (dialog.findViewById<RadioButton>(R.id.rb1).isChecked) {
                "Full Season Ticket"
            } else if (dialog.findViewById<RadioButton>(R.id.rb2).isChecked) {
                "AM Only Season Ticket"
            } else if (dialog.findViewById<RadioButton>(R.id.rb3).isChecked) {
                "PM Only Season Ticket"
            } else if (dialog.findViewById<RadioButton>(R.id.rb4).isChecked) {
                "BAYG"
            } else {
                ""
            }

            // A request is sent only when an option is selected and it differs from the current
            // pass type; each failed check shows its own message.
            if (selectedOption.isNotEmpty()) {

                if (selectedOption != assignment.typePass) {
                    dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.VISIBLE
                    // On success the list is refetched so the new pass shows up, and the dialog
                    // closes. On 410 to 412 the dialog stays open so the user can pick again. Any
                    // other error code only hides the spinner, with no message.
                    buildApiClient(this)?.postSendTypePassNextTerm(selectedOption, assignment.idStudent)?.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                            // 410, 411 and 412 are the server's rejection reasons for the change
                            if (response.isSuccessful) {
                                getAssignments()
                                dialog.dismiss()
                                showSuccessToast(this@AssignmentsActivity, getString(R.string.travel_pass_changed))
                            } else if (response.code() == 410) {
                                showFailToast(this@AssignmentsActivity, getString(R.string.no_calendar_next_term))
                            } else if (response.code() == 411) {
                                showFailToast(this@AssignmentsActivity, getString(R.string.out_of_date))
                            } else if (response.code() == 412) {
                                showFailToast(this@AssignmentsActivity, getString(R.string.out_of_time))
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                            showFailToast(this@AssignmentsActivity, getString(R.string.connect_error))

                        }
                    })
                } else {
                    showFailToast(this, getString(R.string.select_different_option))
                }
            } else {
                showFailToast(this, getString(R.string.select_one_option))
            }
        }

        // Once shown, the dialog is stretched to full width and sized to its content height. The
        // transparent window background leaves the layout's own background as the visible edge.
        dialog.show();
        val attributes = dialog.window!!.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = attributes
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Deletes the booking identified by idException and refreshes the list on success. A
     * non-successful status gives no message; only a transport failure shows the connection error.
     */
    internal fun deleteAssignment(idException: Int) {
        buildApiClient(this)?.postDeleteBooking(idException)?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    showSuccessToast(this@AssignmentsActivity, getString(R.string.assignment_removed))
                    getAssignments()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@AssignmentsActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Looks up every row view once per holder. The non-null assertions make a missing id in
     * item_assignment fail when the holder is created, not when a row is bound.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblName = view.findViewById<TextView>(R.id.lblName)!!
        val lblRoute = view.findViewById<TextView>(R.id.lblRoute)!!
        val lblDate = view.findViewById<TextView>(R.id.lblDate)!!
        val lblWeekDays = view.findViewById<TextView>(R.id.lblWeekDays)!!
        val lblStopUp = view.findViewById<TextView>(R.id.lblStopUp)!!
        val lblStopDown = view.findViewById<TextView>(R.id.lblStopDown)!!
        val lblTravelPass = view.findViewById<TextView>(R.id.lblTravelPass)!!
        val imgDelete = view.findViewById<ImageView>(R.id.imgDelete)!!
        val imgPass = view.findViewById<ImageView>(R.id.imgPass)!!
    }
}
