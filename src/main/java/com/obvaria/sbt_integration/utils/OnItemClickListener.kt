/*
 * Reports a click on an item by its position and view.
 */
package com.obvaria.sbt_integration.utils

import android.view.View

interface OnItemClickListener {
    fun onItemClicked(position: Int, view: View)
}
