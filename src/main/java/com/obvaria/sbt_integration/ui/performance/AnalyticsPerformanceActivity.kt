/*
 * Shows a child's performance as three charts: a spinner lists the children passed in the
 * launching intent, and choosing one fetches that child's subjects into a second spinner. Choosing
 * a subject fetches chart data for that pair, stores it in charts and redraws every chart from it.
 * selectedStudent holds the last child requested, and each network callback checks it so that
 * replies for an earlier child are dropped. The axis formatters read charts when the chart draws,
 * so charts must be assigned before the setup methods run.
 */
package com.obvaria.sbt_integration.ui.performance

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.ChartsPerf
import com.obvaria.sbt_integration.ui.performance.model.PerformanceChild
import com.obvaria.sbt_integration.ui.sat.model.Subject
import com.obvaria.sbt_integration.utils.buildApiClient
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.math.floor

class AnalyticsPerformanceActivity : AppCompatActivity() {

    /**
     * Children from the intent extra. The child spinner's rows follow this list's order, so a
     * spinner position indexes it directly.
     */
    private lateinit var childs: ArrayList<PerformanceChild>
    /**
     * Latest chart payload. It is assigned in getData before any chart setup and is replaced on
     * each successful reply. The formatters read this field, not a copy, when they draw.
     */
    private lateinit var charts: ChartsPerf
    /**
     * Id of the child most recently chosen, or null before any choice. Callbacks compare their own
     * id against it to discard stale replies.
     */
    private var selectedStudent: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analytics_performance)
        childs = intent.getSerializableExtra("childs") as ArrayList<PerformanceChild>

        findViewById<ImageView>(R.id.imgClose).setOnClickListener{
            finish()
        }

        // Setting the adapter normally makes the spinner report its first item as selected, which
        // starts the first subject fetch.
        setupSpinner()
    }

    private fun setupSpinner() {
        val rows = arrayListOf<String>()
        for (c in childs) {
            rows.add(c.name)
        }
        val adapter = ArrayAdapter(this,
            R.layout.item_student_bus, R.id.lblTextSpinner, rows)
        adapter.setDropDownViewResource(R.layout.item_student_bus)

        // The listener is attached before the adapter, so the first selection event reaches it.
        findViewById<Spinner>(R.id.spnChildChoose).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                getSubjectsData(childs[pos].idStudent)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        findViewById<Spinner>(R.id.spnChildChoose).adapter = adapter
    }

    private fun getSubjectsData(idStudent: Int) {
        val client = buildApiClient(this)!!
        // Recorded before the request is queued, so any reply still pending for an earlier child
        // fails the guard in its callback.
        selectedStudent = idStudent
        client.postMySubjectsByStudent(idStudent).enqueue(object: Callback<List<Subject>> {
            override fun onResponse(
                call: Call<List<Subject>>,
                response: Response<List<Subject>>
            ) {
                // Example: choose child 5, then child 7. If child 5's subjects arrive last,
                // selectedStudent is 7, so they are ignored and do not overwrite the spinner.
                if (idStudent != selectedStudent) return
                if (response.isSuccessful) {
                    // The labels keep the response order, so a position in the class spinner
                    // indexes the response body.
                    val rows = arrayListOf<String>()
                    for (c in response.body()!!) {
                        rows.add(c.subject)
                    }
                    val adapter = ArrayAdapter(this@AnalyticsPerformanceActivity,
                        R.layout.item_student_bus, R.id.lblTextSpinner, rows)
                    adapter.setDropDownViewResource(R.layout.item_student_bus)

                    // The listener and adapter are replaced on every reply. The new listener
                    // captures this response and this idStudent, so a position always maps into
                    // the list it was built from.
                    findViewById<Spinner>(R.id.spnClassChoose).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                            getData(idStudent, response.body()!![pos].idSubject)
                        }
                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }

                    findViewById<Spinner>(R.id.spnClassChoose).adapter = adapter
                }
            }

            // On failure the class spinner keeps whatever it showed before.
            override fun onFailure(call: Call<List<Subject>>, t: Throwable) {
            }
        })
    }

    /**
     * Fetches the chart data for one child and subject. On success it rebuilds the exam chart, the
     * homework summary and the homework grade chart, in that order.
     */
    fun getData(idStudent: Int, idSubject: Int) {
        val client = buildApiClient(this)!!
        client.postChartPerformance(idStudent, idSubject).enqueue(object: Callback<ChartsPerf> {
            override fun onResponse(call: Call<ChartsPerf>, response: Response<ChartsPerf>) {
                // A non-successful response or a failure clears the charts. Responses for a child
                // no longer selected are ignored.
                if (idStudent != selectedStudent) return
                if (response.isSuccessful) {
                    // This must precede the three setup calls because they and their formatters
                    // read charts.
                    charts = response.body()!!
                    setupBarChart()
                    setupHorizontalBarChart()
                    setupBarChart2()
                } else {
                    clearCharts()
                }
            }
            override fun onFailure(call: Call<ChartsPerf>, t: Throwable) {
                // A failure clears the charts only while the child is still the selected one.
                if (idStudent == selectedStudent) clearCharts()
            }
        })
    }

    /**
     * Removes the data shown by all three charts. The charts field keeps the last payload it held.
     */
    private fun clearCharts() {
        findViewById<BarChart>(R.id.chart).clear()
        findViewById<HorizontalBarChart>(R.id.chartBar).clear()
        findViewById<BarChart>(R.id.chartLine).clear()
    }

    /**
     * Configures the exam chart: one vertical bar per exam, labelled with the exam's mark. The
     * data is attached last by setBarData.
     */
    private fun setupBarChart() {
        val chart: BarChart = findViewById(R.id.chart)

        chart.description.isEnabled = false
        chart.setTouchEnabled(false)
        chart.setExtraOffsets(0f, 0f, 0f, 10f)

        // Left
        val left: YAxis = chart.axisLeft
        // Labels only whole-number ticks: 2.0 shows "2" and 2.5 shows nothing, so fractional ticks
        // never show duplicate rounded labels.
        left.valueFormatter = object: IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                if (floor(value) == value) {
                    return String.format("%.0f", value)
                }
                return ""
            }
        }
        left.setDrawGridLines(false)
        // Leaves 35 percent of headroom above the tallest bar, and the axis always starts at zero.
        left.spaceTop = 35f
        left.axisMinimum = 0f

        // Right
        chart.axisRight.isEnabled = false

        // X
        val x: XAxis = chart.xAxis
        x.setDrawGridLines(false)
        x.setCenterAxisLabels(false)
        // A step of 1 keeps the x ticks on whole numbers, which match the entry x positions (the
        // exam indexes).
        x.granularity = 1f
        x.valueFormatter = object: IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase): String {
                // Linear search for the exam whose index equals the tick. Value 2f returns
                // exam[2].mark, and ticks outside the list's indexes get an empty label.
                for ((i, e) in charts.exam.withIndex()) {
                    if (i.toFloat() == value) { return e.mark }
                }
                return ""
            }
        }
        x.position = XAxis.XAxisPosition.BOTTOM

        setBarData()
    }

    private fun setBarData() {
        val values = arrayListOf<BarEntry>()
        for ((i, e) in charts.exam.withIndex()) {
            // Each bar sits at x = its exam index with height = the exam value, which is what the
            // x formatter relies on.
            values.add(BarEntry(i.toFloat(), e.value))
        }
        val colors = arrayListOf<Int>()
        colors.add(getColor(R.color.color1))
        colors.add(getColor(R.color.color2))
        colors.add(getColor(R.color.color3))
        colors.add(getColor(R.color.color4))
        colors.add(getColor(R.color.color5))

        val set = BarDataSet(values, getString(R.string.exams))
        // The chart library reuses these five colours in order, so a sixth bar takes color1 again.
        set.colors = colors
        set.setDrawValues(false)

        findViewById<BarChart>(R.id.chart).data = BarData(set)
        findViewById<BarChart>(R.id.chart).invalidate()
    }

    /**
     * Builds a two-bar horizontal summary of homework: the sign value and the number of grade
     * notes. Each bar is its own data set, so each gets its own colour and legend entry.
     */
    private fun setupHorizontalBarChart() {
        val chart: HorizontalBarChart = findViewById(R.id.chartBar)

        chart.description.isEnabled = false
        chart.setTouchEnabled(false)
        chart.setExtraOffsets(0f, 0f, 0f, 10f)

        // X
        val x: XAxis = chart.xAxis
        // Category labels are blanked; the bars are identified only by their data-set labels in
        // the legend.
        x.valueFormatter = object: IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase): String {
                return ""
            }
        }
        x.setDrawGridLines(false)
        x.axisMinimum = 0f
        x.position = XAxis.XAxisPosition.BOTTOM

        // Right
        chart.axisRight.isEnabled = false

        // Y
        val y: YAxis = chart.axisLeft
        y.setDrawGridLines(false)
        y.setCenterAxisLabels(false)
        y.granularity = 1f
        y.axisMinimum = 0f
        y.valueFormatter = object: IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase): String {
                if (floor(value) == value) {
                    return String.format("%.0f", value)
                }
                return ""
            }
        }

        // Each data set holds one entry, at x = 1 and x = 2, so both bars sit clear of the x
        // minimum of zero.
        val bar1 = BarEntry(1f, charts.homework.sign)
        val bar2 = BarEntry(2f, charts.homework.notes.size.toFloat())
        val values1: List<BarEntry> = listOf(bar1)
        val values2: List<BarEntry> = listOf(bar2)

        // Legend text is filled from string resources with the shown count and its total, e.g. the
        // sign value beside totalHomeworkWithSign.
        val bar1Set = BarDataSet(values1, String.format(getString(R.string.sign_homework_chart), charts.homework.sign, charts.homework.totalHomeworkWithSign))
        val bar2Set = BarDataSet(values2, String.format(getString(R.string.grades_homework_charts), charts.homework.notes.size, charts.homework.totalHomeworkWithNote))

        bar1Set.color = getColor(R.color.color4)
        bar1Set.setDrawValues(true)
        bar1Set.valueTextSize = 12f
        // Values above the bars are printed with no decimals: 3.0 shows "3" and 2.6 shows "3",
        // because "%.0f" rounds.
        bar1Set.valueFormatter = object: IValueFormatter {
            override fun getFormattedValue(value: Float, entry: Entry?, dataSetIndex: Int, viewPortHandler: ViewPortHandler?): String {
                return String.format("%.0f", value)
            }
        }

        bar2Set.color = getColor(R.color.color2)
        bar2Set.setDrawValues(true)
        bar2Set.valueTextSize = 12f
        bar2Set.valueFormatter = object: IValueFormatter {
            override fun getFormattedValue(value: Float, entry: Entry?, dataSetIndex: Int, viewPortHandler: ViewPortHandler?): String {
                return String.format("%.0f", value)
            }
        }

        // Both sets go into one BarData, so each bar keeps its own colour and formatter.
        findViewById<HorizontalBarChart>(R.id.chartBar).data = BarData(bar1Set, bar2Set)
        findViewById<HorizontalBarChart>(R.id.chartBar).setDrawValueAboveBar(true)
        findViewById<HorizontalBarChart>(R.id.chartBar).invalidate()
    }

    /**
     * Same layout as the exam chart, but fed from the homework grade notes and drawn into
     * chartLine.
     */
    private fun setupBarChart2() {
        val chart: BarChart = findViewById(R.id.chartLine)

        chart.description.isEnabled = false
        chart.setTouchEnabled(false)
        chart.setExtraOffsets(0f, 0f, 0f, 10f)

        // Left
        val left: YAxis = chart.axisLeft
        left.valueFormatter = object: IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                if (floor(value) == value) {
                    return String.format("%.0f", value)
                }
                return ""
            }
        }
        left.setDrawGridLines(false)
        left.spaceTop = 35f
        left.axisMinimum = 0f

        // Right
        chart.axisRight.isEnabled = false

        // X
        val x: XAxis = chart.xAxis
        x.setDrawGridLines(false)
        x.setCenterAxisLabels(false)
        x.granularity = 1f
        x.valueFormatter = object: IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase): String {
                // Same index lookup as the exam chart, over the homework notes. Unmatched ticks
                // get an empty label.
                for ((i, e) in charts.homework.notes.withIndex()) {
                    if (i.toFloat() == value) { return e.mark }
                }
                return ""
            }
        }
        x.position = XAxis.XAxisPosition.BOTTOM

        setBarData2()
    }

    private fun setBarData2() {
        val values = arrayListOf<BarEntry>()
        for ((i, e) in charts.homework.notes.withIndex()) {
            // Each note becomes a bar at x = its index with height = its value, matching the label
            // lookup above.
            values.add(BarEntry(i.toFloat(), e.value))
        }
        val colors = arrayListOf<Int>()
        colors.add(getColor(R.color.color1))
        colors.add(getColor(R.color.color2))
        colors.add(getColor(R.color.color3))
        colors.add(getColor(R.color.color4))
        colors.add(getColor(R.color.color5))

        val set = BarDataSet(values, getString(R.string.homework_grades))
        set.colors = colors
        set.setDrawValues(false)

        findViewById<BarChart>(R.id.chartLine).data = BarData(set)
        findViewById<BarChart>(R.id.chartLine).invalidate()
    }
}
