/*
 * A bottom sheet that lists children so the user can choose one whose alert zones to open. One
 * tappable text row is built per child when the view is created. Tapping a row starts
 * AlertZoneActivity with that child alone and then dismisses the sheet. Every dismissal, by row,
 * close icon or swipe, calls the hide listener.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.Serializable

/**
 * Bottom card of the alert-point button: one row per child; a row opens the alert zones of that
 * child (AlertZoneActivity). The hide listener runs whenever the card is dismissed.
 */
class CardViewPoints(private val activity: MapActivity, private val childsPoints: ArrayList<ChildSbt>) :
    BottomSheetDialogFragment() {

    /**
     * Optional callback; null means nothing runs on dismiss.
     */
    private var onHideListener: (() -> Unit)? = null

    fun setOnHideListener(listener: () -> Unit) {
        onHideListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.card_view_points, container, false)
        val linearChilds = view.findViewById<LinearLayout>(R.id.linearChildsPoints)

        view.findViewById<ImageView>(R.id.imgClose).setOnClickListener { dismiss() }
        // Until the children are loaded there is nothing to choose.
        view.findViewById<TextView>(R.id.lblEmptyPoints).visibility =
            if (childsPoints.isEmpty()) View.VISIBLE else View.GONE

        for (child in childsPoints) {
            // The root of item_spinner must be a TextView for this cast to succeed.
            val row = inflater.inflate(R.layout.item_spinner, linearChilds, false) as TextView
            row.text = child.name
            row.setOnClickListener {
                val intent = Intent(activity, AlertZoneActivity::class.java)
                // Wraps the single child in a list because AlertZoneActivity reads "childs" as a
                // serializable list.
                intent.putExtra("childs", arrayListOf(child) as Serializable)
                startActivity(intent)
                // Dismissing right after startActivity also triggers onDismiss, so the hide
                // listener runs on this path too.
                dismiss()
            }
            linearChilds.addView(row)
        }
        return view
    }

    /**
     * Runs the listener after the dialog's own dismiss handling.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onHideListener?.invoke()
    }
}
