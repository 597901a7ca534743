/*
 * Shows the bookings passed in under "orderRoutes", lets the user delete rows, and on confirm asks
 * the server whether the chosen routes still have seats. drawOrders builds a fresh adapter over
 * the shared ordersBooking list, and each row bind recomputes totalPrice and the currency fields
 * that the confirm handler later forwards to PaymentActivity. If the server returns route ids that
 * are full, they are stored in idRoutesNoCapacity and drawOrders repaints so those rows are
 * tinted. Closing or going back returns the possibly shortened list to the caller as the result.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast

import es.alesagal.recycleradapter.RecyclerAdapter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GoCheckoutActivity : AppCompatActivity() {

    /**
     * A new adapter is created on every drawOrders call, not reused.
     */
    private lateinit var adapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Reset to 0.0 in drawOrders and after a delete, then refilled only when a row binds, so it
     * stays 0.0 until some row has been bound.
     */
    var totalPrice = 0.0
    var ordersBooking = ArrayList<OrderBooking>()
    /**
     * This field and currencySymbol are overwritten by each bound row, so the values forwarded to
     * payment come from the last row bound.
     */
    var currency: String? = ""
    var currencySymbol: String? = ""
    /**
     * Ids of routes that the capacity check reported full; replaced on each non-empty response and
     * read during binding to tint rows.
     */
    var idRoutesNoCapacity = arrayListOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_go_checkout)

        // The caller must supply an ArrayList of OrderBooking under this key; this one list is
        // shared by the adapter, the delete handler, the request parameters and the result
        // intents.
        ordersBooking = intent.getSerializableExtra("orderRoutes") as ArrayList<OrderBooking>

        // Must run before drawOrders so the list has a layout manager when the first adapter is
        // attached.
        setupRecycler()
        drawOrders()

        // Sending the list back lets the caller keep any deletions made here.
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            val resultIntent = Intent()
            resultIntent.putExtra("orderRoutes", ordersBooking)
            setResult(RESULT_OK, resultIntent)
            finish()
        }
        // With no rows, onBindViewHolder never runs, so the total label is set here instead.
        if (ordersBooking.isEmpty()) {
            findViewById<TextView>(R.id.lblPriceTotal).text = "Total: 0.0"
        }

        findViewById<Button>(R.id.btnConfirm).setOnClickListener {

            if (ordersBooking.isNotEmpty()) {

                // Each booking is flattened into indexed form keys, e.g. the second booking's
                // route goes under "bookings[1][idRoute]".
                val params = HashMap<String, String>()
                ordersBooking.forEachIndexed { index, order ->
                    params["bookings[$index][idStudent]"] = order.idStudent.toString()
                    params["bookings[$index][period]"] = order.typeDate
                    params["bookings[$index][date]"] = order.date
                    params["bookings[$index][postcode]"] = order.postcode
                    params["bookings[$index][idRoute]"] = order.idRoute.toString()
                    params["bookings[$index][idStop]"] = order.idStop.toString()
                    params["bookings[$index][days]"] = order.weekDays
                }

                // Because of the safe call, no request is sent and no message is shown if
                // buildApiClient returns null.
                this.buildApiClient()?.postCheckCapacityPayment(params)
                    ?.enqueue(object : Callback<ArrayList<Int>> {
                        override fun onResponse(
                            call: Call<ArrayList<Int>>,
                            response: Response<ArrayList<Int>>
                        ) {
                            // A response without a success status shows nothing; only onFailure
                            // reports a connection error.
                            if (response.isSuccessful) {
                                // An empty list means no chosen route is full, so the flow moves
                                // on to payment with the total computed during binding.
                                if (response.body()?.isEmpty()!!) {
                                    val paymentIntent = Intent(
                                        this@GoCheckoutActivity,
                                        PaymentActivity::class.java
                                    )
                                    paymentIntent.putExtra("price", totalPrice)
                                    paymentIntent.putExtra("currency", currency)
                                    paymentIntent.putExtra("currencySymbol", currencySymbol)
                                    paymentIntent.putExtra("code", "free")
                                    paymentIntent.putExtra("idBuy", 1)
                                    paymentIntent.putExtra("orderBookings", ordersBooking)
                                    startActivity(paymentIntent)
                                } else {
                                    // A non-empty body lists full route ids; clearing first keeps
                                    // the highlight limited to the latest answer.
                                    idRoutesNoCapacity.clear()
                                    idRoutesNoCapacity.addAll(response.body()!!)
                                    this@GoCheckoutActivity.showFailToast("There are no seats available for any chosen route")
                                    // Rebuilding the adapter rebinds every row, which applies the
                                    // highlight to the full routes.
                                    drawOrders()
                                }
                            }
                        }

                        override fun onFailure(call: Call<ArrayList<Int>>, t: Throwable) {
                            this@GoCheckoutActivity.showFailToast(getString(R.string.connect_error))
                        }

                    })
            } else {
                // Confirming with no bookings only shows a message and sends nothing.
                showFailToast(getString(R.string.you_must_select_route))
            }
        }


    }

    /**
     * Rebuilds the adapter over ordersBooking. All totals, currency fields and highlights are then
     * derived inside row binding, not here.
     */
    fun drawOrders() {
        totalPrice = 0.0
        adapter =
            object : RecyclerAdapter<ViewHolderImpl>(
                ordersBooking,
                R.layout.item_order_checkout,
                ViewHolderImpl::class.java
            ) {
                // Besides filling the row, each bind updates the activity-wide currency fields,
                // totalPrice and the total label, and wires the delete button.
                override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                    viewHolder.lblChild.text = ordersBooking[position].child
                    viewHolder.lblData.text =
                        if (ordersBooking[position].typeDate == "date") {
                            ordersBooking[position].date
                            String.format(
                                getString(R.string.route_in_stop_per),
                                ordersBooking[position].route,
                                ordersBooking[position].stop
                            )
                        } else {
                            String.format(
                                getString(R.string.route_in_stop_per),
                                ordersBooking[position].route,
                                ordersBooking[position].stop
                            )
                        }
                    currency = ordersBooking[position].currency
                    currencySymbol = ordersBooking[position].currencySymbol
                    // The pound sign goes before the amount with no space ("£12.50"); any other
                    // symbol follows after a space ("12.50 €").
                    viewHolder.lblPrice.text =
                        if (ordersBooking[position].currencySymbol == "£") {
                            String.format(
                                "%s%.2f",
                                "£",
                                ordersBooking[position].price
                            )
                        } else {
                            String.format(
                                "%.2f %s",
                                ordersBooking[position].price,
                                ordersBooking[position].currencySymbol
                            )
                        }
                    // Summed over the whole list on every bind, e.g. prices 4.5 and 3.0 give 7.50;
                    // the symbol shown with the total comes from the row being bound.
                    totalPrice = ordersBooking.sumOf { it.price }
                    findViewById<TextView>(R.id.lblPriceTotal).text =
                        if (ordersBooking[position].currencySymbol == "£") {
                            String.format(
                                "%s %s%.2f",
                                getString(R.string.total),
                                "£",
                                totalPrice
                            )
                        } else {
                            String.format(
                                "%s %.2f %s",
                                getString(R.string.total),
                                totalPrice,
                                ordersBooking[position].currencySymbol
                            )
                        }
                    // Deleting edits the shared list, so both the result intent and the next
                    // capacity request leave the booking out. notifyDataSetChanged rebinds the
                    // remaining rows, which recomputes the total.
                    viewHolder.imgDelete.setOnClickListener {
                        ordersBooking.removeAt(position)
                        totalPrice = 0.0
                        // An empty list triggers no bind, so the label would otherwise keep the
                        // last total.
                        if (ordersBooking.isEmpty()) {
                            findViewById<TextView>(R.id.lblPriceTotal).text = "Total: 0.0"
                        }
                        this.notifyDataSetChanged()
                    }
                    // Highlight bookings whose route has no seats left
                    if (idRoutesNoCapacity.contains(ordersBooking[position].idRoute)) {
                        // Rows are recycled, so the else branch must reset the background to
                        // white.
                        viewHolder.itemNote.setBackgroundColor(Color.parseColor("#F4C7AF"))
                    } else {
                        viewHolder.itemNote.setBackgroundColor(getColor(R.color.white))
                    }
                }

            }
        // Swapping in a new adapter makes the RecyclerView rebind all rows.
        findViewById<RecyclerView>(R.id.recyOrder).adapter = adapter


    }


    /**
     * Sets up a vertical list with dividers. It adds a decoration on each call, so calling it
     * again would stack dividers.
     */
    private fun setupRecycler() {
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyOrder).layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(this, layoutManager.orientation)
        findViewById<RecyclerView>(R.id.recyOrder).addItemDecoration(dividerItemDecoration)

    }

    /**
     * Returns the list like the close button does, so a back press also keeps deletions.
     */
    override fun onBackPressed() {
        val resultIntent = Intent()
        resultIntent.putExtra("orderRoutes", ordersBooking)
        setResult(RESULT_OK, resultIntent)
        finish()

    }

    /**
     * The field names do not match the layout ids they look up; the comments in onBindViewHolder
     * show what each view displays.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblChild: TextView = view.findViewById(R.id.lblNoteTittle)
        val lblData: TextView = view.findViewById(R.id.lblNoteTeacher)
        val imgDelete: ImageView = view.findViewById(R.id.imgDelete)
        val lblPrice: TextView = view.findViewById(R.id.lblNoteDate)
        val itemNote: ConstraintLayout = view.findViewById(R.id.itemNote)
    }
}
