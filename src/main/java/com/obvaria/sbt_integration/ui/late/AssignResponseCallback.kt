package com.obvaria.sbt_integration.ui.late

import android.app.Dialog
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of assigning the child to a late route. A success closes the assign dialog and reloads
 * the routes, so the assigned one shows its unassign button.
 */
class AssignResponseCallback(
    private val activity: LateRouteActivity,
    private val dialog: Dialog
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            showSuccessToast(activity, activity.getString(R.string.late_route_assigned))
            dialog.dismiss()
            activity.loadData()
        } else {
            showFailToast(activity, activity.getString(R.string.late_route_not_changed))
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
