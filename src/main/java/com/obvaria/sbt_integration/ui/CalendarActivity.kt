/*
 * Shows a month calendar with a white marker on each day covered by a downloaded event, and under
 * it a list of the events that fall on a chosen day. onCreate sets up the views and headings, then
 * getEvents fetches the events asynchronously. Its success callback stores them in arrayBack,
 * lists today's events and marks the calendar. Taps on a day rebuild the list through
 * filterByDate, while month scrolls only rewrite the three heading labels. Tapping a listed event
 * opens its detail screen by id.
 */
package com.obvaria.sbt_integration.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.EventAdapter
import com.obvaria.sbt_integration.model.EventModel
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.setEvents
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.github.sundeepk.compactcalendarview.domain.Event
import com.muddzdev.styleabletoastlibrary.StyleableToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CalendarActivity : AppCompatActivity(), EventAdapter.ClickListener {

    private lateinit var calendarView: CompactCalendarView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: EventAdapter

    /**
     * Holds every event from the last successful fetch. It stays empty until getEvents succeeds,
     * so a day tapped before then lists nothing and shows the empty label.
     */
    private var arrayBack: List<EventModel> = arrayListOf()
    /**
     * This one pattern both parses the events' dateStart and dateEnd strings and formats days for
     * string comparison with them, so those strings must use the same form.
     */
    val formatDB = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    var prefs: SharedPreferences? = null

    val PREFS_FILENAME = "SHARED_PREFERENCES"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)

        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false))
            this.textToVoice("Calendar")

        val yearTv = findViewById<TextView>(R.id.calendar_year_tv)
        val currentTv = findViewById<TextView>(R.id.calendar_current_tv)
        val nextMonthTv = findViewById<TextView>(R.id.calendar_next_month)

        val formatYear = SimpleDateFormat("yyyy", Locale.getDefault())
        val formatCurrent = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        val formatNextMonth = SimpleDateFormat("MMMM", Locale.getDefault())

        val time = Calendar.getInstance().time
        val manager = LinearLayoutManager(this)

        calendarView = findViewById(R.id.compact_calendar_view)
        yearTv.text = formatYear.format(time)
        currentTv.text = formatCurrent.format(time)
        // All three headings start from the current moment. The third shows only the month name of
        // that same date.
        nextMonthTv.text = formatNextMonth.format(time)

        calendarView.displayOtherMonthDays(false)
        calendarView.setFirstDayOfWeek(Calendar.MONDAY)
        calendarView.setUseThreeLetterAbbreviation(true)

        recyclerView = findViewById(R.id.event_recycler_view)

        // Corporate and corporate-passenger users get a different heading over the list. Any other
        // permission, or no logged user, keeps the layout's text.
        if(userLogged?.permission == UserTypes.CORPORATE.type || userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            findViewById<TextView>(R.id.textView3).text = getString(R.string.corporate_events)
        }

        recyclerView.layoutManager = manager
        recyclerView.setHasFixedSize(true)



        calendarView.setListener(object : CompactCalendarView.CompactCalendarViewListener {
            override fun onDayClick(dateClicked: Date?) {
                if (dateClicked != null && arrayBack != null) {
                    filterByDate(dateClicked)
                }
            }

            // A scroll updates only the headings. The list keeps whatever day was last filtered.
            override fun onMonthScroll(firstDayOfNewMonth: Date?) {
                yearTv.text = formatYear.format(firstDayOfNewMonth)
                currentTv.text = formatCurrent.format(firstDayOfNewMonth)
                nextMonthTv.text = formatNextMonth.format(firstDayOfNewMonth)
            }
        })

        // The fetch starts after the listener is set, so taps can arrive before it returns and
        // then filter the still-empty list.
        this.getEvents()
        this.clicks()
    }

    /**
     * The detail screen receives only the event's id, under the idEvent extra.
     */
    override fun onEventClick(v: View, position: Int, event: EventModel) {
        val intent = Intent(this, EventDetailActivity::class.java).apply {
            putExtra("idEvent", event.idEvent)
        }
        startActivity(intent)
    }

    private fun clicks() {
        findViewById<ImageView>(R.id.imgCloseCalendar).setOnClickListener {
            finish()
        }
    }

    /**
     * An event matches when the day's formatted string equals its start or end, or when the day
     * lies strictly between the two parsed midnights. For an event from day D to D+2, any moment
     * of D+1 is after D's midnight and before D+2's, so it matches; D and D+2 match by string.
     * Each call builds a fresh adapter, and the empty label shows only when nothing matched.
     */
    fun filterByDate(date: Date){
        var arrayToRv = arrayListOf<EventModel>()
        arrayBack.forEach { event ->
            if(formatDB.format(date) == event.dateStart || formatDB.format(date) == event.dateEnd ||
                date.after(formatDB.parse(event.dateStart)) && date.before(formatDB.parse(event.dateEnd))){
                arrayToRv.add(event)
            }
        }

        adapter = EventAdapter(arrayToRv,this)
        adapter.setClickListener(this)
        recyclerView.setAdapter(adapter)

        if(arrayToRv.isEmpty()){
            findViewById<TextView>(R.id.lblEmptyEvent).visibility = View.VISIBLE
        }else{
            findViewById<TextView>(R.id.lblEmptyEvent).visibility = View.GONE
        }
    }

    private fun getEvents(){
        val api = buildApiClient(this)

        api!!.getEvents().enqueue(object : Callback<List<EventModel>> {
            override fun onResponse(call: Call<List<EventModel>>?, response: Response<List<EventModel>>?) {
                // A non-success status changes nothing on screen. Only onFailure shows the error
                // toast.
                if (response != null && response.isSuccessful) {
                    arrayBack = response.body()!!
                    setEvents(arrayBack as ArrayList<EventModel>)
                    // arrayBack must be assigned before these calls, because both of them read it.
                    // Date() selects today.
                    filterByDate(Date())
                    addEventsToCalendar()
                }
            }

            override fun onFailure(call: Call<List<EventModel>>?, t: Throwable?) {
                StyleableToast.Builder(this@CalendarActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        })
    }

    /**
     * Adds the start day's marker, then one marker for each following day until the formatted day
     * equals dateEnd. An event from D to D+2 gets markers on D, D+1 and D+2. One whose start
     * equals its end gets only the start marker.
     */
    private fun addEventsToCalendar(){
        arrayBack.forEach { event ->

            calendarView.addEvent(Event(Color.WHITE, formatDB.parse(event.dateStart).time))

            // Mark every following day up to and including the end date
            var dateTimes = formatDB.parse(event.dateStart)
            val cal = Calendar.getInstance()
            while(formatDB.format(dateTimes).toString() != event.dateEnd){
                cal.time = dateTimes
                cal.add(Calendar.DATE, 1)
                dateTimes = cal.time

                calendarView.addEvent(Event(Color.WHITE, dateTimes.time))
            }
        }
    }

    private fun getArrayToPopulate(dateStart: Date): ArrayList<EventModel> {
        val arrayToReturn = arrayListOf<EventModel>()

        return arrayToReturn
    }

}
