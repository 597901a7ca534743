/*
 * Draws a route as a vertical list of stops for one ChildBus. On an "Inbound" route it marks the
 * child's boarding stop (idstopup) with a tick, and on an "Outbound" route the drop-off stop
 * (idstopdown). The line segments above the first stop and below the last are hidden, so the drawn
 * route starts and ends at the end stops. Shared preferences are opened when a view holder is
 * created and read at every bind for a high-contrast text setting.
 */
package com.obvaria.sbt_integration.ui.sbt.adapter

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChildBus
import com.obvaria.sbt_integration.ui.sbt.model.Stop

class StopsAdapter(private val stops: List<Stop>, val child: ChildBus, val type: String, val context: Context): RecyclerView.Adapter<StopsAdapter.ViewHolder>() {
    var prefs: SharedPreferences? = null
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_stop,parent,false)
        // Mode 0 is private access. RecyclerView creates a holder before binding it, so prefs is
        // set by the time onBindViewHolder dereferences it.
        prefs = parent.context.getSharedPreferences(PREFS_FILENAME, 0)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = stops.size

    override fun onBindViewHolder(holder: StopsAdapter.ViewHolder, position: Int) {
        holder.lblStop.text = stops[position].name
        // With 3 stops, row 0 hides its upper line and row 2 its lower line. A single stop hides
        // both.
        holder.viewUp.visibility = if(position ==0) View.GONE else View.VISIBLE
        holder.viewDown.visibility = if((stops.size-1) == position) View.GONE else View.VISIBLE

        // The icon is reset first because holders are reused. Without the reset, a row could keep
        // the tick from the stop it showed earlier.
        holder.imgStop.setImageDrawable(holder.defaultStopIcon)
        // Any type other than these two exact strings leaves every stop with the default icon.
        if(type=="Inbound"){
            if(stops[position].idStop == child.idstopup){
                holder.imgStop.setImageDrawable(context.getDrawable(R.drawable.ic_tick_stop))
            }
        }else if(type=="Outbound"){
            if(stops[position].idStop == child.idstopdown){
                holder.imgStop.setImageDrawable(context.getDrawable(R.drawable.ic_tick_stop))
            }
        }
        // The key is read with a default of false, so the contrast colour applies only once the
        // setting is stored as true.
        if(prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) holder.lblStop.setTextColor(context.getColor(R.color.sbtContrast))
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val lblStop: TextView = itemView.findViewById(R.id.stopNameRouteItemTv)
        val viewUp: View = itemView.findViewById(R.id.upLineRouteItemView)
        val viewDown: View = itemView.findViewById(R.id.downLineRouteItemView)
        val imgStop: ImageView = itemView.findViewById(R.id.stopSelectorOnRouteItemIv)
        /**
         * This is captured from the inflated layout when the holder is built, before any bind
         * changes the image.
         */
        val defaultStopIcon: Drawable? = imgStop.drawable
    }
}
