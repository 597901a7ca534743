/*
 * Fills a RecyclerView with one row per SubjectTeacher, using the same item_schedule layout as
 * ScheduleAdapter. Each row shows subject, class and time. No status is bound here, so the
 * layout's status label keeps its inflated state.
 */
package com.obvaria.sbt_integration.ui.sat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher

class ScheduleTeacherAdapter(private val schedules: List<SubjectTeacher>) :
    RecyclerView.Adapter<ScheduleTeacherAdapter.ViewHolder>() {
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
        // Here the with format receives only className, and nothing is appended after it.
        holder.lblScheduleClass.text=
            java.lang.String.format(holder.lblScheduleClass.context.getString(R.string.with),schedules[position].className)
        // Keep only hours and minutes of the time
        holder.lblScheduleHour.text= schedules[position].time.split(":")[0]+":"+ schedules[position].time.split(":")[1]
    }

    /**
     * Looks up only three of the layout's labels; the status view is never fetched or written.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        var lblScheduleName:TextView=itemView.findViewById(R.id.lblScheduleName)
        var lblScheduleClass:TextView=itemView.findViewById(R.id.lblScheduleClassroom)
        var lblScheduleHour: TextView=itemView.findViewById(R.id.lblScheduleHour)
    }
}
