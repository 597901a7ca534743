package com.obvaria.sbt_integration.ui.health

import android.app.Dialog
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The parent's consent was given: the dialog closes and the children are loaded again, so the
 * button turns into "remove consent".
 */
class GiveConsentCallback(private val activity: HealthActivity, private val dialog: Dialog) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            dialog.dismiss()
            activity.getChildren()
        } else {
            showFailToast(activity, activity.getString(R.string.there_was_an_error))
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
