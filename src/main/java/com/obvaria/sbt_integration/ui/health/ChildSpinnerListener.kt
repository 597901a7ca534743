package com.obvaria.sbt_integration.ui.health

import android.view.View
import android.widget.AdapterView

/**
 * The teacher's child spinner: the chosen student becomes the selected child, whose health notes
 * are then loaded.
 */
class ChildSpinnerListener(private val activity: HealthActivity) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        activity.childHealth = activity.students
        activity.childSelected = pos
        activity.getHealthNotesByChild(activity.students[pos])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
