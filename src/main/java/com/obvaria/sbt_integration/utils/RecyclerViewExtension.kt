/*
 * Turns taps on RecyclerView children into adapter-position callbacks by giving each child a click
 * listener when it attaches and removing it when it detaches.
 */
package com.obvaria.sbt_integration.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * @description : capture a view click on the recycler view
 */
fun RecyclerView.addOnItemClickListener(onClickListener: OnItemClickListener) {
    this.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewDetachedFromWindow(view: View) {
            view.setOnClickListener(null)
        }
        override fun onChildViewAttachedToWindow(view: View) {
            view.setOnClickListener {
                val holder = getChildViewHolder(view)
                // The position is read at tap time, so moved items report their current index;
                // NO_POSITION means a pending removal or update, and that tap is ignored.
                val position = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) onClickListener.onItemClicked(position, view)
            }
        }
    })
}
