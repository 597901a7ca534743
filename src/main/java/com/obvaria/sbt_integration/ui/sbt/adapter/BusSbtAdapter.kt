/*
 * Shows a list of buses in a RecyclerView, each row labelled with the bus name and its route name
 * and given a coloured card icon, and passes row taps to a listener set through setClickListener.
 * It inflates the same row layout as ChildSbtAdapter.
 */
package com.obvaria.sbt_integration.ui.sbt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.Bus
import com.obvaria.sbt_integration.utils.CARD_COLOR_BUS_RES_ID

import java.util.Random

class BusSbtAdapter(private val buses: List<Bus>, val context: Context): RecyclerView.Adapter<BusSbtAdapter.ViewHolder>() {
    private var clickListener: ClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_child_sbt,parent,false)
        val holder = ViewHolder(view)
        view.setOnClickListener{
            // A tapped holder can have no adapter position while its item is being removed or
            // before layout, so the check avoids indexing buses with -1. With no listener set,
            // taps do nothing.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            clickListener?.onBusClick(view,holder.adapterPosition,buses[holder.adapterPosition])
        }
        return holder
    }

    override fun getItemCount(): Int = buses.size

    fun setClickListener(clickListener: ClickListener){
        this.clickListener = clickListener
    }

    override fun onBindViewHolder(holder: BusSbtAdapter.ViewHolder, position: Int) {
        holder.lblName.text = buses[position].name + " - " + buses[position].route.name
        // Rows 0 to 4 take the icon at their own index. From row 5 on, an index from 0 to 4 is
        // picked at random on every bind, so such a row may get another colour each time it is
        // rebound.
        if(position > 4) {
            holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[(0..4).random()]))
        }else {
            holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[position]))
        }
    }

    // Random integer within the range, both ends inclusive
    fun ClosedRange<Int>.random(): Int {
        // nextInt(n) yields 0 to n-1, so for 0..4 this is nextInt(5) + 0, which gives 0 through 4.
        return Random().nextInt(endInclusive + 1 - start) + start
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var lblName: TextView = itemView.findViewById(R.id.lblNameChildSbt)
        var imgSon: ImageView = itemView.findViewById(R.id.imgSon)
    }

    interface ClickListener{
        fun onBusClick(v: View, position: Int, bus: Bus)
    }
}
