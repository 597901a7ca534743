/*
 * Binds each child's name into a row. A tap stores the tapped row's position on the activity as
 * childSelected and redraws that child, so later code can look the child up by that index.
 */
package com.obvaria.sbt_integration.ui.health

import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * The parent's children in a row. Tapping a child makes it the selected one and draws its health
 * data.
 */
class ChildrenRecyclerAdapter(
    private val activity: HealthActivity,
    private val list: ArrayList<ChildHealth>,
    c: Class<HealthActivity.ViewHolderImpl>
) : RecyclerAdapter<HealthActivity.ViewHolderImpl>(list, R.layout.item_child_health, c) {

    override fun onBindViewHolder(viewHolder: HealthActivity.ViewHolderImpl, position: Int) {
        viewHolder.lblTitle.text = list[position].name
        viewHolder.view.setOnClickListener {
            // The position is read at tap time rather than at bind time, because rows can move
            // after binding. NO_POSITION is skipped so it never indexes the list.
            if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            activity.childSelected = viewHolder.adapterPosition
            activity.drawData(list[viewHolder.adapterPosition], true)
        }
    }
}
