/*
 * Shows one row per student with a spinner for choosing a mark and writes each choice straight
 * back into that row's model object. The created flag picks the source: childMarks when true,
 * students when false. The shared marks list, made of a "..." placeholder followed by allMarks,
 * backs every row's spinner. Each bind gives the row a new ArrayAdapter and listener, then moves
 * the spinner to the index of the stored mark.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.AchievementChild
import com.obvaria.sbt_integration.ui.performance.model.ChildMark

class ChildMarkAdapter(private val childMarks: List<ChildMark>, private val students: List<AchievementChild>,
                       val allMarks: List<String>, val created: Boolean, val context: Context): RecyclerView.Adapter<ChildMarkAdapter.ViewHolder>()
{
    /**
     * Shared by all rows: index 0 is "...", and index k+1 holds allMarks[k].
     */
    val marks = ArrayList<String>()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName: TextView = itemView.findViewById(com.obvaria.sbt_integration.hurst.R.id.lblTitle) as TextView
        var spnMarks: Spinner = itemView.findViewById(R.id.spnMarkChoose) as Spinner
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildMarkAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_student_exam, parent, false)
        return ViewHolder(view)
    }



    override fun getItemCount(): Int {
        // Reads the same list that onBindViewHolder uses for the same created value, so every
        // bound position is in range.
        return if (created) {
            childMarks.size
        } else {
            students.size
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Fill the spinner choices only once, not on every rebind of the first row
        if (position == 0 && marks.isEmpty()) {
            marks.add("...")
            marks.addAll(allMarks)
        }
        if (created) {
            holder.lblName.text = childMarks[position].name + " " + childMarks[position].surname1
            val adapter = ArrayAdapter(context, R.layout.item_student_bus, R.id.lblTextSpinner, marks)
            adapter.setDropDownViewResource(R.layout.item_student_bus)
            // The listener is set before the adapter and the selection. It stores marks[pos] in
            // this row's ChildMark, so picking the placeholder stores "...".
            holder.spnMarks.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                    childMarks[position].mark = marks[pos]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            holder.spnMarks.adapter = adapter
            // With allMarks ["A","B"], marks is ["...","A","B"]. A stored mark of "B" sets i to 2,
            // and a null or unknown mark leaves i at 0.
            var i = 0
            marks.forEachIndexed { index, s ->
                if (s == childMarks[position].mark) i = index
            }
            holder.spnMarks.setSelection(i)
        } else {
            // The stored mark is restored below after each bind. It stays at index 0, the
            // placeholder "...", when no choice matches.
            holder.lblName.text = students[position].name + " " + students[position].surname1
            val adapter = ArrayAdapter(context, R.layout.item_student_bus, R.id.lblTextSpinner, marks)
            adapter.setDropDownViewResource(R.layout.item_student_bus)
            holder.spnMarks.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                    // Writes the chosen mark into this row's AchievementChild instead of a
                    // ChildMark.
                    students[position].mark = marks[pos]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            holder.spnMarks.adapter = adapter
            var i = 0
            marks.forEachIndexed { index, s ->
                if (s == students[position].mark) i = index
            }
            holder.spnMarks.setSelection(i)
        }

    }
}
