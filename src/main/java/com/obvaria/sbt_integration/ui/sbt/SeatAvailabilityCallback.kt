/*
 * Handles the seat availability reply for the booking activity. A successful empty list adds the
 * pending orderBookings, a non-empty list shows a no-seats message, and a network failure shows a
 * connection error.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.ProgressBar
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SeatAvailabilityCallback(val activity: BookingRGSActivity):
    Callback<ArrayList<Int>> {
    override fun onResponse(call: Call<ArrayList<Int>>, response: Response<ArrayList<Int>>) {
        if(response.isSuccessful){
            // An empty list means every chosen route still has seats
            val areAvailables = response.body()!!.isEmpty()
            if(areAvailables) {
                activity.addOrder(activity.orderBookings)
            }else{
                showFailToast(activity, "There are no seats available for any chosen route")
            }
        }
        // The progress bar is hidden whatever the outcome, and an unsuccessful HTTP response does
        // nothing else.
        activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    override fun onFailure(call: Call<ArrayList<Int>>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
        activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

}
