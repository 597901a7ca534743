package com.obvaria.sbt_integration.ui.schoolrun

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.ChildRun
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * Binds the user's children into the passenger strip of the journey tracker. Tapping a child pans
 * the map to the car carrying them.
 */
class ChildsAdapter(
    private val activity: JourneyTrackerActivity,
    private val list: ArrayList<ChildRun>,
    c: Class<JourneyTrackerActivity.ViewHolderImpl>
) : RecyclerAdapter<JourneyTrackerActivity.ViewHolderImpl>(list, R.layout.item_child_run, c) {
    override fun onBindViewHolder(viewHolder: JourneyTrackerActivity.ViewHolderImpl, position: Int) {
        viewHolder.lblName.text = list[position].name
        viewHolder.view.setOnClickListener {
            activity.moveToCar(list[position].name)
        }
    }
}
