package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.InfoSbt
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.UserTypes
import java.io.Serializable
import okhttp3.ResponseBody
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MapActivity : AppCompatActivity(), ChildSbtAdapter.ClickListener, BusSbtAdapter.ClickListener, NotificationsAdapter.ClickListener {

    var infoSbt: InfoSbt? = null
    /**
     * An empty list is treated as "children not loaded yet" by the menu actions below.
     */
    var childs: List<ChildSbt> = mutableListOf()

    private var prefs: SharedPreferences? = null

    private fun onCloseMenuClick(view: View) {
        closeMenu()
    }

    private fun onEditProfileClick(view: View) {
        startActivity(Intent(this, EditProfileActivity::class.java))
    }

    private fun onCalendarClick(view: View) {
        startActivity(Intent(this, CalendarActivity::class.java))
    }

    private fun onAboutUsClick(view: View) {
        // An empty address opens the in-app screen instead of the browser
        val aboutUsUrl = ""
        if (aboutUsUrl != "") {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(aboutUsUrl)))
        } else {
            startActivity(Intent(this, AboutUsActivity::class.java))
        }
    }

    private fun onPrivacyPolicyClick(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/privacy-policy.html")))
    }

    private fun onCenterMapClick(view: View) {
        // Centre on the first bus when it carries one of the children, otherwise on the school
        if (infoSbt?.buses?.isNotEmpty() == true) {
            // The map moves only when a student on the first bus is one of the children. It
            // animates once per match, always to the same point, and stays still if none match.
            for (bus in infoSbt!!.buses[0].students) {
                for (sbt in childs) {
                    if (bus.idStudent == sbt.idStudent) {
                        findViewById<MapView>(R.id.mapView).controller.setZoom(15)
                        findViewById<MapView>(R.id.mapView).controller.animateTo(
                            GeoPoint(infoSbt!!.buses[0].latitude, infoSbt!!.buses[0].longitude)
                        )
                    }
                }
            }
        } else {
            // With no bus data, this needs a logged-in user with at least one school, or the !!
            // throws.
            findViewById<MapView>(R.id.mapView).controller.setZoom(15)
            findViewById<MapView>(R.id.mapView).controller.animateTo(
                GeoPoint(userLogged!!.schools[0].latitude, userLogged!!.schools[0].longitude)
            )
        }
    }

    private fun onRefreshClick(view: View) {
        fillRecycler()
    }

    private fun onSettingsClick(view: View) {
        openDialogSettings()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onBookingClick(view: View) {
        // Only the "vtc_user" permission gets the VTC booking screen; every other user, including
        // none, gets the standard one.
        if (userLogged?.permission == "vtc_user") {
            startActivity(Intent(this, BookVehicleVtcActivity::class.java))
        } else {
            startActivity(Intent(this, BookingActivity::class.java))
        }
    }

    private fun onAlertZoneClick(view: View) {
        val intent = Intent(this, AlertZoneActivity::class.java)
        // With no info loaded yet, the extra is null rather than an empty list.
        intent.putExtra("childs", infoSbt?.students as Serializable?)
        startActivity(intent)
    }

    private fun openDialogSettings() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.card_menu)
        /* VOICE TITTLE */ if(prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false))
            textToVoice(this, "School Bus Tracker settings")
        val oneStopSwitch: SwitchCompat = dialog.findViewById<SwitchCompat>(R.id.switchOneStop)!!
        val arrivesSwitch: SwitchCompat = dialog.findViewById<SwitchCompat>(R.id.switchArrives)!!
        // The layout ids don't follow the names: switchArrives3 drives route-start notifications
        // and switchArrives2 drives child state-change notifications.
        val departsSwitch: SwitchCompat = dialog.findViewById<SwitchCompat>(R.id.switchArrives3)!!
        val arrivesS2witch: SwitchCompat = dialog.findViewById<SwitchCompat>(R.id.switchArrives2)!!
        val lblAbscences: TextView = dialog.findViewById<TextView>(R.id.lblNoAttendancce)!!
        val lblChangeR: TextView = dialog.findViewById<TextView>(R.id.lblChangeRoute)!!
        val lblAssignments: TextView = dialog.findViewById<TextView>(R.id.lblAssignments)!!
        val lblArrival = dialog.findViewById<TextView>(R.id.lblArrival)!!
        
        val imgClose: ImageView = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)!!
        val imgCancellations: ImageView = dialog.findViewById<ImageView>(R.id.imgCancellations)!!
        val imgChangeRoute: ImageView = dialog.findViewById<ImageView>(R.id.imgChangeRoute)!!
        val imgAassignments: ImageView = dialog.findViewById<ImageView>(R.id.imgAssignments)!!
        val imgArrival: ImageView = dialog.findViewById<ImageView>(R.id.imgArrival)!!
        val imgTime: ImageView = dialog.findViewById<ImageView>(R.id.selectableRoundedImageView1)!!
        val textTime: TextView = dialog.findViewById<TextView>(R.id.textView9)!!

        // High contrast recolours these three labels only; the arrival label keeps its colour.
        if(prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)){
            lblAssignments.setTextColor(getColor(R.color.sbtContrast))
            lblAbscences.setTextColor(getColor(R.color.sbtContrast))
            lblChangeR.setTextColor(getColor(R.color.sbtContrast))
        }

        lblAbscences.visibility = if (BuildConfig.isRouteCancellationAvailable) View.VISIBLE else View.GONE
        imgCancellations.visibility = if (BuildConfig.isRouteCancellationAvailable) View.VISIBLE else View.GONE

        lblChangeR.visibility = if (BuildConfig.isChangeRouteAvailable) View.VISIBLE else View.GONE
        imgChangeRoute.visibility = if (BuildConfig.isChangeRouteAvailable) View.VISIBLE else View.GONE

        lblArrival.visibility = if (BuildConfig.isArrivingLate) View.VISIBLE else View.GONE
        imgArrival.visibility = if (BuildConfig.isArrivingLate) View.VISIBLE else View.GONE

        lblAssignments.visibility = if (BuildConfig.isRouteAssignmentAvailable) View.VISIBLE else View.GONE
        imgAassignments.visibility = if (BuildConfig.isRouteAssignmentAvailable) View.VISIBLE else View.GONE

        // The time section is hidden only when all four time-related features are off in this
        // build.
        if(!BuildConfig.isRouteAssignmentAvailable && !BuildConfig.isArrivingLate &&
            !BuildConfig.isChangeRouteAvailable && !BuildConfig.isRouteCancellationAvailable){
            textTime.visibility = View.GONE
            imgTime.visibility = View.GONE
        }

        // This runs after the build-flag visibility above, so students never see route changes
        // even when the build allows them.
        if(userLogged?.permission == UserTypes.STUDENT.type) {
            lblChangeR.visibility = View.GONE
            imgChangeRoute.visibility = View.GONE
        }
        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        // The switches get their stored states before any listener is attached, so these
        // assignments send no request; attaching the listeners first would post every current
        // value back to the server each time the dialog opens.
        userLogged!!.run {
            arrivesSwitch.isChecked = destinationNotifications == 1
            oneStopSwitch.isChecked = oneStopNotifications == 1
            departsSwitch.isChecked = routeStartNotifications == 1
            arrivesS2witch.isChecked = childStateChangeNotification == 1
        }

        oneStopSwitch.setOnCheckedChangeListener { _, isChecked ->
            buildApiClient(this@MapActivity)!!.postOneStopAwayNotification(if (isChecked) 1 else 0).enqueue(
                object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        // The local flag changes only once the server answers, whatever the status
                        // code; a failed call leaves it at its old value while the switch keeps
                        // the new position.
                        userLogged!!.oneStopNotifications = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                    }
                }
            )
        }

        arrivesSwitch.setOnCheckedChangeListener { _, isChecked ->
            buildApiClient(this@MapActivity)!!.postDestinationNotification(if (isChecked) 1 else 0).enqueue(
                object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        userLogged!!.destinationNotifications = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                    }
                }
            )
        }

        departsSwitch.setOnCheckedChangeListener { _, isChecked ->
            buildApiClient(this@MapActivity)!!.postStartNotification(if (isChecked) 1 else 0).enqueue(
                object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        userLogged!!.routeStartNotifications = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                    }
                }
            )
        }

        arrivesS2witch.setOnCheckedChangeListener { _, isChecked ->
            buildApiClient(this@MapActivity)!!.postChildStateNotification(if (isChecked) 1 else 0).enqueue(
                object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        userLogged!!.childStateChangeNotification = if (isChecked) 1 else 0
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                    }
                }
            )
        }

        lblAbscences.setOnClickListener {
            // With cutAbsences set, a popup replaces the attendance screen and no children are
            // needed.
            if(!BuildConfig.cutAbsences) {
                // An empty list means the children haven't arrived yet, so a toast replaces the
                // screen.
                if (childs.isNotEmpty()) {
                    val intent = Intent(this, NoSchoolBusAttendanceActivity::class.java)
                    intent.putExtra("childs", childs as Serializable)
                    startActivity(intent)
                } else {
                    showFailToast(this, getString(R.string.loading_childs))
                }
            }else{
                showPopupAbsentView()
            }
        }

        lblChangeR.setOnClickListener {
            if (childs.isNotEmpty()) {
                val intent = Intent(this, ChangeRouteActivity::class.java)
                intent.putExtra("childs", childs as Serializable)
                startActivity(intent)
            } else {
                showFailToast(this, getString(R.string.loading_childs))
            }
        }

        lblArrival.setOnClickListener {
            onArrivalClick(this,it)
        }

        lblAssignments.setOnClickListener {
            onAssignmentsClick(this,it)
        }

        // This listener is on the activity's child list, not the dialog, and is set again each
        // time the dialog opens.
        findViewById<RecyclerView>(R.id.recyChild).setOnClickListener {
            onRecyChildClick(it)
        }

        dialog.show()
        // The dialog fills the screen, and the transparent background lets the card layout draw
        // its own shape.
        dialog.window!!.run {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

}
