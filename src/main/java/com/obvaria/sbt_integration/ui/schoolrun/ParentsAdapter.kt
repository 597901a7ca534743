/*
 * Adapter for the parents of one passenger in the contact dialog. Binding sets each parent's name
 * and a click handler. The handler asks the server for a chat room with that parent. A successful
 * response opens ChatSchoolRunActivity with the returned Room through the activity, using request
 * code 1.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.content.Intent
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.chat.model.Room
import com.obvaria.sbt_integration.ui.schoolrun.model.Parent
import com.obvaria.sbt_integration.ui.schoolrun.model.Passenger
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import es.alesagal.recycleradapter.RecyclerAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists the parents of one passenger in the contact dialog. Tapping a parent opens a private chat
 * with them, with request code 1 so the home reloads when the chat returns.
 */
class ParentsAdapter(
    private val passenger: Passenger,
    private val activity: MainSchoolRunActivity,
    list: ArrayList<Parent>,
    c: Class<MainSchoolRunActivity.ViewHolderImplContact>
) : RecyclerAdapter<MainSchoolRunActivity.ViewHolderImplContact>(list, R.layout.item_parent_contact, c) {
    /**
     * Rows are read from passenger.parents by position, so the list given to the constructor must
     * have the same size and order.
     */
    override fun onBindViewHolder(viewHolder: MainSchoolRunActivity.ViewHolderImplContact, position: Int) {
        viewHolder.lblName.text = passenger.parents[position].parentName
        viewHolder.view.setOnClickListener {
            // The parent id is read when the row is tapped, not when it is bound.
            buildApiClient(activity)?.postCreateChat(passenger.parents[position].idParent)?.enqueue(object : Callback<Room> {
                override fun onResponse(call: Call<Room>, response: Response<Room>) {
                    // Only a successful response opens the chat; an error status shows nothing.
                    if (response.isSuccessful) {
                        val intent = Intent(activity, ChatSchoolRunActivity::class.java)
                        intent.putExtra("room", response.body())
                        // The activity, not the adapter, starts the chat, so its onActivityResult
                        // sees request code 1 when the chat closes.
                        activity.startActivityForResult(intent, 1)
                    }
                }

                // Only a connection failure reaches here and shows the toast.
                override fun onFailure(call: Call<Room>, t: Throwable) {
                    showFailToast(activity, activity.getString(R.string.connect_error))
                }
            })
        }
    }
}
