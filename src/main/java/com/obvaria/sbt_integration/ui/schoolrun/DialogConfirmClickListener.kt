/*
 * Gathers every view, format and shared holder the confirm dialog uses, so one click can hand them
 * all to onDialogConfirm at once.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Dialog
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

// Hands the clicked view together with the dialog's views and state to ChatSchoolRunActivity.onDialogConfirm.
class DialogConfirmClickListener(
    @JvmField val cbDay0: CheckBox,
    @JvmField val cbDay1: CheckBox,
    @JvmField val cbDay2: CheckBox,
    @JvmField val cbDay3: CheckBox,
    @JvmField val cbDay4: CheckBox,
    @JvmField val cbDay5: CheckBox,
    @JvmField val cbDay6: CheckBox,
    @JvmField val timeLbl: TextView,
    @JvmField val activity: ChatSchoolRunActivity,
    @JvmField val dateFormat: SimpleDateFormat,
    @JvmField val prettyFormat: SimpleDateFormat,
    @JvmField val date: TextView,
    @JvmField val idStop: Ref.IntRef,
    @JvmField val hourClicked: Int,
    @JvmField val myCalendar: Ref.ObjectRef<*>,
    @JvmField val idChild: Ref.IntRef,
    @JvmField val dialog: Dialog
) : View.OnClickListener {

    /**
     * idStop, idChild and myCalendar are Ref holders, so the handler sees their values at click
     * time, including later writes by other code. hourClicked is a plain Int and stays fixed at
     * the value given when this listener was built.
     */
    override fun onClick(view: View) {
        ChatSchoolRunActivity.onDialogConfirm(
            cbDay0, cbDay1, cbDay2, cbDay3, cbDay4, cbDay5, cbDay6, timeLbl, activity,
            dateFormat, prettyFormat, date, idStop, hourClicked, myCalendar, idChild, dialog, view
        )
    }
}
