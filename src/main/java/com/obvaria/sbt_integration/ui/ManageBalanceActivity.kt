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
            if (findViewById<EditText>(R.id.txtValue).text.isNotEmpty()){
                val intent = Intent(this, PaymentActivity::class.java)
                // Only emptiness is checked before the text is converted to a Double, for example
                // "12.5" becomes 12.5.
                intent.putExtra("price", findViewById<EditText>(R.id.txtValue).text.toString().toDouble())
                intent.putExtra("currency", "eur")
                intent.putExtra("currencySymbol", "€")
                // code "balance" with idBuy 0 tells PaymentActivity this is a balance top-up in
                // euros.
                intent.putExtra("code", "balance")
                intent.putExtra("idBuy", 0)
                startActivity(intent)
            }else{
                showFailToast(this, "The value must not be empty")
            }

        }

    }
}
