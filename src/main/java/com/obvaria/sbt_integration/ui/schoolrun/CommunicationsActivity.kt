/*
 * Shows a searchable, paged list of other users and lets the user filter it, open chats and send
 * ride requests. searchList sends the search text, the page number and the activity's distance,
 * class and age fields to the server. The scroll listener asks for later pages through the shared
 * pageSelected, isLoading and isLastPage flags. Page 0 replaces allDrivers and rebuilds the
 * adapter, while later pages are appended. simpleDataRun loads once, asynchronously, and supplies
 * the classes, children and stops for the dialogs, so the filter, request and general-chat actions
 * do nothing until it arrives.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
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
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.chat.model.Room
import com.obvaria.sbt_integration.ui.schoolrun.model.ResultDriver
import com.obvaria.sbt_integration.ui.schoolrun.model.SimpleDataRun
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import com.muddzdev.styleabletoastlibrary.StyleableToast
import es.alesagal.recycleradapter.RecyclerAdapter
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.android.synthetic.main.activity_communications.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommunicationsActivity : AppCompatActivity() {

    /**
     * Class id filter. 0 means no class: it comes from the blank spinner entry, and drawFilters
     * leaves it out of the label.
     */
    private var idClass = 0
    /**
     * Distance and age filters, taken from the dialog's seekbars. Each search sends them, and
     * drawFilters shows only those that aren't 0.
     */
    private var distance = 0
    private var age = 0
    /**
     * Set only when getSimpleData succeeds. Every user of it checks isInitialized first, because a
     * failed or unsuccessful load leaves it unset for the life of the activity.
     */
    internal lateinit var simpleDataRun: SimpleDataRun
    /**
     * The next page to request. Search and Apply reset it to 0, and it goes up by one only after a
     * successful response, so a failed page is asked for again on the next scroll.
     */
    var pageSelected = 0
    /**
     * True while a page request is in flight. The scroll listener reads it so it won't ask for the
     * same page twice.
     */
    var isLoading = false
    /**
     * Set when a page comes back empty. After that, scrolling asks for nothing more until a new
     * search resets it.
     */
    var isLastPage = false
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * The adapter's backing list. Page 0 replaces it and later pages are appended to it.
     */
    internal var allDrivers = arrayListOf<ResultDriver>()
    /**
     * The selected class's name, kept only so drawFilters can show it.
     */
    private var className = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_communications)
        // Closing reports RESULT_OK, the same as the back button.
        imgClose.setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
        // The filter dialog builds its class spinner from simpleDataRun, so it opens only after
        // that data has loaded.
        imgAddFilter.setOnClickListener {
            if (::simpleDataRun.isInitialized)
                showDialogFilter()
        }
        // Resetting the paging state makes the response replace the list instead of being appended
        // to it.
        imgSearch.setOnClickListener {
            isLastPage = false
            isLoading = false
            pageSelected = 0
            searchList()
        }

        // Opens a chat created with id -1 and passes simpleDataRun along. Unlike the per-user
        // chat, it isn't started for a result.
        fbPostalChat.setOnClickListener {
            if (!::simpleDataRun.isInitialized) return@setOnClickListener
            progressBar.visibility = View.VISIBLE
            buildApiClient(this)?.postCreateChat(-1)?.enqueue(object : Callback<Room> {
                override fun onResponse(call: Call<Room>, response: Response<Room>) {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful) {
                        val intent = Intent(this@CommunicationsActivity, ChatSchoolRunActivity::class.java)
                        intent.putExtra("room", response.body())
                        intent.putExtra("simpleData", simpleDataRun as Serializable)
                        startActivity(intent)
                    }
                }

                override fun onFailure(call: Call<Room>, t: Throwable) {
                    showFailToast(this@CommunicationsActivity, getString(R.string.connect_error))
                    progressBar.visibility = View.GONE
                }
            })
        }
        // setupRecycler must run before searchList: it creates mAdapter over the empty list, and a
        // later page calls notifyDataSetChanged on that adapter. loadSimpleData and searchList are
        // both asynchronous, so their responses can arrive in either order.
        lblFilters.text = ""
        setupRecycler()
        loadSimpleData()
        searchList()
    }

    private fun setupRecycler() {
        val mLayoutManager = LinearLayoutManager(this@CommunicationsActivity, LinearLayoutManager.VERTICAL, false)
        recyParents.layoutManager = mLayoutManager
        val dividers = DividerItemDecoration(this, mLayoutManager.orientation)
        recyParents.addItemDecoration(dividers)
        // Connects the generic listener to this activity's flags and to searchList.
        recyParents.addOnScrollListener(object : PaginationScrollListener(mLayoutManager) {
            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            // loadMoreItems sets the flag before the call; searchList sets it as well.
            override fun loadMoreItems() {
                isLoading = true
                searchList()
            }
        })
        // Creates mAdapter over the still-empty list, so the empty label shows until the first
        // page arrives and onActivityResult always has an adapter.
        drawDrivers()
    }

    /**
     * Builds a fresh dialog each time it opens. The seekbars and the spinner write straight into
     * the activity's filter fields, so closing without Apply still keeps the changes for the next
     * search, while the filter label stays as it was.
     */
    private fun showDialogFilter() {
        val dialogFilters = Dialog(this)
        dialogFilters.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogFilters.setContentView(R.layout.dialog_filters)
        //Referencias
        val imgClose = dialogFilters.findViewById<ImageView>(R.id.imgClose)
        val lblMiles = dialogFilters.findViewById<TextView>(R.id.lblMiles)
        val seekDistance = dialogFilters.findViewById<SeekBar>(R.id.seekDistance)
        val spnClass = dialogFilters.findViewById<Spinner>(R.id.spnClass)
        val lblAge = dialogFilters.findViewById<TextView>(R.id.lblAge)
        val seekAge = dialogFilters.findViewById<SeekBar>(R.id.seekAge)
        val btnApply = dialogFilters.findViewById<Button>(R.id.btnApply)
        val lblClass = dialogFilters.findViewById<TextView>(R.id.textView44)
        val lblAge2 = dialogFilters.findViewById<TextView>(R.id.textView45)
        val imgSpnArrow = dialogFilters.findViewById<ImageView>(R.id.imgArrow)
        // The class and age controls are made visible only for the USER permission. For other
        // users they keep the visibility set in the layout.
        if (userLogged?.permission == UserTypes.USER.type) {
            lblClass.visibility = View.VISIBLE
            spnClass.visibility = View.VISIBLE
            imgSpnArrow.visibility = View.VISIBLE
            lblAge2.visibility = View.VISIBLE
            lblAge.visibility = View.VISIBLE
            seekAge.visibility = View.VISIBLE
        }
        //Eventos
        imgClose.setOnClickListener {
            dialogFilters.dismiss()
        }
        // Labels and progress are set before the listeners are attached, so this first setup
        // doesn't trigger the change callbacks.
        lblMiles.text = String.format(getString(R.string.miles), distance)
        lblAge.text = String.format(getString(R.string.years_old), age)
        seekDistance.progress = distance
        seekAge.progress = age
        seekDistance.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                distance = progress
                lblMiles.text = String.format(getString(R.string.miles), distance)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        seekAge.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                age = progress
                lblAge.text = String.format(getString(R.string.years_old), age)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        // A blank first entry stands for "no class", so each spinner position p maps to classes[p
        // - 1].
        val options = arrayListOf<String>()
        options.add("")
        for (itemClass in simpleDataRun.classes) {
            options.add(itemClass.name)
        }
        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, options)
        adapter.setDropDownViewResource(R.layout.item_spinner)
        spnClass.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // For example, position 0 gives idClass 0 and an empty name, and position 2 gives
                // classes[1].
                idClass = if (position > 0) simpleDataRun.classes[position - 1].id else 0
                className = if (position > 0) simpleDataRun.classes[position - 1].name else ""
            }

        }
        spnClass.adapter = adapter
        // Finds the saved class: index i in classes is spinner position i + 1. If several classes
        // share the id, the last one wins. If none matches, the blank entry stays selected.
        var positionToSelect = 0
        simpleDataRun.classes.forEachIndexed { index, student ->
            if (student.id == idClass) {
                positionToSelect = index + 1
            }
        }
        if (positionToSelect != 0) spnClass.setSelection(positionToSelect)



        // Restarts paging from page 0 with the new filters, then rewrites the filter label.
        btnApply.setOnClickListener {
            isLastPage = false
            isLoading = false
            pageSelected = 0
            searchList()
            drawFilters()
            dialogFilters.dismiss()
        }
//Final
        dialogFilters.show()
        // Size and transparent background are applied once the dialog has been shown. This dialog
        // wraps its height; the request dialog fills the screen.
        dialogFilters.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialogFilters.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialogFilters.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Joins the non-zero filters in the order distance, class, age, putting ", " before every part
     * except the first. For example, distance 5, idClass 3 and age 0 give the distance text
     * followed by ", " and the class text.
     */
    private fun drawFilters() {
        var messageFilters = ""
        if (distance != 0) messageFilters += String.format(getString(R.string.distance_filter), distance)
        if (idClass != 0) messageFilters += if (messageFilters.isEmpty()) {
            String.format(getString(R.string.class_name), className)
        } else {
            String.format(", " + getString(R.string.class_name), className)
        }
        if (age != 0) {
            messageFilters += if (messageFilters.isEmpty()) {
                String.format(getString(R.string.age_filter), age)
            } else {
                String.format(", " + getString(R.string.age_filter), age)
            }
        }
        lblFilters.text = messageFilters
    }

    /**
     * On success it only stores the data; nothing is redrawn. A failure shows a toast, and an
     * unsuccessful response is silently ignored.
     */
    private fun loadSimpleData() {
        buildApiClient(this)?.getSimpleData()?.enqueue(object : Callback<SimpleDataRun> {
            override fun onFailure(call: Call<SimpleDataRun>, t: Throwable) {
                StyleableToast.Builder(this@CommunicationsActivity)
                        .text(getString(R.string.connect_error))
                        .textColor(
                                Color.WHITE
                        )
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
            }

            override fun onResponse(call: Call<SimpleDataRun>, response: Response<SimpleDataRun>) {
                if (response.isSuccessful) {
                    simpleDataRun = response.body()!!
                }
            }

        })
    }

    /**
     * Requests pageSelected with the current search text and filters.
     */
    internal fun searchList() {
        // A search, a filter or a scroll may start this: the flag stops the scroll listener from
        // asking for the same page again while it loads.
        isLoading = true
        progressBar.visibility = View.VISIBLE
        buildApiClient(this)?.postGetListUsers(txtSearch.text.toString(), pageSelected, idClass, distance, age)?.enqueue(object : Callback<ArrayList<ResultDriver>> {
            // On failure the page number stays the same, so the next scroll to the end retries
            // that page.
            override fun onFailure(call: Call<ArrayList<ResultDriver>>, t: Throwable) {
                isLoading = false
                progressBar.visibility = View.GONE
                StyleableToast.Builder(this@CommunicationsActivity)
                        .text(getString(R.string.connect_error))
                        .textColor(Color.WHITE)
                        .backgroundColor(
                                resources.getColor(R.color.Pink)
                        )
                        .show()
            }

            override fun onResponse(call: Call<ArrayList<ResultDriver>>, response: Response<ArrayList<ResultDriver>>) {
                isLoading = false
                if (response.isSuccessful) {
                    // An empty page means there are no more.
                    isLastPage = response.body()!!.isEmpty()
                    // Page 0 replaces the list and rebuilds the adapter, which also updates the
                    // empty label. Later pages are appended and shown with notifyDataSetChanged,
                    // leaving the empty label alone.
                    if (pageSelected == 0) {
                        allDrivers = response.body()!!
                        drawDrivers()
                    } else {
                        allDrivers.addAll(response.body()!!)
                        mAdapter.notifyDataSetChanged()
                    }
                    pageSelected++
                }
                progressBar.visibility = View.GONE
            }

        })

    }

    /**
     * Shows the empty label when allDrivers is empty, then creates a new adapter. The bind code
     * reads the allDrivers field, so appended pages show up once the adapter is notified.
     */
    private fun drawDrivers() {
        if (allDrivers.isEmpty()) {
            lblEmptyParents.visibility = View.VISIBLE
        } else {
            lblEmptyParents.visibility = View.GONE
        }
        mAdapter = object : RecyclerAdapter<ViewHolderImpl>(allDrivers, R.layout.item_parent_search, ViewHolderImpl::class.java) {
            override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                viewHolder.lblName.text = allDrivers[position].name
                // A distance of exactly 0.0 hides the label with INVISIBLE, which keeps the row's
                // layout in place.
                if (allDrivers[position].distance == 0.0) {
                    viewHolder.lblDistance.visibility = View.INVISIBLE
                } else {
                    viewHolder.lblDistance.visibility = View.VISIBLE
                    viewHolder.lblDistance.text = String.format(getString(R.string.miles_away), allDrivers[position].distance)
                }
                if (allDrivers[position].isNewMessage == 1) {
                    viewHolder.clNumber.visibility = View.VISIBLE
                } else {
                    viewHolder.clNumber.visibility = View.GONE
                }
                // The server's new-message flag in the row isn't updated locally. Matching
                // idToRead hides the badge for the user whose chat was opened last.
                if (allDrivers[position].idUser == idToRead) {
                    viewHolder.clNumber.visibility = View.GONE
                }
                viewHolder.imgChat.setOnClickListener {
                    progressBar.visibility = View.VISIBLE
                    // Records idToRead only when the chat was created. The chat starts with
                    // request code 1, so onActivityResult rebinds the rows and the badge
                    // disappears.
                    buildApiClient(this@CommunicationsActivity)?.postCreateChat(allDrivers[position].idUser)?.enqueue(object : Callback<Room> {
                        override fun onResponse(call: Call<Room>, response: Response<Room>) {
                            progressBar.visibility = View.GONE
                            if (response.isSuccessful) {
                                idToRead = allDrivers[position].idUser
                                val intent = Intent(this@CommunicationsActivity, ChatSchoolRunActivity::class.java)
                                intent.putExtra("room", response.body())
                                startActivityForResult(intent, 1)
                            }
                        }

                        override fun onFailure(call: Call<Room>, t: Throwable) {
                            showFailToast(this@CommunicationsActivity, getString(R.string.connect_error))
                            progressBar.visibility = View.GONE
                        }
                    })
                }
                viewHolder.imgRequest.setOnClickListener {
                    if (::simpleDataRun.isInitialized)
                        // The request dialog needs the children and stops from simpleDataRun.
                        showDialogRequest(allDrivers[position])
                }
            }
        }
        recyParents.adapter = mAdapter
    }

    /**
     * Only a RESULT_OK return from the chat started with request code 1 rebinds the list, which
     * applies the idToRead badge rule.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && requestCode == 1) {
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The local idChild, idStop and typeTravel start at 0, 0 and "inbound". The spinner listeners
     * change them, and the Assign button reads them when the request is sent.
     */
    internal fun showDialogRequest(resultDriver: ResultDriver) {
        var idChild = 0
        var idStop = 0
        var typeTravel = "inbound"
        val dialogRequest = Dialog(this)
        dialogRequest.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogRequest.setContentView(R.layout.dialog_send_request)

        val imgClose = dialogRequest.findViewById<ImageView>(R.id.imgClose)
        val lblChild = dialogRequest.findViewById<TextView>(R.id.textView44)
        val spnChild = dialogRequest.findViewById<Spinner>(R.id.spnClass)
        val imgSpnClass = dialogRequest.findViewById<ImageView>(R.id.imgSpnClass)
        val lblStop = dialogRequest.findViewById<TextView>(R.id.textView45)
        val spnStop: Spinner = dialogRequest.findViewById(R.id.spnStop)
        val imgStop = dialogRequest.findViewById<ImageView>(R.id.imgSpnStop)
        val spnTypeTravel = dialogRequest.findViewById<Spinner>(R.id.spnTypeTravel)
        val spnStartDay = dialogRequest.findViewById<TextView>(R.id.spnStartDateChangeRouteSbt)
        val spnEndDay = dialogRequest.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt)
        val chkMonday = dialogRequest.findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt)
        val chkTuesday = dialogRequest.findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt)
        val chkWednesday = dialogRequest.findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt)
        val chkThursday = dialogRequest.findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt)
        val chkFriday = dialogRequest.findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt)
        val chkSaturday = dialogRequest.findViewById<CheckBox>(R.id.chkSaturdayChangeRouteSbt)
        val chkSunday = dialogRequest.findViewById<CheckBox>(R.id.chkSundayChangeRouteSbt)
        val btnAssign = dialogRequest.findViewById<Button>(R.id.btnApply)
        // Only USER accounts pick a child. For other accounts, Assign sends the logged user's own
        // idUserapp in place of a child.
        if (userLogged?.permission == UserTypes.USER.type) {
            lblChild.visibility = View.VISIBLE
            spnChild.visibility = View.VISIBLE
            imgSpnClass.visibility = View.VISIBLE
        }
        imgClose.setOnClickListener { dialogRequest.dismiss() }
        // Dates are shown as day/month/year and sent as year-month-day. Assign parses the shown
        // text with oldFormat and formats it again with newFormat.
        val oldFormat = SimpleDateFormat("dd/MM/yyyy")
        val newFormat = SimpleDateFormat("yyyy-MM-dd")
        // These listeners are stored in activity fields and replaced each time a dialog opens. The
        // calendars are activity fields, so a picked date carries over to the next request dialog.
        startDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, monthOfYear)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            spnStartDay.text = oldFormat.format(startDayCalendar.time)
        }
        endDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, monthOfYear)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            spnEndDay.text = oldFormat.format(endDayCalendar.time)
        }

        spnStartDay.setOnClickListener {
            // Opens on the date last stored in startDayCalendar, which is the current time until a
            // date has been picked.
            val dialog = DatePickerDialog(this, R.style.AppThemeDatePicker, startDate, startDayCalendar.get(Calendar.YEAR), startDayCalendar.get(Calendar.MONTH), startDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The picker can't go before the current moment, whatever was picked before;
            // the end picker's minimum is the start date, so the end never falls before the start.
            dialog.datePicker.minDate = System.currentTimeMillis()
            dialog.show()
        }

        spnEndDay.setOnClickListener {
            val dialog = DatePickerDialog(this, R.style.AppThemeDatePicker, endDate, endDayCalendar.get(Calendar.YEAR), endDayCalendar.get(Calendar.MONTH), endDayCalendar.get(Calendar.DAY_OF_MONTH))
            dialog.datePicker.minDate = startDayCalendar.timeInMillis
            dialog.show()
        }
        // There is no blank entry here, so spinner position p maps straight to children[p]. The
        // same holds for stops below.
        val options = arrayListOf<String>()
        for (itemClass in simpleDataRun.children) {
            options.add(itemClass.name)
        }
        val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, options)
        adapter.setDropDownViewResource(R.layout.item_spinner)
        spnChild.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                idChild = simpleDataRun.children[position].id
            }

        }
        spnChild.adapter = adapter

        val options1 = arrayListOf<String>()
        for (item in simpleDataRun.stops) {
            options1.add(item.name)
        }
        val adapter1 = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, options1)
        adapter1.setDropDownViewResource(R.layout.item_spinner)
        spnStop.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                idStop = simpleDataRun.stops[position].id
            }

        }
        spnStop.adapter = adapter1
        // Position 0 is inbound and shows the stop controls. Position 1 is outbound and hides
        // them, but idStop keeps its last value and is still sent.
        val typeTravels = arrayListOf<String>()
        typeTravels.add(getString(R.string.inbound_low))
        typeTravels.add(getString(R.string.outbound_low))
        val adapter2 = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, typeTravels)
        adapter2.setDropDownViewResource(R.layout.item_spinner)
        spnTypeTravel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    typeTravel = "inbound"
                    lblStop.visibility = View.VISIBLE
                    spnStop.visibility = View.VISIBLE
                    imgStop.visibility = View.VISIBLE
                } else {
                    typeTravel = "outbound"
                    lblStop.visibility = View.GONE
                    spnStop.visibility = View.GONE
                    imgStop.visibility = View.GONE
                }
            }
        }
        spnTypeTravel.adapter = adapter2
        btnAssign.setOnClickListener {
            // Joins the checked days in week order with commas and no spaces. For example, Monday
            // and Friday give "monday,friday".
            var typeDays = ""
            if (chkMonday.isChecked) typeDays += if (typeDays.isEmpty()) "monday" else ",monday"
            if (chkTuesday.isChecked) typeDays += if (typeDays.isEmpty()) "tuesday" else ",tuesday"
            if (chkWednesday.isChecked) typeDays += if (typeDays.isEmpty()) "wednesday" else ",wednesday"
            if (chkThursday.isChecked) typeDays += if (typeDays.isEmpty()) "thursday" else ",thursday"
            if (chkFriday.isChecked) typeDays += if (typeDays.isEmpty()) "friday" else ",friday"
            if (chkSaturday.isChecked) typeDays += if (typeDays.isEmpty()) "saturday" else ",saturday"
            if (chkSunday.isChecked) typeDays += if (typeDays.isEmpty()) "sunday" else ",sunday"
            // If the label still shows the "today" string, the current date is sent. Otherwise the
            // picked text is converted from oldFormat.
            val startDay = if (spnStartDay.text.toString() == getString(R.string.today)) {
                newFormat.format(Date())
            } else {
                newFormat.format(oldFormat.parse(spnStartDay.text.toString()))
            }
            // An end date left as the "optional" text is sent as an empty string.
            val endDay = if (spnEndDay.text.toString() == getString(R.string.optional)) {
                ""
            } else {
                newFormat.format(oldFormat.parse(spnEndDay.text.toString()))
            }
            var call: Call<ResponseBody>? = null
            if (userLogged?.permission != UserTypes.USER.type) {
                idChild = userLogged?.idUserapp!!
            }
            // With no day checked, only a toast is shown. call stays null, so the enqueue below is
            // skipped.
            if (typeDays.isNotEmpty())
                call = buildApiClient(this)?.postSendRequest(idChild, resultDriver.idUser, startDay, endDay, typeDays, typeTravel, idStop)
            else StyleableToast.Builder(this)
                    .text(getString(R.string.select_day_least))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            // The dialog closes only after a successful response. A failed or unsuccessful
            // response leaves it open so the user can try again.
            call?.enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    StyleableToast.Builder(this@CommunicationsActivity)
                            .text(getString(R.string.connect_error))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink)).show()
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        StyleableToast.Builder(this@CommunicationsActivity)
                                .text(getString(R.string.resquest_success))
                                .textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.Green))
                                .show()
                        dialogRequest.dismiss()
                    }
                }
            })
        }
        dialogRequest.show()
        dialogRequest.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialogRequest.window!!.attributes.height = WindowManager.LayoutParams.MATCH_PARENT
        dialogRequest.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Back reports RESULT_OK, the same as the close icon.
     */
    override fun onBackPressed() {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Looks up the row's views once per holder. The adapter in drawDrivers is built with this
     * class.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblName: TextView = view.findViewById(R.id.lblName)
        val lblDistance: TextView = view.findViewById(R.id.lblDistance)
        val imgChat: ImageView = view.findViewById(R.id.imgChat)
        val imgRequest: ImageView = view.findViewById(R.id.imgRequest)
        val clNumber: ConstraintLayout = view.findViewById(R.id.clNumber)
    }

    /**
     * Assigned in showDialogRequest before either date picker can be opened.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    /**
     * Shared across request dialogs. They start at the current time, and the start calendar sets
     * the end picker's minimum date.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    /**
     * The user id of the chat opened last, used to hide that row's badge. It starts at 0.
     */
    var idToRead = 0
    /**
     * Asks for more items when the last item is visible. For example, childCount 10 plus first
     * visible 15 reaches itemCount 25, so it loads. The position check skips NO_POSITION (-1),
     * which comes back when the list has no rows.
     */
    abstract class PaginationScrollListener(var layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount

            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            if (!isLoading() && !isLastPage()) {
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0) {
                    loadMoreItems()
                }
            }
        }

        abstract fun loadMoreItems()
        abstract fun isLastPage(): Boolean
        abstract fun isLoading(): Boolean
    }
}
