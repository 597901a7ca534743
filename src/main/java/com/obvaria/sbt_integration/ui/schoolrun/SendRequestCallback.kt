/*
 * Reports the outcome of a Retrofit call to the user with StyleableToast. A success answer gets a
 * green toast. A non-success status and a call that got no answer at all both get the same pink
 * connection-error toast.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Dialog
import android.graphics.Color
import com.obvaria.sbt_integration.R
import com.muddzdev.styleabletoastlibrary.StyleableToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of a travel request sent from the chat. The dialog closes only on success; after a
 * failure it stays open with the choices kept.
 */
class SendRequestCallback(
    private val activity: ChatSchoolRunActivity,
    private val dialog: Dialog
) : Callback<ResponseBody> {
    /**
     * Runs when the call produced no HTTP answer, such as on a network error.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        StyleableToast.Builder(activity)
            .text(activity.getString(R.string.connect_error))
            .textColor(Color.WHITE)
            .backgroundColor(activity.resources.getColor(R.color.Pink)).show()
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // isSuccessful holds for a 2xx status: for example, 201 takes this branch, while 400 or
        // 500 go to the else branch.
        if (response.isSuccessful) {
            StyleableToast.Builder(activity)
                .text(activity.getString(R.string.resquest_success))
                .textColor(Color.WHITE)
                .backgroundColor(activity.resources.getColor(R.color.Green))
                .show()
            dialog.dismiss()
        } else {
            StyleableToast.Builder(activity)
                .text(activity.getString(R.string.connect_error))
                .textColor(Color.WHITE)
                .backgroundColor(activity.resources.getColor(R.color.Pink)).show()
        }
    }
}
