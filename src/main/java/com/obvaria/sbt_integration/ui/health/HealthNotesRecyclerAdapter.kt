/*
 * Fills each note row with title, content and phone, and paints a severity strip from
 * idHealthNoteSeverity. Only when isParent is true, each row also gets a tap that opens the
 * activity's edit dialog for that note.
 */
package com.obvaria.sbt_integration.ui.health

import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.health.model.HealthNote
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * The health notes of one child, each coloured by its severity (1 low, 2 medium, 3 high). Parents
 * open a note to edit or delete it.
 */
class HealthNotesRecyclerAdapter(
    private val child: ChildHealth,
    private val activity: HealthActivity,
    private val isParent: Boolean,
    private val notes: ArrayList<HealthNote>,
    c: Class<HealthActivity.ViewHolderImplNotes>
) : RecyclerAdapter<HealthActivity.ViewHolderImplNotes>(notes, R.layout.item_health_note, c) {

    override fun onBindViewHolder(viewHolder: HealthActivity.ViewHolderImplNotes, position: Int) {
        val note = notes[position]
        viewHolder.lblTitle.text = note.title
        viewHolder.lblContent.text = note.content
        viewHolder.lblPhone.text = note.phone
        // Any value other than 2 or 3 falls to the low colour, including 1, 0 and unknown ids. For
        // example, 3 gives severity_high and 7 gives severity_low.
        val color = when (note.idHealthNoteSeverity) {
            3 -> R.color.severity_high
            2 -> R.color.severity_medium
            else -> R.color.severity_low
        }
        viewHolder.clSeverity.setBackgroundColor(activity.resources.getColor(color))
        // When isParent is false no listener is set here, so the row cannot open an edit dialog
        // from this binding.
        if (isParent) {
            viewHolder.view.setOnClickListener {
                // The position is read when tapped, so a row that moved opens the note now at that
                // position. NO_POSITION is ignored.
                if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                activity.showDialogEditHealth(notes[viewHolder.adapterPosition])
            }
        }
    }
}
