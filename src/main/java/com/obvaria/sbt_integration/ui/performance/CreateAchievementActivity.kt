/*
 * Screen for creating an achievement from a title, details and a picture chosen from a list of
 * images passed in by the caller. Tapping the photo builds a dialog with a three-column grid of
 * those images and blurs the main layout behind it. Choosing an image reports back through
 * onAchievementClick, which records its id, shows the picture and closes the dialog and blur.
 * Saving checks the image, the title and the details in that order, then posts them to the API. A
 * successful post returns RESULT_OK to the caller and closes the screen.
 */
package com.obvaria.sbt_integration.ui.performance

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.adapter.AchievementImageAdapter
import com.obvaria.sbt_integration.ui.performance.model.Image
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso
import jp.wasabeef.blurry.Blurry
import kotlinx.android.synthetic.main.activity_create_achievement.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateAchievementActivity : AppCompatActivity(), AchievementImageAdapter.ClickListener {
    /**
     * Assigned only when the photo is tapped; onAchievementClick dismisses it, so a selection must
     * come from a dialog opened here.
     */
    lateinit var  dialogConfirm: Dialog
    var images = arrayListOf<Image>()
    /**
     * The id sent with the save request; it keeps its default of 0 until an image is chosen.
     */
    var idImage = 0
    /**
     * Guards the save, because idImage alone cannot show whether a choice was made.
     */
    var selectedImage = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_achievement)
        // The caller must put an ArrayList of Image under the "images" key.
        images = intent.getSerializableExtra("images") as ArrayList<Image>
        clicks()
    }

    private fun clicks(){
        imgClose.setOnClickListener {
            finish()
        }
        imgPhoto.setOnClickListener {
            // A new dialog is built on every tap, and it replaces the previous reference.
            dialogConfirm = Dialog(this )
            dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogConfirm.setContentView(R.layout.dialog_achievement_logos)
            val recyclerView: RecyclerView = dialogConfirm.findViewById(R.id.recyAch)
            val imgClose = dialogConfirm.findViewById<ImageView>(R.id.imgClose)
            val lblAssign = dialogConfirm.findViewById<TextView>(R.id.lblAssign)

            lblAssign.visibility = View.GONE

            // Three columns, scrolling vertically.
            recyclerView.layoutManager = GridLayoutManager(this, 3, LinearLayoutManager.VERTICAL, false)

            val adapter = AchievementImageAdapter(images, this)
            // Grid taps come back to this activity through onAchievementClick.
            adapter.setClickListener(this)
            recyclerView.adapter = adapter

            imgClose.setOnClickListener {
                dialogConfirm.dismiss()
                // Removes the blur that openDialog added; each way of closing the dialog does the
                // same.
                Blurry.delete(clPerformance)
            }
            dialogConfirm.show()
            // The dialog spans the full width, its height fits its content and its window
            // background is transparent.
            dialogConfirm.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            dialogConfirm.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialogConfirm.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
            // Back presses and outside touches cancel the dialog, so the blur is cleared here too.
            dialogConfirm.setOnCancelListener {
                Blurry.delete(clPerformance)
            }
            // The blur is applied after the dialog is shown.
            openDialog()
        }
        btnSave.setOnClickListener {
            // The first check that fails shows its own toast, and no request is sent.
            if (selectedImage) {
                if (txtTitle.text.isNotEmpty()){
                    if (txtDetails.text.isNotEmpty()){
                        val api = buildApiClient(this)!!
                        // The request is asynchronous, and Retrofit delivers its callbacks on the
                        // Android main thread.
                        api.postCreateAchievement(
                            txtTitle.text.toString(),
                            txtDetails.text.toString(),
                            idImage
                        ).enqueue(object : Callback<ResponseBody> {
                            override fun onResponse(
                                call: Call<ResponseBody>?,
                                response: Response<ResponseBody>
                            ) {
                                // Only a successful response closes the screen, with RESULT_OK.
                                // Other responses and failures leave it open and show a message.
                                if (response.isSuccessful){
                                    // Tells the launching screen that an achievement was created.
                                    setResult(RESULT_OK)
                                    finish()
                                } else {
                                    showSaveError()
                                }
                            }
                            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                                showSaveError()
                            }
                        })
                    }else{
                        StyleableToast
                            .Builder(this)
                            .text(getString(R.string.details_not_empty))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .show()
                    }
                }else{
                    StyleableToast
                        .Builder(this)
                        .text(getString(R.string.title_empty))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
                }
            }else{
                StyleableToast
                    .Builder(this)
                    .text(getString(R.string.must_select_image))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        }
    }

    /**
     * Shared by unsuccessful responses and network failures, in the same pink toast style as the
     * validation messages.
     */
    private fun showSaveError() {
        StyleableToast
            .Builder(this)
            .text("The achievement could not be saved")
            .textColor(Color.WHITE)
            .backgroundColor(resources.getColor(R.color.Pink))
            .show()
    }

    /**
     * Tints the main layout black with a blur of radius 25, sampled at half size and animated over
     * 100 ms. It stays in place until Blurry.delete is called.
     */
    private fun openDialog() {
        Blurry.with(this)
            .radius(25)
            .sampling(2)
            .color(resources.getColor(R.color.black))
            .animate(100)
            .onto(clPerformance)
    }

    /**
     * The image now counts as chosen, its picture replaces the add icon, and the dialog and blur
     * close.
     */
    override fun onAchievementClick(v: View, position: Int, achievement: Image) {
        selectedImage = true
        Picasso.get().load(achievement.image).into(imgPhoto)
        imgAdd.visibility = View.GONE
        // Choosing an image whose idImage is 7 means 7 is sent as the image id when saving.
        idImage = achievement.idImage
        dialogConfirm.dismiss()
        Blurry.delete(clPerformance)
    }
}
