/*
 * Keeps a shared IntRef in step with the stop picked in a spinner, so any code holding the same
 * reference reads the current stop id.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

internal class StopItemSelectedListener(
    private val idStop: Ref.IntRef,
    private val activity: ChatSchoolRunActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        // The spinner position indexes simpleDataRun.stops directly, so the spinner must list the
        // stops in that list's order.
        idStop.element = activity.simpleDataRun.stops.get(pos).id
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
