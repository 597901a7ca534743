package com.obvaria.sbt_integration.ui.sbt

import android.util.Log
import com.github.nkzawa.emitter.Emitter
import org.json.JSONObject
import java.util.Date

/**
 * The socket "position" listener of MapActivity. Socket.IO listeners fire off the UI thread, so
 * the bus marker is moved with runOnUiThread. args[2] is the position: idBus, latitude, longitude,
 * and optionally speed, battery and busDelayed. The time of each position is kept in busesDates for
 * the coverage check, the battery in batteryMap for the bus card.
 */
class OnNewPosition(private val activity: MapActivity) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        activity.runOnUiThread {
            try {
                val position = args[2] as JSONObject
                val idBus = position.getInt("idBus")
                activity.busesDates[idBus] = Date()
                if (position.has("battery")) {
                    activity.batteryMap[idBus] = position.getInt("battery")
                }
                activity.moveCarToPosition(
                    idBus,
                    position.getDouble("latitude"),
                    position.getDouble("longitude"),
                    position.optDouble("speed", 0.0),
                    position.optBoolean("busDelayed", false)
                )
            } catch (e: Exception) {
                Log.v("Location >>", "No position: ${e.message}")
            }
        }
    }
}
