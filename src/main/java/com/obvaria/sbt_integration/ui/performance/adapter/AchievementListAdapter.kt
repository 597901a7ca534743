/*
 * Lists achievements with an image, a title and a description, and in assign mode also shows a
 * remove icon on each row. Taps on a row and taps on the remove icon both go to one optional
 * ClickListener. The listener receives the position and the Achievement, so the caller can act on
 * the list it passed in. The row tap handler is attached once per holder, and the remove handler
 * is set again on each bind.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.Achievement
import com.squareup.picasso.Picasso

class AchievementListAdapter(private val achievements: List<Achievement>, val assign: Boolean,
                             val context: Context
                              ): RecyclerView.Adapter<AchievementListAdapter.ViewHolder>() {

    /**
     * Optional: while it is null, both row taps and remove taps do nothing.
     */
    private var clickListener: ClickListener? = null

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblTitle: TextView = itemView.findViewById(com.obvaria.sbt_integration.hurst.R.id.lblTitle) as TextView
        val lblDescription: TextView = itemView.findViewById(R.id.lblDescription) as TextView
        val imgPhoto: ImageView = itemView.findViewById(com.obvaria.sbt_integration.hurst.R.id.imgPhoto) as ImageView
        val imgRemove: ImageView = itemView.findViewById(R.id.imgRemove) as ImageView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AchievementListAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_achievement_details, parent, false)
        val viewHolder = ViewHolder(view)
        view.setOnClickListener {
            // The position is read when tapped, so a recycled holder reports its current row.
            // NO_POSITION is skipped because it cannot index the list.
            if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            clickListener?.onAchievementClick(view, viewHolder.adapterPosition, achievements[viewHolder.adapterPosition])
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return achievements.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // assign is fixed for the adapter's lifetime. Every row either shows the remove icon or
        // keeps the visibility set in the layout.
        if (assign) {
            holder.imgRemove.visibility = View.VISIBLE
            holder.imgRemove.setOnClickListener {
                // Passes the position from this bind together with the achievement at that index.
                clickListener?.onRemoveAchievement(position, achievements[position])
            }
        }
        // Picasso fills the photo asynchronously, while the title and description are set straight
        // away.
        Picasso.get().load(achievements[position].image).into(holder.imgPhoto)
        holder.lblTitle.text = achievements[position].title
        holder.lblDescription.text = achievements [position].description
    }

    interface ClickListener {
        fun onAchievementClick(v: View, position: Int, achievement: Achievement)
        fun onRemoveAchievement(position: Int, achievement: Achievement)
    }
}
