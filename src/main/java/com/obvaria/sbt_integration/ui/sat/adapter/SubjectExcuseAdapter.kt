/*
 * Lists subjects as checkboxes, with the row whose idSubjectTimetable is -1 drawn in bold. Every
 * toggle is reported to a SubjectClickListener with the position, the SubjectExcuse and a flag for
 * checking that bold row. The adapter itself never changes a subject's check value; it only
 * displays it on bind.
 */
package com.obvaria.sbt_integration.ui.sat.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.SubjectExcuse

class SubjectExcuseAdapter(private val subjects: List<SubjectExcuse>) : RecyclerView.Adapter<SubjectExcuseAdapter.ViewHolder>()  {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var chkOptionNote: CheckBox

        init {
            chkOptionNote = itemView.findViewById(R.id.chkOptionNote)
        }

    }

    private var all : Boolean = false
    /**
     * Set through setChangeChildStateClickListener; while null, toggles are not reported.
     */
    private var buttonClickListener: SubjectClickListener? = null

    override fun onCreateViewHolder(holder: ViewGroup, position: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(holder.context).inflate(R.layout.item_option_note,
                holder, false)
        )
    }

    override fun getItemCount(): Int {
        return subjects.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.chkOptionNote.text = subjects[position].subject
        // The old listener is removed before isChecked is set, so a recycled holder's listener
        // does not fire for this programmatic change.
        holder.chkOptionNote.setOnCheckedChangeListener(null)
        holder.chkOptionNote.isChecked = subjects[position].check

        // Both branches are needed because a holder may have been bold for an earlier row.
        if(subjects[position].idSubjectTimetable == -1){
            holder.chkOptionNote.setTypeface(holder.chkOptionNote.typeface, Typeface.BOLD)
        } else {
            holder.chkOptionNote.typeface = Typeface.create(holder.chkOptionNote.typeface, Typeface.NORMAL)
        }

        // check is not updated here, so it still holds the value from before the toggle. all is
        // true only when the -1 row goes from unchecked to checked.
        holder.chkOptionNote.setOnCheckedChangeListener { _, _ ->
            if(subjects[position].idSubjectTimetable == -1 && !subjects[position].check) {
                buttonClickListener?.onChangeSubjectListener(position, subjects[position], true)
            } else {
                buttonClickListener?.onChangeSubjectListener(position, subjects[position], false)
            }

        }
    }

    fun setChangeChildStateClickListener(clickListener: SubjectClickListener) {
        this.buttonClickListener = clickListener
    }

    /**
     * Receives the row's position, its SubjectExcuse, and the all flag computed in
     * onBindViewHolder.
     */
    interface SubjectClickListener {
        fun onChangeSubjectListener(position: Int, subject: SubjectExcuse, all: Boolean)
    }
}
