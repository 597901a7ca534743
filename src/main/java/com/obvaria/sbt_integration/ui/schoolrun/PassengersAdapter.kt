package com.obvaria.sbt_integration.ui.schoolrun

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.Passenger
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * Binds today's passengers into the horizontal strip of the school-run home. Tapping a passenger
 * opens the dialog with the journey and the parents to contact.
 */
class PassengersAdapter(
    private val activity: MainSchoolRunActivity,
    private val list: ArrayList<Passenger>,
    c: Class<MainSchoolRunActivity.ViewHolderImpl>
) : RecyclerAdapter<MainSchoolRunActivity.ViewHolderImpl>(list, R.layout.item_child_run, c) {
    override fun onBindViewHolder(viewHolder: MainSchoolRunActivity.ViewHolderImpl, position: Int) {
        viewHolder.lblName.text = list[position].name
        viewHolder.view.setOnClickListener {
            activity.showDialogChild(list[position])
        }
    }
}
