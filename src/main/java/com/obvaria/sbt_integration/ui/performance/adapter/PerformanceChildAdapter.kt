/*
 * Lists children with their full name and initials, one item_child_list row for each entry of
 * childs; the rows have no click handling.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.PerformanceChild

class PerformanceChildAdapter(


    private val childs : MutableList<PerformanceChild>

) : RecyclerView.Adapter<PerformanceChildAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_child_list,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = childs.size


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblName.text = childs.get(position).name + " " + childs.get(position).surname1
       // Takes the first character of name and of surname1, so a name starting with A and a
       // surname1 starting with R gives "AR"; an empty name or surname1 makes [0] throw
       // StringIndexOutOfBoundsException.
       holder.lblShortName.text =   childs.get(position).name[0].toString() + childs.get(position).surname1[0].toString()
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var lblName = itemView.findViewById<TextView>(R.id.lblNameChildSat)
        var lblShortName = itemView.findViewById<TextView>(R.id.lblSon)

    }
}
