/*
 * Fills a RecyclerView with one row per Subject, inflating the item_schedule layout for each row
 * and writing subject, teacher, time and attendance status into it. The ViewHolder looks up its
 * four TextViews once, when a row view is inflated, so onBindViewHolder only sets text and colour
 * each time a row is reused. The list is held as passed in, and its size is the item count.
 */
package com.obvaria.sbt_integration.ui.sat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.Subject

class ScheduleAdapter(private val schedules: List<Subject>) :
    RecyclerView.Adapter<ScheduleAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_schedule,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return schedules.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblScheduleName.text=schedules[position].subject
        // The R.string.with format receives only name; surname1 is appended after a space outside
        // the format.
        holder.lblScheduleClass.text=
            java.lang.String.format(holder.lblScheduleClass.context.getString(R.string.with),schedules[position].name)+" "+schedules[position].surname1
        // Keep only hours and minutes of the time
        holder.lblScheduleHour.text= schedules[position].time.split(":")[0]+":"+ schedules[position].time.split(":")[1]
        // Status is matched exactly and case-sensitively. Each of the three named statuses sets
        // both a colour and a label. "other" sets only the text, so the colour stays whatever this
        // view had before. Any other value changes neither.
        if (schedules[position].status=="present"){
            holder.lblScheduleType.setTextColor(holder.lblScheduleType.resources.getColor(R.color.green))
            // The resource text is lowercased and then its first letter is capitalized; for
            // example, "PRESENT" becomes "Present".
            holder.lblScheduleType.text=holder.lblScheduleType.resources.getString(R.string.present).toLowerCase().capitalize()
        }else if(schedules[position].status=="absent"){
            holder.lblScheduleType.setTextColor(holder.lblScheduleType.resources.getColor(R.color.Red))
            holder.lblScheduleType.text=holder.lblScheduleType.resources.getString(R.string.absent).toLowerCase().capitalize()
        }else if(schedules[position].status=="late"){
            holder.lblScheduleType.setTextColor(holder.lblScheduleType.resources.getColor(R.color.orange))
            holder.lblScheduleType.text=holder.lblScheduleType.resources.getString(R.string.late).toLowerCase().capitalize()
        }else if(schedules[position].status=="other"){
            holder.lblScheduleType.text=holder.lblScheduleType.resources.getString(R.string.other).toLowerCase().capitalize()
        }
    }

    /**
     * Caches the row's labels so each bind does not repeat findViewById; lblScheduleClass is bound
     * to the lblScheduleClassroom view.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        var lblScheduleName:TextView=itemView.findViewById(R.id.lblScheduleName)
        var lblScheduleClass:TextView=itemView.findViewById(R.id.lblScheduleClassroom)
        var lblScheduleHour: TextView=itemView.findViewById(R.id.lblScheduleHour)
        var lblScheduleType:TextView=itemView.findViewById(R.id.lblScheduleType)
    }
}
