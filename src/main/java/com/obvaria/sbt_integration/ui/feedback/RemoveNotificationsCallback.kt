/*
 * Handles the reply to removing a module's notifications. A successful reply drops the list's
 * adapter and shows the empty label, while a rejected reply changes nothing and shows no message.
 */
package com.obvaria.sbt_integration.ui.feedback

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A module's notifications were removed: the panel's list empties and its empty label shows.
 */
class RemoveNotificationsCallback(
    private val context: Context,
    private val recycler: RecyclerView,
    private val lblEmpty: TextView
) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            recycler.adapter = null
            lblEmpty.visibility = View.VISIBLE
        }
    }

    /**
     * Only a failed connection informs the user, through the connect_error toast.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(context, context.getString(R.string.connect_error))
    }
}
