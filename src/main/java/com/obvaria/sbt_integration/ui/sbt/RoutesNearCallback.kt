/*
 * Receives the routes near an entered postcode, stores them on activity.routesNear and has the
 * activity draw them into the dialog's RecyclerView. On success, on an error status or on a failed
 * call, the progress bar is hidden and the postcode field can be focused again.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.model.RouteBooking
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RoutesNearCallback constructor(private val activity: BookingServiceActivity, private val recyRoutes: RecyclerView, private val dialogConfirm: Dialog, private val progressBar: ProgressBar, private val txtPostCode: EditText):
    Callback<ArrayList<RouteBooking>> {

    override fun onResponse(call: Call<ArrayList<RouteBooking>>, response: Response<ArrayList<RouteBooking>>) {
        if (response.isSuccessful) {
            // An error status leaves the previous routesNear in place and draws nothing.
            activity.routesNear = response.body()!!
            activity.drawRoutes(recyRoutes, dialogConfirm)
        }
        progressBar.visibility = View.GONE
        // The postcode field is made focusable again so the user can enter another search.
        txtPostCode.isFocusableInTouchMode = true
    }

    override fun onFailure(call: Call<ArrayList<RouteBooking>>, t: Throwable) {
        progressBar.visibility = View.GONE
        txtPostCode.isFocusableInTouchMode = true
    }
}
