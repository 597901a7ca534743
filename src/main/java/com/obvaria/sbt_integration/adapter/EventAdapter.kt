/*
 * Shows a list of EventModel items in a RecyclerView using the event_list_row layout. Each row
 * shows the title, the subtitle as the location, a date or date range, and the hour. Row taps go
 * to the registered ClickListener with the row's current position and its item, and swapData
 * replaces the whole list.
 */
package com.obvaria.sbt_integration.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.EventModel

class EventAdapter(var arrayList: ArrayList<EventModel>, val context: Context):
    RecyclerView.Adapter<EventAdapter.ElementHolder>() {

    private var clickListener: ClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ElementHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.event_list_row, parent, false)
        val elementHolder = ElementHolder(v)
        v.setOnClickListener {
            // The position is read when the tap happens, not when the row is created, because
            // holders are reused. NO_POSITION, for example a row that was just removed, is
            // ignored.
            if (elementHolder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            if (clickListener != null) clickListener!!.onEventClick(v, elementHolder.adapterPosition, arrayList[elementHolder.adapterPosition])
        }
        return elementHolder
    }

    override fun getItemCount() = arrayList.size

    fun setClickListener(clickListener: ClickListener) {
        this@EventAdapter.clickListener = clickListener
    }

    class ElementHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.row_title)
        val location: TextView = itemView.findViewById(R.id.row_location)
        val date: TextView = itemView.findViewById(R.id.row_date)
        val hour: TextView = itemView.findViewById(R.id.row_hour)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ElementHolder, position: Int) {
        holder.title.text = arrayList[position].title
        holder.location.text = arrayList[position].subtitle
        // If the start and end dates are equal strings, only one date is shown. Otherwise both are
        // joined, so a start of A and an end of B display as "A - B".
        if (arrayList[position].dateStart == arrayList[position].dateEnd)
            holder.date.text = arrayList[position].dateStart
        else
            holder.date.text = "${arrayList[position].dateStart} - ${arrayList[position].dateEnd}"

        holder.hour.text = arrayList[position].hour
    }

    /**
     * Only the list reference is replaced, and every row is then rebound. The adapter keeps the
     * caller's list, so later changes made through that reference show up on the next bind.
     */
    fun swapData(arrayList: ArrayList<EventModel>) {
        this.arrayList = arrayList
        notifyDataSetChanged()
    }

    interface ClickListener {
        fun onEventClick(v: View, position: Int, event: EventModel)
    }

}
