/*
 * Lets the user choose one of the children passed in the intent, then either report that child as
 * arriving late on an active route or manage the child's drop-off assignments per route. Both
 * modes share one child spinner, and changeView switches between them; each child selection
 * reloads the visible mode's data for idStudentSelected. In arriving-late mode, routes load into
 * routesActived and fill spnRoutes, and btnSend posts the chosen route, emits a socket event and
 * closes the screen. In drop-off mode, routesDropoff drives a RecyclerView whose switches either
 * open a date dialog that saves an assignment or remove an existing one, and each success reloads
 * the list.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.BusRoute
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.RouteDropOff
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.socketPosition
import es.alesagal.recycleradapter.RecyclerAdapter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ArrivingDropActivity : AppCompatActivity() {

	/**
	 * Children received through the "childs" intent extra; spinner positions index straight into
	 * this list.
	 */
	private var childs: ArrayList<ChildSbt> = ArrayList()
	/**
	 * Stays 0 until the child spinner reports a selection, and every request below sends this
	 * value.
	 */
	private var idStudentSelected: Int = 0
	private val routesActived = ArrayList<BusRoute>()
	/**
	 * The route that btnSend will post; null means no route has been picked or no routes were
	 * returned.
	 */
	private var routeActivedSelected: BusRoute? = null

	/**
	 * Socket event name used by emitArriving.
	 */
	private val EVENT_ARRIVING = "arriving"

	/**
	 * The drop-off adapter reads this list by position, so fetches refill it in place with clear
	 * and addAll.
	 */
	val routesDropoff = ArrayList<RouteDropOff>()

	/**
	 * The server format; assignDropoff converts to it and drawRoutesDropoff parses from it.
	 */
	val simpleDB = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
	/**
	 * The display format written into every date label; assignDropoff parses it back into
	 * simpleDB.
	 */
	val simplePretty = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_arriving_drop)

		// Without the extra, the spinners and the RecyclerView layout manager are never set up and
		// idStudentSelected stays 0, but the click handlers are still wired.
		if (intent.getSerializableExtra("childs") != null) {
			childs = intent.getSerializableExtra("childs") as ArrayList<ChildSbt>
			setupSpinner()
		}
		clicks()
	}

	private fun setupSpinner() {
		// The layout manager is set once here, and drawRoutesDropoff later swaps in a new adapter
		// on each reload.
		findViewById<RecyclerView>(R.id.recyRoutes).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
		val adapterChild: MutableList<String> = mutableListOf()
		for (s in childs) {
			adapterChild.add(s.name)
		}
		val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, adapterChild)
		adapter.setDropDownViewResource(R.layout.item_spinner)
		// The listener is attached before the adapter, so the first selection the Spinner reports
		// after layout, usually position 0, already triggers a fetch.
		findViewById<Spinner>(R.id.spnChilds).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(
				parent: AdapterView<*>,
				view: View?,
				pos: Int,
				id: Long
			) {
				idStudentSelected = childs[pos].idStudent
				// below1 is shown only by changeView(true), so its visibility tells which mode is
				// active and which list to refetch for the new child.
				if (findViewById<RelativeLayout>(R.id.below1).visibility == View.VISIBLE) {
					getRoutesActives()
				}else{
					getRoutesDropoff()
				}
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {}

		}
		findViewById<Spinner>(R.id.spnChilds).adapter = adapter
	}



	private fun getRoutesActives() {
		// If buildApiClient returns null, the safe call skips the request and no toast is shown.
		buildApiClient(this)?.getArrivinglate(idStudentSelected)?.enqueue(object :
			Callback<ArrayList<BusRoute>> {
			override fun onResponse(
				call: Call<ArrayList<BusRoute>>,
				response: Response<ArrayList<BusRoute>>
			) {
				// A non-successful response leaves routesActived and the route spinner unchanged,
				// with no message.
				if (response.isSuccessful) {
					routesActived.clear()
					routesActived.addAll(response.body()!!)
					setupSpinnerRoutes()
				}
			}

			override fun onFailure(call: Call<ArrayList<BusRoute>>, t: Throwable) {
				showFailToast(this@ArrivingDropActivity, getString(R.string.connect_error))
			}

		})
	}


	private fun getRoutesDropoff() {
		// Shown before the request and hidden in both callbacks, so it disappears whether the call
		// succeeds or fails.
		findViewById<ProgressBar>(R.id.progressBarDropoff).visibility = View.VISIBLE
		buildApiClient(this)?.getDropoff(idStudentSelected)?.enqueue(object :
			Callback<ArrayList<RouteDropOff>> {
			override fun onResponse(
				call: Call<ArrayList<RouteDropOff>>,
				response: Response<ArrayList<RouteDropOff>>
			) {
				findViewById<ProgressBar>(R.id.progressBarDropoff).visibility = View.GONE
				if (response.isSuccessful) {
					routesDropoff.clear()
					routesDropoff.addAll(response.body()!!)
					drawRoutesDropoff()
				}
			}

			override fun onFailure(call: Call<ArrayList<RouteDropOff>>, t: Throwable) {
				findViewById<ProgressBar>(R.id.progressBarDropoff).visibility = View.GONE
				showFailToast(this@ArrivingDropActivity, getString(R.string.connect_error))
			}

		})
	}

	private fun drawRoutesDropoff() {

		// An empty result shows lblEmptyDrop, but the adapter is still replaced so stale rows
		// disappear.
		if (routesDropoff.isEmpty()) {
			findViewById<TextView>(R.id.lblEmptyDrop).visibility = View.VISIBLE
		} else {
			findViewById<TextView>(R.id.lblEmptyDrop).visibility = View.GONE
		}

		// A fresh adapter is built on every reload instead of notifying the old one.
		findViewById<RecyclerView>(R.id.recyRoutes).adapter = object :
			RecyclerAdapter<ViewHolderImpl>(routesDropoff, R.layout.item_route_drop, ViewHolderImpl::class.java) {
			override fun onBindViewHolder(holder: ViewHolderImpl, position: Int) {
				holder.lblRoute.text = routesDropoff[position].route
				// idDropoff 0 marks a route with no assignment, so its switch shows off; any other
				// id shows on.
				holder.switchAssign.isChecked = routesDropoff[position].idDropoff != 0

				// An empty dateStart gives a blank label. With a start but no end, the label shows
				// the start followed by the undefined string; otherwise it shows "start - end",
				// each converted from yyyy-MM-dd to dd/MM/yyyy.
				if (routesDropoff[position].dateStart != "") {
					if (routesDropoff[position].dateEnd != "") {
						holder.lblDate.text = "${simplePretty.format(
							simpleDB.parse(
								routesDropoff[position].dateStart
							)
						)} - ${simplePretty.format(
							simpleDB.parse(
								routesDropoff[position].dateEnd
							)
						)}"
					} else {
						holder.lblDate.text = "${simplePretty.format(
							simpleDB.parse(
								routesDropoff[position].dateStart
							)
						)} ${getString(R.string.undefined)}"
					}
				} else {
					holder.lblDate.text = ""
				}

				// By the time this runs, the click has already flipped the switch. The failure
				// paths and the dialog's cancel listener flip it back. The position is captured
				// when the row is bound and replaced on each rebind.
				holder.switchAssign.setOnClickListener {
					if (routesDropoff[position].idDropoff == 0) {
						selectRouteDate(routesDropoff[position], holder.switchAssign)
					} else {
						unassignDropoff(routesDropoff[position].idDropoff, holder.switchAssign)
					}
				}

			}
		}
	}

	internal fun unassignDropoff(idDropOff: Int, switchView: Switch) {
		// The constant 1 is sent ahead of the drop-off id.
		buildApiClient(this)?.postUnsaveDropoff(1, idDropOff)?.enqueue(object:
			Callback<ResponseBody> {
			override fun onResponse(
				call: Call<ResponseBody>,
				response: Response<ResponseBody>
			) {
				if (response.isSuccessful) {
					showSuccessToast(this@ArrivingDropActivity, getString(R.string.settings_saved))
					// Reloading redraws every switch from the server state instead of trusting the
					// toggled view.
					getRoutesDropoff()
				} else {
					showFailToast(this@ArrivingDropActivity, getString(R.string.connect_error))
					// The tap had turned the switch off, so it is turned back on to match the
					// unchanged assignment.
					switchView.isChecked = true
				}
			}

			override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
				showFailToast(this@ArrivingDropActivity, getString(R.string.connect_error))
				switchView.isChecked = true
			}

		})
	}

	private fun setupSpinnerRoutes() {

		// Clearing the selection makes btnSend show need_pick_route. A non-empty list keeps the
		// previous value until the new spinner reports a selection.
		if (routesActived.isEmpty()) {
			routeActivedSelected = null
			findViewById<TextView>(R.id.lblEmptyRoutesActived).visibility = View.VISIBLE
		} else {
			findViewById<TextView>(R.id.lblEmptyRoutesActived).visibility = View.GONE
		}

		val adapterChild: MutableList<String> = mutableListOf()
		for (s in routesActived) {
			adapterChild.add(s.route)
		}
		val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, adapterChild)
		adapter.setDropDownViewResource(R.layout.item_spinner)
		findViewById<Spinner>(R.id.spnRoutes).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(
				parent: AdapterView<*>,
				view: View?,
				pos: Int,
				id: Long
			) {
				// pos lines up with routesActived because the adapter labels were built from it in
				// the same order.
				routeActivedSelected = routesActived[pos]
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {}

		}
		findViewById<Spinner>(R.id.spnRoutes).adapter = adapter
	}

	private fun clicks() {
		// rl1 enters arriving-late mode and rl2 enters drop-off mode, and each entry triggers a
		// fresh fetch.
		findViewById<RelativeLayout>(R.id.rl1).setOnClickListener { changeView(true) }

		findViewById<RelativeLayout>(R.id.rl2).setOnClickListener { changeView(false) }

		findViewById<Button>(R.id.btnSend).setOnClickListener {

			if (routeActivedSelected != null) {

				findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
				// routeActivedSelected was checked for null just above, so the !! only guards the
				// idRoute read.
				buildApiClient(this)?.postSendArrivinglate(idStudentSelected,
					routeActivedSelected?.idRoute!!)?.enqueue(object : Callback<ResponseBody> {
					override fun onResponse(
						call: Call<ResponseBody>,
						response: Response<ResponseBody>
					) {
						findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
						// emitArriving runs before finish while idStudentSelected is still set,
						// and the activity then closes.
						if (response.isSuccessful) {
							showSuccessToast(this@ArrivingDropActivity, getString(R.string.arriving_success))
							emitArriving()
							finish()
						}else if (response.code() == 410) {
							showFailToast(this@ArrivingDropActivity, getString(R.string.connect_error))

						} else if (response.code() == 411) {
							showFailToast(this@ArrivingDropActivity, getString(R.string.you_have_already_arriving))

						}

					}

					override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
						findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
						showFailToast(this@ArrivingDropActivity, getString(R.string.connect_error))
					}

				})

			 } else {
				findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
				showFailToast(this, getString(R.string.need_pick_route))
			}

		}

	}

	internal fun emitArriving() {
		// The payload holds only the student id, for example {"idStudent": 7}. If socketPosition
		// is null, nothing is emitted.
		val json = JSONObject()
		json.put("idStudent", idStudentSelected)
		socketPosition?.emit(EVENT_ARRIVING, json)
	}

	/**
	 * Each branch hides the other mode's controls and empty label, swaps the explanation text,
	 * then fetches that mode's data for the current child.
	 */
	private fun changeView(arrivingLate: Boolean) {
		if (arrivingLate) {
			findViewById<RelativeLayout>(R.id.below1).visibility = View.VISIBLE
			findViewById<RelativeLayout>(R.id.below2).visibility = View.GONE

			findViewById<RecyclerView>(R.id.recyRoutes).visibility = View.GONE
			findViewById<Spinner>(R.id.spnRoutes).visibility = View.VISIBLE
			findViewById<Button>(R.id.btnSend).visibility = View.VISIBLE
			findViewById<TextView>(R.id.lblExplanation).text = getString(R.string.arriving_text)

			findViewById<TextView>(R.id.lblEmptyDrop).visibility = View.GONE

			getRoutesActives()
		} else {
			findViewById<RelativeLayout>(R.id.below2).visibility = View.VISIBLE
			findViewById<RelativeLayout>(R.id.below1).visibility = View.GONE

			findViewById<RecyclerView>(R.id.recyRoutes).visibility = View.VISIBLE
			findViewById<Spinner>(R.id.spnRoutes).visibility = View.GONE
			findViewById<Button>(R.id.btnSend).visibility = View.GONE
			findViewById<TextView>(R.id.lblEmptyRoutesActived).visibility = View.GONE
			findViewById<TextView>(R.id.lblExplanation).text = getString(R.string.drop_text)
			getRoutesDropoff()
		}

	}

	internal fun selectRouteDate(route: RouteDropOff, s: Switch) {

		// Both calendars start at the current time, so both date labels begin on today.
		val myCalendarStart = Calendar.getInstance()
		val myCalendarEnd = Calendar.getInstance()
		val dialog = Dialog(this)
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
		dialog.setContentView(R.layout.dialog_route_date)
		dialog.findViewById<TextView>(R.id.lblTitle).text = route.route
		// The end-date field starts enabled whatever the checkbox shows, and checkExcept toggles
		// it afterwards.
		dialog.findViewById<TextView>(R.id.txtEndDate).isEnabled = true

		dialog.findViewById<CheckBox>(R.id.checkExcept).setOnClickListener {

			// Rechecking rewrites the end label from myCalendarEnd, which undoes the start
			// picker's copy of the start date into it.
			if (dialog.findViewById<CheckBox>(R.id.checkExcept).isChecked) {
				dialog.findViewById<TextView>(R.id.txtEndDate).isEnabled = true
				dialog.findViewById<TextView>(R.id.txtEndDate).text = simplePretty.format(myCalendarEnd.time)
				dialog.findViewById<TextView>(R.id.txtEndDate).background.setTint(resources.getColor(R.color.white))
			} else {
				dialog.findViewById<TextView>(R.id.txtEndDate).isEnabled = false
				dialog.findViewById<TextView>(R.id.txtEndDate).background.setTint(resources.getColor(R.color.Grey))
			}
		}

		// Asign start date
		val datestartD =
			DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
				myCalendarStart.set(Calendar.YEAR, year)
				// Picking a start also copies the start into the end label, but myCalendarEnd
				// keeps its earlier value until the end picker is used.
				myCalendarStart.set(Calendar.MONTH, monthOfYear)
				myCalendarStart.set(Calendar.DAY_OF_MONTH, dayOfMonth)

				dialog.findViewById<TextView>(R.id.txtStartDate).text = simplePretty.format(myCalendarStart.time)
				dialog.findViewById<TextView>(R.id.txtEndDate).text = simplePretty.format(myCalendarStart.time)
			}

		// Asign end date
		val dateEndD =
			DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
				myCalendarEnd.set(Calendar.YEAR, year)
				// The end picker also rewrites the start label so both labels match the two
				// calendars.
				myCalendarEnd.set(Calendar.MONTH, monthOfYear)
				myCalendarEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth)

				dialog.findViewById<TextView>(R.id.txtStartDate).text = simplePretty.format(myCalendarStart.time)
				dialog.findViewById<TextView>(R.id.txtEndDate).text = simplePretty.format(myCalendarEnd.time)
			}

		dialog.findViewById<TextView>(R.id.txtStartDate).text = simplePretty.format(myCalendarStart.time)
		dialog.findViewById<TextView>(R.id.txtEndDate).text = simplePretty.format(myCalendarEnd.time)

		// Start date
		dialog.findViewById<TextView>(R.id.txtStartDate).setOnClickListener {
			val datePicker = DatePickerDialog(
				this, R.style.AppThemeDatePicker, datestartD, myCalendarStart[Calendar.YEAR],
				myCalendarStart[Calendar.MONTH],
				myCalendarStart[Calendar.DAY_OF_MONTH]
			)
			// The earliest date offered is today, whatever start was chosen before.
			datePicker.datePicker.minDate = System.currentTimeMillis()
			datePicker.show()
		}

		// End date
		dialog.findViewById<TextView>(R.id.txtEndDate).setOnClickListener {
			val datePicker = DatePickerDialog(
				this, R.style.AppThemeDatePicker, dateEndD, myCalendarEnd[Calendar.YEAR],
				myCalendarEnd[Calendar.MONTH],
				myCalendarEnd[Calendar.DAY_OF_MONTH]
			)
			// Ends earlier than the chosen start cannot be picked.
			datePicker.datePicker.minDate = myCalendarStart.timeInMillis
			datePicker.show()
		}

		dialog.findViewById<Button>(R.id.btnSend).setOnClickListener {
			dialog.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.VISIBLE
			// The label texts are sent as they are, and an unchecked box sends an empty end, which
			// assignDropoff treats as an open-ended assignment.
			if (dialog.findViewById<CheckBox>(R.id.checkExcept).isChecked) {
				assignDropoff(
					route.idRoute,
					dialog.findViewById<TextView>(R.id.txtStartDate).text.toString(),
					dialog.findViewById<TextView>(R.id.txtEndDate).text.toString(),
					dialog
				)
			} else {
				assignDropoff(
					route.idRoute,
					dialog.findViewById<TextView>(R.id.txtStartDate).text.toString(),
					"",
					dialog
				)
			}
		}

		// Closing through the image counts as a cancel, so the cancel listener below runs.
		dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener { dialog.cancel() }

		dialog.setOnCancelListener {
			// A cancelled dialog leaves no assignment, so the switch the user flipped on is turned
			// back off. A dismiss after a successful save does not call this listener.
			s.isChecked = false
		}

		dialog.show()
		// Window attributes are changed after show so the dialog spans the full width. The
		// transparent drawable removes the default window background.
		val mLayoutParams = dialog.window!!.attributes
		mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
		mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
		dialog.window!!.attributes = mLayoutParams
		dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
	}

	private fun assignDropoff(idRoute: Int, dateStart: String, dateEnd: String, dialog: Dialog) {
		// Both date texts come from simplePretty.format, so they parse back. Each branch converts
		// them to yyyy-MM-dd, and the constant 2 is sent before the dates.
		val call: Call<ResponseBody>? =
			if (dateEnd == "") {
				buildApiClient(this)?.postSaveDropoff(idStudentSelected, idRoute, 2,
					simpleDB.format(simplePretty.parse(dateStart)), "")
			} else {
				buildApiClient(this)?.postSaveDropoff(idStudentSelected, idRoute, 2,
					simpleDB.format(simplePretty.parse(dateStart)), simpleDB.format(simplePretty.parse(dateEnd)))
			}

		call?.enqueue(object: Callback<ResponseBody> {
			override fun onResponse(
				call: Call<ResponseBody>,
				response: Response<ResponseBody>
			) {
				// On success the list reloads and the dialog closes. On failure the dialog stays
				// open with its progress hidden so the user can retry.
				if (response.isSuccessful) {
					showSuccessToast(this@ArrivingDropActivity, getString(R.string.settings_saved))
					getRoutesDropoff()
					dialog.dismiss()
				} else {
					showFailToast(this@ArrivingDropActivity, getString(R.string.connect_error))
					dialog.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.GONE
				}
			}

			override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
				showFailToast(this@ArrivingDropActivity, getString(R.string.connect_error))
				dialog.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.GONE
			}

		})
	}


	/**
	 * Views are looked up once per holder, and !! throws at creation if item_route_drop lacks any
	 * of these ids.
	 */
	class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
		val lblRoute = view.findViewById<TextView>(R.id.lblRoute)!!
		val lblDate = view.findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblDate)!!
		val switchAssign = view.findViewById<Switch>(R.id.switchAssign)!!
	}
}
