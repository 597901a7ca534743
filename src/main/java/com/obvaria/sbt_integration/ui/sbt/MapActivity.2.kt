package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.Bus
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.InfoSbt
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.Stop
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.getSocketPosition
import com.obvaria.sbt_integration.utils.getUserLogged
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import okhttp3.ResponseBody
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen that shows the user's children, their buses and the route stops on an osmdroid map. It
 * also lets the user pick one AM and one PM route.
 */
class MapActivity : AppCompatActivity(), ChildSbtAdapter.ClickListener, BusSbtAdapter.ClickListener, NotificationsAdapter.ClickListener {

    var infoSbt: InfoSbt? = null

    private var viewBus: View? = null

    private var viewBusInfo: View? = null

    var childs: List<ChildSbt> = arrayListOf()

    private var allRoutes: ArrayList<Route> = arrayListOf()

    /**
     * Loads the school's routes and rebuilds both spinners. A non-success response is ignored.
     */
    private fun getAllRoutes() {
        val api = buildApiClient(this)
        api?.getRouteFromSchool()?.enqueue(object : Callback<ArrayList<Route>> {
            override fun onResponse(
                call: Call<ArrayList<Route>>,
                response: Response<ArrayList<Route>>
            ) {
                if (response.isSuccessful) {
                    allRoutes = response.body()!!

                    setupSpinnerRoutes()
                }
            }

            override fun onFailure(call: Call<ArrayList<Route>>, t: Throwable) {
                showFailToast(this@MapActivity, getString(R.string.connect_error))
            }
        })
    }

    private fun setupSpinnerRoutes() {
        val spnStopsItems = ArrayList<String>()
        val spnOutItems = ArrayList<String>()

        val spnStopRoutes = arrayListOf<Route>()
        val spnOutRoutes = arrayListOf<Route>()

        var choosenStopItem = -1
        var choosenInItem = -1

        spnStopsItems.add("Select AM route")
        spnOutItems.add("Select PM route")

        // Type "1" routes are AM routes, type "2" routes are PM routes
        allRoutes.forEachIndexed { index, route ->
            if (route.getType() == "1") {
                spnStopsItems.add(route.getName())
                spnStopRoutes.add(route)
            } else if (route.getType() == "2") {
                spnOutItems.add(route.getName())
                spnOutRoutes.add(route)
            }
        }

        // If more than one route carries the chosen flag, the last one in the list wins.
        spnStopRoutes.forEachIndexed { index, route ->
            if (route.getChoosenRoute()) {
                choosenStopItem = index
            }
        }

        spnOutRoutes.forEachIndexed { index, route ->
            if (route.getChoosenRoute()) {
                choosenInItem = index
            }
        }

        // Spinner position 0 is the placeholder, so route i of spnStopRoutes sits at position i +
        // 1; the listeners subtract 1 and setSelection adds 1.
        val adapterStops = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, spnStopsItems)
        adapterStops.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnStop).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position > 0) {
                    // Pairs the picked AM route with the PM route flagged as chosen when the list
                    // loaded, or 0 when none was flagged. choosenInItem is not reassigned after
                    // loading, so a PM pick made since is not used here.
                    val idRoutePM = if (choosenInItem != -1) spnOutRoutes[choosenInItem].getIdRoute() else 0
                    assignToRoute(spnStopRoutes[position - 1].getIdRoute(), idRoutePM)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        findViewById<Spinner>(R.id.spnStop).adapter = adapterStops
        if (choosenStopItem != -1) {
            findViewById<Spinner>(R.id.spnStop).setSelection(choosenStopItem + 1)
        }

        val adapterOut = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, spnOutItems)
        adapterOut.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnOut).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position > 0) {
                    // Mirror of the AM listener: the AM id comes from the route flagged at load
                    // time, or 0 when none was flagged.
                    val idRouteAM = if (choosenStopItem != -1) spnStopRoutes[choosenStopItem].getIdRoute() else 0
                    assignToRoute(idRouteAM, spnOutRoutes[position - 1].getIdRoute())
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        findViewById<Spinner>(R.id.spnOut).adapter = adapterOut
        if (choosenInItem != -1) {
            findViewById<Spinner>(R.id.spnOut).setSelection(choosenInItem + 1)
        }
    }

    /**
     * Sends both route ids together, so each call must carry the current value of the other route.
     * On success the children and the map are reloaded.
     */
    internal fun assignToRoute(idRouteAM: Int, idRoutePM: Int) {
        val api = buildApiClient(this)

        api?.updateChoosenRoute(idRouteAM, idRoutePM)?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if (response.isSuccessful) {
                    showSuccessToast(this@MapActivity, getString(R.string.route_assigned))
                    fillRecycler()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@MapActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Adds a marker for one bus and recenters on it, so when several buses are drawn the last one
     * ends up centered.
     */
    fun checkSomeRoute(bus: Bus) {
        val marker = Marker(findViewById<MapView>(R.id.mapView))
        marker.position = GeoPoint(bus.getLatitude(), bus.getLongitude())
        marker.icon = getDrawable(R.drawable.icon_bus_socket_blue)

        // Admins get the full bus menu, while university and corporate users get the read-only
        // info panel. Every other user gets a marker with no click action.
        if (getUserLogged()?.getPermission() == "admin") {
            marker.setOnMarkerClickListener { _, _ ->
                if (viewBus!!.isAttachedToWindow) {
                    closeMenuBus()
                }
                setupMenuBus(bus)
                openMenuBus()
                true
            }
        } else {
            if (getUserLogged()?.getPermission() == UserTypes.UNIVERSITY.getType() || getUserLogged()?.getPermission() == UserTypes.CORPORATE.getType() ||
                getUserLogged()?.getPermission() == UserTypes.CORPORATE_PASSENGER.getType()) {
                marker.setOnMarkerClickListener { _, _ ->
                    if (viewBusInfo!!.isAttachedToWindow) {
                        closeMenuBusInfo()
                    }
                    setupBusInfo(bus, null, null)
                    openMenuBusInfo()

                    true
                }
            }
        }
        marker.title = bus.getName()

        // The title with capacity replaces the plain name when the first school has the flag set
        // to 1, or when the user is a uni_passenger.
        if (getUserLogged()?.getSchools()?.get(0)?.isNormalWithCapacity() == 1) {
            marker.title = "${String.format(getString(R.string.title_bus), bus.getName(), bus.getCapacity())}"
        }

        if (getUserLogged()?.getPermission() == "uni_passenger") {
            marker.title = "${String.format(getString(R.string.title_bus), bus.getName(), bus.getCapacity())}"
        }

        findViewById<MapView>(R.id.mapView).overlays.add(marker)
        findViewById<MapView>(R.id.mapView).controller.setZoom(15)
        findViewById<MapView>(R.id.mapView).controller.animateTo(GeoPoint(bus.getLatitude(), bus.getLongitude()))
    }

    /**
     * Centers on the bus only while the child is in transit and a bus is known. Otherwise it
     * centers on the first school of the logged user.
     */
    fun moveToChild(child: ChildSbt, bus: Bus?) {
        if (child.getStatus() == "transit" && bus != null) {
            findViewById<MapView>(R.id.mapView).controller.setZoom(15)
            findViewById<MapView>(R.id.mapView).controller.animateTo(GeoPoint(bus.getLatitude(), bus.getLongitude()))
        } else {
            findViewById<MapView>(R.id.mapView).controller.setZoom(15)
            findViewById<MapView>(R.id.mapView).controller.animateTo(GeoPoint(getUserLogged()!!.getSchools()[0].getLatitude(), getUserLogged()!!.getSchools()[0].getLongitude()))
        }
    }

    /**
     * The last stop gets the finish icon. A stop where one of the user's children boards (Inbound,
     * idstopup) or leaves (Outbound, idstopdown) gets the child icon instead, and this also
     * applies to the last stop.
     */
    fun drawRoute(bus: Bus) {
        bus.getRoute().getStops().forEachIndexed { index, stop ->
            val marker = Marker(findViewById<MapView>(R.id.mapView))
            marker.position = GeoPoint(stop.getLatitude(), stop.getLongitude())

            if (index == bus.getRoute().getStops().size - 1) {
                marker.icon = getDrawable(R.drawable.ic_stop_finish)
            } else {
                marker.icon = getDrawable(R.drawable.ic_stop_1)
            }

            childs.forEach { child ->
                bus.getStudents().forEach { student ->
                    if (child.getIdStudent() == student.getIdStudent() &&
                        bus.getRoute().getType() == "Inbound" && bus.getRoute().getStops()[index].getIdStop() == student.getIdstopup()) {
                        marker.icon = getDrawable(R.drawable.ic_stop_child)
                    } else if (child.getIdStudent() == student.getIdStudent() &&
                        bus.getRoute().getType() == "Outbound" && bus.getRoute().getStops()[index].getIdStop() == student.getIdstopdown()) {
                        marker.icon = getDrawable(R.drawable.ic_stop_child)
                    }
                }
            }
            // Bottom-center anchor puts the pin's tip on the stop coordinate.
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            marker.title = stop.getName()

            // Only university and corporate passenger users can tap a stop to see its info.
            if (getUserLogged()?.getPermission() == UserTypes.UNIVERSITY.getType() ||
                getUserLogged()?.getPermission() == UserTypes.CORPORATE_PASSENGER.getType()) {
                marker.setOnMarkerClickListener { _, _ ->
                    if (viewBusInfo!!.isAttachedToWindow) {
                        closeMenuBusInfo()
                    }

                    setupBusInfo(null, null, stop)
                    openMenuBusInfo()

                    true
                }
            }

            findViewById<MapView>(R.id.mapView).overlays.add(marker)
        }
    }

    fun setupRecyChild() {
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recyChild).layoutManager = layoutManager
    }

    fun fillRecycler() {
        getSocketPosition()?.connected()
        val api = buildApiClient(this)
        api!!.getChildrenSbt().enqueue(object : Callback<InfoSbt> {
            override fun onResponse(call: Call<InfoSbt>, response: Response<InfoSbt>) {
                if (response.isSuccessful) {
                    infoSbt = response.body()
                    // childs must be set before drawRoute runs below, because drawRoute matches
                    // stops against these children.
                    childs = response.body()!!.getStudents()

                    val adapter = ChildSbtAdapter(childs, this@MapActivity)
                    adapter.setClickListener(this@MapActivity)
                    findViewById<RecyclerView>(R.id.recyChild).adapter = adapter

                    // University users get the refreshed child list, but the map overlays are left
                    // unchanged.
                    if (getUserLogged()?.getPermission() != UserTypes.UNIVERSITY.getType()) {
                        if ("https://panel-ws.service.example:3004".isEmpty()) {
                            findViewById<MapView>(R.id.mapView).overlays.clear()
                        } else {
                            // Keep only the bus markers; stop and unnamed markers are redrawn below
                            findViewById<MapView>(R.id.mapView).overlays.forEach { overlay ->
                                val marker = overlay as Marker
                                if (marker.id != null && !marker.id.contains("bus")) {
                                    findViewById<MapView>(R.id.mapView).overlays.remove(marker)
                                } else {
                                    if (marker.id == null) {
                                        findViewById<MapView>(R.id.mapView).overlays.remove(marker)
                                    }
                                }
                            }
                        }

                        // Forces a redraw after overlays were removed, before the new markers are
                        // added.
                        findViewById<MapView>(R.id.mapView).invalidate()

                        val busIds: ArrayList<Int> = arrayListOf()
                        infoSbt!!.getBuses().forEach { bus ->
                            drawRoute(bus)
                            if ("https://panel-ws.service.example:3004".isEmpty()) {
                                checkSomeRoute(bus)
                            }
                            busIds.add(bus.getIdBus())
                        }

                        if ("https://panel-ws.service.example:3004".isNotEmpty()) {
                            checkCurrentBusesId(busIds)
                        }

                        // Free points are drawn last, so they sit above the route stop markers in
                        // the overlay order.
                        drawFreePoints(infoSbt?.getLogFreePoint())
                    }
                }
            }

            override fun onFailure(call: Call<InfoSbt>, t: Throwable) {
                Toast.makeText(this@MapActivity, "Error", Toast.LENGTH_LONG).show()
            }
        })
    }
}
