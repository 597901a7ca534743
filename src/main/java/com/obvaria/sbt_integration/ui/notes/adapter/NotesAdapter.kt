/*
 * Lists notes as rows showing a title, a teacher or class-name line and a short date. Each row's
 * click is wired once when the holder is created. It reports the holder's current adapter position
 * and note to the single registered listener, ignoring clicks while the row has no position.
 * Binding picks the second line by the logged-in user's permission and reformats the stored
 * timestamp.
 */
package com.obvaria.sbt_integration.ui.notes.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.userLogged

import java.text.SimpleDateFormat

class NotesAdapter(private val notes:List<NoteModel>):RecyclerView.Adapter<NotesAdapter.ViewHolder>(){

    private var clickListener:ClickListener?=null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v=LayoutInflater.from(parent.context).inflate(R.layout.item_note,parent,false)
        val viewHolder=ViewHolder(v)

        v.setOnClickListener{
            // NO_POSITION is -1, for example while the row is being removed, and indexing notes
            // with it would throw.
            if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            clickListener?.onNoteClick(v,viewHolder.adapterPosition,notes[viewHolder.adapterPosition])
        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        return notes.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblNoteTittle.text=notes[position].title

        if (holder.lblNoteTeacher !=null)
            // Non-teachers see the teacher inserted into the R.string.with pattern; for teachers
            // this text is overwritten just below.
            holder.lblNoteTeacher.text= String.format(holder.lblNoteDate.context.getString(R.string.with), notes[position].teacher)

        // teachers see the class name instead of the teacher
        if (userLogged?.permission == UserTypes.TEACHER.type)
            if (holder.lblNoteTeacher !=null)
                holder.lblNoteTeacher.text= String.format(holder.lblNoteDate.context.getString(R.string.with), notes[position].className)

        // A value in yyyy-MM-dd HH:mm:ss form is shown as the day and abbreviated month in the
        // default locale; both formatters are created again on every bind.
        val simpleDate= SimpleDateFormat("dd MMM")
        val simpleDate2= SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Null or empty dates skip formatting. Any other value not matching yyyy-MM-dd HH:mm:ss makes
        // parse throw ParseException.
        if (!notes[position].date.isNullOrEmpty()){
            if (holder.lblNoteDate !=null)
                holder.lblNoteDate.text=simpleDate.format(simpleDate2.parse(notes[position].date))
        }

    }

    interface ClickListener{
        fun onNoteClick(v:View,position:Int, notes: NoteModel)
    }
    fun setClickListener(clickListener:ClickListener){
        this.clickListener=clickListener
    }

    class ViewHolder(itemView:View):RecyclerView.ViewHolder(itemView){
        var lblNoteTittle: TextView =itemView.findViewById(R.id.lblNoteTittle)
        var lblNoteDate: TextView =itemView.findViewById(R.id.lblNoteDate)
        var lblNoteTeacher: TextView=itemView.findViewById(R.id.lblNoteTeacher)
    }

}
