/*
 * Shows today's classes split into a morning list and an afternoon list, using data held in an
 * AttendanceViewModel shared with the host activity. onCreateView picks a branch by the logged
 * user's permission. It splits either the selected child's subjects or the view model's schedule
 * into the AM and PM lists, then binds each list to a RecyclerView whose height is set from its
 * item count. Only teachers get row taps, which open SetupClassActivity with that subject and the
 * schedule's symbols. An OK result from that activity fetches the schedule again and rebuilds both
 * teacher lists.
 */
package com.obvaria.sbt_integration.ui.sat.fragment

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.SetupClassActivity
import com.obvaria.sbt_integration.ui.sat.adapter.ScheduleAdapter
import com.obvaria.sbt_integration.ui.sat.adapter.ScheduleTeacherAdapter
import com.obvaria.sbt_integration.ui.sat.model.Subject
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sat.model.Symbol
import com.obvaria.sbt_integration.ui.sat.viewmodel.AttendanceViewModel
import com.obvaria.sbt_integration.utils.OnItemClickListener
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.addOnItemClickListener
import com.obvaria.sbt_integration.utils.changeParamsView
import com.obvaria.sbt_integration.utils.userLogged
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class CheckFragment : Fragment(), Serializable {


    lateinit var v: View
    private val EXCUSETYPE: String = "IS_EXUCSE_IN_ADANCE"

    /**
     * Scoped to the activity, so this fragment reads the same selectChild and schedule that other
     * screens of that activity set.
     */
    lateinit var vm: AttendanceViewModel
    /**
     * These lists are cleared and refilled in place by the filter methods, and the same list
     * objects are handed to the adapters.
     */
    private val scheduleAM = ArrayList<Subject>()
    private val schedulePM = ArrayList<Subject>()
    val scheduleAMteacher = ArrayList<SubjectTeacher>()
    val schedulePMteacher = ArrayList<SubjectTeacher>()


    /**
     * Both setupSchedulesAM and setupSchedulesFM assign this field, so after onCreateView it holds
     * the afternoon adapter.
     */
    private var adapter: ScheduleAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        v = inflater.inflate(R.layout.fragment_check, container, false)

        vm = ViewModelProviders.of(requireActivity()).get(AttendanceViewModel::class.java)


        // For a null user or any other permission, no list is filled or bound, and only the date
        // label is set.
        when (userLogged?.permission) {
            UserTypes.USER.type -> {

                // Without a selected child the filter is skipped, but both RecyclerViews are still
                // bound, to empty lists on first creation, which gives them zero height.
                if (vm.selectChild != null) {
                    filterByHour()
                }
                setupSchedulesAM(v)
                setupSchedulesFM(v)
            }

            UserTypes.TEACHER.type -> {
                // Needs vm.schedule to hold a value, because filterByHourTeacher dereferences it
                // with !!.
                filterByHourTeacher()
                setupSchedulesAMteacher()
                setupSchedulesFMteacher()
            }
        }


        setupDate(v)

        clicks(v)

        return v

    }

    /**
     * The position from each tap indexes the teacher list directly, so the adapter must show rows
     * in list order.
     */
    private fun clicks(v: View) {
        when (userLogged?.permission) {
            UserTypes.TEACHER.type -> {
                val rcAmPeriod = v.findViewById<RecyclerView>(R.id.rcAmPeriodClassCheckFragment)
                rcAmPeriod.addOnItemClickListener(object : OnItemClickListener {
                    override fun onItemClicked(position: Int, view: View) {
                        val intent = Intent(v.context, SetupClassActivity::class.java)
                        intent.putExtra("CLASS", scheduleAMteacher.get(position) as Serializable)
                        intent.putExtra("symbols", vm.schedule?.value!!.symbols as ArrayList<Symbol>)
                        // Request code 1 is the only one onActivityResult acts on.
                        startActivityForResult(intent, 1)

                    }
                })

                val rcFmPeriod = v.findViewById<RecyclerView>(R.id.rcFmPeriodClassCheckFragment)
                rcFmPeriod.addOnItemClickListener(object : OnItemClickListener {
                    override fun onItemClicked(position: Int, view: View) {
                        val intent = Intent(v.context, SetupClassActivity::class.java)
                        intent.putExtra("CLASS", schedulePMteacher.get(position) as Serializable)
                        intent.putExtra("symbols", vm.schedule?.value!!.symbols as ArrayList<Symbol>)
                        startActivityForResult(intent, 1)
                    }
                })

            }
        }
    }

    private fun setupSchedulesFM(v: View) {
        val rcFmPeriod = v.findViewById<RecyclerView>(R.id.rcFmPeriodClassCheckFragment)
        rcFmPeriod.layoutManager = LinearLayoutManager(v.context, LinearLayoutManager.VERTICAL, false)
        adapter = ScheduleAdapter(schedulePM)
        rcFmPeriod.adapter = adapter
        // The height is the row count times the row dimension, so 3 subjects at a 56 px row give
        // 168 px.
        changeParamsView(
            null, schedulePM.size * resources.getDimension(R.dimen.height_file_schedule).toInt(),
            rcFmPeriod
        )
    }

    private fun setupSchedulesAM(v: View) {
        val rcAMPeriod = v.findViewById<RecyclerView>(R.id.rcAmPeriodClassCheckFragment)
        rcAMPeriod.layoutManager = LinearLayoutManager(v.context, LinearLayoutManager.VERTICAL, false)
        adapter = ScheduleAdapter(scheduleAM)
        rcAMPeriod.adapter = adapter

        changeParamsView(
            null, scheduleAM.size * resources.getDimension(R.dimen.height_file_schedule).toInt(),
            rcAMPeriod
        )

    }

    private fun setupDate(v: View) {
        // The pattern is a two-digit day of month and an abbreviated month name, formatted in the
        // device's default locale.
        val sdf = SimpleDateFormat("dd MMM")
        val currentDate = sdf.format(Date())
        val lblToday = v.findViewById<TextView>(R.id.lblToday)
        lblToday.text = String.format(
            requireContext().getString(R.string.today_concat),
            currentDate
        )


    }


    // Subjects starting after 11 o'clock go to the afternoon list
    private fun filterByHour() {
        scheduleAM.clear()
        schedulePM.clear()
        // The hour is the text before the first colon, read as an integer. "12:30" gives 12 and
        // goes to the PM list, while "11:45" gives 11 and stays in AM. Text with no number before
        // the colon throws NumberFormatException.
        vm.selectChild!!.subjects.forEach { subject ->
            if (subject.time.split(":")[0].toInt() > 11) {
                schedulePM.add(subject)
            } else {
                scheduleAM.add(subject)
            }
        }
    }

    private fun filterByHourTeacher() {
        scheduleAMteacher.clear()
        schedulePMteacher.clear()
        // Same hour rule as filterByHour, applied to the view model's schedule, so "13:00" lands
        // in schedulePMteacher.
        vm.schedule?.value!!.subjects.forEach { subject ->
            if (subject.time.split(":")[0].toInt() > 11) {
                schedulePMteacher.add(subject)
            } else {
                scheduleAMteacher.add(subject)
            }
        }
    }


    private fun setupSchedulesAMteacher() {
        // Uses the field v, so it works only after onCreateView has assigned it, including when
        // called again from onActivityResult.
        val rcAMPeriod = v.findViewById<RecyclerView>(R.id.rcAmPeriodClassCheckFragment)
        rcAMPeriod.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // A new local adapter is built on every call, and the adapter field is left as it was.
        val adapter = ScheduleTeacherAdapter(scheduleAMteacher)
        rcAMPeriod.adapter = adapter

        changeParamsView(
            null,
            scheduleAMteacher.size * resources.getDimension(R.dimen.height_file_schedule).toInt(),
            rcAMPeriod
        )

    }


    private fun setupSchedulesFMteacher() {
        val rcFmPeriod = v.findViewById<RecyclerView>(R.id.rcFmPeriodClassCheckFragment)
        rcFmPeriod.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val adapter = ScheduleTeacherAdapter(schedulePMteacher)
        rcFmPeriod.adapter = adapter
        changeParamsView(
            null,
            schedulePMteacher.size * resources.getDimension(R.dimen.height_file_schedule).toInt(),
            rcFmPeriod
        )
    }

    /**
     * A cancelled or other result leaves the current teacher lists as they are.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The observer is tied to this fragment's lifecycle and runs on every emission of
                // the returned LiveData.
                vm.getSchedule(requireContext()).observe(
                    this, Observer {
                        // The observed value is ignored, and the lists are rebuilt from
                        // vm.schedule instead.
                        filterByHourTeacher()
                        setupSchedulesAMteacher()
                        setupSchedulesFMteacher()
                    }
                )

            }
        }
    }

}
