package com.obvaria.sbt_integration.ui.health

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

/**
 * Keeps the chosen severity in severitySelected as the server's id: 1 low, 2 medium, 3 high.
 */
class SeveritySpinnerListener(private val severitySelected: Ref.IntRef) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        severitySelected.element = pos + 1
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
