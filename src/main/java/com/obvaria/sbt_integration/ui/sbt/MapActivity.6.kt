package com.obvaria.sbt_integration.ui.sbt

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.filterNotifications
import com.obvaria.sbt_integration.utils.getUserLogged
import com.obvaria.sbt_integration.utils.showFailToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MapActivity :
    AppCompatActivity(),
    ChildSbtAdapter.ClickListener,
    BusSbtAdapter.ClickListener,
    NotificationsAdapter.ClickListener  {

    private var viewNotifications: View? = null
    private var viewSettings: View? = null
    private var childs: List<ChildSbt> = ArrayList()

    /**
     * Requires viewNotifications to be inflated; every lookup force-unwraps it.
     */
    private fun setupNotifications() {
        val recyNotification = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val backButton = viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmptyNotif = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)

        viewNotifications!!.findViewById<ImageView>(R.id.imgClear).setOnClickListener {
            val api = buildApiClient(this)
            // If no client can be built, the tap sends nothing and the list stays as is.
            val call: Call<ResponseBody>? = api?.postRemoveNotifications("SchoolBusTracker")
            call?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        // After a successful server-side clear, the list is emptied locally
                        // instead of being fetched again.
                        recyNotification.adapter = null
                        lblEmptyNotif.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@MapActivity, getString(R.string.connect_error))
                }
            })
        }

        val api = buildApiClient(this)!!
        // All android notifications are fetched, then only the SchoolBusTracker ones are kept
        // before display.
        api.getNotifications("android").enqueue(
            object : Callback<List<Notification>> {
                override fun onResponse(call: Call<List<Notification>>?, response: Response<List<Notification>>?) {
                    if (response != null && response.isSuccessful) {
                        val notifications = filterNotifications(
                            "SchoolBusTracker",
                            response.body()!!
                        )

                        val layoutManager = LinearLayoutManager(this@MapActivity, RecyclerView.VERTICAL, false)
                        recyNotification.setLayoutManager(layoutManager)
                        val notificationsAdapter = NotificationsAdapter(notifications!!, this@MapActivity)
                        notificationsAdapter.setClickListener(this@MapActivity)
                        recyNotification.setAdapter(notificationsAdapter)

                        // The empty label follows the filtered list, so it shows when the server
                        // returned items but none matched.
                        if (notifications.isEmpty()) {
                            lblEmptyNotif.visibility = View.VISIBLE
                        } else {
                            lblEmptyNotif.visibility = View.GONE
                        }
                    }
                }

                override fun onFailure(call: Call<List<Notification>>?, t: Throwable?) {
                    showFailToast(this@MapActivity, getString(R.string.connect_error))
                }
            }
        )

        backButton.setOnClickListener { closeNotifications() }
    }

    /**
     * A booking takes precedence over a payment; when both are null the click does nothing.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            val bookingDetailsIntent = Intent(this, BookingDetailsActivity::class.java)
            bookingDetailsIntent.putExtra("booking", booking)
            // Request code 3 identifies this booking-details launch when its result comes back.
            startActivityForResult(bookingDetailsIntent, 3)
            // The notifications panel is closed only on the booking path; the checkout path leaves
            // it open.
            closeNotifications()
        } else if (payment != null) {
            val checkoutIntent = Intent(this, GoCheckoutActivity::class.java)
            checkoutIntent.putExtra("payment", payment)
            startActivity(checkoutIntent)
        }
    }

    /**
     * Starts the given intent only when the server accepts versionID. An error status and a
     * network failure both show the update-required message.
     */
    private fun checkVersionBooking(versionID: Int, intent: Intent) {
        val api = buildApiClient(this)!!
        api.checkVersionBooking(version = versionID)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        startActivity(intent)
                    } else {
                        showFailToast(this@MapActivity, getString(R.string.need_update_booking_app_version))
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@MapActivity, getString(R.string.need_update_booking_app_version))
                }
            })
    }

    /**
     * Requires viewSettings to be inflated and a logged-in user; both are force-unwrapped below.
     */
    private fun setupSettings() {
        val switchOneStop = viewSettings!!.findViewById<SwitchCompat>(R.id.switchOneStop)
        val switchDestination = viewSettings!!.findViewById<SwitchCompat>(R.id.switchArrives)
        val switchStartRoute = viewSettings!!.findViewById<SwitchCompat>(R.id.switchArrives3)
        val switchChildState = viewSettings!!.findViewById<SwitchCompat>(R.id.switchArrives2)
        val lblNotAttendance = viewSettings!!.findViewById<TextView>(R.id.lblNoAttendancce)
        val lblChangeRoute = viewSettings!!.findViewById<TextView>(R.id.lblChangeRoute)
        val lblAssignmnet = viewSettings!!.findViewById<TextView>(R.id.lblAssignments)
        val imgClose = viewSettings!!.findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)
        val imgCancellations = viewSettings!!.findViewById<ImageView>(R.id.imgCancellations)
        val imgChangeRoute = viewSettings!!.findViewById<ImageView>(R.id.imgChangeRoute)
        viewSettings!!.findViewById<ImageView>(R.id.imgAssignments)

        lblNotAttendance.isVisible = BuildConfig.isRouteCancellationAvailable
        imgCancellations.isVisible = BuildConfig.isRouteCancellationAvailable
        lblChangeRoute.isVisible = BuildConfig.isChangeRouteAvailable
        imgChangeRoute.isVisible = BuildConfig.isChangeRouteAvailable

        // Must run after the build-flag lines above: a student never sees cancellation or route
        // change, even when the build enables them.
        if (getUserLogged()?.permission == UserTypes.STUDENT.type) {
            lblNotAttendance.isVisible = false
            lblChangeRoute.isVisible = false
            imgCancellations.isVisible = false
            imgChangeRoute.isVisible = false
        }

        imgClose.setOnClickListener {
            closeSettings()
        }

        // Initial states are set before any listener is attached, so loading the stored values
        // never sends a request. Moving these lines below the listeners would post every setting
        // on open.
        switchDestination.isChecked = getUserLogged()!!.destinationNotifications == 1
        switchOneStop.isChecked = getUserLogged()!!.oneStopNotifications == 1
        switchStartRoute.isChecked = getUserLogged()!!.routeStartNotifications == 1
        switchChildState.isChecked = getUserLogged()!!.childStateChangeNotification == 1

        switchOneStop.setOnCheckedChangeListener { buttonView, isChecked ->
            val api = buildApiClient(this)!!
            api.postOneStopAwayNotification(allow = if (isChecked) 1 else 0)
                .enqueue(object: Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        // The stored user flag is written only once a response arrives, as 1 for
                        // checked and 0 for unchecked.
                        getUserLogged()!!.oneStopNotifications = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
                })
        }

        switchDestination.setOnCheckedChangeListener { buttonView, isChecked ->
            val api = buildApiClient(this)!!
            api.postDestinationNotification(allow = if (isChecked) 1 else 0)
                .enqueue(object: Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        getUserLogged()!!.destinationNotifications = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
                })
        }

        switchStartRoute.setOnCheckedChangeListener { buttonView, isChecked ->
            val api = buildApiClient(this)!!
            api.postStartNotification(allow = if (isChecked) 1 else 0)
                .enqueue(object: Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        getUserLogged()!!.routeStartNotifications = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
                })
        }

        switchChildState.setOnCheckedChangeListener { buttonView, isChecked ->
            val api = buildApiClient(this)!!
            api.postChildStateNotification(allow = if (isChecked) 1 else 0)
                .enqueue(object: Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        getUserLogged()!!.childStateChangeNotification = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
                })
        }

        lblNotAttendance.setOnClickListener{
            if (childs.isNotEmpty()) {
                val intentNotAttendance = Intent(this, NoSchoolBusAttendanceActivity::class.java)
                // An empty list means the children are not loaded yet, so the screen is not
                // opened. The cast throws if the list held at runtime is not Serializable.
                intentNotAttendance.putExtra("childs", childs as java.io.Serializable)
                startActivity(intentNotAttendance)
            } else {
                showFailToast(this, getString(R.string.loading_childs))
            }
        }

        lblChangeRoute.setOnClickListener{
            // Same rule as cancellations: opens only once children are loaded.
            if (childs.isNotEmpty()) {
                startActivity(Intent(this, ChangeRouteActivity::class.java).also { it.putExtra("childs", childs as java.io.Serializable) })
            } else {
                showFailToast(this, getString(R.string.loading_childs))
            }
        }

        lblAssignmnet.setOnClickListener {
            startActivity(Intent(this, AssignmentsActivity::class.java))
        }

        findViewById<RecyclerView>(R.id.recyChild).setOnClickListener { }
    }


}
