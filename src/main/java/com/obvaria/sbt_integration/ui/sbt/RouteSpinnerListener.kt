/*
 * When a route is chosen in the route spinner, its index is stored in the shared IntRef. The stop
 * names list is then refilled from that route's stops, the stop index is reset and the stop
 * spinner's adapter is refreshed.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.ArrayAdapter
import android.widget.AdapterView
import com.obvaria.sbt_integration.ui.sbt.model.RouteShort
import kotlin.jvm.internal.Ref

class RouteSpinnerListener constructor(private val indexRouteSelected: Ref.IntRef, private val namesStop: ArrayList<String>, private val allRoutes: Ref.ObjectRef<ArrayList<RouteShort>>, private val indexStopSelected:Ref.IntRef, private val spnStopAdap: ArrayAdapter<String>): AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        indexRouteSelected.element = position
        namesStop.clear()
        allRoutes.element?.get(indexRouteSelected.element)?.stops!!.mapTo(namesStop) { it.stop }
        // The old stop index may not exist on the new route. For example, index 5 is out of range
        // when the new route has only three stops.
        indexStopSelected.element = 0
        spnStopAdap.notifyDataSetChanged()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
