package com.obvaria.sbt_integration.ui.notes.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.noteToSend
import com.obvaria.sbt_integration.utils.userLogged

/**
 * A non-empty options list must be at least as long as optionsText.
 */
class OptionsNoteAdapter(private val options:List<Boolean>,private val type:String,private val optionsText:List<String>):RecyclerView.Adapter<OptionsNoteAdapter.ViewHolder>() {

    /**
     * -1 means no option has been clicked yet, so every single-choice box starts unchecked.
     */
    private var positionSelect=-1
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v=LayoutInflater.from(parent.context).inflate(R.layout.item_option_note,parent,false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return optionsText.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.chkOptionNote.text=optionsText[position]
        // A recycled box still shows its last row's state, so answering users get this row's
        // answer back from noteToSend.
        if (userLogged?.permission == UserTypes.USER.type || userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type)
            holder.chkOptionNote.isChecked=noteToSend!!.answers.options[position]

        // single-choice types keep only the last clicked option checked
        if (type=="single" || type=="single_text")
            if (positionSelect!=position){
                holder.chkOptionNote.isChecked=false
            }

        holder.chkOptionNote.setOnClickListener {
            // Rebinding all rows unchecks the previous single-choice selection.
            positionSelect=position
            if (userLogged?.permission == UserTypes.USER.type || userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type)
                noteToSend!!.answers.options[position]=holder.chkOptionNote.isChecked
            notifyDataSetChanged()
        }

        // Saved answers override clicks and lock the boxes against editing.
        if (options.isNotEmpty()){
            holder.chkOptionNote.isChecked=options[position]
            holder.chkOptionNote.isEnabled=false
        }

        // For users and corporate passengers, each bind copies the box state into noteToSend. Its
        // options list must already have an entry for every position, and noteToSend must not be
        // null. Teachers only view.
        when(userLogged?.permission){
            UserTypes.USER.type, UserTypes.CORPORATE_PASSENGER.type ->
                noteToSend!!.answers.options[position]=holder.chkOptionNote.isChecked
            UserTypes.TEACHER.type ->
                holder.chkOptionNote.isEnabled=false
        }

    }

    class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        var chkOptionNote:CheckBox=itemView.findViewById(R.id.chkOptionNote)
    }

}
