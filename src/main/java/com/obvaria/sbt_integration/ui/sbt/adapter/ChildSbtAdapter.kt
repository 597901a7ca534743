/*
 * Lists children in a RecyclerView with each child's name and an icon chosen from the child's
 * status string, and passes row taps to a ClickListener. Binding maps "transit" and "in_transit"
 * to the bus card colours and "school" and "home" to their own colour arrays. When the build flag
 * iconChild is set, school and home rows show one white user icon instead of a colour. The colour
 * is picked by position as in BusSbtAdapter: rows up to index 4 use their own index, and later
 * rows pick at random from 0 to 4.
 */
package com.obvaria.sbt_integration.ui.sbt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.utils.CARD_COLOR_BUS_RES_ID
import com.obvaria.sbt_integration.utils.CARD_COLOR_HOME_RES_ID
import com.obvaria.sbt_integration.utils.CARD_COLOR_SCHOOL_RES_ID

import java.util.Random

class ChildSbtAdapter(private val childs: List<ChildSbt>, val context: Context): RecyclerView.Adapter<ChildSbtAdapter.ViewHolder>() {
    private var clickListener: ClickListener? = null
    /**
     * This is read once from the build config. When true, school and home rows show
     * icon_user_white instead of a colour.
     */
    private var is_treviso = BuildConfig.iconChild

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_child_sbt,parent,false)
        val holder = ViewHolder(view)
        view.setOnClickListener{
            // This skips taps on a holder that has no adapter position, so childs is never indexed
            // with -1.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            clickListener?.onChildClick(view,holder.adapterPosition,childs[holder.adapterPosition])
        }
        return holder
    }

    override fun getItemCount(): Int = childs.size

    fun setClickListener(clickListener: ClickListener){
        this.clickListener = clickListener
    }

    override fun onBindViewHolder(holder: ChildSbtAdapter.ViewHolder, position: Int) {
        holder.lblName.text = childs[position].name
        // Statuses match by exact string. Any other status, including one that differs only in
        // case, sets no drawable, so a recycled view keeps the icon of the row it showed before.
        when(childs[position].status){
            "transit" -> {
                // For example, position 2 takes CARD_COLOR_BUS_RES_ID[2], and position 7 takes a
                // random entry from index 0 to 4.
                if(position> 4) {
                    holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[(0..4).random()]))
                }else {
                    holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[position]))
                }
            }
            "school" -> {
                // Transit statuses ignore this flag and always show a bus colour.
                if(is_treviso){
                    holder.imgSon.setImageDrawable(context.getDrawable(R.drawable.icon_user_white))
                }else{
                    if(position> 4) {
                        holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_SCHOOL_RES_ID[(0..4).random()]))
                    } else {
                        holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_SCHOOL_RES_ID[position]))
                    }
                }
            }
            "home" -> {
                if(is_treviso){
                    holder.imgSon.setImageDrawable(context.getDrawable(R.drawable.icon_user_white))
                }else{
                    if(position> 4) {
                        holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_HOME_RES_ID[(0..4).random()]))
                    } else {
                        holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_HOME_RES_ID[position]))
                    }
                }
            }
            "in_transit" -> {
                if(position> 4) {
                    holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[(0..4).random()]))
                }else {
                    holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[position]))
                }
            }
        }
    }

    // Random integer within the range, both ends inclusive
    fun ClosedRange<Int>.random(): Int {
        // For 0..4 this is nextInt(4 + 1 - 0) + 0, which gives 0 through 4 inclusive.
        return Random().nextInt(endInclusive + 1 - start) + start
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var lblName: TextView = itemView.findViewById(R.id.lblNameChildSbt)
        var imgSon: ImageView = itemView.findViewById(R.id.imgSon)
    }

    interface ClickListener{
        fun onChildClick(v: View, position: Int, child: ChildSbt)
    }
}
