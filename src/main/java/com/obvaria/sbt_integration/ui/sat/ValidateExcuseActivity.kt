/*
 * Takes the Excuse from the intent and fills the read-only views, hiding any empty attachment
 * slot, then wires the clicks. Pictures open full-screen in ShowImageActivity with a rotate extra.
 * Files open in any app that handles ACTION_VIEW. Accept and reject post the status together with
 * the typed reason. Only a successful post sets RESULT_OK and closes the screen; any other answer
 * leaves it open with an error toast.
 */
package com.obvaria.sbt_integration.ui.sat

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import com.obvaria.sbt_integration.ui.sat.model.Excuse
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_validate_excuse.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The teacher's side of an excuse passed as "EXCUSE": shows what the parent sent and, while the
 * excuse is still "sent" (the teacher's pending type), accepts or rejects it with a reason.
 * RESULT_OK tells ExcuseFragment to reload its lists.
 */
class ValidateExcuseActivity : AppCompatActivity() {

    /**
     * Assigned from the extra before setupExcuse and clicks run, and both of them read it.
     */
    lateinit var excuse: Excuse

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_validate_excuse)

        // A missing extra, or one of another type, makes this cast throw and ends onCreate.
        excuse = intent.getSerializableExtra("EXCUSE") as Excuse

        setupExcuse()
        clicks()
    }

    private fun setupExcuse() {
        lblSubjectValidate.text = excuse.subject
        // Shows the name, then the first surname, separated by one space.
        lblNameValidate.text = String.format("%s %s", excuse.name, excuse.surname1)
        lblDateValidate.text = excuse.date
        lblMessageValidate.text = excuse.message

        // An empty string means that slot has no attachment, so its view is hidden. Stored
        // pictures are drawn rotated 90 degrees, as in SendExcuseActivity.
        if (excuse.image1 != "") {
            Picasso.get().load(excuse.image1).rotate(90F).into(imgPicValidate)
        } else {
            imgPicValidate.visibility = View.GONE
        }
        if (excuse.image2 != "") {
            Picasso.get().load(excuse.image2).rotate(90F).into(imgPicValidate1)
        } else {
            imgPicValidate1.visibility = View.GONE
        }
        // A file icon shows nothing of the file itself, so only its visibility depends on the
        // address.
        if (excuse.file1 == "") {
            imgFileValidate.visibility = View.GONE
        }
        if (excuse.file2 == "") {
            imgFileValidate1.visibility = View.GONE
        }

        // Only an excuse the parent has sent can be validated; any other type is read-only.
        if (excuse.type != "sent") {
            txtReasonValidate.visibility = View.GONE
            btnAcceptValidate.visibility = View.GONE
            btnRejectValidate.visibility = View.GONE
        }
    }

    private fun clicks() {
        btnCloseValidate.setOnClickListener {
            finish()
        }
        imgPicValidate.setOnClickListener {
            val intent = Intent(this, ShowImageActivity::class.java)
            intent.putExtra("image", excuse.image1)
            // The rotate extra goes with each picture, so the full-screen view receives the same
            // hint as the rotated thumbnail.
            intent.putExtra("rotate", 1)
            startActivity(intent)
        }
        imgPicValidate1.setOnClickListener {
            val intent = Intent(this, ShowImageActivity::class.java)
            intent.putExtra("image", excuse.image2)
            intent.putExtra("rotate", 1)
            startActivity(intent)
        }
        imgFileValidate.setOnClickListener {
            // A hidden icon takes no taps, so this only ever opens a non-empty address.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(excuse.file1)))
        }
        imgFileValidate1.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(excuse.file2)))
        }
        btnAcceptValidate.setOnClickListener {
            // Accepting needs no reason. Whatever text sits in the reason field is still sent with
            // it.
            validateExcuse("accepted")
        }
        btnRejectValidate.setOnClickListener {
            // A rejection must tell the parent why.
            if (txtReasonValidate.text.isNotEmpty()) {
                validateExcuse("rejected")
            } else {
                StyleableToast.Builder(this).text(getString(R.string.must_fill_reason)).textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        }
    }

    private fun validateExcuse(status: String) {
        // The status is "accepted" or "rejected", set by the two buttons. The client is forced
        // non-null, so a null client throws here.
        val call = buildApiClient(this)!!.postValidateExcuse(excuse.idExcuse, status, txtReasonValidate.text.toString())
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // A non-success status and a network failure show the same connection-error toast
                // and keep the screen open, so the teacher can try again.
                if (response.isSuccessful) {
                    StyleableToast.Builder(this@ValidateExcuseActivity).text(getString(R.string.excuse_validated)).textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.green)).show()
                    // RESULT_OK is set only after the server records the status, so the list is
                    // reloaded only for a real change.
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    StyleableToast.Builder(this@ValidateExcuseActivity).text(getString(R.string.connect_error)).textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink)).show()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                StyleableToast.Builder(this@ValidateExcuseActivity).text(getString(R.string.connect_error)).textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        })
    }
}
