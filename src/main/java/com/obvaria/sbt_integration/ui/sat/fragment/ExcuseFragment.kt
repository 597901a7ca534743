/*
 * Shows a user's excuses split into a pending list and an archived list, both filled from an
 * AttendanceViewModel shared through the activity. When the view is created, the lists are
 * filtered by the logged user's permission: for a parent, the selected child's excuses of type
 * "pending" count as pending; for a teacher, the schedule's excuses of type "sent" do. Each list
 * then gets its own adapter, and the pending list's height is set from its item count. Tapping a
 * row stores the excuse in vm.excuseClicked and opens the send or validate screen. A RESULT_OK
 * from request code 5 reloads the data, filters it again and rebuilds both lists.
 */
package com.obvaria.sbt_integration.ui.sat.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.SendExcuseActivity
import com.obvaria.sbt_integration.ui.sat.ValidateExcuseActivity
import com.obvaria.sbt_integration.ui.sat.adapter.ExcuseAdapter
import com.obvaria.sbt_integration.ui.sat.model.Excuse
import com.obvaria.sbt_integration.ui.sat.viewmodel.AttendanceViewModel
import com.obvaria.sbt_integration.utils.OnItemClickListener
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.addOnItemClickListener
import com.obvaria.sbt_integration.utils.changeParamsView
import com.obvaria.sbt_integration.utils.userLogged
import java.io.Serializable

class ExcuseFragment : Fragment(), Serializable {
    var rcSchedule: RecyclerView? = null
    var rcSchedulePending: RecyclerView? = null
    private lateinit var vm: AttendanceViewModel
    private var adapter: ExcuseAdapter? = null
    /**
     * True while the archived list is collapsed; the label click flips it, and a reload reads it
     * to decide whether to resize the archived list.
     */
    private var isHide = true
    /**
     * Extra key sent to ValidateExcuseActivity only when a teacher opens an archived excuse, and
     * always with the value false.
     */
    private val EXCUSETYPE = "IS_EXUCSE_IN_ADANCE"

    /**
     * These list instances are handed to the adapters, so the filter methods clear and refill them
     * in place instead of assigning new lists.
     */
    private var excusesArchived: ArrayList<Excuse> = arrayListOf()
    private var excusesPending: ArrayList<Excuse> = arrayListOf()
    override fun onCreateView(
        layInf: LayoutInflater,
        containerVG: ViewGroup?,
        savedIstance: Bundle?
    ): View? {


        val v = layInf.inflate(R.layout.fragment_excuse, containerVG, false)
        // Scoped to the activity, so the selected child, schedule and clicked excuse are shared
        // with anything else using that activity's view model.
        vm = ViewModelProviders.of(requireActivity()).get(AttendanceViewModel::class.java)

        rcSchedule = v.findViewById(R.id.rcArchievedExcuseFragment)
        rcSchedulePending = v.findViewById(R.id.rcPendingExcuseFragment)

        // A parent with no selected child, and any permission other than these two, skip
        // filtering, so both lists stay as they were (empty on first creation).
        if (userLogged?.permission == UserTypes.USER.type) {
            if (vm.selectChild != null) {
                filterByArchived()
            }
        } else if (userLogged?.permission == UserTypes.TEACHER.type) {
            filterByArchivedTeacher()
        }
        // Runs after filtering so the pending list's height is computed from the filled list.
        setupExcusesPending()
        setupExcusasArchieved()

        clicks(v)
        return v
    }


    private fun clicks(v: View) {

        val lblShowAndHide = v.findViewById<TextView>(R.id.lblShowAndHideExcuse)
        val rcArchieved = v.findViewById<RecyclerView>(R.id.rcArchievedExcuseFragment)

        lblShowAndHide?.setOnClickListener {

            if (isHide) {
                // Sizes the archived list to fit every row. For example, 4 archived excuses with a
                // row dimension of 60 px give a height of 240 px.
                val heightPendingTasks =
                    excusesArchived.size * resources.getDimension(R.dimen.height_file_schedule).toInt()
                changeParamsView(null, heightPendingTasks, rcArchieved)
                rcArchieved.visibility = View.VISIBLE
                lblShowAndHide.text = getString(R.string.hide)
            } else {
                rcArchieved.visibility = View.GONE
                lblShowAndHide.text = getString(R.string.show)

            }
            isHide = !isHide
        }

        v.findViewById<RecyclerView>(R.id.rcPendingExcuseFragment).addOnItemClickListener(object :
            OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                // The position indexes the backing list directly, so it relies on the adapter
                // showing the rows in list order.
                vm.excuseClicked = excusesPending[position]
                when (userLogged!!.permission) {
                    UserTypes.USER.type -> {
                        val intent = Intent(v.context, SendExcuseActivity::class.java)
                        intent.putExtra("EXCUSE", vm.excuseClicked)
                        // Request code 5 routes the outcome to onActivityResult, which reloads
                        // only on RESULT_OK.
                        startActivityForResult(intent, 5)

                    }
                    UserTypes.TEACHER.type -> {
                        val intent = Intent(v.context, ValidateExcuseActivity::class.java)
                        intent.putExtra("EXCUSE", vm.excuseClicked)
                        startActivityForResult(intent, 5)
                    }
                }
            }
        })

        v.findViewById<RecyclerView>(R.id.rcArchievedExcuseFragment).addOnItemClickListener(object :
            OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                vm.excuseClicked = excusesArchived[position]
                when (userLogged!!.permission) {
                    UserTypes.USER.type -> {
                        val intent = Intent(v.context, SendExcuseActivity::class.java)
                        intent.putExtra("EXCUSE", vm.excuseClicked)
                        // A parent opens an archived excuse without asking for a result, so
                        // nothing done there triggers a reload.
                        startActivity(intent)

                    }
                    UserTypes.TEACHER.type -> {
                        val intent = Intent(v.context, ValidateExcuseActivity::class.java)
                        intent.putExtra("EXCUSE", vm.excuseClicked)
                        intent.putExtra(EXCUSETYPE, false)
                        startActivityForResult(intent, 5)

                    }
                }

            }
        })
    }

    private fun setupExcusasArchieved() {
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rcSchedule?.layoutManager = layoutManager
        adapter = ExcuseAdapter(excusesArchived)
        rcSchedule?.adapter = adapter

    }

    private fun setupExcusesPending() {
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rcSchedulePending?.layoutManager = layoutManager
        adapter = ExcuseAdapter(excusesPending)
        rcSchedulePending?.adapter = adapter

        // The height is row count times row height, so with 0 pending excuses the list gets a
        // height of zero.
        val heightPendingTasks =
            excusesPending.size * resources.getDimension(R.dimen.height_file_schedule).toInt()
        changeParamsView(null, heightPendingTasks, rcSchedulePending!!)
    }

    /**
     * Any type other than "pending", including an unexpected one, lands in the archived list;
     * vm.selectChild must be non-null here.
     */
    private fun filterByArchived() {
        excusesPending.clear()
        excusesArchived.clear()
        vm.selectChild!!.excuses.forEach {
            if (it.type == "pending")
                excusesPending.add(it)
            else
                excusesArchived.add(it)
        }
    }

    /**
     * For a teacher, only type "sent" is pending and every other type is archived; the schedule
     * LiveData must already hold a value.
     */
    private fun filterByArchivedTeacher() {
        excusesPending.clear()
        excusesArchived.clear()
        vm.schedule?.value!!.excuses.forEach {
            if (it.type == "sent")
                excusesPending.add(it)
            else
                excusesArchived.add(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes, or with a cancelled or failed outcome, leave the lists
        // untouched.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            // Observed with the fragment as owner, and every emission re-filters and rebuilds both
            // lists. A teacher's excuses come with the schedule, a parent's with the children.
            val reload: LiveData<out Any> = if (userLogged?.permission == UserTypes.TEACHER.type)
                vm.getSchedule(requireContext()) else vm.getTransactions(requireContext())
            reload.observe(this, Observer<Any> {
                when (userLogged?.permission) {
                    (UserTypes.USER.type) -> {
                        // Refresh the selected child with its updated data
                        for (child in vm.childs?.value!!) {
                            // Children are matched by idStudent, so the object from the fresh list
                            // replaces the old one; with no match, selectChild keeps its old
                            // object.
                            if (child.idStudent == vm.selectChild!!.idStudent) {
                                vm.selectChild = child
                                break
                            }
                        }
                        filterByArchived()
                    }
                    (UserTypes.TEACHER.type) -> {
                        filterByArchivedTeacher()
                    }
                }
                // Both adapters are rebuilt rather than notified, so each reload also re-sizes the
                // pending list, and the archived list while it is shown.
                setupExcusasArchieved()
                setupExcusesPending()
                // The archived height is only set while the list is shown, because expanding it
                // through the label recomputes the height anyway.
                if (!isHide) {
                    val heightArchived =
                        excusesArchived.size * resources.getDimension(R.dimen.height_file_schedule).toInt()
                    changeParamsView(null, heightArchived, rcSchedule!!)
                }
            })
        }
    }
}
