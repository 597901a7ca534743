/*
 * Lists the routes found near the user inside a dialog, reading each row from activity.routesNear.
 * The selection is kept in activity.indexRouteSelection. The selected row is tinted and the map
 * zooms to its stop. Tapping another row moves the selection and redraws the list. Tapping the
 * selected row again confirms it: the route and stop are written to the activity's route field,
 * the dialog closes and school-specific steps run.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.widget.RadioButton
import android.widget.TextView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.RouteBooking
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import es.alesagal.recycleradapter.RecyclerAdapter

/**
this class is an adapter for drawing the near routes into a RecyclerView
 */
class DrawRoutesAdapter(
    private val activity: BookingServiceActivity,
    private val dialog: Dialog,
    list: ArrayList<RouteBooking>,
    c: Class<out BookingServiceActivity.ViewHolderImpl>
) : RecyclerAdapter<BookingServiceActivity.ViewHolderImpl>(list, R.layout.item_exam, c) {
    override fun onBindViewHolder(viewHolder: BookingServiceActivity.ViewHolderImpl, position: Int) {
        viewHolder.lblRoute.text = activity.routesNear[position].route
        viewHolder.lblStop.text = String.format("%s: %s", activity.getString(R.string.stop), activity.routesNear[position].stop)
        viewHolder.lblTime.text = String.format("Estimated arrival: %s", activity.routesNear[position].expectedTime)
        // Only the selected row moves the map camera, so redrawing after a new selection pans to
        // that stop.
        if (activity.indexRouteSelection==position){
            viewHolder.view.background = activity.resources.getDrawable(R.color.Bluelight)
            activity.gmap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(activity.routesNear[position].latitude, activity.routesNear[position].longitude),18F))
        }
        else viewHolder.view.background = activity.resources.getDrawable(R.color.white)
        viewHolder.view.setOnClickListener {
            // Selection takes two taps, the first to select and the second to confirm.
            if (activity.indexRouteSelection==position) {
                activity.findViewById<TextView>(R.id.txtRouteChangeRouteSbt).text = String.format(
                    "%s: %s",
                    activity.routesNear[position].route,
                    activity.routesNear[position].stop
                )
                dialog.dismiss()
                if(BuildConfig.idSchool !=null && BuildConfig.idSchool ==28){
                    activity.getWeekdaysAssignments()
                    activity.showMessageRoutes( activity.routesNear[position].idRoute)
                }
                // For this school, routes whose name contains "shuttle am" or "shuttle pm" get the
                // lower term price. AddToListCallback later copies this priceTerm into the
                // booking.
                if(BuildConfig.idSchool !=null && BuildConfig.idSchool ==48){
                    if(activity.routesNear[position].route.lowercase().contains("shuttle am")
                        || activity.routesNear[position].route.lowercase().contains("shuttle pm")){
                        activity.priceTerm =75
                        activity.findViewById<RadioButton>(R.id.rb1).text = "Term - £150"
                    }else{
                        activity.priceTerm =150
                        activity.findViewById<RadioButton>(R.id.rb1).text = "Term - £300"
                    }
                }
            }else {
                activity.indexRouteSelection = position
                // Redrawing every row clears the old highlight and applies the new one.
                notifyDataSetChanged()
            }
        }
    }
}
