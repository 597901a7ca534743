/*
 * Shows the signed-in user's travel requests in a scrolling list and lets them cancel requests
 * they sent, or accept or reject requests they received. onCreate wires the close icon and the
 * list layout, then loadRequests fetches the list from the API. On a successful fetch it replaces
 * allRequests, and drawRequest rebuilds the adapter, whose binder fills each row and attaches the
 * action buttons. Each action posts a status change and, when the server answers with success,
 * calls loadRequests again so the list shows the new state. The progress bar doubles as a busy
 * flag: action buttons do nothing while it is visible.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.Request
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.userLogged
import com.muddzdev.styleabletoastlibrary.StyleableToast

import es.alesagal.recycleradapter.RecyclerAdapter

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.activity_requests.*

import okhttp3.ResponseBody

class RequestsActivity : AppCompatActivity() {

    /**
     * Replaced with a new instance on every drawRequest call, and only assigned after the first
     * successful load.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Whole list from the last successful fetch; it is replaced, not merged, on each reload, and
     * the row binder reads it by position.
     */
    var allRequests: ArrayList<Request> = ArrayList()
    /**
     * Parser for the server's created timestamps; simplePretty then renders the parsed value as
     * day/month/year hour:minute, dropping the seconds.
     */
    val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    val simplePretty = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
    /**
     * Date-only pair for dateStart and dateEnd: the server form yyyy-MM-dd is parsed and shown as
     * dd/MM/yyyy. All four formatters use the device locale.
     */
    val simpleDBDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val simplePrettyDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views used below (imgClose, recyRequests, progressBar, lblEmptyRequests) are reached
        // through Kotlin synthetic accessors for this layout, so they are usable only after
        // setContentView.
        setContentView(R.layout.activity_requests)

        // Closing reports RESULT_OK to the caller, just as the back button does, so the caller
        // gets OK however the screen is left.
        imgClose.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }

        // The layout manager is set before any data arrives; drawRequest attaches the adapter
        // later.
        setupRecycler()

        // Starts the first fetch; the list stays empty until the response comes back.
        loadRequests()
    }

    private fun setupRecycler() {
        val mLayoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyRequests.layoutManager = mLayoutManager
    }


    // Generate recycler items
    private fun drawRequest() {
        // Toggles the empty-state label from the list just loaded; the adapter is still rebuilt
        // when the list is empty.
        if(allRequests.isEmpty()) {
            lblEmptyRequests.visibility = View.VISIBLE
        }
        else {
            lblEmptyRequests.visibility = View.GONE
        }
        // A fresh adapter is built over the current list each time, so a reload swaps in a whole
        // new adapter instead of notifying the old one of changes.
        mAdapter =
            object : RecyclerAdapter<ViewHolderImpl>(allRequests, R.layout.item_request, ViewHolderImpl::class.java) {
                override fun onBindViewHolder(
                    viewHolder: ViewHolderImpl,
                    position: Int
                ) {

                    // Any permission other than the plain user type gets the driver heading,
                    // including the case where no user is logged in and the left side is null;
                    // only USER sees the parent heading.
                    if(userLogged?.permission != UserTypes.USER.type)
                        viewHolder.lblParentTitle.text = getString(R.string.driver)
                    else
                        viewHolder.lblParentTitle.text = getString(R.string.parent)

                    //First populate all the data, then logic with buttons, to accept, reject or cancel requests
                    viewHolder.lblParent.text = allRequests[position].parentName
                    viewHolder.lblPassenger.text = allRequests[position].studentName
                    // Parses the server timestamp and reformats it for display; a created value
                    // that does not match yyyy-MM-dd HH:mm:ss makes parse throw.
                    viewHolder.lblCreated.text = simplePretty.format(simpleDB.parse(allRequests[position].created))

                    // Only the exact string inbound shows a drop-off stop; any other value, null
                    // included, is treated as outbound and hides the stop line.
                    if(allRequests[position].typeTravel == "inbound") {
                        viewHolder.lblType.text = String.format(getString(R.string.type_travel), getString(R.string.inbound_low))
                        viewHolder.lblNameStop.text = String.format(getString(R.string.drop_off_stop_name), allRequests[position].nameStop)
                        viewHolder.lblNameStop.visibility = View.VISIBLE
                    }
                    else {
                        viewHolder.lblType.text = String.format(getString(R.string.type_travel), getString(R.string.outbound_low))
                        viewHolder.lblNameStop.visibility = View.GONE

                    }

                    viewHolder.lblDateFrom.text = String.format(getString(R.string.from_date), simplePrettyDate.format(simpleDBDate.parse(allRequests[position].dateStart)))
                    // A dateEnd equal to this literal is shown as the end-of-course text and never
                    // parsed; any other value goes through the date-only formatter.
                    if(allRequests[position].dateEnd == "0000-00-00")
                        viewHolder.lblDateTo.text =  getString(R.string.end_of_course)
                    else
                    viewHolder.lblDateTo.text = String.format(getString(R.string.to_date), simplePrettyDate.format(simpleDBDate.parse(allRequests[position].dateEnd)))
                    // getWeekDaysSelected turns the weekday keys into one comma-separated list of
                    // localized names.
                    viewHolder.lblDays.text = String.format(getString(R.string.days), getWeekDaysSelected(allRequests[position].weekdays))

                    // isMine splits rows into sent requests, which can only be cancelled, and
                    // received ones, which can be accepted or rejected. Each branch sets the
                    // visibility of all three buttons because holders are reused between rows.
                    if(allRequests[position].isMine) {
                        //outgoing request (cancel only)
                        viewHolder.lblTypeRequest.text = getString(R.string.outgoing_request)
                        viewHolder.imgType.setImageDrawable(resources.getDrawable(R.drawable.img_request_mine))
                        viewHolder.btnAccept.visibility = View.GONE
                        viewHolder.btnReject.visibility = View.GONE
                        viewHolder.btnCancel.visibility = View.VISIBLE
                        viewHolder.btnCancel.setOnClickListener {
                            // The visible progress bar acts as an in-flight guard, so a second tap
                            // while any status change or reload is running is ignored.
                            if(progressBar.visibility == View.GONE) {
                                progressBar.visibility = View.VISIBLE
                                // buildApiClient returns a nullable client; when it is null, the
                                // safe calls mean no request is sent.
                                val api = buildApiClient(this@RequestsActivity)
                                val call =
                                    api?.postChangeRequestStatus(allRequests[position].idRequest, "cancelled")
                                call?.enqueue(object : retrofit2.Callback<ResponseBody> {
                                    override fun onResponse(
                                        call: retrofit2.Call<ResponseBody>,
                                        response: retrofit2.Response<ResponseBody>
                                    ) {
                                        // Only a success status brings the toast and the reload; a
                                        // non-success response just hides the progress bar and
                                        // shows no message.
                                        if (response.isSuccessful) {
                                            StyleableToast.Builder(this@RequestsActivity)
                                                .text(getString(R.string.request_cancelled))
                                                .textColor(Color.WHITE)
                                                .backgroundColor(this@RequestsActivity.resources.getColor(R.color.Green))
                                                .show()
                                            // Reloading fetches the updated list and rebuilds the
                                            // adapter, so the row shows its new status.
                                            loadRequests()
                                        }
                                        progressBar.visibility = View.GONE
                                    }

                                    override fun onFailure(
                                        call: retrofit2.Call<ResponseBody>,
                                        t: Throwable
                                    ) {
                                        // onFailure covers transport errors such as no connection.
                                        // HTTP error codes arrive in onResponse instead.
                                        StyleableToast.Builder(this@RequestsActivity)
                                            .text(getString(R.string.connect_error))
                                            .textColor(Color.WHITE)
                                            .backgroundColor(this@RequestsActivity.resources.getColor(R.color.Pink))
                                            .show()
                                        progressBar.visibility = View.GONE
                                    }

                                })
                            }
                        }
                    }
                    else {
                        //Incoming request (Accept,Reject)
                        viewHolder.lblTypeRequest.text = getString(R.string.incoming_request)
                        viewHolder.imgType.setImageDrawable(resources.getDrawable(R.drawable.img_request_no_mine))
                        viewHolder.btnCancel.visibility = View.GONE
                        viewHolder.btnAccept.visibility = View.VISIBLE
                        viewHolder.btnReject.visibility = View.VISIBLE
                        // Accept and reject follow the same flow as cancel, differing only in the
                        // status string sent and the success message.
                        viewHolder.btnAccept.setOnClickListener {
                            if(progressBar.visibility == View.GONE) {
                                progressBar.visibility = View.VISIBLE
                                val api = buildApiClient(this@RequestsActivity)
                                val call =
                                    api?.postChangeRequestStatus(allRequests[position].idRequest, "accepted")
                                call?.enqueue(object : retrofit2.Callback<ResponseBody> {
                                    override fun onResponse(
                                        call: retrofit2.Call<ResponseBody>,
                                        response: retrofit2.Response<ResponseBody>
                                    ) {
                                        if (response.isSuccessful) {
                                            StyleableToast.Builder(this@RequestsActivity)
                                                .text(getString(R.string.request_accepted))
                                                .textColor(Color.WHITE)
                                                .backgroundColor(this@RequestsActivity.resources.getColor(R.color.Green))
                                                .show()
                                            loadRequests()
                                        }
                                        progressBar.visibility = View.GONE
                                    }

                                    override fun onFailure(
                                        call: retrofit2.Call<ResponseBody>,
                                        t: Throwable
                                    ) {
                                        StyleableToast.Builder(this@RequestsActivity)
                                            .text(getString(R.string.connect_error))
                                            .textColor(Color.WHITE)
                                            .backgroundColor(this@RequestsActivity.resources.getColor(R.color.Pink))
                                            .show()
                                        progressBar.visibility = View.GONE
                                    }

                                })
                            }
                        }
                        viewHolder.btnReject.setOnClickListener {
                            if(progressBar.visibility == View.GONE) {
                                progressBar.visibility = View.VISIBLE
                                val api = buildApiClient(this@RequestsActivity)
                                val call =
                                    api?.postChangeRequestStatus(allRequests[position].idRequest, "rejected")
                                call?.enqueue(object : retrofit2.Callback<ResponseBody> {
                                    override fun onResponse(
                                        call: retrofit2.Call<ResponseBody>,
                                        response: retrofit2.Response<ResponseBody>
                                    ) {
                                        if (response.isSuccessful) {
                                            StyleableToast.Builder(this@RequestsActivity)
                                                .text(getString(R.string.request_rejected))
                                                .textColor(Color.WHITE)
                                                .backgroundColor(this@RequestsActivity.resources.getColor(R.color.Green))
                                                .show()
                                            loadRequests()
                                        }
                                        progressBar.visibility = View.GONE
                                    }

                                    override fun onFailure(
                                        call: retrofit2.Call<ResponseBody>,
                                        t: Throwable
                                    ) {
                                        StyleableToast.Builder(this@RequestsActivity)
                                            .text(getString(R.string.connect_error))
                                            .textColor(Color.WHITE)
                                            .backgroundColor(this@RequestsActivity.resources.getColor(R.color.Pink))
                                            .show()
                                        progressBar.visibility = View.GONE
                                    }

                                })
                            }

                        }
                    }
                    // Runs after the isMine branch and overrides it: an accepted request, sent or
                    // received, shows the accepted label and no buttons at all. For example, an
                    // outgoing accepted request loses its cancel button.
                    if(allRequests[position].status == "accepted") {
                        viewHolder.lblTypeRequest.text = getString(R.string.accepted_request)
                        viewHolder.btnAccept.visibility = View.GONE
                        viewHolder.btnReject.visibility = View.GONE
                        viewHolder.btnCancel.visibility = View.GONE
                    }
                }


            }

        // Attaching replaces any previous adapter on the list.
        recyRequests.adapter = mAdapter
    }


    /**
     * Builds the text by appending the localized name of each recognized key in list order, with
     * ", " before every name except the first. For example, ["monday","friday"] gives the monday
     * string, a comma and space, then the friday string. Keys outside the seven lowercase names
     * are skipped, and an empty list yields an empty string.
     */
    fun getWeekDaysSelected(days: ArrayList<String>): String {
        var allDays: String = ""

        for (day in days) {
            when (day) {
                "monday" -> allDays += if (allDays.isEmpty()) getString(R.string.monday) else ", " + getString(R.string.monday)
                "tuesday" -> allDays += if (allDays.isEmpty()) getString(R.string.tuesday) else ", " + getString(R.string.tuesday)
                "wednesday" -> allDays += if (allDays.isEmpty()) getString(R.string.wednesday) else ", " + getString(R.string.wednesday)
                "thursday" -> allDays += if (allDays.isEmpty()) getString(R.string.thursday) else ", " + getString(R.string.thursday)
                "friday" -> allDays += if (allDays.isEmpty()) getString(R.string.friday) else ", " + getString(R.string.friday)
                "saturday" -> allDays += if (allDays.isEmpty()) getString(R.string.saturday) else ", " + getString(R.string.saturday)
                "sunday" -> allDays += if (allDays.isEmpty()) getString(R.string.sunday) else ", " + getString(R.string.sunday)

            }
        }

        return allDays
    }


    /**
     * Shows the progress bar, then asks the API for all requests asynchronously. On a success
     * response the body replaces allRequests and the list is redrawn; on failure a connection
     * toast is shown. In both cases the bar is hidden afterward. Retrofit delivers these callbacks
     * on the Android main thread, so touching views here is allowed.
     */
    fun loadRequests() {
        progressBar.visibility = View.VISIBLE
        val api = buildApiClient(this)
        val call = api?.getRequests()
        call?.enqueue(object : retrofit2.Callback<ArrayList<Request>> {
            override fun onResponse(
                call: retrofit2.Call<ArrayList<Request>>,
                response: retrofit2.Response<ArrayList<Request>>
            ) {
                if (response.isSuccessful) {
                    // A successful response must carry a body, because a null body throws at the
                    // non-null assertion.
                    allRequests = response.body()!!
                    drawRequest()
                }
                // The bar is hidden whether or not the response succeeded; a non-success code
                // leaves the previous list on screen without a message.
                progressBar.visibility = View.GONE
            }

            override fun onFailure(call: retrofit2.Call<ArrayList<Request>>, t: Throwable) {
                StyleableToast.Builder(this@RequestsActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(this@RequestsActivity.resources.getColor(R.color.Pink))
                    .show()
                progressBar.visibility = View.GONE
            }

        })
    }

    /**
     * Back is handled like the close icon: RESULT_OK is set and the screen finishes in place of
     * the default back handling.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Looks up each row view once by id from item_request when the holder is created, so binding
     * only sets text, images and visibility. The adapter above is given this class as its holder
     * type.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblParent: TextView = view.findViewById(R.id.lblParent)
        val imgType: ImageView = view.findViewById(R.id.imgType)
        val lblParentTitle: TextView = view.findViewById(R.id.lblParentTitle)
        val lblPassenger: TextView = view.findViewById(R.id.lblPassenger)
        val lblType: TextView = view.findViewById(R.id.lblType)
        val lblNameStop: TextView = view.findViewById(R.id.lblNameStop)
        val lblDateFrom: TextView = view.findViewById(R.id.lblDateFrom)
        val lblDateTo: TextView = view.findViewById(R.id.lblDateTo)
        val lblDays: TextView = view.findViewById(R.id.lblDays)
        val lblCreated: TextView = view.findViewById(R.id.lblCreated)

        val btnAccept: Button = view.findViewById(R.id.btnAccept)
        val btnReject: Button = view.findViewById(R.id.btnReject)
        val btnCancel: Button = view.findViewById(R.id.btnCancel)

        val lblTypeRequest: TextView = view.findViewById(R.id.lblTypeRequest)
    }
}
