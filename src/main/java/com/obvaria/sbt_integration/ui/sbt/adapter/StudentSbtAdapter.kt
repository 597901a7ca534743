/*
 * Fills a RecyclerView with children's full names, one per row, using the item_student_bus layout.
 * Rows get no click handling.
 */
package com.obvaria.sbt_integration.ui.sbt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChildBus

import java.util.Random

class StudentSbtAdapter(private val childs: List<ChildBus>, val context: Context): RecyclerView.Adapter<StudentSbtAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_student_bus,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = childs.size

    override fun onBindViewHolder(holder: StudentSbtAdapter.ViewHolder, position: Int) {
        // The name and first surname are joined by one space. For example, "A" and "B" give "A B".
        holder.lblName.text = childs[position].name + " " + childs[position].surname1
    }

    // Random integer within the range, both ends inclusive
    fun ClosedRange<Int>.random(): Int {
        // For example, (2..5) gives nextInt(4) + 2, a value from 2 to 5.
        return Random().nextInt(endInclusive + 1 - start) + start
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var lblName: TextView = itemView.findViewById(R.id.lblTextSpinner)
    }
}
