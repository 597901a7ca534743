/*
 * Shows a list of Module items as coloured rows with an icon and a title, and forwards row taps to
 * the registered ClickListener. The icon key picks a drawable, and the module's colour string sets
 * the row background. A contrast setting read from SharedPreferences can override that background
 * for "sbt" rows. Rows coloured "#FFFFFF" get black text and a visible right arrow. All other rows
 * go back to the holder's saved defaults, because recycled holders keep whatever the previous bind
 * set.
 */
package com.obvaria.sbt_integration.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Module

class ModuleAdapter(private val itemsList: List<Module>, private val context: Context):
    RecyclerView.Adapter<ModuleAdapter.ViewHolder>() {
    private var clickListener: ClickListener? = null
    var prefs: SharedPreferences? = null
    val PREFS_FILENAME = "SHARED_PREFERENCES"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_module, parent, false)
        // prefs is loaded here, and onBindViewHolder dereferences it with !!. This works because
        // RecyclerView always creates a holder before it binds one.
        prefs = parent.context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

        val viewHolder = ViewHolder(v)
        v.setOnClickListener {
            if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            if (clickListener != null) clickListener!!.onModuleClick(v, viewHolder.adapterPosition, itemsList[viewHolder.adapterPosition])
        }
        return viewHolder
    }

    override fun getItemCount() = itemsList.size

    fun setClickListener(clickListener: ClickListener) {
        this@ModuleAdapter.clickListener = clickListener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblTitle: TextView = itemView.findViewById(com.obvaria.sbt_integration.hurst.R.id.lblTitle)
        val clModule: ConstraintLayout = itemView.findViewById(R.id.clModule)
        val imgIcon: ImageView = itemView.findViewById(R.id.imgIcon)
        val imgRight: ImageView = itemView.findViewById(R.id.imgRight)
        /**
         * The layout's original text colours and arrow visibility are captured once per holder, so
         * a bind can restore them after an earlier white-row bind changed them.
         */
        val defaultTitleColors = lblTitle.textColors
        val defaultRightVisibility = imgRight.visibility
    }

    @SuppressLint("UseCompatLoadingForDrawables", "ResourceAsColor", "ResourceType")
    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        holder.lblTitle.text = itemsList[position].name
        // Visibility is reset to VISIBLE on every bind, because a recycled holder may have been
        // hidden by the school 11 rule below.
        holder.imgIcon.visibility = View.VISIBLE
        when (itemsList[position].icon) {
            "sbt" -> holder.imgIcon.setImageDrawable(this.context.getDrawable(R.drawable.logo_sbt))

            "sta" -> {
                holder.imgIcon.setImageDrawable(this.context.getDrawable(R.drawable.logo_other_modules))
                holder.imgIcon.setPadding(2, 2, 2, 2)
            }

            "logoCompany" -> holder.imgIcon.setImageDrawable(this.context.getDrawable(R.drawable.ic_cta))
        }

        // School 11 shows the modules without icons
        if(BuildConfig.idSchool == 11)
            holder.imgIcon.visibility = View.GONE

        // Color.parseColor throws IllegalArgumentException if the colour string cannot be parsed,
        // so each module needs a colour such as "#RRGGBB".
        holder.clModule.setBackgroundColor(Color.parseColor(itemsList[position].color))

        // The contrast override applies only to rows whose icon is "sbt" and replaces the colour
        // set just above. The preference defaults to false when it has not been set.
        if(prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false) && itemsList[position].icon == "sbt")
            holder.clModule.setBackgroundColor(context.getColor(R.color.sbtContrast))


        // This is an exact, case-sensitive string match: "#FFFFFF" gets black text and the arrow,
        // but "#ffffff" takes the else branch even though it draws the same colour.
        if(itemsList[position].color == "#FFFFFF") {
            holder.lblTitle.setTextColor(context.resources.getColor(R.color.black))
            holder.imgRight.visibility = View.VISIBLE
        } else {
            holder.lblTitle.setTextColor(holder.defaultTitleColors)
            holder.imgRight.visibility = holder.defaultRightVisibility
        }
    }

    interface ClickListener {
        fun onModuleClick(v: View, position: Int, module: Module)
    }

}
