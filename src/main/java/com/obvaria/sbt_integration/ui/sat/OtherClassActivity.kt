/*
 * Lets the user pick a class from a spinner and shows that class's schedule split into morning and
 * afternoon lists. The class and symbol lists arrive as Serializable intent extras. Choosing a
 * class calls getOtherSubjects, whose network callback fills schedule, sorts its subjects by hour
 * into scheduleAMteacher and schedulePMteacher, then rebuilds both RecyclerViews from those lists.
 * For teachers, tapping a row opens SetupClassActivity with that subject and the symbols, and an
 * OK result reloads the class still selected in the spinner.
 */
package com.obvaria.sbt_integration.ui.sat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.adapter.ScheduleTeacherAdapter
import com.obvaria.sbt_integration.ui.sat.model.Classes
import com.obvaria.sbt_integration.ui.sat.model.Schedule
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sat.model.Symbol
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.changeParamsView
import com.obvaria.sbt_integration.utils.OnItemClickListener
import com.obvaria.sbt_integration.utils.addOnItemClickListener
import com.obvaria.sbt_integration.utils.UserTypes

import java.io.Serializable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OtherClassActivity : AppCompatActivity() {
    /**
     * Set only by a successful response, and filterByHourTeacher reads it, so the split must not
     * run before the first load succeeds.
     */
    private lateinit var schedule: Schedule
    private var classes: ArrayList<Classes> = arrayListOf()
    /**
     * Morning and afternoon rows; click positions index these same lists, so they are cleared and
     * refilled in place rather than replaced.
     */
    private val scheduleAMteacher = arrayListOf<SubjectTeacher>()
    private val schedulePMteacher = arrayListOf<SubjectTeacher>()
    private var symbols: ArrayList<Symbol> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_class)
        // Both extras must be present, since the casts expect non-null lists.
        classes = intent.getSerializableExtra("classes") as ArrayList<Classes>
        symbols = intent?.getSerializableExtra("symbols") as ArrayList<Symbol>
        setupSpinner()
        clicks()
    }

    private fun clicks() {
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            this.finish()
        }
        // Row taps are wired only for teacher users; everyone else gets lists that do nothing when
        // tapped.
        if (userLogged?.permission == UserTypes.TEACHER.type) {
            findViewById<RecyclerView>(R.id.rcAmPeriodClassCheckFragment).addOnItemClickListener(object : OnItemClickListener {
                override fun onItemClicked(position: Int, view: View) {
                    val go = Intent(this@OtherClassActivity, SetupClassActivity::class.java)
                    // position indexes the list that backs this RecyclerView, so the list and its
                    // adapter must stay in step.
                    go.putExtra("CLASS", scheduleAMteacher[position] as Serializable)
                    go.putExtra("symbols", symbols as Serializable)
                    // Request code 1 is the value onActivityResult checks before reloading.
                    startActivityForResult(go, 1)
                }
            })
            findViewById<RecyclerView>(R.id.rcFmPeriodClassCheckFragment).addOnItemClickListener(object : OnItemClickListener {
                override fun onItemClicked(position: Int, view: View) {
                    val go = Intent(this@OtherClassActivity, SetupClassActivity::class.java)
                    go.putExtra("CLASS", schedulePMteacher[position] as Serializable)
                    go.putExtra("symbols", symbols as Serializable)
                    startActivityForResult(go, 1)
                }
            })
        }
    }

    private fun setupSpinner() {
        val classNames = arrayListOf<String>()
        for (i in classes) {
            classNames.add(i.className)
        }
        // Names are added in classes order, so a spinner position maps straight to classes[pos].
        val adapter = ArrayAdapter(this, R.layout.item_student_bus, R.id.lblTextSpinner, classNames)
        adapter.setDropDownViewResource(R.layout.item_student_bus)
        // The listener is set before the adapter. Once the spinner shows its first item it reports
        // that selection, which loads the first class's schedule without a tap.
        findViewById<Spinner>(R.id.spnClassChoose).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                getOtherSubjects(classes[pos].idClass)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        findViewById<Spinner>(R.id.spnClassChoose).adapter = adapter
    }

    private fun getOtherSubjects(idClass: Int) {
        // If buildApiClient gives null, the safe calls skip the request and nothing on screen
        // changes.
        val api = buildApiClient(this)
        val call = api?.getOtherClass(idClass)
        call?.enqueue(object : Callback<Schedule> {
            // On failure, the lists are emptied so that no earlier class's rows stay shown.
            override fun onFailure(call: Call<Schedule>, t: Throwable) {
                scheduleAMteacher.clear()
                schedulePMteacher.clear()
                setupSchedulesAMteacher()
                setupSchedulesFMteacher()
            }

            override fun onResponse(call: Call<Schedule>, response: Response<Schedule>) {
                // A non-successful status leaves the lists and views as they were.
                if (response.isSuccessful) {
                    schedule = response.body()!!
                    filterByHourTeacher()
                    setupSchedulesAMteacher()
                    setupSchedulesFMteacher()
                }
            }
        })

    }

    /**
     * Sorts subjects by the hour before the first colon, and hours above 11 go to the afternoon
     * list. For example "13:30" gives 13 and goes PM, "12:00" also goes PM, and "11:45" gives 11
     * and goes AM.
     */
    private fun filterByHourTeacher() {
        scheduleAMteacher.clear()
        schedulePMteacher.clear()
        for (x in schedule.subjects) {
            if (x.time.split(":")[0].toInt() > 11) {
                schedulePMteacher.add(x)
            } else {
                scheduleAMteacher.add(x)
            }
        }
    }

    private fun setupSchedulesFMteacher() {
        val rcSchedule = findViewById<RecyclerView>(R.id.rcFmPeriodClassCheckFragment)
        rcSchedule.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rcSchedule.adapter = ScheduleTeacherAdapter(schedulePMteacher)
        // The height is the row count times the row dimension. For example, 4 rows at 56 px gives
        // 224, and an empty list gives 0.
        val h = schedulePMteacher.size * resources.getDimension(R.dimen.height_file_schedule).toInt()
        changeParamsView(null, h, rcSchedule)
    }

    /**
     * Same steps as setupSchedulesFMteacher, applied to the morning list and its view.
     */
    private fun setupSchedulesAMteacher() {
        val rcSchedule = findViewById<RecyclerView>(R.id.rcAmPeriodClassCheckFragment)
        rcSchedule.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rcSchedule.adapter = ScheduleTeacherAdapter(scheduleAMteacher)
        val h = scheduleAMteacher.size * resources.getDimension(R.dimen.height_file_schedule).toInt()
        changeParamsView(null, h, rcSchedule)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Reloads the class still selected in the spinner, so changes made in
            // SetupClassActivity show up.
            getOtherSubjects(classes[findViewById<Spinner>(R.id.spnClassChoose).selectedItemPosition].idClass)
        }
    }
}
