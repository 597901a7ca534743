/*
 * Lists a user's route points as alert zones and opens SetAlertPointActivity to edit one. onCreate
 * applies contrast and spoken-title preferences, then builds the list before the chooser. This
 * order matters because choosing a child fetches points whose callback feeds mAdapter.
 * routesPoint, idStudentSelected and mAdapter are shared between the fetch callback, the row
 * binder and the result handler. After an edit returns RESULT_OK, the same student's points are
 * fetched again.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.RoutePoint
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged

import es.alesagal.recycleradapter.RecyclerAdapter

import java.io.Serializable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AlertZoneActivity : AppCompatActivity() {
    var prefs: SharedPreferences? = null
    var routesPoint: ArrayList<RoutePoint> = ArrayList()
    var idStudentSelected: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_zone)
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }

        // PREFS_FILENAME is already initialized by construction, so it is usable here even though
        // it is declared further down.
        this.prefs = this.getSharedPreferences(
            PREFS_FILENAME,
            Context.MODE_PRIVATE
        )

        // High contrast recolors both the root layout and the status bar.
        if (this.prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false) == true) {
            findViewById<ConstraintLayout>(R.id.constraintLayout9).setBackgroundColor(
                getColor(
                    R.color.sbtContrast
                )
            )
            window.statusBarColor = getColor(R.color.sbtContrast)
        }

        if (this.prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false) == true) {
            textToVoice(
                this,
                getString(R.string.alert_zones)
            )
        }

        // setupRecycler must run first: the spinner sets a selection when its adapter is attached,
        // that selection starts a fetch, and the fetch callback uses the lateinit mAdapter.
        setupRecycler()
        setupSpinner()
    }

    private fun setupSpinner() {
        // With this build flag the chooser is hidden and points are fetched once with -1, the same
        // value idStudentSelected starts with.
        if (BuildConfig.isSpinnerRoutes) {
            findViewById<Spinner>(R.id.spnChildChoose).visibility = View.GONE
            findViewById<ImageView>(R.id.imgArrow).visibility = View.GONE
            findViewById<TextView>(R.id.lblRoutesByChild).visibility = View.GONE
            getRoutesPoints(-1)

        } else {
            // Without extras no spinner is filled and nothing is fetched, so the list stays empty.
            if (this.intent?.extras?.isEmpty() == false) {

                var childs = intent.getSerializableExtra(("childs")) as ArrayList<ChildSbt>

                var childsName: ArrayList<String> = arrayListOf()

                // Names are added in list order, so spinner position pos indexes the same child in
                // childs.
                for (child in childs) {
                    childsName.add(child.name)
                }

                val arrayAdapter: ArrayAdapter<*> = ArrayAdapter<String>(
                    this,
                    R.layout.item_student_bus,
                    R.id.lblTextSpinner,
                    childsName
                )

                arrayAdapter.setDropDownViewResource(
                    R.layout.item_student_bus
                )

                findViewById<Spinner>(R.id.spnChildChoose).onItemSelectedListener =
                    object : AdapterView.OnItemSelectedListener {
                        override fun onNothingSelected(parent: AdapterView<*>?) {

                        }

                        override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            pos: Int,
                            p3: Long
                        ) {
                            // Android's Spinner also reports its initial selection, so the first
                            // child's points load without user action.
                            getRoutesPoints(childs[pos].idStudent)
                        }
                    }

                findViewById<Spinner>(R.id.spnChildChoose).adapter = arrayAdapter
            }
        }
        // Runs after either branch. INVISIBLE hides the chooser but, unlike GONE, keeps its layout
        // space.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            findViewById<Spinner>(R.id.spnChildChoose).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.imgArrow).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.lblRoutesByChild).visibility = View.INVISIBLE
        }
    }

    /**
     * Records the id first, so row clicks and a later reload in onActivityResult use the student
     * whose points are shown.
     */
    private fun getRoutesPoints(idStudent: Int) {
        idStudentSelected = idStudent
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // If buildApiClient returns null, call is null and no request is sent.
        val call: Call<ArrayList<RoutePoint>>? = buildApiClient(context = this)?.postGetPointAlertParent(idStudent)
        call?.enqueue(object : Callback<ArrayList<RoutePoint>> {
            override fun onResponse(
                call: Call<ArrayList<RoutePoint>>,
                response: Response<ArrayList<RoutePoint>>
            ) {
                if (response.isSuccessful) {
                    // The field is replaced and the same list is handed to the adapter;
                    // onBindViewHolder reads the field, so both must stay in step. A non-2xx
                    // answer keeps the previous list.
                    routesPoint = response.body()!!
                    mAdapter.setData(routesPoint)
                }
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

            override fun onFailure(call: Call<ArrayList<RoutePoint>>, t: Throwable) {
                showFailToast(this@AlertZoneActivity, getString(R.string.connect_error))
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })
    }

    /**
     * Assigned in setupRecycler, which onCreate runs before any fetch can complete.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>

    private fun setupRecycler() {
        val mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyRoutesPoint).apply {
            layoutManager = mLayoutManager
        }
        mAdapter = object :
            RecyclerAdapter<ViewHolderImpl>(routesPoint, R.layout.item_route_point, ViewHolderImpl::class.java) {
            override fun onBindViewHolder(
                viewHolder: ViewHolderImpl,
                position: Int
            ) {
                viewHolder.lblRoute.text = routesPoint.get(position).name
                // A point is treated as unconfigured only when both coordinates are exactly 0.0.
                // For example, (0.0, 0.0) hides the icon, while (0.0, 5.2) shows it.
                if (routesPoint.get(position).latitude == 0.0 && routesPoint.get(position).longitude == 0.0){
                    viewHolder.imgIsConfig.visibility = View.GONE
                } else {
                    viewHolder.imgIsConfig.visibility = View.VISIBLE
                }
                // position is captured when the row is bound, so the click sends that row's route,
                // radius, coordinates and stops along with the selected student.
                viewHolder.view.setOnClickListener {
                    val intent = Intent(this@AlertZoneActivity, SetAlertPointActivity::class.java)
                    intent.putExtra("idRoute", routesPoint.get(position).idRoute)
                    intent.putExtra("idStudent", idStudentSelected)
                    intent.putExtra("radius", routesPoint.get(position).radius)
                    intent.putExtra("latitude", routesPoint.get(position).latitude)
                    intent.putExtra("longitude", routesPoint.get(position).longitude)
                    intent.putExtra("stops", routesPoint.get(position).stops as Serializable)
                    // Request code 1 is the code onActivityResult checks.
                    startActivityForResult(intent, 1)
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyRoutesPoint).adapter = mAdapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful return from the edit screen triggers a reload; cancelling leaves the
        // list as it is.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            getRoutesPoints(idStudentSelected)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Name of the shared preferences file that holds the accessibility flags read in onCreate.
     */
    val PREFS_FILENAME = "SHARED_PREFERENCES"


    /**
     * Passed by class to RecyclerAdapter. The !! lookups fail at creation if item_route_point
     * lacks either id.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblRoute = view.findViewById<TextView>(R.id.lblRoute)!!
        val imgIsConfig = view.findViewById<ImageView>(R.id.imgIsConfig)!!
    }
}
