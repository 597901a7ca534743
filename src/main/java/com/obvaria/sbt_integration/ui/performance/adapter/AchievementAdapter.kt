/*
 * Shows achievements as images in a RecyclerView and reports a tapped row to one optional
 * listener. Each row inflates item_achievements, and onBindViewHolder has Picasso load the
 * achievement's image into it. The click handler is attached once per holder and finds the tapped
 * achievement from the holder's current position.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.Achievement
import com.squareup.picasso.Picasso

class AchievementAdapter(private val achievements: ArrayList<Achievement>, val context: Context
                              ): RecyclerView.Adapter<AchievementAdapter.ViewHolder>() {

    /**
     * Null until setClickListener is called, and taps do nothing while it is null. Each later call
     * replaces the earlier listener.
     */
    private var clickListener: ClickListener? = null

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgAch: ImageView = itemView.findViewById(R.id.imgAch) as ImageView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AchievementAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_achievements, parent, false)
        val viewHolder = ViewHolder(view)
        view.setOnClickListener {
            // The position is read at tap time, not when the holder is created, so a recycled
            // holder reports the row it now shows. NO_POSITION is skipped because it cannot index
            // the list.
            if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            clickListener?.let {
                it.onAchievementClick(view, viewHolder.adapterPosition, achievements[viewHolder.adapterPosition])
            }
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return achievements.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Picasso loads the image asynchronously, so the row may appear before its picture does.
        Picasso.get().load(achievements[position].image).into(holder.imgAch)
    }

    interface ClickListener {
        fun onAchievementClick(v: View, position: Int, achievement: Achievement)
    }
}
