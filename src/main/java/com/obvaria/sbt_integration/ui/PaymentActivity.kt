/*
 * Lets the user pick one of their saved cards, pay the amount given in the intent extras, and then
 * book what was paid for. onCreate reads the extras and asks for the cards. Successful
 * registerCard and deleteCard calls reload the list through getCards, and drawCards wires each row
 * to confirmPay and confirmDelete. A confirmed payment runs pay, whose success starts book. Only a
 * successful booking, or having nothing to book, ends the screen with RESULT_OK. The paying flag
 * makes confirmPay ignore taps while a payment is on its way.
 */
package com.obvaria.sbt_integration.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Card
import com.obvaria.sbt_integration.model.CardAux
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.model.ResponseBooking
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast

import es.alesagal.recycleradapter.RecyclerAdapter

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Pays an amount with one of the user's saved cards. Extras: price (Double), currency,
 * currencySymbol, code ("buyApp", "balance", "manualPay" or "free") and idBuy (Int); the booking
 * screens add orderBookings (the bookings being paid, listed under the total) and newCredit (the
 * credit left after paying, -1.0 when no credit is used), or paramsBooking (the booking form's
 * fields). The screen lists the saved cards, adds and deletes cards, and pays with the chosen one;
 * a payment the server accepts books what was paid for and ends the screen with RESULT_OK.
 */
class PaymentActivity : AppCompatActivity() {

    /**
     * Amount to pay, from the price extra; 0.0 when the extra is missing.
     */
    private var price = 0.0
    private var currency = ""
    private var currencySymbol = ""
    /**
     * Purchase kind sent with the payment, e.g. "buyApp" or "balance"; empty when the extra is
     * missing.
     */
    private var code = ""
    private var idBuy = 0
    /**
     * -1.0 means no credit is used; any other value makes pay use postPayCredit and send it as the
     * credit left.
     */
    private var newCredit = -1.0
    /**
     * Replaced, not edited, on each successful getCards reply; drawCards and its row clicks read
     * it.
     */
    private var cards = arrayListOf<Card>()
    private var orderBookings: List<OrderBooking>? = null
    /**
     * True from the moment a payment request is sent until its reply or failure arrives.
     */
    private var paying = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        price = intent.getDoubleExtra("price", 0.0)
        currency = intent.getStringExtra("currency") ?: ""
        currencySymbol = intent.getStringExtra("currencySymbol") ?: ""
        code = intent.getStringExtra("code") ?: ""
        idBuy = intent.getIntExtra("idBuy", 0)
        newCredit = intent.getDoubleExtra("newCredit", -1.0)

        findViewById<TextView>(R.id.lblTotalPrice).text = formatPrice(price)

        // Elements that are not OrderBooking are dropped. A missing or non-list extra gives null,
        // and the orders label then stays hidden.
        orderBookings = (intent.getSerializableExtra("orderBookings") as? List<*>)?.filterIsInstance<OrderBooking>()
        orderBookings?.takeIf { it.isNotEmpty() }?.let { orders ->
            val lblOrders = findViewById<TextView>(R.id.lblOrders)
            // One line per booking: child, route and stop joined by dashes, with the date in
            // brackets.
            lblOrders.text = orders.joinToString("\n") { "${it.child} - ${it.route} - ${it.stop} (${it.date})" }
            lblOrders.visibility = View.VISIBLE
        }

        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnAddCard).setOnClickListener { showDialogAddCard() }

        getCards()
    }

    /**
     * The pound sign goes before the number and any other symbol after it. For example, 12.5 gives
     * "£12.50" with "£" and "12.50 €" with "€". String.format uses the default locale, so the
     * decimal mark may be a comma.
     */
    private fun formatPrice(value: Double): String {
        return when (currencySymbol) {
            "£" -> String.format("£%.2f", value)
            else -> String.format("%.2f %s", value, currencySymbol)
        }
    }

    /**
     * Only the add-card button is disabled; the card rows stay clickable.
     */
    private fun showProgress(show: Boolean) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btnAddCard).isEnabled = !show
    }

    private fun getCards() {
        showProgress(true)
        buildApiClient(this)?.getCards()?.enqueue(object : Callback<List<Card>> {
            override fun onResponse(call: Call<List<Card>>, response: Response<List<Card>>) {
                showProgress(false)
                // A null body counts as no cards; a rejected reply keeps the old list and shows no
                // message.
                if (response.isSuccessful) {
                    cards = ArrayList(response.body() ?: listOf())
                    drawCards()
                }
            }

            override fun onFailure(call: Call<List<Card>>, t: Throwable) {
                showProgress(false)
                showFailToast(this@PaymentActivity, getString(R.string.connect_error))
            }
        })
    }

    private fun drawCards() {
        findViewById<TextView>(R.id.lblEmptyCards).visibility = if (cards.isEmpty()) View.VISIBLE else View.GONE
        // A new adapter is set on every draw, so the rows always match the current cards.
        findViewById<RecyclerView>(R.id.recyCards).adapter = object : RecyclerAdapter<ViewHolderImpl>(
                cards,
                R.layout.item_card,
                ViewHolderImpl::class.java
        ) {
            override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                val card = cards[position]
                // The year is cut to two digits: brand "Visa", last4 "4242", month 3 and year 2027
                // show "Visa •••• 4242  03/27".
                viewHolder.lblCard.text = String.format("%s •••• %s  %02d/%02d", card.brand, card.last4, card.exp_month, card.exp_year % 100)
                viewHolder.lblPayCard.setOnClickListener { confirmPay(card) }
                viewHolder.imgDeleteCard.setOnClickListener { confirmDelete(card) }
            }
        }
    }

    private fun showDialogAddCard() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_add_card, null)
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.add_card))
                .setView(view)
                .setPositiveButton(getString(R.string.save)) { _, _ ->
                    val number = view.findViewById<EditText>(R.id.txtCardNumber).text.toString()
                    // An empty number sends nothing and only shows the all_fields toast; no other
                    // check is made.
                    if (number.isNotEmpty()) {
                        registerCard(number)
                    } else {
                        showFailToast(this, getString(R.string.all_fields))
                    }
                }
                .setNegativeButton(getString(R.string.cancel), null)
                .show()
    }

    // No card SDK is used: the typed card number is sent as the card token.
    private fun registerCard(cardToken: String) {
        showProgress(true)
        buildApiClient(this)?.postRegisterCard(cardToken)?.enqueue(object : Callback<CardAux> {
            override fun onResponse(call: Call<CardAux>, response: Response<CardAux>) {
                showProgress(false)
                if (response.isSuccessful) {
                    showSuccessToast(this@PaymentActivity, getString(R.string.card_added))
                    // Success reloads the list from the server rather than adding the card
                    // locally.
                    getCards()
                } else {
                    showFailToast(this@PaymentActivity, getString(R.string.card_not_added))
                }
            }

            override fun onFailure(call: Call<CardAux>, t: Throwable) {
                showProgress(false)
                showFailToast(this@PaymentActivity, getString(R.string.connect_error))
            }
        })
    }

    private fun confirmDelete(card: Card) {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_card))
                .setPositiveButton(getString(R.string.delete)) { _, _ -> deleteCard(card) }
                .setNegativeButton(getString(R.string.cancel), null)
                .show()
    }

    private fun deleteCard(card: Card) {
        showProgress(true)
        buildApiClient(this)?.postDeleteCard(card.id)?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                showProgress(false)
                if (response.isSuccessful) {
                    showSuccessToast(this@PaymentActivity, getString(R.string.card_deleted))
                    // The list is reloaded from the server, so the deleted card drops out only
                    // once the server no longer returns it.
                    getCards()
                } else {
                    showFailToast(this@PaymentActivity, getString(R.string.connect_error))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showProgress(false)
                showFailToast(this@PaymentActivity, getString(R.string.connect_error))
            }
        })
    }

    private fun confirmPay(card: Card) {
        // One payment at a time: taps while a payment is on its way are ignored.
        if (paying) return
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.pay_with_card, formatPrice(price), card.last4))
                .setPositiveButton(getString(R.string.pay)) { _, _ -> pay(card) }
                .setNegativeButton(getString(R.string.cancel), null)
                .show()
    }

    private fun pay(card: Card) {
        // With no API client nothing is sent, and paying stays false.
        val api = buildApiClient(this) ?: return
        // With credit in use the server is also told the credit that is left.
        val call = if (newCredit != -1.0) {
            api.postPayCredit(card.id, price, currency, code, idBuy, newCredit)
        } else {
            api.postPay(card.id, price, currency, code, idBuy)
        }
        // paying is set only after the call is built, so it is not left true when no request goes
        // out.
        paying = true
        showProgress(true)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                paying = false
                showProgress(false)
                // Booking starts only after the payment is accepted; a rejected payment keeps the
                // screen open so another card can be tried.
                if (response.isSuccessful) {
                    showSuccessToast(this@PaymentActivity, getString(R.string.payment_done))
                    book()
                } else {
                    showFailToast(this@PaymentActivity, getString(R.string.payment_failed))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                paying = false
                showProgress(false)
                showFailToast(this@PaymentActivity, getString(R.string.connect_error))
            }
        })
    }

    /** Books what was paid for: the booking form's fields as they are, else the listed orders. */
    private fun book() {
        val params = HashMap<String, String>()
        (intent.getSerializableExtra("paramsBooking") as? Map<*, *>)?.forEach { (key, value) -> params[key.toString()] = value.toString() }
        // The booking form's fields take precedence: orderBookings is used only when paramsBooking
        // is missing or empty. Each order adds seven fields under its index, e.g. the first
        // order's student goes in bookings[0][idStudent].
        if (params.isEmpty()) {
            orderBookings?.forEachIndexed { i, item ->
                params["bookings[" + i + "][idStudent]"] = item.idStudent.toString()
                params["bookings[" + i + "][period]"] = item.typeDate
                params["bookings[" + i + "][date]"] = item.date
                params["bookings[" + i + "][postcode]"] = item.postcode
                params["bookings[" + i + "][idRoute]"] = item.idRoute.toString()
                params["bookings[" + i + "][idStop]"] = item.idStop.toString()
                params["bookings[" + i + "][days]"] = item.weekDays
            }
        }
        // With neither source there is nothing to book, so the screen ends at once with RESULT_OK.
        if (params.isEmpty()) {
            setResult(Activity.RESULT_OK)
            finish()
            return
        }
        showProgress(true)
        buildApiClient(this)?.postInsertBookingParent(params)?.enqueue(object : Callback<ResponseBooking> {
            override fun onResponse(call: Call<ResponseBooking>, response: Response<ResponseBooking>) {
                showProgress(false)
                if (response.isSuccessful) {
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    // A rejected booking shows a toast, sets no result and keeps the screen open.
                    showFailToast(this@PaymentActivity, getString(R.string.booking_not_made))
                }
            }

            override fun onFailure(call: Call<ResponseBooking>, t: Throwable) {
                showProgress(false)
                showFailToast(this@PaymentActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * The !! make the holder throw at creation if item_card lacks any of the three ids.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblCard = view.findViewById<TextView>(R.id.lblCard)!!
        val lblPayCard = view.findViewById<TextView>(R.id.lblPayCard)!!
        val imgDeleteCard = view.findViewById<ImageView>(R.id.imgDeleteCard)!!
    }
}
