/*
 * Lists children by full name together with a count of their achievements. A tapped row's
 * AchievementChild is passed to an optional ClickListener. Rows come from item_child_achieve. The
 * click handler is attached once per holder, resolves the item from the holder's current adapter
 * position and skips NO_POSITION.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.AchievementChild

class AchievementStudentAdapter(private val achievements: List<AchievementChild>, val context: Context): RecyclerView.Adapter<AchievementStudentAdapter.ViewHolder>() {

    /**
     * Stays null until setClickListener is called, and taps do nothing without it.
     */
    private var clickListener: ClickListener? = null

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblTitle: TextView = itemView.findViewById(com.obvaria.sbt_integration.hurst.R.id.lblTitle) as TextView
        val lblMark: TextView = itemView.findViewById(R.id.lblMark) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AchievementStudentAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_child_achieve, parent, false)
        val viewHolder = ViewHolder(view)
        view.setOnClickListener {
            if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // The tap is reported with the child at the holder's position at the moment of the
            // tap.
            clickListener?.onAchievementClick(view, viewHolder.adapterPosition, achievements[viewHolder.adapterPosition])
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return achievements.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Joins name and surname1 with a single space.
        holder.lblTitle.text = achievements[position].name + " " + achievements[position].surname1
        // The count is the size of the child's achievements list, inserted into the number_ach
        // format string. For example, a child with 3 achievements passes 3 to String.format.
        holder.lblMark.text = String.format(context.getString(R.string.number_ach), achievements[position].achievements.size)
    }

    interface ClickListener {
        fun onAchievementClick(v: View, position: Int, achievement: AchievementChild)
    }
}
