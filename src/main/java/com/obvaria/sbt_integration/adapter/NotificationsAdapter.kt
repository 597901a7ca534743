/*
 * Shows a list of Notification items as item_notification rows, tinting each row's module
 * background and icon circle by the notification's module string. Rows that carry a booking or a
 * payment then get that tint overwritten. onCreateViewHolder loads the shared preferences that
 * onBindViewHolder reads for the contrast setting. Clicks go to one of two optional listeners set
 * by the host: rows with a booking or payment go to ClickListener, all other rows go to
 * NotifClickListener.
 */
package com.obvaria.sbt_integration.adapter

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.ui.sbt.model.Booking

/**
 * itemsList is read by index at bind time and again when a row is clicked. context supplies the
 * colours and drawables, while inflation and preferences use the parent's context.
 */
class NotificationsAdapter(private val itemsList: List<Notification>, private val context: Context) :
    RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

    /**
     * Null until setClickListener is called, so clicks on booking and payment rows do nothing
     * before then.
     */
    private var clickListener: ClickListener? = null
    /**
     * Null until setNotifClickListener is called, so clicks on plain notification rows do nothing
     * before then.
     */
    private var notifClickListener: NotifClickListener? = null
    /**
     * Name of the preferences file that holds the contrast flag read in the SchoolBusTracker
     * branch.
     */
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    /**
     * Assigned in onCreateViewHolder. RecyclerView creates a holder before binding it, so this is
     * set by the time the SchoolBusTracker branch dereferences it with !!.
     */
    var prefs: SharedPreferences? = null

    /**
     * attachToRoot is false because RecyclerView adds the row to the parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_notification, parent, false)

        // Reassigned on every holder creation, always to the same file.
        prefs = parent.context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

        return ViewHolder(view)
    }

    /**
     * An empty list yields zero rows, and onBindViewHolder is never called.
     */
    override fun getItemCount(): Int {
        return itemsList.size
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    fun setNotifClickListener(notifClickListener: NotifClickListener) {
        this.notifClickListener = notifClickListener
    }

    /**
     * Binds in three stages: text, then the module tint and icon, then the booking or payment
     * override. That order decides the final colour. For example, a SchoolBusTracker item with an
     * inactive booking keeps the bus icon but shows the inactive-booking colour.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.lblTitle.text = itemsList[position].title
        holder.lblSubtitle.text = itemsList[position].text
        holder.lblDate.text = itemsList[position].created

        // Recycled holders may have had the icon hidden by the default branch
        holder.rlIcon.visibility = View.VISIBLE

        // Module names must match exactly. Any other value, including null, falls to the else
        // branch.
        when(itemsList[position].module){
            "SchoolPerformanceTracker" -> {
                // mutate() gives this view its own drawable state, so changing the colour does not
                // recolour other rows that share the background resource. The cast throws if the
                // layout background is not a GradientDrawable.
                val gd: GradientDrawable = holder.clModule.background as GradientDrawable
                gd.mutate() as GradientDrawable
                gd.setColor(context.resources.getColor(R.color.perf))
                val gd2: GradientDrawable = holder.rlIcon.background as GradientDrawable
                gd2.mutate() as GradientDrawable
                gd2.setColor(context.resources.getColor(R.color.perf))
                holder.imgIcon!!.setImageDrawable(context.getDrawable(R.drawable.notes_icon))
            }
            "SchoolAttendanceTracker" -> {
                val gd: GradientDrawable = holder.clModule.background as GradientDrawable
                gd.mutate() as GradientDrawable
                gd.setColor(context.resources.getColor(R.color.attendance))
                val gd2: GradientDrawable = holder.rlIcon.background as GradientDrawable
                gd2.mutate() as GradientDrawable
                gd2.setColor(context.resources.getColor(R.color.attendance))
                holder.imgIcon!!.setImageDrawable(context.getDrawable(R.drawable.attendance_icon))
            }
            "SchoolNewsTracker" -> {
                val gd: GradientDrawable = holder.clModule.background as GradientDrawable
                gd.mutate() as GradientDrawable
                gd.setColor(context.resources.getColor(R.color.news))
                val gd2: GradientDrawable = holder.rlIcon.background as GradientDrawable
                gd2.mutate() as GradientDrawable
                gd2.setColor(context.resources.getColor(R.color.news))
                holder.imgIcon!!.setImageDrawable(context.getDrawable(R.drawable.news_icon))
            }
            "SchoolNotesTracker" -> {
                val gd: GradientDrawable = holder.clModule.background as GradientDrawable
                gd.mutate() as GradientDrawable
                gd.setColor(context.resources.getColor(R.color.notes))
                val gd2: GradientDrawable = holder.rlIcon.background as GradientDrawable
                gd2.mutate() as GradientDrawable
                gd2.setColor(context.resources.getColor(R.color.notes))
                holder.imgIcon!!.setImageDrawable(context.getDrawable(R.drawable.notes_icon))
            }
            "SchoolBusTracker" -> {
                val gd: GradientDrawable = holder.clModule.background as GradientDrawable
                gd.mutate() as GradientDrawable
                gd.setColor(context.resources.getColor(R.color.Bluelight))
                val gd2: GradientDrawable = holder.rlIcon.background as GradientDrawable
                gd2.mutate() as GradientDrawable
                gd2.setColor(context.resources.getColor(R.color.Bluelight))

                // When the preference is absent it reads as false, so the Bluelight tint set above
                // stays.
                if(prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)){
                    gd.setColor(context.resources.getColor(R.color.sbtContrast))
                    gd2.setColor(context.resources.getColor(R.color.sbtContrast))
                }

                holder.imgIcon!!.setImageDrawable(context.getDrawable(R.drawable.sbt_notif_icon))
            }
            "FeedbackChannel" -> {
                val gd: GradientDrawable = holder.clModule.background as GradientDrawable
                gd.mutate() as GradientDrawable
                gd.setColor(context.resources.getColor(R.color.feedback))
                val gd2: GradientDrawable = holder.rlIcon.background as GradientDrawable
                gd2.mutate() as GradientDrawable
                gd2.setColor(context.resources.getColor(R.color.feedback))
                holder.imgIcon!!.setImageDrawable(context.getDrawable(R.drawable.notes_icon))
            }
            "SchoolRunTracker" -> {
                // SchoolRunTracker reuses the bus notification icon but uses its own colour and no
                // contrast check.
                val gd: GradientDrawable = holder.clModule.background as GradientDrawable
                gd.mutate() as GradientDrawable
                gd.setColor(context.resources.getColor(R.color.greenRun))
                val gd2: GradientDrawable = holder.rlIcon.background as GradientDrawable
                gd2.mutate() as GradientDrawable
                gd2.setColor(context.resources.getColor(R.color.greenRun))
                holder.imgIcon!!.setImageDrawable(context.getDrawable(R.drawable.sbt_notif_icon))
            }

            else -> {
                // Unknown modules get the grey tint and no icon. The VISIBLE reset before this
                // when undoes the GONE for the next item bound to this holder.
                val gd: GradientDrawable = holder.clModule.background as GradientDrawable
                gd.mutate() as GradientDrawable
                gd.setColor(context.resources.getColor(R.color.greyNotif))
                val gd2: GradientDrawable = holder.rlIcon.background as GradientDrawable
                gd2.mutate() as GradientDrawable
                gd2.setColor(context.resources.getColor(R.color.greyNotif))
                holder.rlIcon!!.visibility = View.GONE
            }
        }

        // Booking is checked before payment. A row with both is treated as a booking row, and both
        // objects still reach the listener.
        if(itemsList[position].booking != null) {
            // The listener field is read when the click happens, so a listener set after binding
            // still receives clicks.
            holder.clModule.setOnClickListener({
                if (clickListener != null) {
                    clickListener!!.onBookingClick(
                        holder.clModule,
                        position,
                        itemsList[position].booking,
                        itemsList[position].payment
                    )
                }
            })

            // Active bookings are shown green, inactive ones red
            if(itemsList[position].booking!!.active==1){
                // The booking colour replaces whatever module tint was applied above, on both the
                // row background and the icon circle.
                val gd: GradientDrawable = holder.clModule.background as GradientDrawable
                gd.mutate() as GradientDrawable
                gd.setColor(Color.parseColor("#54E06B"))
                val gd2: GradientDrawable = holder.rlIcon.background as GradientDrawable
                gd2.mutate() as GradientDrawable
                gd2.setColor(Color.parseColor("#54E06B"))
            }else{
                val gd: GradientDrawable = holder.clModule.background as GradientDrawable
                gd.mutate() as GradientDrawable
                gd.setColor(Color.parseColor("#DA5A51"))
                val gd2: GradientDrawable = holder.rlIcon.background as GradientDrawable
                gd2.mutate() as GradientDrawable
                gd2.setColor(Color.parseColor("#DA5A51"))
            }
        }else if(itemsList[position].payment != null) {
            // Payment-only rows call the same callback, with booking passed as null.
            holder.clModule.setOnClickListener({
                if (clickListener != null) {
                    clickListener!!.onBookingClick(
                        holder.clModule,
                        position,
                        itemsList[position].booking,
                        itemsList[position].payment
                    )
                }
            })

            // Payment rows always get the same colour as an active booking, whatever their module.
            val gd: GradientDrawable = holder.clModule.background as GradientDrawable
            gd.mutate() as GradientDrawable
            gd.setColor(Color.parseColor("#54E06B"))
            val gd2: GradientDrawable = holder.rlIcon.background as GradientDrawable
            gd2.mutate() as GradientDrawable
            gd2.setColor(Color.parseColor("#54E06B"))

        }else{
            // Plain rows hand the whole Notification to the callback instead of a position.
            holder.clModule.setOnClickListener({
                if (notifClickListener != null) {
                    notifClickListener!!.onNotificationClick(
                        itemsList[position]
                    )
                }
            })
        }


    }

    /**
     * Each view is looked up once per holder and reused across rebinds. lblTitle and lblDate
     * resolve their ids through a different R class than the other views.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblTitle: TextView = itemView.findViewById(com.obvaria.sbt_integration.hurst.R.id.lblTitle)
        val clModule: ConstraintLayout = itemView.findViewById(R.id.viewNotify)
        val imgIcon: ImageView = itemView.findViewById(R.id.imgNotify)
        val rlIcon: RelativeLayout = itemView.findViewById(R.id.rlIcon)
        val lblSubtitle: TextView = itemView.findViewById(R.id.lblSubTitle)
        val lblDate: TextView = itemView.findViewById(com.obvaria.sbt_integration.hurst.R.id.lblDate)
    }

    /**
     * Receives the clicked row view, its adapter position and the item's booking and payment,
     * either of which may be null.
     */
    interface ClickListener {
        fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?)
    }

    /**
     * Callback for rows that have neither a booking nor a payment.
     */
    interface NotifClickListener{
        fun onNotificationClick(notification: Notification)
    }
}
