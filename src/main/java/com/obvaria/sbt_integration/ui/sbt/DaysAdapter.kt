/*
 * Shows each of a student's booked days as a row, converting the stored date text into the
 * activity's display format.
 */
package com.obvaria.sbt_integration.ui.sbt

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.StudentDays
import es.alesagal.recycleradapter.RecyclerAdapter

class DaysAdapter(private val activity: BookingServiceActivity, private val studentDays: StudentDays, list: ArrayList<String>, c: Class<out BookingServiceActivity.ViewHolderImplDays>) : RecyclerAdapter<BookingServiceActivity.ViewHolderImplDays>(list, R.layout.item_day_booking, c) {
    override fun onBindViewHolder(viewHolder: BookingServiceActivity.ViewHolderImplDays, position: Int) {
        // The date is parsed with simpleDB and then re-formatted with simplePretty.
        viewHolder.lblDate.text = activity.simplePretty.format(activity.simpleDB.parse(studentDays.days[position])!!)
    }
}
