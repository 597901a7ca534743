package com.obvaria.sbt_integration.ui.schoolrun

import android.util.Log
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles a "position" event of the tracking socket. args[0] must be a JSONObject with idDriver,
 * latitude and longitude, and optionally battery (percent), which the car card shows. A missing
 * required key is logged and the position is dropped.
 */
internal class onNewPositionRunnable(private val args: Array<Any>, private val activity: JourneyTrackerActivity) : Runnable {
    override fun run() {
        val data: JSONObject = args[0] as JSONObject
        try {
            val idDriver = data.getInt("idDriver")
            val latitude = data.getDouble("latitude")
            val longitude = data.getDouble("longitude")
            if (data.has("battery")) {
                activity.batteryMap[idDriver] = data.getInt("battery")
            }
            activity.moveCarToPosition(idDriver, latitude, longitude)
        } catch (e: JSONException) {
            Log.e("Error en exception", e.localizedMessage)
        }
    }
}
