package com.obvaria.sbt_integration.ui.health

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.health.model.HealthNote
import com.obvaria.sbt_integration.utils.showFailToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The health notes of a student, asked for by a teacher: they are kept on the child, which is
 * then drawn in the teacher's view.
 */
class HealthNotesCallback(private val child: ChildHealth, private val activity: HealthActivity) :
    Callback<ArrayList<HealthNote>> {

    override fun onResponse(call: Call<ArrayList<HealthNote>>, response: Response<ArrayList<HealthNote>>) {
        if (response.isSuccessful) {
            child.healthNotes = response.body()!!
            activity.drawData(child, false)
        }
    }

    override fun onFailure(call: Call<ArrayList<HealthNote>>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
