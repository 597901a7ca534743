/*
 * Binds a list of Excuse records to rows showing subject, name and date, plus a status label whose
 * text, color and visibility follow the excuse's type.
 */
package com.obvaria.sbt_integration.ui.sat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.Excuse

class ExcuseAdapter(private val excuses: List<Excuse>) :
    RecyclerView.Adapter<ExcuseAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_schedule_to_excuse, parent, false)
        return ViewHolder(v)

    }

    override fun getItemCount(): Int {
        return excuses.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblName.text = excuses[position].subject
        holder.lblTeacher.text = excuses[position].name
        holder.lblDate.text = excuses[position].date
        // type is matched exactly and case-sensitively: "accepted" shows a green label, "rejected"
        // a red one, and "sent" hides it. Any other value leaves lblStatus as the recycled row
        // last had it.
        if (excuses[position].type == "accepted") {
            holder.lblStatus.setTextColor(
                holder.lblStatus.resources.getColor(
                    R.color.green
                )
            )
            holder.lblStatus.text = holder.lblStatus.resources.getString(R.string.accepted)
            holder.lblStatus.visibility = View.VISIBLE
        } else if (excuses[position].type == "rejected") {
            holder.lblStatus.setTextColor(
                holder.lblStatus.resources.getColor(
                    R.color.Red
                )
            )
            holder.lblStatus.text = holder.lblStatus.resources.getString(R.string.rejected)
            holder.lblStatus.visibility = View.VISIBLE
        } else if (excuses[position].type == "sent") {
            // The sent text is set but stays hidden while the label is GONE. A later bind of an
            // accepted or rejected excuse to this row makes the label visible again.
            holder.lblStatus.visibility = View.GONE
            holder.lblStatus.text = holder.lblStatus.resources.getString(R.string.sent)
        }
    }

    /**
     * Looks up the four labels once per inflated row, so each later bind reuses them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName = itemView.findViewById<TextView>(R.id.lblScheduleExcuseName)
        var lblTeacher = itemView.findViewById<TextView>(R.id.lblScheduleExcuseTeacher)
        var lblDate = itemView.findViewById<TextView>(R.id.lblScheduleExcuseDate)
        var lblStatus = itemView.findViewById<TextView>(R.id.lblScheduleExcuseDetail)
    }
}
