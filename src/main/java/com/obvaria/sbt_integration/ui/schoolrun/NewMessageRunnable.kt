/*
 * Handles an incoming message event: it reads the first argument as JSON, reacts to group
 * membership events, then puts a new Message at the head of the activity's history and hands the
 * list to the adapter. Any missing JSON key ends the run in the catch block, so no message is
 * added.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.util.Log
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.chat.model.Message
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

internal class NewMessageRunnable(private val args: Array<Any>, private val activity: ChatSchoolRunActivity) : Runnable {
    override fun run() {
        // args[0] must be a JSONObject. The cast is outside the try, and any other value throws
        // ClassCastException here.
        val data: JSONObject = args[0] as JSONObject
        val from: String
        val text: String
        val type: Int
        val idFile: Int
        val nameFile: String
        try {
            from = data.getString("from")
            text = data.getString("text")
            type = data.getInt("type")
            idFile = data.getInt("idFile")
            nameFile = data.getString("nameFile")
            // Type 4 only refreshes the title and photo. Type 5 carries idUserToRemove: if it
            // equals the logged-in user's idUserapp, a toast is shown and the activity finishes,
            // and otherwise the title and photo are refreshed.
            if (type == 4) {
                activity.updateTitleAndPhoto()
            } else if (type == 5) {
                val idUserToRemove: Int = data.getInt("idUserToRemove")
                if (idUserToRemove == userLogged!!.idUserapp) {
                    showFailToast(
                        activity,
                        activity.getString(R.string.kicked_from_group)
                    )
                    activity.finish()
                } else {
                    activity.updateTitleAndPhoto()
                }
            }
            // This is read for every type, so types 4 and 5 also go into the history once their
            // handling above is done.
            val idUser: Int = data.getInt("idUser")
            // Index 0 makes the newest message the first item. created is stamped with the current
            // local time in formatBD's pattern, which the adapter parses back for display.
            activity.allHistory.add(
                0,
                Message(
                    from,
                    text,
                    type,
                    idFile,
                    activity.formatBD.format(Date()),
                    nameFile,
                    idUser
                )
            )
            activity.mAdapter.setData(activity.allHistory)
        } catch (e: JSONException) {
            Log.e("Error en exception", e.localizedMessage)
        }
    }

}
