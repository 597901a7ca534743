/*
 * Handles the server's reply when a route booking is added to the activity's order list. On
 * success it takes the price from activity.priceTerm and the currency from the response body,
 * stores them on the OrderBooking and appends the booking to activity.ordersBooking. Builds with
 * payment methods then offer checkout; other builds call activity.insertBookings once the child
 * selection allows it. Error statuses and network failures show a connection error and hide the
 * progress bar. Both paths end by re-enabling the add button.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.showFailToast
import com.muddzdev.styleabletoastlibrary.StyleableToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
This class is a callback that is used to manage the response from server when user add routes
bookings to list
 */
class AddToListCallback(private val booking: OrderBooking, private val activity: BookingServiceActivity) : Callback<Booking> {
    override fun onResponse(call: Call<Booking>, response: Response<Booking>) {
        if (response.isSuccessful) {
            // priceTerm is a whole number set when a route is confirmed, for example 150, which is
            // stored here as 150.0.
            booking.price = activity.priceTerm.toDouble()
            booking.currency = response.body()?.currency!!
            booking.currencySymbol = response.body()?.currencySymbol!!
            activity.ordersBooking.add(booking)
            // With payment methods, bookings stay in the list until checkout instead of being
            // inserted right away.
            if (BuildConfig.isPaymentMethods) {
                StyleableToast.Builder(activity)
                    .text(activity.getString(R.string.route_added))
                    .textColor(Color.WHITE)
                    .backgroundColor(activity.resources.getColor(R.color.green))
                    .show()
                activity.findViewById<Button>(R.id.btnCheckout).visibility = View.VISIBLE
                activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                activity.resetFields()
            } else {
                // When "all" children are selected, bookings are only inserted after every child
                // has one. With three children, the first two replies only add to the list and the
                // third triggers the insert. A single selected child is inserted at once.
                if (activity.findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).selectedItem as String == activity.getString(R.string.all) && activity.ordersBooking.size ==activity.childs.size) {
                    activity.insertBookings()
                } else if (activity.findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).selectedItem as String != activity.getString(R.string.all)) activity.insertBookings()
            }
        } else {
            showFailToast(activity, activity.getString(R.string.connect_error))
            activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
        activity.findViewById<Button>(R.id.btnAddToList).isEnabled = true
    }

    override fun onFailure(call: Call<Booking>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
        activity.findViewById<Button>(R.id.btnAddToList).isEnabled = true
        activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }
}
