/*
 * Shows attendance charts for one child picked from a list handed over by the launching screen.
 * onCreate reads that list, wires the close button and fills the spinner. Picking a child calls
 * getData, which requests that child's ChartsSat and, on success, stores it in the shared charts
 * field before four builders read it: a today pie, a per-subject grouped bar chart, a two-week
 * line chart and an overall pie. The selectedStudent field ties each asynchronous reply to the
 * latest pick. Failed or unsuccessful replies for the current child clear all four charts.
 */
package com.obvaria.sbt_integration.ui.sat

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.Child
import com.obvaria.sbt_integration.ui.sat.model.analytics.ChartsSat
import com.obvaria.sbt_integration.utils.buildApiClient
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.formatter.LargeValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.ViewPortHandler

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AnalyticsActivity : AppCompatActivity() {

    /**
     * Children passed in by the caller; spinner position pos maps straight to childs[pos] because
     * the spinner names are built from this list in the same order.
     */
    private lateinit var childs: ArrayList<Child>
    /**
     * Last successful reply. It is assigned only in onResponse, and every chart builder and the
     * bar axis formatter read it, so none of them may run before the first successful reply.
     */
    private lateinit var charts: ChartsSat
    /**
     * Id of the child most recently requested; null until the spinner first reports a selection.
     */
    private var selectedStudent: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analytics)

        // The caller must put an ArrayList<Child> under the key "childs"; the cast is unchecked
        // for the element type.
        childs = intent.getSerializableExtra("childs") as ArrayList<Child>

        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }
        // Must run after childs is assigned, because it reads that list to build the spinner
        // entries.
        setupSpinner()
    }

    /**
     * Styles the today pie (R.id.chart) and its legend, then fills it. Runs on every successful
     * reply, so all settings are reapplied each time.
     */
    private fun setupCharts(){
        findViewById<PieChart>(R.id.chart).setUsePercentValues(false)
        findViewById<PieChart>(R.id.chart).description.isEnabled = false
        findViewById<PieChart>(R.id.chart).setExtraOffsets(5f, 10f, 5f, 5f)
        findViewById<PieChart>(R.id.chart).dragDecelerationFrictionCoef = 0.95f
        findViewById<PieChart>(R.id.chart).isDrawHoleEnabled = true
        findViewById<PieChart>(R.id.chart).setHoleColor(Color.WHITE)
        findViewById<PieChart>(R.id.chart).setTransparentCircleColor(Color.WHITE)
        findViewById<PieChart>(R.id.chart).setTransparentCircleAlpha(110)
        findViewById<PieChart>(R.id.chart).holeRadius = 45f
        findViewById<PieChart>(R.id.chart).transparentCircleRadius = 50f
        findViewById<PieChart>(R.id.chart).setDrawCenterText(true)
        findViewById<PieChart>(R.id.chart).rotationAngle = 0f
        // enable rotation of the chart by touch
        findViewById<PieChart>(R.id.chart).isRotationEnabled = true
        findViewById<PieChart>(R.id.chart).isHighlightPerTapEnabled = true
        // With touch disabled, the rotation and tap-highlight settings above take no effect from
        // user gestures.
        findViewById<PieChart>(R.id.chart).setTouchEnabled(false)

        val l = findViewById<PieChart>(R.id.chart).legend
        l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        l.orientation = Legend.LegendOrientation.HORIZONTAL
        l.setDrawInside(false)
        l.xEntrySpace = 7f
        l.yEntrySpace = 0f
        l.yOffset = 0f

        // entry label styling
        findViewById<PieChart>(R.id.chart).setDrawEntryLabels(false)
        // Five matches the five branches in setData and the five colors it assigns.
        setData(5)

    }

    /**
     * Builds the today pie in a fixed slice order: present, absent, late, other, then a remainder.
     * totalData sums the first four counts so the fifth slice is totalClassesToday minus that sum.
     * Example: 6 classes with present 3, absent 1, late 0 and other 1 gives totalData 5 and a
     * remainder slice of 1.
     */
    private fun setData(count: Int) {
        var totalData = 0
        val entries = ArrayList<PieEntry>()
        for (i in 0 until count) {
            when (i) {
                0 -> {
                    entries.add(
                        PieEntry(
                            charts.today.present.toFloat(),
                            getString(R.string.present).toLowerCase().capitalize(),
                            null
                        )
                    )
                    totalData += charts.today.present
                }
                1 -> {
                    entries.add(
                        PieEntry(
                            charts.today.absent.toFloat(),
                            getString(R.string.absent).toLowerCase().capitalize(),
                            null
                        )
                    )
                    totalData += charts.today.absent

                }
                2 -> {
                    entries.add(
                        PieEntry(
                            charts.today.late.toFloat(),
                            getString(R.string.late).toLowerCase().capitalize(),
                            null
                        )
                    )
                    totalData += charts.today.late
                }
                3 -> {
                    entries.add(
                        PieEntry(
                            charts.today.other.toFloat(),
                            getString(R.string.other_reason),
                            null
                        )
                    )
                    totalData += charts.today.other
                }
                // The remainder branch does not add to totalData because it only reads the sum; it
                // relies on branches 0 to 3 having run first in this loop.
                4 -> {
                    entries.add(
                        PieEntry(
                            (charts.today.totalClassesToday - totalData).toFloat(),
                            getString(R.string.none),
                            null
                        )
                    )
                }
            }
        }

        // The empty label keeps the dataset name out of the legend, which shows only the slice
        // labels.
        val dataSet = PieDataSet(entries, "")
        dataSet.setDrawIcons(false)
        dataSet.iconsOffset = MPPointF(0f, 40f)
        dataSet.selectionShift = 5f
        // Colors are applied by entry index, so this order must match the slice order built above;
        // reordering either side mislabels the slices.
        val colors = ArrayList<Int>()
        colors.add(getColor(R.color.present))
        colors.add(getColor(R.color.absent))
        colors.add(getColor(R.color.late))
        colors.add(getColor(R.color.other_reason))
        colors.add(getColor(R.color.none))

        dataSet.colors = colors
        // Values are hidden on this pie, so slices are identified only by color and the legend.
        dataSet.setDrawValues(false)
        val data = PieData(dataSet)
        findViewById<PieChart>(R.id.chart).data = data

        // undo all highlights
        findViewById<PieChart>(R.id.chart).highlightValues(null)
        // Forces a redraw with the new data.
        findViewById<PieChart>(R.id.chart).invalidate()
    }


    /**
     * Fills the child spinner with names and wires selection to getData. The listener is set
     * before the adapter, so the Spinner's initial selection of the first item also triggers a
     * request. With an empty list nothing is selected and no request is made.
     */
    private fun setupSpinner() {
        val spinnerChilds = ArrayList<String>()
        childs.forEach {
            spinnerChilds.add(it.name)
        }
        val adChilds = ArrayAdapter(
            this,
            R.layout.item_student_bus, R.id.lblTextSpinner, spinnerChilds
        )
        // The dropdown rows reuse the same row layout as the closed spinner.
        adChilds.setDropDownViewResource(R.layout.item_student_bus)
        findViewById<Spinner>(R.id.spnChildChoose).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                getData(childs[pos].idStudent)
            }

            // Nothing to do here; the charts keep whatever they last showed.
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }
        findViewById<Spinner>(R.id.spnChildChoose).adapter = adChilds
    }

    /**
     * Requests chart data for one child and, when the reply belongs to the current pick, redraws
     * or clears the charts.
     */
    private fun getData(idStudent: Int) {
        val api = buildApiClient(this)
        // Recorded before enqueueing so a reply for this request compares equal, while any earlier
        // request still in flight now compares unequal.
        selectedStudent = idStudent
        // If no client is built, nothing is requested and the charts keep their previous content.
        // A failed call clears the charts. Responses for a child no longer selected are ignored.
        api?.postChartSat(idStudent)?.enqueue(object : Callback<ChartsSat> {
            override fun onFailure(call: Call<ChartsSat>, t: Throwable) {
                if (idStudent == selectedStudent) clearCharts()
            }

            override fun onResponse(call: Call<ChartsSat>, response: Response<ChartsSat>) {
                // idStudent is the value captured for this request. If the user switched children,
                // this reply is dropped.
                if (idStudent != selectedStudent) return
                if (response.isSuccessful) {
                    // Stored first because all four builders below read charts.
                    charts = response.body()!!
                    // Redraws all four charts in turn: today pie, bar chart, line chart, overall
                    // pie.
                    setupCharts()
                    setupBarChart()
                    setupLineChart()
                    setPieData()
                } else {
                    clearCharts()
                }
            }


        })
    }

    /**
     * Removes data from all four charts; the charts field keeps its previous value.
     */
    private fun clearCharts() {
        findViewById<PieChart>(R.id.chart).clear()
        findViewById<BarChart>(R.id.chartBar).clear()
        findViewById<LineChart>(R.id.chartLine).clear()
        findViewById<PieChart>(R.id.chartPie).clear()
    }

    /**
     * Styles the bar chart's legend and axes, then fills it. The left axis starts at zero with
     * extra space on top, and the right axis is hidden.
     */
    private fun setupBarChart() {
        val l = findViewById<BarChart>(R.id.chartBar).legend
        l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        l.orientation = Legend.LegendOrientation.HORIZONTAL
        l.setDrawInside(false)
        l.yOffset = 10f
        l.xOffset = 10f
        l.yEntrySpace = 10f

        findViewById<BarChart>(R.id.chartBar).description.isEnabled = false
        findViewById<BarChart>(R.id.chartBar).setTouchEnabled(false)

        findViewById<BarChart>(R.id.chartBar).setExtraOffsets(0f, 0f, 0f, 10f)
        val axisLeft = findViewById<BarChart>(R.id.chartBar).axisLeft
        axisLeft.valueFormatter = LargeValueFormatter()
        axisLeft.setDrawGridLines(false)
        axisLeft.spaceTop = 35f
        axisLeft.axisMinimum = 0f
        val rAxis = findViewById<BarChart>(R.id.chartBar).axisRight
        rAxis.isEnabled = false

        val xAxis = findViewById<BarChart>(R.id.chartBar).xAxis
        xAxis.setDrawGridLines(true)
        xAxis.setCenterAxisLabels(true)
        xAxis.granularity = 1f
        // Turns an x value into a subject label. Only a value equal to a subject index gets a
        // label; any other value gets an empty string. Because it reads charts at draw time,
        // labels always follow the latest stored reply.
        xAxis.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase): String {
                charts.subjects.forEachIndexed { index, subjectsAn ->
                    if (index.toFloat() == value) {
                        // abbreviate the subject to its first four characters
                        return subjectsAn.subject.take(4)
                    }
                }
                return ""
            }
        }
        xAxis.position = XAxis.XAxisPosition.BOTTOM

        setBarData()
    }

    /**
     * Builds three bar series (present, absent, late) with one entry per subject at x = index,
     * then groups them side by side per subject.
     */
    private fun setBarData() {

        val entries = ArrayList<BarEntry>()
        val entries2 = ArrayList<BarEntry>()
        val entries3 = ArrayList<BarEntry>()


        charts.subjects.forEachIndexed { index, subjectsAn ->
            entries.add(BarEntry(index.toFloat(), subjectsAn.present.toFloat()))
            entries2.add(BarEntry(index.toFloat(), subjectsAn.absent.toFloat()))
            entries3.add(BarEntry(index.toFloat(), subjectsAn.late.toFloat()))
        }


        val set1 = BarDataSet(entries, getString(R.string.present).toLowerCase().capitalize())
        val set2 = BarDataSet(entries2, getString(R.string.absent).toLowerCase().capitalize())
        val set3 = BarDataSet(entries3, getString(R.string.late).toLowerCase().capitalize())


        set1.color = getColor(R.color.present)
        set2.color = getColor(R.color.absent)
        set3.color = getColor(R.color.late)
        set2.setDrawValues(false)
        set1.setDrawValues(false)
        set3.setDrawValues(false)
        // The dataset order here sets the bar order inside each group and the legend order.
        findViewById<BarChart>(R.id.chartBar).data = BarData(set1, set2, set3)


        val groupSpace = 0.2f
        val barSpace = 0.06f
        val barWidth = 0.2f


        // With no subjects this is zero, so the x range collapses to 0..0.
        val groupCount = charts.subjects.size

        val startYear = 0f
        // The bar width must be set before getGroupWidth, because the group width is computed from
        // it.
        findViewById<BarChart>(R.id.chartBar).barData.barWidth = barWidth
        // Group width is (barWidth + barSpace) times the three datasets plus groupSpace: (0.2 +
        // 0.06) × 3 + 0.2 = 0.98. For 5 subjects this gives endYear = 4.9.
        val endYear = startYear + findViewById<BarChart>(R.id.chartBar).barData.getGroupWidth(
            groupSpace,
            barSpace
        ) * groupCount
        findViewById<BarChart>(R.id.chartBar).xAxis.axisMinimum = startYear
        findViewById<BarChart>(R.id.chartBar).xAxis.axisMaximum = endYear
        // Moves each series' bars to their slot inside the groups starting at startYear, using the
        // same spacing as the axis range above.
        findViewById<BarChart>(R.id.chartBar).groupBars(startYear, groupSpace, barSpace)
        findViewById<BarChart>(R.id.chartBar).invalidate()
    }

    /**
     * Styles and fills the two-week line chart in one pass. Each series uses the index in twoWeeks
     * as x, so x labels are hidden as they carry no date. Lines are smoothed and drawn without
     * point markers or values.
     */
    private fun setupLineChart() {
        val l = findViewById<LineChart>(R.id.chartLine).legend
        l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        l.orientation = Legend.LegendOrientation.HORIZONTAL
        l.setDrawInside(false)
        l.yOffset = 10f
        l.xOffset = 10f
        l.yEntrySpace = 10f

        findViewById<LineChart>(R.id.chartLine).setExtraOffsets(0f, 0f, 0f, 10f)



        val entries = ArrayList<Entry>()
        val entries2 = ArrayList<Entry>()
        val entries3 = ArrayList<Entry>()
        // Index order is the order of twoWeeks in the reply; all three series share the same x for
        // each entry.
        charts.twoWeeks.forEachIndexed { index, twoweeks_an ->
            entries.add(Entry(index.toFloat(), twoweeks_an.present.toFloat()))
            entries2.add(Entry(index.toFloat(), twoweeks_an.absent.toFloat()))
            entries3.add(Entry(index.toFloat(), twoweeks_an.late.toFloat()))
        }

        val dataSetPresent =
            LineDataSet(entries, getString(R.string.present).toLowerCase().capitalize())
        dataSetPresent.setDrawCircles(false)
        dataSetPresent.setDrawValues(false)
        dataSetPresent.mode = LineDataSet.Mode.CUBIC_BEZIER
        dataSetPresent.color = getColor(R.color.present)
        dataSetPresent.lineWidth = 3f

        val dataSetAbsent =
            LineDataSet(entries2, getString(R.string.absent).toLowerCase().capitalize())
        dataSetAbsent.setDrawCircles(false)
        dataSetAbsent.setDrawValues(false)
        dataSetAbsent.mode = LineDataSet.Mode.CUBIC_BEZIER
        dataSetAbsent.color = getColor(R.color.absent)
        dataSetAbsent.lineWidth = 3f

        val dataSetLate =
            LineDataSet(entries3, getString(R.string.late).toLowerCase().capitalize())
        dataSetLate.setDrawCircles(false)
        dataSetLate.setDrawValues(false)
        dataSetLate.mode = LineDataSet.Mode.CUBIC_BEZIER
        dataSetLate.color = getColor(R.color.late)
        dataSetLate.lineWidth = 3f

        findViewById<LineChart>(R.id.chartLine).axisRight.isEnabled = false
        findViewById<LineChart>(R.id.chartLine).xAxis.setDrawLabels(false)
        // An empty text hides the description without disabling the component.
        findViewById<LineChart>(R.id.chartLine).description.text = ""
        findViewById<LineChart>(R.id.chartLine).setTouchEnabled(false)
        val sets = ArrayList<LineDataSet>()
        sets.add(dataSetPresent)
        sets.add(dataSetAbsent)
        sets.add(dataSetLate)

        // The cast works because LineDataSet implements ILineDataSet and generic types are erased
        // at runtime.
        val data = LineData(sets as List<ILineDataSet>?)
        findViewById<LineChart>(R.id.chartLine).data = data
        findViewById<LineChart>(R.id.chartLine).invalidate()

    }

    /**
     * Styles the overall pie (R.id.chartPie) like the today pie, then fills it with four global
     * counts: present, absent, late and other. Unlike the today pie it has no remainder slice and
     * draws its values on the slices in white.
     */
    private fun setPieData() {
        findViewById<PieChart>(R.id.chartPie).setUsePercentValues(false)
        findViewById<PieChart>(R.id.chartPie).description.isEnabled = false
        findViewById<PieChart>(R.id.chartPie).setExtraOffsets(5f, 10f, 5f, 5f)
        findViewById<PieChart>(R.id.chartPie).dragDecelerationFrictionCoef = 0.95f
        findViewById<PieChart>(R.id.chartPie).isDrawHoleEnabled = true
        findViewById<PieChart>(R.id.chartPie).setHoleColor(Color.WHITE)
        findViewById<PieChart>(R.id.chartPie).setTransparentCircleColor(Color.WHITE)
        findViewById<PieChart>(R.id.chartPie).setTransparentCircleAlpha(110)
        findViewById<PieChart>(R.id.chartPie).holeRadius = 45f
        findViewById<PieChart>(R.id.chartPie).transparentCircleRadius = 50f
        findViewById<PieChart>(R.id.chartPie).setDrawCenterText(true)
        findViewById<PieChart>(R.id.chartPie).rotationAngle = 0f
        // enable rotation of the chart by touch
        findViewById<PieChart>(R.id.chartPie).isRotationEnabled = true
        findViewById<PieChart>(R.id.chartPie).isHighlightPerTapEnabled = true
        findViewById<PieChart>(R.id.chartPie).setTouchEnabled(false)

        val l = findViewById<PieChart>(R.id.chartPie).legend
        l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        l.orientation = Legend.LegendOrientation.HORIZONTAL
        l.setDrawInside(false)
        l.xEntrySpace = 7f
        l.yEntrySpace = 0f
        l.yOffset = 0f

        // entry label styling
        findViewById<PieChart>(R.id.chartPie).setDrawEntryLabels(false)
        val entries = ArrayList<PieEntry>()
        // Four branches, matched by index to the four colors added below.
        for (i in 0 until 4) {
            when (i) {
                0 -> {
                    entries.add(
                        PieEntry(
                            charts.global.present.toFloat(),
                            getString(R.string.present).toLowerCase().capitalize(),
                            null
                        )
                    )

                }
                1 -> {
                    entries.add(
                        PieEntry(
                            charts.global.absent.toFloat(),
                            getString(R.string.absent).toLowerCase().capitalize(),
                            null
                        )
                    )


                }
                2 -> {
                    entries.add(
                        PieEntry(
                            charts.global.late.toFloat(),
                            getString(R.string.late).toLowerCase().capitalize(),
                            null
                        )
                    )

                }
                3 -> {
                    entries.add(
                        PieEntry(
                            charts.global.other.toFloat(),
                            getString(R.string.other_reason),
                            null
                        )
                    )

                }
            }
        }

        val dataSet = PieDataSet(entries, "")
        dataSet.setDrawIcons(false)
        dataSet.setDrawValues(true)
        dataSet.valueTextSize = 14f
        dataSet.valueTextColor = Color.WHITE
        // slice values are shown as whole numbers
        dataSet.valueFormatter = object : IValueFormatter {
            override fun getFormattedValue(
                value: Float,
                entry: Entry?,
                dataSetIndex: Int,
                viewPortHandler: ViewPortHandler?
            ): String {
                // Truncates toward zero, so 3.0 is shown as "3".
                return value.toInt().toString()
            }
        }
        dataSet.iconsOffset = MPPointF(0f, 40f)
        dataSet.selectionShift = 5f
        val colors = ArrayList<Int>()
        colors.add(getColor(R.color.present))
        colors.add(getColor(R.color.absent))
        colors.add(getColor(R.color.late))
        colors.add(getColor(R.color.other_reason))

        dataSet.colors = colors
        val data = PieData(dataSet)
        findViewById<PieChart>(R.id.chartPie).data = data

        // undo all highlights
        findViewById<PieChart>(R.id.chartPie).highlightValues(null)
        findViewById<PieChart>(R.id.chartPie).invalidate()
    }
}
