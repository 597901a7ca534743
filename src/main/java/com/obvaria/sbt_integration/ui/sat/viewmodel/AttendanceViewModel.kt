/*
 * Holds attendance screen state and loads the child list and the schedule from the API client.
 * getTransactions and getSchedule each create a fresh MutableLiveData, start an asynchronous
 * Retrofit call and return that LiveData at once. The value arrives later, when the callback sets
 * it. Other fields (menu, selected child, current fragment, clicked excuse, classes, excuses) are
 * plain state that callers set and read. The lateinit fields are never assigned here, so they must
 * be assigned before they are read.
 */
package com.obvaria.sbt_integration.ui.sat.viewmodel

import android.content.Context
import android.view.Menu

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.obvaria.sbt_integration.ui.sat.fragment.CheckFragment
import com.obvaria.sbt_integration.ui.sat.model.Child
import com.obvaria.sbt_integration.ui.sat.model.Excuse
import com.obvaria.sbt_integration.ui.sat.model.Schedule
import com.obvaria.sbt_integration.ui.sat.model.Subject
import com.obvaria.sbt_integration.utils.buildApiClient

import java.io.Serializable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AttendanceViewModel : ViewModel(),Serializable {

    var menu: Menu? = null
    var childs: MutableLiveData<List<Child>>? = null
    var selectChild: Child? = null
    /**
     * A new CheckFragment is created with each view model instance and serves as the default
     * fragment.
     */
    var fragment: Fragment = CheckFragment()
    lateinit var excuseClicked: Excuse
    var schedule: MutableLiveData<Schedule>? = null

    /**
     * Returns the LiveData right away; observers get no value until the request succeeds.
     */
    fun getTransactions(context: Context): LiveData<List<Child>> {
        childs = MutableLiveData()
        getChildren(context)
        // The field is replaced on every call, and the callback reads it only when the response
        // arrives. If this runs twice before an answer comes back, both responses fill the newest
        // LiveData.
        return childs as MutableLiveData<List<Child>>
    }

    fun getSchedule(context: Context): LiveData<Schedule> {
        schedule = MutableLiveData()
        getScheduleTeacher(context)
        return schedule as MutableLiveData<Schedule>
    }

    /*
   * Read children of responsible
   * */
    fun getChildren(context: Context) {
        val apiService = buildApiClient(context)!!
        val call = apiService.getChildren()
        call.enqueue(object : Callback<List<Child>> {
            // Failure publishes nothing, so observers keep waiting with no value.
            override fun onFailure(call: Call<List<Child>>, t: Throwable) {
                t.localizedMessage
            }

            override fun onResponse(call: Call<List<Child>>, response: Response<List<Child>>) {
                if (response.isSuccessful) {
                    // Retrofit delivers Android callbacks on the main thread, which setValue
                    // requires. The !! throws if a successful response has a null body. A non-2xx
                    // response leaves the LiveData untouched.
                    childs?.value = response.body()!!
                }
            }
        })
    }

    /*
    * Read schedule of teacher
    * */
    fun getScheduleTeacher(context: Context) {
        val apiService = buildApiClient(context)!!
        val call = apiService.getSchedule()
        call.enqueue(object : Callback<Schedule> {
            // Failures are ignored, so the schedule LiveData stays empty.
            override fun onFailure(call: Call<Schedule>, t: Throwable) {
            }

            override fun onResponse(call: Call<Schedule>, response: Response<Schedule>) {
                if (response.isSuccessful) {
                    schedule?.value = response.body()!!
                }
            }
        })
    }

    /**
     * Not assigned in this class; reading it before a caller sets it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var teacherClasses: List<Subject>

    lateinit var excuses:List<Excuse>
}
