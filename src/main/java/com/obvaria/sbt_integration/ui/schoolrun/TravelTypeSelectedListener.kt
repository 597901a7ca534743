package com.obvaria.sbt_integration.ui.schoolrun

import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Travel type spinner of the request dialog: position 0 is inbound and shows the stop picker,
 * any other position is outbound and hides it. The shared holder is what the confirm click reads.
 */
internal class TravelTypeSelectedListener(
    private val typeTravel: Ref.ObjectRef<String>,
    private val lblTitleStop: TextView,
    private val cbxStop: Spinner,
    private val imgSpnStop: ImageView
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        if (pos == 0) {
            typeTravel.element = "inbound"
            lblTitleStop.visibility = View.VISIBLE
            cbxStop.visibility = View.VISIBLE
            imgSpnStop.visibility = View.VISIBLE
        } else {
            typeTravel.element = "outbound"
            lblTitleStop.visibility = View.GONE
            cbxStop.visibility = View.GONE
            imgSpnStop.visibility = View.GONE
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
