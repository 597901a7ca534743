package com.obvaria.sbt_integration.ui.sbt

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.StopsAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.StudentSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.Bus
import com.obvaria.sbt_integration.ui.sbt.model.ChildBus
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.InfoSbt
import com.obvaria.sbt_integration.ui.sbt.model.Stop
import com.obvaria.sbt_integration.utils.CARD_COLOR_BUS_RES_ID
import com.obvaria.sbt_integration.utils.CARD_COLOR_HOME_RES_ID
import com.obvaria.sbt_integration.utils.CARD_COLOR_SCHOOL_RES_ID
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.userLogged
import java.util.Random
import kotlin.ranges.ClosedRange
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

class MapActivity : AppCompatActivity(), ChildSbtAdapter.ClickListener, BusSbtAdapter.ClickListener,
    NotificationsAdapter.ClickListener {

    private var infoSbt: InfoSbt? = null

    private var viewBus: View? = null
    private var viewBusInfo: View? = null
    private var viewChild: View? = null

    private var prefs: SharedPreferences? = null

    private var is_treviso: Boolean? = null

    private fun setupMenuChild(child: ChildSbt, bus: Bus?, position: Int) {
        viewChild!!.apply {


            val cancel = findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)
            val statusImg = findViewById<ImageView>(R.id.imgStatus)
            val nameStudent = findViewById<TextView>(R.id.nameTv)
            val statusStudent = findViewById<TextView>(R.id.statusTv)
            val destination = findViewById<TextView>(R.id.destinationNameTv)
            val destinationTime = findViewById<TextView>(R.id.destinationTimeTv)
            val tutor = findViewById<TextView>(R.id.tutorNameTv)
            val busName = findViewById<TextView>(R.id.busNameTv)
            val recyStops = findViewById<RecyclerView>(R.id.recyStops)
            val showStops = findViewById<ImageView>(R.id.imgShowStops)
            val imgBack = findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgBack)

            if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {
                destination.setTextColor(getColor(R.color.sbtContrast))
            }

            cancel.setOnClickListener {
                closeMenuChild()
            }

            // Each setup starts with the stop list collapsed, whatever was shown before.
            imgBack.visibility = View.GONE
            recyStops.visibility = View.GONE

            // Any other status leaves the previous text and image in place.
            when (child.status) {
                "transit" -> {
                    statusStudent.text = this@MapActivity.getString(R.string.in_transit)

                    // Positions 0..4 pick a fixed colour from the array, and later positions get a
                    // random one from the same five, so each colour array needs at least five
                    // entries.
                    if (position > 4) {
                        statusImg.setImageDrawable(
                            getDrawable(
                                CARD_COLOR_BUS_RES_ID[(0..4).random()]
                            )
                        )
                    } else {
                        statusImg.setImageDrawable(getDrawable(CARD_COLOR_BUS_RES_ID[position]))
                    }
                }
                "school" -> {
                    statusStudent.text = this@MapActivity.getString(R.string.in_school)
                    // Treviso shows a generic user icon for school and home, but transit still
                    // uses the bus colours. is_treviso must be set before this runs, or the !!
                    // throws.
                    if (is_treviso!!)
                        statusImg.setImageDrawable(getDrawable(R.drawable.icon_user_white))
                    else if (position > 4) {
                        statusImg.setImageDrawable(
                            getDrawable(
                                CARD_COLOR_SCHOOL_RES_ID[(0..4).random()]
                            )
                        )
                    } else {
                        statusImg.setImageDrawable(getDrawable(CARD_COLOR_SCHOOL_RES_ID[position]))
                    }
                }
                "home" -> {
                    statusStudent.text = this@MapActivity.getString(R.string.in_home)
                    if (is_treviso!!)
                        statusImg.setImageDrawable(getDrawable(R.drawable.icon_user_white))
                    else if (position > 4) {
                        statusImg.setImageDrawable(
                            getDrawable(
                                CARD_COLOR_HOME_RES_ID[(0..4).random()]
                            )
                        )
                    } else {
                        statusImg.setImageDrawable(getDrawable(CARD_COLOR_HOME_RES_ID[position]))
                    }
                }
            }

            nameStudent.text = child.name
            recyStops.layoutManager = LinearLayoutManager(this@MapActivity, RecyclerView.VERTICAL, false)

            val routeStops = bus?.route?.stops
            var childstop: ChildBus? = null

            // If the student appears more than once in bus.students, the last match wins.
            if (bus != null) {
                bus.students.forEach {
                    if (child.idStudent == it.idStudent)
                        childstop = it
                }

                // Pick-up stop on inbound routes, drop-off stop on outbound routes
                bus.route.stops.forEach { stop ->
                    if (bus.route.type == "Inbound")
                        if (childstop != null) {
                            if (stop.idStop == childstop!!.idstopup) {
                                destination.text = stop.name
                                destinationTime.text = stop.timeExpected
                            }
                        }
                    if (bus.route.type == "Outbound")
                        if (childstop != null) {
                            if (stop.idStop == childstop!!.idstopdown) {
                                destination.text = stop.name
                                destinationTime.text = stop.timeExpected
                            }
                        }
                }
                tutor.text = bus.route.supervisor

                busName.text = bus.name
                showStops.visibility = View.VISIBLE


            } else {
                showStops.visibility = View.GONE
                destination.text = getString(R.string.route_not_started)
                destinationTime.text = getString(R.string.route_not_started)
                tutor.text = getString(R.string.route_not_started)
                busName.text = getString(R.string.route_not_started)
            }

            // The stop list is only filled for a child in transit. Here childstop must have been
            // found in bus.students, or the !! throws.
            if (bus != null && child.status == "transit")
                recyStops.adapter =
                    StopsAdapter(
                        routeStops!!,
                        childstop!!,
                        bus.route.type,
                        this@MapActivity
                    )

            showStops.setOnClickListener {
                recyStops.visibility = View.VISIBLE
                imgBack.visibility = View.VISIBLE
            }

            imgBack.setOnClickListener {
                recyStops.visibility = View.GONE
                imgBack.visibility = View.GONE
            }
        }
    }

    // Random value between start and endInclusive, both included
    fun ClosedRange<Int>.random(): Int =
        Random().nextInt((endInclusive + 1) - start) + start

    /**
     * The user's permission decides how idStudent is matched. Universities compare it to a route
     * id, corporates and bus viewers to a bus id, and users to the student ids on each bus.
     */
    override fun onChildClick(v: View, position: Int, child: ChildSbt) {
        when (userLogged?.permission) {
            UserTypes.UNIVERSITY.type -> {
                // Only the university branch clears the map overlays before drawing the selected
                // route.
                findViewById<MapView>(R.id.mapView).overlays.clear()

                // An attached menu is closed before it is set up and opened again.
                if (viewBusInfo!!.isAttachedToWindow)
                    closeMenuBusInfo()

                var activeRoute = false

                // Every matching bus is set up and opened in turn, so the last match is what stays
                // on screen.
                infoSbt!!.buses.forEach { bus ->
                    if (bus.route.idroute == child.idStudent) {
                        setupBusInfo(bus, null, null)
                        drawRoute(bus)
                        checkSomeRoute(bus)
                        openMenuBusInfo()

                        activeRoute = true
                    }
                }

                // With no matching bus, the panel shows only the name, without seats, speed or
                // directions.
                if (!activeRoute) {
                    setupBusInfo(null, child, null)
                    openMenuBusInfo()
                }
            }
            UserTypes.CORPORATE.type -> {
                if (viewBusInfo!!.isAttachedToWindow)
                    closeMenuBusInfo()

                var activeRoute = false

                infoSbt!!.buses.forEach { bus ->
                    if (bus.idBus == child.idStudent) {
                        setupBusInfo(bus, null, null)
                        drawRoute(bus)
                        checkSomeRoute(bus)
                        openMenuBusInfo()

                        activeRoute = true
                    }
                }

                if (!activeRoute) {
                    setupBusInfo(null, child, null)
                    openMenuBusInfo()
                }
            }
            UserTypes.USER.type -> {
                if (viewChild!!.isAttachedToWindow)
                    closeMenuChild()

                var childMove = false

                // With no buses, nothing opens and the child menu stays closed.
                if (infoSbt!!.buses.isNotEmpty()) {
                    infoSbt!!.buses.forEach { bus ->
                        bus.students.forEach { childData ->
                            if (childData.idStudent == child.idStudent) {
                                moveToChild(child, bus)
                                setupMenuChild(child, bus, position)
                                // Each match overwrites childMove, so the last matching entry
                                // decides whether the menu opens.
                                childMove = childHasStopAssigned(childData)
                            }
                        }
                    }

                    if (childMove)
                        openMenuChild()
                }
            }
            UserTypes.BUS_VIEWER.type -> {
                infoSbt!!.buses.forEach { bus ->
                    if (bus.idBus == child.idStudent)
                        moveToChild(child, bus)
                }
            }
        }
    }

    /**
     * This is true when any bus carrying this student has a stop matching its direction. Inbound
     * routes are matched on idstopup and outbound routes on idstopdown. It is never set back to
     * false once found.
     */
    private fun childHasStopAssigned(childSelected: ChildBus): Boolean {
        var childMove = false

        infoSbt!!.buses.forEach {bus ->
            bus.students.forEach {
                if (it.idStudent == childSelected.idStudent) {
                    bus.route.stops.forEach { stop ->
                        if (((bus.route.type == "Inbound" && stop.idStop == childSelected.idstopup) ||
                                (bus.route.type == "Outbound" && stop.idStop == childSelected.idstopdown)))
                            childMove = true
                    }
                }
            }
        }

        return childMove
    }

    override fun onBusClick(v: View, position: Int, bus: Bus) {
        when {
            // Unlike onChildClick, userLogged is read with !!, so it must be set before a bus is
            // clicked. Permissions other than admin and university do nothing.
            userLogged!!.permission == UserTypes.ADMIN.type -> {
                if (viewBus!!.isAttachedToWindow)
                    closeMenuBus()

                setupMenuBus(bus)
                openMenuBus()
            }
            userLogged!!.permission == UserTypes.UNIVERSITY.type -> {
                // The zoom is set before the pan, so the animation ends at level 15 over the bus.
                findViewById<MapView>(R.id.mapView).controller.setZoom(15)
                findViewById<MapView>(R.id.mapView).controller.animateTo(GeoPoint(bus.latitude, bus.longitude))

                drawRoute(bus)
                checkSomeRoute(bus)
                openMenuBusInfo()
            }
        }
    }

    private fun setupMenuBus(bus: Bus) {
        viewBus!!.apply {

            val title = findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblTitle)
            val numSeats = findViewById<TextView>(R.id.lblNumSeats)
            val cancel = findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)
            val recyStudents = findViewById<RecyclerView>(com.obvaria.sbt_integration.hurst.R.id.recyStudents)

            title.text = bus.name
            numSeats.text = String.format(getString(R.string.seats_available), bus.capacity)
            cancel.setOnClickListener { closeMenuBus() }
            recyStudents.layoutManager =
                LinearLayoutManager(this@MapActivity, RecyclerView.VERTICAL, false)

            recyStudents.adapter = StudentSbtAdapter(bus.students, this@MapActivity)
        }
    }

    /**
     * Only the first non-null argument is used, in the order bus, child, stop.
     */
    private fun setupBusInfo(bus: Bus?, child: ChildSbt?, stop: Stop?) {
        viewBusInfo!!.apply {

            val title = findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblTitle)
            val numSeats = findViewById<TextView>(R.id.lblNumSeats)
            val cancel = findViewById<ImageView>(com.obvaria.sbt_integration.hurst.R.id.imgClose)
            val go = findViewById<ImageView>(R.id.imgGo)
            val speed = findViewById<TextView>(R.id.lblSpeed)
            val routeLogo = findViewById<ImageView>(R.id.selectableRoundedImageView2)

            cancel.setOnClickListener { closeMenuBusInfo() }

            // The bus logo is reset on every call, so a stop icon from an earlier call does not
            // linger. The stop branch replaces it.
            routeLogo.setImageDrawable(getDrawable(R.drawable.card_id_blue_bus))

            when {
                bus != null -> {
                    title.text = bus.route.name
                    numSeats.text = bus.name

                    go.visibility = View.VISIBLE

                    go.setOnClickListener {
                        val gmmIntentUri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + bus.latitude + "," + bus.longitude)

                        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                        // The intent is tied to the Google Maps package. If that app is not
                        // installed, startActivity throws ActivityNotFoundException.
                        mapIntent.setPackage("com.google.android.apps.maps")

                        startActivity(mapIntent)
                    }

                    speed.visibility = View.VISIBLE
                    speed.text = String.format(getString(R.string.speed_average), bus.speed)
                }
                // numSeats is not written in this branch, so it keeps its earlier text.
                child != null -> {
                    title.text = child.name

                    go.visibility = View.GONE
                    speed.visibility = View.GONE
                }
                stop != null -> {
                    routeLogo.setImageDrawable(getDrawable(R.drawable.ic_stop_1))

                    title.text = stop.name
                    // The seat line is cleared, since a stop has no bus name to show.
                    numSeats.text = ""
                    speed.visibility = View.GONE

                    go.visibility = View.VISIBLE
                    go.setOnClickListener {
                        val gmmIntentUri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + stop.latitude + "," + stop.longitude)

                        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                        mapIntent.setPackage("com.google.android.apps.maps")

                        startActivity(mapIntent)
                    }
                }
            }
        }
    }

}
