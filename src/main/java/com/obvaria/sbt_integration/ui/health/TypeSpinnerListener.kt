package com.obvaria.sbt_integration.ui.health

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

/**
 * Keeps the chosen health note type in typeSelected as the server's id, which starts at 1.
 */
class TypeSpinnerListener(private val typeSelected: Ref.IntRef) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        typeSelected.element = pos + 1
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
