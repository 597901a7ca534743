/*
 * Stores the stop spinner's chosen position in a shared IntRef, which RouteSpinnerListener resets
 * to 0 when the route changes.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class StopSpinnerListener constructor(private val indexStopSelected: Ref.IntRef): AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        indexStopSelected.element = position
    }

    /**
     * Nothing being selected keeps the last stored index.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
