/*
 * Updates the typing indicator from a typing-status event. In a one-to-one room (isGroup 0), it
 * shows or hides the lblIsTyping label. In a group (isGroup 1), it keeps activity.namesOfTypings
 * free of duplicate senders and asks the activity to redraw the group label. Any other isGroup
 * value is ignored.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.util.Log
import android.view.View
import android.widget.TextView
import com.obvaria.sbt_integration.R
import org.json.JSONException
import org.json.JSONObject

internal class TypingStatusRunnable(
    private val args: Array<Any>,
    private val activity: ChatSchoolRunActivity
) : Runnable {
    override fun run() {
        val data: JSONObject = args[0] as JSONObject
        val from: String
        val isTyping: Boolean
        try {
            from = data.getString("from")
            isTyping = data.getBoolean("isTyping")
        } catch (e: JSONException) {
            Log.e("Error en exception", e.localizedMessage)
            // An event missing from or isTyping changes nothing.
            return
        }
        if (activity.room.isGroup == 0 && isTyping) {
            activity.findViewById<TextView>(R.id.lblIsTyping).setText(activity.resources.getText(R.string.is_typing))
            activity.findViewById<TextView>(R.id.lblIsTyping).setVisibility(View.VISIBLE)
        } else if (activity.room.isGroup == 0 && !isTyping) {
            // INVISIBLE, unlike GONE, keeps the label's space in the layout.
            activity.findViewById<TextView>(R.id.lblIsTyping).setVisibility(View.INVISIBLE)
        } else if (activity.room.isGroup == 1 && isTyping) {
            // The contains check stops duplicates. For example, two true events from the same
            // sender add one name, and the label is redrawn once.
            if (!activity.namesOfTypings.contains(from)) {
                activity.namesOfTypings.add(from)
                activity.updateLabelTypingInGroup()
            }
        } else if (activity.room.isGroup == 1 && !isTyping && activity.namesOfTypings.contains(
                from
            )
        ) {
            // A false event from a sender who is not in the list is ignored and does not redraw
            // the label.
            activity.namesOfTypings.remove(from)
            activity.updateLabelTypingInGroup()
        }
    }

}
