package com.obvaria.sbt_integration.ui.late

import android.view.View
import android.widget.AdapterView
import com.obvaria.sbt_integration.ui.sbt.model.Route
import kotlin.jvm.internal.Ref

/**
 * pos indexes route.stops, in the order the pick-up spinner lists them. The shared IntRef is what
 * the Assign click reads.
 */
internal class PickUpSpinnerListener(
    private val pickUpId: Ref.IntRef,
    private val route: Route,
    private val activity: LateRouteActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        pickUpId.element = route.stops[pos].idStop
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
