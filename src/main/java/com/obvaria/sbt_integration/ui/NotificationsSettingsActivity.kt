/*
 * Shows the logged-in user's notification settings as switches and saves them to the server.
 * onCreate fills eight fixed switches from userLogged and adds one switch per notificationModules
 * entry. saveSettings reads all the switches into form fields and posts them. Only on a successful
 * reply does it copy the sent values back into userLogged. The added switches and
 * notificationModules are matched by index, so their order must stay the same between the two
 * methods.
 */
package com.obvaria.sbt_integration.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.userLogged

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The user's push notification switches: the bus events, the module notifications and one switch
 * per entry of notificationModules. Save sends them all and, once the server accepts them, stores
 * them in userLogged.
 */
class NotificationsSettingsActivity : AppCompatActivity() {

    /**
     * Switches made at runtime, in notificationModules order: moduleSwitches[i] belongs to
     * notificationModules[i].
     */
    private val moduleSwitches = arrayListOf<Switch>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications_settings)

        // userLogged must be set before this screen opens, since the !! throws otherwise. Only a
        // stored value of exactly 1 turns a switch on; 0 or any other number shows it off.
        val login = userLogged!!
        findViewById<Switch>(R.id.swOneStop).isChecked = login.oneStopNotifications == 1
        findViewById<Switch>(R.id.swDestination).isChecked = login.destinationNotifications == 1
        findViewById<Switch>(R.id.swRouteStart).isChecked = login.routeStartNotifications == 1
        findViewById<Switch>(R.id.swChildState).isChecked = login.childStateChangeNotification == 1
        findViewById<Switch>(R.id.swBusTracker).isChecked = login.moduleBusTrackerNotifications == 1
        findViewById<Switch>(R.id.swAttendance).isChecked = login.moduleAttendanceTrackerNotifications == 1
        findViewById<Switch>(R.id.swNews).isChecked = login.moduleNewsTrakcerNotifications == 1
        findViewById<Switch>(R.id.swNotes).isChecked = login.moduleNotesTrackerNotifications == 1

        val llModules = findViewById<LinearLayout>(R.id.llModules)
        // One switch is added per module, labelled with its name, so two modules give two extra
        // switches below the fixed ones.
        login.notificationModules.forEach { setting ->
            val sw = Switch(this)
            sw.text = setting.name
            sw.isChecked = setting.active == 1
            llModules.addView(sw)
            moduleSwitches.add(sw)
        }

        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveSettings() }
    }

    /**
     * Turns a switch's state into the 1 or 0 that the server and userLogged use.
     */
    private fun switchValue(id: Int): Int = if (findViewById<Switch>(id).isChecked) 1 else 0

    private fun saveSettings() {
        val login = userLogged!!
        // Keys are the form field names sent to the server. For example, a module with idModule 4
        // at index 0 that is switched on adds notificationModules[0][idModule] = "4" and
        // notificationModules[0][active] = "1".
        val fields: MutableMap<String, String> = LinkedHashMap()
        fields["oneStopNotifications"] = switchValue(R.id.swOneStop).toString()
        fields["destinationNotifications"] = switchValue(R.id.swDestination).toString()
        fields["routeStartNotifications"] = switchValue(R.id.swRouteStart).toString()
        fields["childStateChangeNotification"] = switchValue(R.id.swChildState).toString()
        fields["moduleBusTrackerNotifications"] = switchValue(R.id.swBusTracker).toString()
        fields["moduleAttendanceTrackerNotifications"] = switchValue(R.id.swAttendance).toString()
        fields["moduleNewsTrakcerNotifications"] = switchValue(R.id.swNews).toString()
        fields["moduleNotesTrackerNotifications"] = switchValue(R.id.swNotes).toString()
        for (i in 0 until login.notificationModules.size) {
            fields["notificationModules[$i][idModule]"] = login.notificationModules[i].idModule.toString()
            fields["notificationModules[$i][active]"] = (if (moduleSwitches[i].isChecked) 1 else 0).toString()
        }

        val btnSave = findViewById<Button>(R.id.btnSave)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // The button stays disabled while the request is on its way, so a second tap cannot send
        // it twice; both callbacks enable it again.
        btnSave.isEnabled = false
        progressBar.visibility = View.VISIBLE
        buildApiClient(this)?.postUpdateNotificationsSettings(fields)?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                btnSave.isEnabled = true
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    // Values are read back from fields, not from the switches, so userLogged gets
                    // exactly what the server accepted even if a switch moved meanwhile.
                    login.oneStopNotifications = fields["oneStopNotifications"]!!.toInt()
                    login.destinationNotifications = fields["destinationNotifications"]!!.toInt()
                    login.routeStartNotifications = fields["routeStartNotifications"]!!.toInt()
                    login.childStateChangeNotification = fields["childStateChangeNotification"]!!.toInt()
                    login.moduleBusTrackerNotifications = fields["moduleBusTrackerNotifications"]!!.toInt()
                    login.moduleAttendanceTrackerNotifications = fields["moduleAttendanceTrackerNotifications"]!!.toInt()
                    login.moduleNewsTrakcerNotifications = fields["moduleNewsTrakcerNotifications"]!!.toInt()
                    login.moduleNotesTrackerNotifications = fields["moduleNotesTrackerNotifications"]!!.toInt()
                    for (i in 0 until login.notificationModules.size) {
                        login.notificationModules[i].active = fields["notificationModules[$i][active]"]!!.toInt()
                    }
                    showSuccessToast(this@NotificationsSettingsActivity, getString(R.string.settings_saved))
                } else {
                    showFailToast(this@NotificationsSettingsActivity, getString(R.string.settings_not_saved))
                }
            }

            // A failed connection also leaves userLogged unchanged.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                btnSave.isEnabled = true
                progressBar.visibility = View.GONE
                showFailToast(this@NotificationsSettingsActivity, getString(R.string.connect_error))
            }
        })
    }
}
