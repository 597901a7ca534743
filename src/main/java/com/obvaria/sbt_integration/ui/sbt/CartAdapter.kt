/*
 * Lists the orders in the booking activity's finalOrdersBooking inside a confirmation dialog and
 * lets the user delete them. Each row is filled straight from that activity list, using the bound
 * position as the index. Deleting a row removes the entry, then refreshes the dialog's list, total
 * and credit line, and the activity's cart badge. The activity list is therefore the shared state
 * that both screens read. Emptying the cart hides the badge and closes the dialog.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Login
import com.obvaria.sbt_integration.ui.sbt.model.OrderBookingExtend
import com.obvaria.sbt_integration.utils.userLogged
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * The list given here goes to the base adapter, but onBindViewHolder reads each row's contents
 * from activity.finalOrdersBooking.
 */
class CartAdapter(private val activity: BookingRGSActivity,
                  private val dialogConfirm: Dialog, list: ArrayList<OrderBookingExtend>,  c: Class<BookingRGSActivity.ViewHolderCart>):
    RecyclerAdapter<BookingRGSActivity.ViewHolderCart>(list, R.layout.item_cart_rgs, c) {
    override fun onBindViewHolder(
        holder: BookingRGSActivity.ViewHolderCart,
        position: Int
    ) {
        // Only the child of the first order in each entry is shown, so every entry needs at least
        // one order.
        holder.lblStudentSingleOrder.text =
            activity.finalOrdersBooking[position].orders[0].child
        holder.lblTotalSingleOrder.text = "Total: £%.2f".format(activity.finalOrdersBooking[position].price)
        holder.lblRouteSingleOrder.text = activity.finalOrdersBooking[position].route

        holder.lblOptionSingleOrder.text = activity.finalOrdersBooking[position].option

        // Extra info joins whichever of shuttlePM and typeRoute are non-empty with days. For
        // example, shuttlePM "PM", typeRoute "" and days "Mon" give "PM Mon", and when both are
        // set the parts are separated by pipes.
        if (activity.finalOrdersBooking[position].shuttlePM == "" &&
            activity.finalOrdersBooking[position].typeRoute == ""
        ) {
            holder.lblExtraInfo.text = activity.finalOrdersBooking[position].days
        } else if (activity.finalOrdersBooking[position].shuttlePM == "" &&
            activity.finalOrdersBooking[position].typeRoute != ""
        ) {
            holder.lblExtraInfo.text =
                "${activity.finalOrdersBooking[position].typeRoute} ${activity.finalOrdersBooking[position].days}"
        } else if (activity.finalOrdersBooking[position].shuttlePM != "" &&
            activity.finalOrdersBooking[position].typeRoute == ""
        ) {
            holder.lblExtraInfo.text =
                "${activity.finalOrdersBooking[position].shuttlePM} ${activity.finalOrdersBooking[position].days}"
        } else {
            holder.lblExtraInfo.text =
                "${activity.finalOrdersBooking[position].shuttlePM} | ${activity.finalOrdersBooking[position].typeRoute} | ${activity.finalOrdersBooking[position].days}"
        }
        holder.imgTrash.setOnClickListener {
            // Removes the entry at the position captured when this row was bound.
            activity.finalOrdersBooking.removeAt(position)
            if (activity.finalOrdersBooking.isNotEmpty()) {
                val adapter = dialogConfirm.findViewById<RecyclerView>(R.id.recyOrdersRGS).adapter
                adapter?.notifyDataSetChanged()
                // The total is reset and summed again over the remaining entries, rather than
                // reduced by the removed price.
                activity.totalDialog = 0.0
                for (order in activity.finalOrdersBooking) {
                    activity.totalDialog += order.price
                }
                dialogConfirm.findViewById<TextView>(R.id.lblTotal).text =
                    "Total: £%.2f".format(activity.totalDialog)
                val user: Login? = userLogged
                if (user != null) {
                    val credit = user.credit
                    if (credit > 0.0) {
                        // Credit covers as much of the total as it can: a total of 30 and credit
                        // of 10 leave 20 to pay and a newCredit of 0, while a total of 8 and
                        // credit of 10 leave 0 to pay and a newCredit of 2.
                        activity.totalWithCredit = if (activity.totalDialog - credit < 0.0) {
                            0.0
                        } else {
                            activity.totalDialog - credit
                        }
                        activity.newCredit = if(activity.totalDialog >= credit){
                            0.0
                        }else{
                            credit - activity.totalDialog
                        }
                        dialogConfirm.findViewById<TextView>(R.id.lblCredit).text =
                            "-£%.2f credit = £%.2f".format(credit, activity.totalWithCredit)
                        dialogConfirm.findViewById<TextView>(R.id.lblCredit).visibility =
                            View.VISIBLE
                    }
                }
            }
            // The cart icon and count are shown only while entries remain, and the count label
            // always shows the current size.
            if (activity.finalOrdersBooking.isEmpty()) {
                activity.findViewById<ImageView>(R.id.imgCart).visibility = View.GONE
                activity.findViewById<TextView>(R.id.lblNumberOrders).visibility = View.GONE
            } else {
                activity.findViewById<ImageView>(R.id.imgCart).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.lblNumberOrders).visibility = View.VISIBLE
            }
            activity.findViewById<TextView>(R.id.lblNumberOrders).text =
                activity.finalOrdersBooking.size.toString()
            // With no entries left the dialog has nothing to confirm, so it is closed.
            if (activity.finalOrdersBooking.isEmpty()) {
                dialogConfirm.dismiss()
            }
        }
    }
}
