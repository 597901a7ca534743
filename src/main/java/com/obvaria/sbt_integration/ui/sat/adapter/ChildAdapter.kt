/*
 * Binds a fixed list of Child records to list rows, one row per child, showing the full name and a
 * two-letter monogram.
 */
package com.obvaria.sbt_integration.ui.sat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.Child

class ChildAdapter(private val childs: List<Child>) : RecyclerView.Adapter<ChildAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_child_list, parent, false)
        return ViewHolder(v)

    }

    override fun getItemCount(): Int {
        return childs.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Joins name and surname1 with a space. For name "Ab" and surname1 "Cd" this gives "Ab
        // Cd", and the line below gives "AC".
        holder.lblName.text = "${childs[position].name} ${childs[position].surname1}"
        // Takes the first character of each field, so both strings must be non-empty.
        holder.lblShortName.text = "${childs[position].name[0]}${childs[position].surname1[0]}"
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName = itemView.findViewById<TextView>(R.id.lblNameChildSat)
        var lblShortName = itemView.findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblSon)

    }
}
