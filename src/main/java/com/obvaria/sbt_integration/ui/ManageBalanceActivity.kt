/*
 * Reads an amount typed by the user and, when it parses as a number, opens PaymentActivity with
 * that price, euro currency and the code "balance". Otherwise it shows one of two error toasts.
 */
package com.obvaria.sbt_integration.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast

class ManageBalanceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_balance)
        clicks()
    }

    private fun clicks() {
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.btnAddBalance).setOnClickListener {
            val price = findViewById<EditText>(R.id.txtValue).text.toString().toDoubleOrNull()
            // The branches run in order: text that parses goes to payment, non-empty text that
            // fails to parse (such as "abc") gets the number message, and empty text gets the
            // empty message.
            if (findViewById<EditText>(R.id.txtValue).text.isNotEmpty() && price != null){
                val intent = Intent(this, PaymentActivity::class.java)
                // The text is used only when it parses as a Double, for example
                // "12.5" becomes 12.5.
                intent.putExtra("price", price)
                // Currency, symbol, code and idBuy are fixed, so only the price depends on the
                // input.
                intent.putExtra("currency", "eur")
                intent.putExtra("currencySymbol", "€")
                intent.putExtra("code", "balance")
                intent.putExtra("idBuy", 0)
                startActivity(intent)
            }else if (findViewById<EditText>(R.id.txtValue).text.isNotEmpty()){
                showFailToast(this, "The value must be a valid number")
            }else{
                showFailToast(this, "The value must not be empty")
            }

        }

    }
}
