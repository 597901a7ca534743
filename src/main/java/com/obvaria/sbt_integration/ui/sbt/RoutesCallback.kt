/*
 * Loads the route list from the server into the shared allRoutes reference, rebuilds the route
 * names, selects the first route and refreshes the route spinner's adapter.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.widget.ArrayAdapter
import com.obvaria.sbt_integration.ui.sbt.model.RouteShort
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RoutesCallback constructor(private val allRoutes: Ref.ObjectRef<ArrayList<RouteShort>>, private val namesRoute: ArrayList<String>, private val indexRouteSelected:Ref.IntRef, private val spnRouteAdap: ArrayAdapter<String>):
    Callback<ArrayList<RouteShort>> {

    override fun onResponse(call: Call<ArrayList<RouteShort>>, response: Response<ArrayList<RouteShort>>) {
        if (response.isSuccessful) {
            allRoutes.element = response.body()!!
            namesRoute.clear()
            // Resetting the index keeps it within the newly loaded list.
            indexRouteSelected.element = 0
            allRoutes.element?.mapTo(namesRoute) { it.route }
            spnRouteAdap.notifyDataSetChanged()
        }
    }

    /**
     * A failed call leaves the earlier routes and names in place.
     */
    override fun onFailure(call: Call<ArrayList<RouteShort>>, t: Throwable) {
    }
}
