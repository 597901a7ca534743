/*
 * Binds each chat row to activity.allHistory by message type, showing exactly one container of the
 * shared item_chat layout and hiding the rest, because a recycled holder keeps whatever visibility
 * it had before. Type 1 shows a text bubble, type 2 a file name, type 3 an image loaded from text,
 * and types 4 and 5 an event line. An empty from marks the user's own message, and any other value
 * marks someone else's, whose name is shown only when the room is a group. Taps on the row open
 * documents through an ACTION_VIEW intent and images in ShowImageActivity.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.view.View
import com.bumptech.glide.Glide
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.chat.model.Message
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * onBindViewHolder reads activity.allHistory by position rather than the list passed here, so both
 * must hold the same messages in the same order.
 */
class ConfigListAdapter(
    private val activity: ChatSchoolRunActivity,
    list: ArrayList<Message>,
    c: Class<ChatSchoolRunActivity.ViewHolderImpl>
) : RecyclerAdapter<ChatSchoolRunActivity.ViewHolderImpl>(list, R.layout.item_chat, c) {
    /**
     * For a type outside 1 to 5, no container's visibility is changed, so the row shows whatever
     * the recycled holder last showed, while the click listener is still replaced below.
     */
    override fun onBindViewHolder(viewHolder: ChatSchoolRunActivity.ViewHolderImpl, position: Int) {
        if (activity.allHistory[position].type == 1) {
            // This is the full screen width in pixels from the system display metrics, not the
            // width of the list itself.
            val width = Resources.getSystem().displayMetrics.widthPixels
            // A type 1 row is plain text only when idFile is -1. With any other idFile, all
            // containers are hidden.
            if (activity.allHistory[position].from == "" && activity.allHistory[position].idFile == -1) {
                viewHolder.clEvents.visibility = View.GONE
                viewHolder.clMyImage.visibility = View.GONE
                viewHolder.clOtherImage.visibility = View.GONE
                viewHolder.clMyDocument.visibility = View.GONE
                viewHolder.clOtherDocument.visibility = View.GONE
                viewHolder.clOtherText.visibility = View.GONE
                viewHolder.clMyText.visibility = View.VISIBLE
                // The bubble is capped at 80% of the screen and its label at 40 px less. For
                // example, a width of 1080 gives 1080 - 216 = 864 for the container and 824 for
                // the label.
                val width2: Int = (width.toDouble() - 0.2 * width.toDouble()).toInt()
                viewHolder.clMyText.maxWidth = width2
                viewHolder.lblMyText.maxWidth = width2 - 40
                viewHolder.lblMyText.text = activity.allHistory.get(position).text
                // created is stored in formatBD's pattern. It is parsed back to a date and
                // re-formatted with formatPrettyMinutes for display, which every timestamp in this
                // adapter does.
                viewHolder.lblMyCreated.text =
                    activity.formatPrettyMinutes.format(activity.formatBD.parse(activity.allHistory.get(position).created))
            } else if (activity.allHistory.get(position).from != "" && activity.allHistory.get(position).idFile == -1) {
                viewHolder.clEvents.visibility = View.GONE
                viewHolder.clMyImage.visibility = View.GONE
                viewHolder.clOtherImage.visibility = View.GONE
                viewHolder.clMyDocument.visibility = View.GONE
                viewHolder.clOtherDocument.visibility = View.GONE
                viewHolder.clMyText.visibility = View.GONE
                viewHolder.clOtherText.visibility = View.VISIBLE
                val width3: Int = (width.toDouble() - 0.2 * width.toDouble()).toInt()
                viewHolder.clOtherText.maxWidth = width3
                viewHolder.lblOtherText.maxWidth = width3 - 40
                viewHolder.lblOtherText.text = activity.allHistory.get(position).text
                viewHolder.lblOtherCreated.text =
                    activity.formatPrettyMinutes.format(activity.formatBD.parse(activity.allHistory.get(position).created))
                // In a group, the sender's name is shown and tapping the bubble passes the
                // sender's idUserapp to showChatOrRequest.
                if (activity.room.isGroup == 1) {
                    viewHolder.lblNamePersonText.text = activity.allHistory.get(position).from
                    viewHolder.clOtherText.setOnClickListener { view ->
                        activity.showChatOrRequest(
                            activity.allHistory.get(
                                position
                            ).idUserapp
                        )
                    }
                } else {
                    viewHolder.lblNamePersonText.visibility = View.GONE
                }
            } else {
                viewHolder.clEvents.visibility = View.GONE
                viewHolder.clMyImage.visibility = View.GONE
                viewHolder.clOtherImage.visibility = View.GONE
                viewHolder.clMyDocument.visibility = View.GONE
                viewHolder.clOtherDocument.visibility = View.GONE
                viewHolder.clMyText.visibility = View.GONE
                viewHolder.clOtherText.visibility = View.GONE
            }
        } else if (activity.allHistory.get(position).type == 2) {
            // A document row shows only nameFile; text holds the link that the row's click handler
            // opens.
            if (activity.allHistory.get(position).from == "") {
                viewHolder.clEvents.visibility = View.GONE
                viewHolder.clMyImage.visibility = View.GONE
                viewHolder.clOtherImage.visibility = View.GONE
                viewHolder.clOtherDocument.visibility = View.GONE
                viewHolder.clOtherText.visibility = View.GONE
                viewHolder.clMyText.visibility = View.GONE
                viewHolder.clMyDocument.visibility = View.VISIBLE
                viewHolder.lblMyDocument.text = activity.allHistory.get(position).nameFile
                viewHolder.lblMyCreatedDocument.text =
                    activity.formatPrettyMinutes.format(activity.formatBD.parse(activity.allHistory.get(position).created))
            } else {
                viewHolder.clEvents.visibility = View.GONE
                viewHolder.clMyImage.visibility = View.GONE
                viewHolder.clOtherImage.visibility = View.GONE
                viewHolder.clMyDocument.visibility = View.GONE
                viewHolder.clOtherText.visibility = View.GONE
                viewHolder.clMyText.visibility = View.GONE
                viewHolder.clOtherDocument.visibility = View.VISIBLE
                // As with text, the sender's name is filled in only for groups (isGroup == 1) and
                // hidden in one-to-one rooms.
                if (activity.room.isGroup == 1) {
                    viewHolder.lblNamePersonDocument.text =
                        activity.allHistory.get(position).from
                } else {
                    viewHolder.lblNamePersonDocument.visibility = View.GONE
                }
                viewHolder.lblOtherDocument.text = activity.allHistory.get(position).nameFile
                viewHolder.lblOtherCreatedDocument.text =
                    activity.formatPrettyMinutes.format(activity.formatBD.parse(activity.allHistory.get(position).created))
            }
        } else if (activity.allHistory.get(position).type == 3) {
            if (activity.allHistory.get(position).from == "") {
                viewHolder.clEvents.visibility = View.GONE
                viewHolder.clOtherImage.visibility = View.GONE
                viewHolder.clMyDocument.visibility = View.GONE
                viewHolder.clOtherDocument.visibility = View.GONE
                viewHolder.clMyText.visibility = View.GONE
                viewHolder.clOtherText.visibility = View.GONE
                viewHolder.clMyImage.visibility = View.VISIBLE
                // For type 3, text is the image source handed to Glide, and the same value is
                // passed to ShowImageActivity on tap.
                Glide.with(activity)
                    .load(activity.allHistory.get(position).text)
                    .into(viewHolder.imgMyImage)
                viewHolder.lblMyCreatedImage.text =
                    activity.formatPrettyMinutes.format(activity.formatBD.parse(activity.allHistory.get(position).created))
            } else {
                viewHolder.clEvents.visibility = View.GONE
                viewHolder.clMyImage.visibility = View.GONE
                viewHolder.clMyDocument.visibility = View.GONE
                viewHolder.clOtherDocument.visibility = View.GONE
                viewHolder.clOtherText.visibility = View.GONE
                viewHolder.clMyText.visibility = View.GONE
                viewHolder.clOtherImage.visibility = View.VISIBLE
                if (activity.room.isGroup == 1) {
                    viewHolder.lblNamePersonImage.text =
                        activity.allHistory.get(position).from
                } else {
                    viewHolder.lblNamePersonImage.visibility = View.GONE
                }
                Glide.with(activity)
                    .load(activity.allHistory.get(position).text)
                    .into(viewHolder.imgOtherImage)
                viewHolder.lblOtherCreatedImage.text =
                    activity.formatPrettyMinutes.format(activity.formatBD.parse(activity.allHistory.get(position).created))
            }
        } else if (activity.allHistory.get(position).type == 4 || activity.allHistory.get(position).type == 5) {
            viewHolder.clOtherImage.visibility = View.GONE
            viewHolder.clMyDocument.visibility = View.GONE
            viewHolder.clOtherDocument.visibility = View.GONE
            viewHolder.clMyText.visibility = View.GONE
            viewHolder.clOtherText.visibility = View.GONE
            viewHolder.clMyImage.visibility = View.GONE
            viewHolder.clEvents.visibility = View.VISIBLE
            viewHolder.lblTextEvent.text =
                activity.allHistory.get(position).text
        }
        // The listener is set on the whole row for every type, but only types 2 and 3 react. It
        // reads allHistory at click time using the position captured when the row was bound.
        viewHolder.view.setOnClickListener { view ->
            if (activity.allHistory.get(position).type == 2) {
                // The type 2 text is parsed as a URI and left to whatever app handles ACTION_VIEW
                // for it. With no such app, startActivity throws ActivityNotFoundException.
                activity.startActivity(
                    Intent(
                        "android.intent.action.VIEW",
                        Uri.parse(activity.allHistory.get(position).text)
                    )
                )
            } else if (activity.allHistory.get(position).type == 3) {
                // ShowImageActivity gets the image source under "image" and a fixed "rotate" value
                // of 1.
                val intent: Intent = Intent(activity, ShowImageActivity::class.java)
                intent.putExtra("image", activity.allHistory.get(position).text)
                intent.putExtra("rotate", 1)
                activity.startActivity(intent)
            }
        }
    }

}
