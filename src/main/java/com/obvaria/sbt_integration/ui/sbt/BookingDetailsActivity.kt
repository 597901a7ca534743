/*
 * Shows one booking passed in the extra "booking" and lets an unpaid, active booking be paid.
 * showBooking fills every label from the Booking fields and decides from paid and active whether
 * the pay button appears. payBooking sends the booking id and locks the button while the request
 * runs. On success it sets RESULT_OK and closes, so the caller knows to refresh.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows the booking sent in the extra "booking" and lets an unpaid one be paid. Started for a
 * result from the notifications: RESULT_OK means the booking changed and the notifications must be
 * loaded again.
 */
class BookingDetailsActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any other method reads it.
     */
    lateinit var booking: Booking

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_details)

        // The extra must be a Booking; if it is missing or of another type, this cast throws and
        // the screen cannot open.
        booking = intent.getSerializableExtra("booking") as Booking

        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnPay).setOnClickListener {
            payBooking()
        }

        showBooking()
    }

    private fun showBooking() {
        // Fields are shown as stored, with no formatting of their own; the amounts and dates are
        // formatted by the string resources.
        findViewById<TextView>(R.id.lblTitle).text = booking.school
        findViewById<TextView>(R.id.lblDescription).text = booking.description
        findViewById<TextView>(R.id.lblPassengers).text =
            String.format(getString(R.string.passengers_number), booking.numPassenger)
        findViewById<TextView>(R.id.lblDateInbound).text =
            String.format(getString(R.string.date_inbound), booking.dateInbound)
        findViewById<TextView>(R.id.lblDateOutbound).text =
            String.format(getString(R.string.date_outbound), booking.dateOutbound)
        findViewById<TextView>(R.id.lblObservation).text = booking.observation
        // Each amount resource takes the value first and the currency symbol second.
        findViewById<TextView>(R.id.lblSubTotal).text =
            String.format(getString(R.string.subtotal_value), booking.subTotal, booking.currencySymbol)
        findViewById<TextView>(R.id.lblTax).text =
            String.format(getString(R.string.tax_value), booking.tax, booking.currencySymbol)
        findViewById<TextView>(R.id.lblTotal).text =
            String.format(getString(R.string.total_value), booking.total, booking.currencySymbol)

        // Only an active booking that is not paid yet can be paid.
        findViewById<TextView>(R.id.lblStatus).text = when {
            // Paid is tested first, so a paid booking shows as paid even if it is also inactive.
            booking.paid == 1 -> getString(R.string.booking_paid)
            booking.active == 0 -> getString(R.string.booking_not_active)
            else -> getString(R.string.booking_pending_payment)
        }
        // For example, paid=0 and active=1 shows the button; paid=0 and active=0 hides it and
        // shows the not-active status.
        findViewById<Button>(R.id.btnPay).visibility =
            if (booking.paid == 0 && booking.active == 1) View.VISIBLE else View.GONE
    }

    private fun payBooking() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // Disabling the button stops a second payment request while the first is pending.
        findViewById<Button>(R.id.btnPay).isEnabled = false

        buildApiClient(this)?.postPayBooking(booking.idBooking)?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<Button>(R.id.btnPay).isEnabled = true
                if (response.isSuccessful) {
                    // This only updates the local copy; the caller gets fresh data because of
                    // RESULT_OK.
                    booking.paid = 1
                    showSuccessToast(this@BookingDetailsActivity, getString(R.string.booking_paid_success))
                    // The result must be set before finish so that it reaches the caller.
                    setResult(RESULT_OK)
                    finish()
                } else {
                    showFailToast(this@BookingDetailsActivity, getString(R.string.booking_pay_error))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<Button>(R.id.btnPay).isEnabled = true
                showFailToast(this@BookingDetailsActivity, getString(R.string.connect_error))
            }
        })
    }
}
