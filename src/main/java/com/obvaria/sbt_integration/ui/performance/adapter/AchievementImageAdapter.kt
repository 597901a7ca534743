/*
 * Shows a list of Image items as pictures and passes a tapped row's Image to one optional
 * ClickListener. It reuses the item_achievements row layout. onBindViewHolder has Picasso fill the
 * row's ImageView from the item's image. The click handler is set once per holder and resolves the
 * item through the holder's current adapter position.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.Image
import com.squareup.picasso.Picasso

class AchievementImageAdapter(private val achievements: ArrayList<Image>, val context: Context
                              ): RecyclerView.Adapter<AchievementImageAdapter.ViewHolder>() {

    /**
     * Stays null until setClickListener is called, so taps are ignored without it. A second call
     * replaces the first listener.
     */
    private var clickListener: ClickListener? = null

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgAch: ImageView = itemView.findViewById(R.id.imgAch) as ImageView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AchievementImageAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_achievements, parent, false)
        val viewHolder = ViewHolder(view)
        view.setOnClickListener {
            // Reading adapterPosition at click time keeps recycled holders pointing at their
            // current row. NO_POSITION is dropped before it can index the list.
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
        // The list holds Image entries, and the image field of each one is the source that Picasso
        // loads.
        Picasso.get().load(achievements[position].image).into(holder.imgAch)
    }

    interface ClickListener {
        fun onAchievementClick(v: View, position: Int, achievement: Image)
    }
}
