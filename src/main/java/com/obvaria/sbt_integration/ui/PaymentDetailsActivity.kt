/*
 * Shows one Payment passed in the launching intent: its description, a price formatted by currency
 * symbol, a close icon that finishes the screen, and a request button that forwards the payment's
 * price, currency, symbol and id to PaymentActivity with the code "manualPay".
 */
package com.obvaria.sbt_integration.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Payment

class PaymentDetailsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_details)
        // The intent must carry a Payment under "payment"; the non-null cast throws if the extra
        // is absent.
        val paymentSelect = intent.getSerializableExtra("payment") as Payment

        findViewById<TextView>(R.id.txtReasonChangeRouteSbt).setText(paymentSelect.description)

        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }

        var totalPrice = ""
        // Symbol placement depends on the currency: a price of 12.5 becomes "12.50 $", "£12.50" or
        // "12.50 €", and any other symbol, say "CHF", trails as "12.50 CHF"; the default locale
        // picks the decimal separator.
        when(paymentSelect.currencySymbol) {
            "$"->{
                totalPrice = String.format("%.2f $", paymentSelect.price)
            }
            "£"->{
                totalPrice = String.format("£%.2f", paymentSelect.price)
            }
            "€"->{
                totalPrice = String.format("%.2f €", paymentSelect.price)
            }
            else->{
                totalPrice = String.format("%.2f %s", paymentSelect.price, paymentSelect.currencySymbol)
            }
        }
        findViewById<TextView>(R.id.lblTotalPrice).setText(totalPrice)

        findViewById<ConstraintLayout>(R.id.btnRequest).setOnClickListener {
            val intent = Intent(this, PaymentActivity::class.java)
            intent.putExtra("price", paymentSelect.price)
            intent.putExtra("currency", paymentSelect.currency)
            intent.putExtra("currencySymbol", paymentSelect.currencySymbol)
            intent.putExtra("code", "manualPay")
            intent.putExtra("idBuy", paymentSelect.idPayment)
            startActivity(intent)
        }

    }
}
