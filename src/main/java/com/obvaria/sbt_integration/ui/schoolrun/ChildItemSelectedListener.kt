/*
 * Keeps a shared IntRef in step with the child picked in a spinner, so any code holding the same
 * reference reads the current child id.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

internal class ChildItemSelectedListener(
    private val idChild: Ref.IntRef,
    private val activity: ChatSchoolRunActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        // The spinner position indexes simpleDataRun.children directly, so the spinner must list
        // the children in that list's order.
        idChild.element = activity.simpleDataRun.children.get(pos).id
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
