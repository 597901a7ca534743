package com.obvaria.sbt_integration.ui.health

import android.app.Dialog
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A health note was changed: the dialog closes and the selected child's notes are loaded again (a teacher's
 * student, or the parent's children).
 */
class EditNoteCallback(private val activity: HealthActivity, private val dialog: Dialog) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            dialog.dismiss()
            if (userLogged?.permission == "teacher") {
                activity.getHealthNotesByChild(activity.childHealth[activity.childSelected])
            } else {
                activity.getChildren()
            }
        } else {
            showFailToast(activity, activity.getString(R.string.there_was_an_error))
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
