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
 * Result of taking the child off a late route. A success closes the confirm dialog and reloads
 * the routes, so none shows the unassign button any more.
 */
class UnassignResponseCallback(
    private val activity: LateRouteActivity,
    private val dialog: Dialog
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            showSuccessToast(activity, activity.getString(R.string.late_route_unassigned))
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
