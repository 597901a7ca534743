/*
 * Retrofit callback for a journey cancellation started from the passenger contact dialog. A
 * network failure or an error response shows a pink toast and leaves the dialog open. A successful
 * response shows a green toast, closes the dialog and reloads the school-run info so that the
 * screen is redrawn.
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
 * Result of cancelling a passenger's journey from the contact dialog. A success closes the dialog
 * and reloads the school-run info, so the passenger list is redrawn.
 */
class CancelJourneyCallback(
    private val activity: MainSchoolRunActivity,
    private val dialog: Dialog
) : Callback<ResponseBody> {
    /**
     * Only a message is shown; the dialog stays open so the user can try again.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        StyleableToast.Builder(activity).text(activity.getString(R.string.connect_error))
            .textColor(Color.WHITE).backgroundColor(activity.resources.getColor(R.color.Pink)).show()
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            StyleableToast.Builder(activity).text(activity.getString(R.string.journey_cancelled))
                .textColor(Color.WHITE).backgroundColor(activity.resources.getColor(R.color.Green)).show()
            // The dialog is dismissed before the reload starts.
            dialog.dismiss()
            activity.getInfoSchoolRun()
        } else {
            StyleableToast.Builder(activity).text(activity.getString(R.string.journey_not_cancelled))
                .textColor(Color.WHITE).backgroundColor(activity.resources.getColor(R.color.Pink)).show()
        }
    }
}
