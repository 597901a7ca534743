package com.obvaria.sbt_integration.ui.late

import android.view.View
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.Route
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * Lists the late routes for the selected child. The route whose id is the child's late route
 * (idRoute) shows the unassign button instead of the arrow; tapping any row opens the assign
 * dialog for that route.
 */
class DrawRoutesAdapter(
    private val activity: LateRouteActivity,
    private val idRoute: Int,
    private val routes: ArrayList<Route>,
    c: Class<LateRouteActivity.ViewHolderImpl>
) : RecyclerAdapter<LateRouteActivity.ViewHolderImpl>(routes, R.layout.item_late_route, c) {
    override fun onBindViewHolder(viewHolder: LateRouteActivity.ViewHolderImpl, position: Int) {
        val route = routes[position]
        viewHolder.lblTitle.text = route.name

        if (route.idRoute == idRoute) {
            viewHolder.btnCancel.visibility = View.VISIBLE
            viewHolder.imgRight.visibility = View.GONE
        } else {
            viewHolder.btnCancel.visibility = View.GONE
            viewHolder.imgRight.visibility = View.VISIBLE
        }

        viewHolder.clRoute.setOnClickListener {
            activity.showDialogAssign(route)
        }
        viewHolder.btnCancel.setOnClickListener {
            activity.showDialogDelete(route.idRoute)
        }
    }
}
