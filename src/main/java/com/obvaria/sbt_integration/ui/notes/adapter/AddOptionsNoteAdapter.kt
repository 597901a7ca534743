/*
 * Shows a list of option strings as rows, each with a remove button. Tapping remove deletes that
 * entry from the ArrayList passed in, so the caller holding the same list sees the removal. It
 * then fires the optional listener and redraws the whole list.
 */
package com.obvaria.sbt_integration.ui.notes.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R

class AddOptionsNoteAdapter(private val optionNote:ArrayList<String>):RecyclerView.Adapter<AddOptionsNoteAdapter.ViewHolder>() {

    private var removeClickListener: RemoveOptionClickListener?=null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v= LayoutInflater.from(parent.context).inflate(R.layout.item_add_note_option,parent,false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return optionNote.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblOptionNoteItem.text=optionNote[position]
        holder.btnRemoveOptionNoteItem.setOnClickListener {
            // Uses the position captured at bind time; notifyDataSetChanged rebinds every row, so
            // each button gets its new index before the next tap.
            optionNote.removeAt(position)
            removeClickListener?.onRemoveClickListener()
            notifyDataSetChanged()
        }
    }

    interface RemoveOptionClickListener{
        fun onRemoveClickListener()
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun setRemoveOptionClickListenerClickListener(clickListener:RemoveOptionClickListener){
        this.removeClickListener=clickListener
    }

    class ViewHolder(itemView:View):RecyclerView.ViewHolder(itemView){
        var lblOptionNoteItem:TextView=itemView.findViewById(R.id.lblOptionNoteItem)
        var btnRemoveOptionNoteItem:ImageView=itemView.findViewById(R.id.btnRemoveOptionNoteItem)
    }

}
