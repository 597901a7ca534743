/*
 * Composes a new absence excuse for a student, or shows an existing excuse that can be completed
 * and sent only while its type is "pending". getIntentData reads a boolean extra to pick the mode:
 * advance mode has the user pick a date, loads that date's subjects from the API into subjectsAll
 * and lets them be checked through the adapter callback, while the other mode reads an Excuse from
 * the extras. Tapping an attachment slot sets whoSelect, asks for storage permission, then opens a
 * gallery, camera or PDF picker. onActivityResult stores the result and sets one of the image1,
 * image2, file1 or file2 flags. On send, only the flagged attachments become multipart parts, and
 * they are posted with the message.
 */
package com.obvaria.sbt_integration.ui.sat

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import com.obvaria.sbt_integration.ui.sat.adapter.SubjectExcuseAdapter
import com.obvaria.sbt_integration.ui.sat.model.Excuse
import com.obvaria.sbt_integration.ui.sat.model.SubjectExcuse
import com.obvaria.sbt_integration.ui.sat.viewmodel.AttendanceViewModel
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.copyInputStreamToFile
import com.obvaria.sbt_integration.utils.savebitmap
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_send_excuse.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registered as the adapter's listener, so subject taps in the horizontal list come back through
 * onChangeSubjectListener.
 */
class SendExcuseActivity : AppCompatActivity(), SubjectExcuseAdapter.SubjectClickListener {

    //region Variables

    val REQUEST_CAMERA = 1
    /**
     * Key of the boolean extra that picks the mode; when it is absent the screen opens the
     * existing-excuse view.
     */
    private val EXCUSETYPE = "IS_EXUCSE_IN_ADANCE"
    /**
     * Fetched from the ViewModel provider but not read anywhere else in this class.
     */
    private lateinit var vm: AttendanceViewModel
    /**
     * Assigned only after a date's subjects arrive, or in onChangeSubjectListener, so it must not
     * be read before the first date is chosen.
     */
    lateinit var adapterSubjects: SubjectExcuseAdapter
    private var isExcuseInAdvance = false
    /**
     * Stays null in advance mode; the existing-excuse mode requires it and dereferences it with
     * !!.
     */
    var excuse: Excuse? = null
    /**
     * Holds "img1", "img2", "file1" or "file2"; it must be set before validatePermissions because
     * both the picker choice and onActivityResult route on it.
     */
    var whoSelect: String = ""
    /**
     * Read from the "idStudent" extra only in advance mode; it is used for the subject lookup and
     * for the new-excuse post.
     */
    var idStudent: Int = 0
    /**
     * Request code for the gallery chooser; REQUEST_CAMERA uses 1 and the PDF chooser uses the
     * literal 111.
     */
    val SELECTED_FILE = 0
    /**
     * Temporary image files built from the ImageView bitmaps at send time, deleted after a
     * successful post.
     */
    var fileImage1: File? = null
    var fileImage2: File? = null
    /**
     * Optional multipart parts named image1, image2, file1 and file2; a null part is passed as-is
     * to the API call.
     */
    var fileToUpload1: MultipartBody.Part? = null
    var fileToUpload2: MultipartBody.Part? = null
    var fileToUpload3: MultipartBody.Part? = null
    var fileToUpload4: MultipartBody.Part? = null
    /**
     * Set only in onActivityResult after a view has received a bitmap or PDF; they decide which
     * parts the send methods build.
     */
    var image1 = false
    var image2 = false
    var file1 = false
    var file2 = false
    var bm: Bitmap? = null
    /**
     * Local copies of the picked PDFs; selectedFile pairs with file1 and selectedFile1 pairs with
     * file2.
     */
    var selectedFile: File? = null
    var selectedFile1: File? = null
    /**
     * Index 0 is always the synthetic "all day" entry with id -1; onChangeSubjectListener relies
     * on that position.
     */
    var subjectsAll: ArrayList<SubjectExcuse> = ArrayList()
    var subjectsSelected: ArrayList<SubjectExcuse> = ArrayList()
    /**
     * Server-format date (year-month-day, zero padded) set by the date picker and posted by
     * sendNewExcuse.
     */
    var date:String=""

    //endregion

    //region OnCreateActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_excuse)

        // The layout must be set before getIntentData, because that method changes view visibility
        // and text.
        vm = ViewModelProviders.of(this).get(AttendanceViewModel::class.java)

        getIntentData()

        // Subjects scroll horizontally; no adapter is attached here, so the list stays empty until
        // a date is picked.
        val llm =LinearLayoutManager(this,RecyclerView.HORIZONTAL,false)
        recySubjects.layoutManager = llm

        clicks()

    }
    //endregion

    //region GetIntentData

    private fun getIntentData() {
        // A missing or absent extra leaves isExcuseInAdvance false, which selects the
        // existing-excuse branch.
        if (intent != null && intent.hasExtra(EXCUSETYPE)) {

            isExcuseInAdvance = intent.getBooleanExtra(EXCUSETYPE, false)
        }
        if (isExcuseInAdvance) {
            clExcuseInAdvance.visibility = View.VISIBLE
            clExcuse.visibility = View.GONE

            idStudent = intent.getIntExtra("idStudent", 0)

            // Seeds the list with the "all day" entry so index 0 holds it before any date's
            // subjects are loaded.
            subjectsAll.add(SubjectExcuse(-1, getString(R.string.all_day), false))

        } else {
            val bundle = intent.extras

            //region CREATE EXCUSE OBJECT
            excuse = bundle?.get("EXCUSE") as Excuse
            // Tells the server this excuse was opened; both callbacks ignore the outcome, so a
            // failure here does not affect the screen.
            val call = buildApiClient(this)?.postReadExcuse(excuse!!.idExcuse.toInt())
            call?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                }
            })
            //endregion

            clExcuseInAdvance.visibility = View.GONE
            clExcuse.visibility = View.VISIBLE

            // Any type other than "pending" makes the screen read-only: the buttons are hidden,
            // the message is locked, and stored attachments are shown.
            if (excuse!!.type != "pending") {
                btnSendExcuse.visibility = View.GONE
                btnDiscardExcuse.visibility = View.GONE
                txtMessageExcuse.isEnabled = false
                txtMessageExcuse.setText(excuse!!.message)
                // An empty URL means no stored attachment, so that slot is hidden rather than left
                // blank.
                if(excuse?.image1!="") {
                    // Stored photos are shown rotated 90 degrees; the full-screen viewer receives
                    // rotate = 1 for the same images.
                    Picasso.get().load(excuse!!.image1).rotate(90F).into(imgPicExcuse)
                }else{
                    imgPicExcuse.visibility=View.GONE
                }
                if(excuse?.image2!="") {
                    Picasso.get().load(excuse!!.image2).rotate(90F).into(imgPicExcuse1)
                }else{
                    imgPicExcuse1.visibility=View.GONE
                }
                if(excuse?.file1!="") {
                    // Stored documents are shown as a generic doc icon; tapping the slot opens the
                    // URL instead of a preview.
                    imgFileExcuse1.setImageDrawable(resources.getDrawable(R.drawable.doc))
                }else{
                    imgFileExcuse1.visibility=View.GONE
                }
                if(excuse?.file2!="") {
                    imgFileExcuse.setImageDrawable(resources.getDrawable(R.drawable.doc))
                }else{
                    imgFileExcuse.visibility=View.GONE
                }
            }

            lblDateExcuse1.text = excuse!!.date
            lblSubjectExcuse1.text = excuse!!.subject
        }
    }

    //endregion

    //region Clicks

    private fun clicks() {
        txtDateExcuse2.setOnClickListener {

            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            DatePickerDialog(this, R.style.AppThemeDatePickerNote, DatePickerDialog.OnDateSetListener { view, mYear, mMonth, mDay ->
                val currentMonth= mMonth+1
                // The four branches pad day and month with a leading zero below 10, both for the
                // dd/MM/yyyy label and for the server date.
                if(mDay<10&&currentMonth<10){
                    txtDateExcuse2.text = "0"+mDay + "/" + "0"+currentMonth + "/" + mYear

                    date= "$mYear-0$currentMonth-0$mDay"

                }else if (mDay<10) {
                    txtDateExcuse2.text = "0"+mDay + "/" + currentMonth + "/" + mYear

                    date="$mYear-$currentMonth-0$mDay"

                } else if(currentMonth<10) {
                    txtDateExcuse2.text = mDay.toString() + "/" + "0"+currentMonth + "/" + mYear

                    date="$mYear-0$currentMonth-$mDay"

                }else{
                    txtDateExcuse2.text = mDay.toString() + "/" + currentMonth + "/" + mYear

                    date="$mYear-$currentMonth-$mDay"

                }

                // Each pick replaces the subject list; the adapter is rebuilt so earlier checks on
                // another date do not carry over.
                val call = buildApiClient(this)?.postSubjectsByDate(idStudent, date)
                call?.enqueue(object : Callback<List<SubjectExcuse>> {
                    override fun onResponse(call: Call<List<SubjectExcuse>>, response: Response<List<SubjectExcuse>>) {
                        // A non-successful response leaves the previous list and adapter
                        // unchanged, while a transport failure falls back to only the "all day"
                        // entry.
                        if (response.isSuccessful) {
                            // keep the "all day" entry first, followed by the subjects of the chosen date
                            subjectsAll.clear()
                            subjectsAll.add(SubjectExcuse(-1, getString(R.string.all_day), false))
                            response.body()?.let { subjectsAll.addAll(it) }
                            adapterSubjects = SubjectExcuseAdapter(subjectsAll)
                            adapterSubjects.setChangeChildStateClickListener(this@SendExcuseActivity)
                            recySubjects.adapter = adapterSubjects
                        }
                    }

                    // With only the "all day" entry present, checking it still lets sendNewExcuse
                    // pass its subject check, but no subjects[...] keys are posted.
                    override fun onFailure(call: Call<List<SubjectExcuse>>, t: Throwable) {
                        subjectsAll.clear()
                        subjectsAll.add(SubjectExcuse(-1, getString(R.string.all_day), false))
                        adapterSubjects = SubjectExcuseAdapter(subjectsAll)
                        adapterSubjects.setChangeChildStateClickListener(this@SendExcuseActivity)
                        recySubjects.adapter = adapterSubjects
                    }
                })

            }, year, month, day).show()
        }
        // The mode picks the endpoint: advance mode creates an excuse, and the other mode updates
        // the one received in the intent.
        btnSendExcuse.setOnClickListener {
            if (isExcuseInAdvance) {
                sendNewExcuse()
            } else {
                updateExcuse()
            }
        }
        btnDiscardExcuse.setOnClickListener {
            finish()
        }
        btnCloseExcuse.setOnClickListener {
            finish()
        }
        imgPicExcuse.setOnClickListener {
            // In the existing-excuse mode a non-pending excuse only opens the stored image;
            // pending and advance modes fall through to picking a new one.
            if (!isExcuseInAdvance) {
                if (excuse?.type != "pending") {
                    val intent = Intent(this, ShowImageActivity::class.java)
                    intent.putExtra("image", excuse?.image1)
                    intent.putExtra("rotate", 1)
                    startActivity(intent)
                    return@setOnClickListener
                }
            }
            whoSelect = "img1"
            validatePermissions()
        }
        imgPicExcuse1.setOnClickListener {
            if (!isExcuseInAdvance) {
                if (excuse?.type != "pending") {
                    val intent = Intent(this, ShowImageActivity::class.java)
                    intent.putExtra("image", excuse?.image2)
                    intent.putExtra("rotate", 1)
                    startActivity(intent)
                    return@setOnClickListener
                }
            }

            whoSelect = "img2"
            validatePermissions()
        }
        // imgFileExcuse is the slot for file2 and imgFileExcuse1 is the slot for file1;
        // onActivityResult keeps the same pairing.
        imgFileExcuse.setOnClickListener {
            if (!isExcuseInAdvance) {
                if (excuse?.type != "pending") {
                    // Hands the stored document URL to any app that handles ACTION_VIEW for it.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(excuse?.file2)))
                    return@setOnClickListener
                }
            }

            whoSelect = "file2"
            validatePermissions()
        }
        imgFileExcuse1.setOnClickListener {
            if (!isExcuseInAdvance) {
                if (excuse?.type != "pending") {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(excuse?.file1)))
                    return@setOnClickListener
                }
            }
            whoSelect = "file1"
            validatePermissions()
        }
    }
    //endregion

    //region UpdateExcuse

    private fun updateExcuse() {
        // An empty message stops the update and shows a toast; attachments alone are not enough.
        if (txtMessageExcuse.text.isNotEmpty()) {

            if (image1) {
                // The cast holds because image1 is set only after setImageBitmap on this view,
                // which installs a BitmapDrawable.
                val drawable = imgPicExcuse.drawable as BitmapDrawable
                val bitmap = drawable.bitmap

                // The image is taken back from the view, not from the original pick, so gallery
                // and camera results go through the same path.
                fileImage1 = bitmap.savebitmap()

                val requestFile1 = RequestBody.create(MediaType.parse("image/*"), fileImage1)

                fileToUpload1 = MultipartBody.Part.createFormData("image1", fileImage1!!.name, requestFile1)
            }
            if (image2) {
                val drawable = imgPicExcuse1.drawable as BitmapDrawable
                val bitmap = drawable.bitmap

                fileImage2 = bitmap.savebitmap()

                val requestFile2 = RequestBody.create(MediaType.parse("image/*"), fileImage2)

                fileToUpload2 = MultipartBody.Part.createFormData("image2", fileImage2!!.name, requestFile2)

            }
            // selectedFile is set in the same onActivityResult step that sets file1, so the !!
            // below cannot see null when file1 is true.
            if (file1) {
                val requestFile3 = RequestBody.create(MediaType.parse("application/pdf"), selectedFile)

                fileToUpload3 = MultipartBody.Part.createFormData("file1", selectedFile!!.name, requestFile3)

            }
            if (file2) {
                val requestFile4 = RequestBody.create(MediaType.parse("application/pdf"), selectedFile1)

                fileToUpload4 = MultipartBody.Part.createFormData("file2", selectedFile1!!.name, requestFile4)
            }

            // Parts from an earlier failed attempt stay in the fields, so a retry sends them
            // again, along with any slots re-flagged since.
            val call = buildApiClient(this)!!.postUpdateExcuse(excuse!!.idExcuse.toInt(), RequestBody.create(MediaType.parse("text/plain"), txtMessageExcuse.text.toString()), fileToUpload1, fileToUpload2, fileToUpload3, fileToUpload4)
            call.enqueue(object : retrofit2.Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        // Temporary copies are removed only on success; after an error they remain
                        // for the next attempt.
                        selectedFile?.delete()
                        selectedFile1?.delete()
                        fileImage1?.delete()
                        fileImage2?.delete()

                        StyleableToast.Builder(this@SendExcuseActivity).text(getString(R.string.excuse_sent)).textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.green)).show()
                        // RESULT_OK lets the caller know an existing excuse changed; the
                        // new-excuse path finishes without setting a result.
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        StyleableToast.Builder(this@SendExcuseActivity).text(getString(R.string.connect_error)).textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.Pink)).show()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    StyleableToast.Builder(this@SendExcuseActivity).text(t.localizedMessage ?: t.toString()).textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink)).show()
                }
            })
        } else {
            StyleableToast.Builder(this).text(getString(R.string.message_empty)).textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).show()
        }
    }
    //endregion

    //region SendNewExcuse

    private fun sendNewExcuse() {

        // The label still showing the select_date placeholder means no date was picked, and so
        // date and the subject list were never loaded.
        if(txtDateExcuse2.text.toString()!=getString(R.string.select_date)){
            var itemChecked=false
            // Any checked entry counts, including "all day", so checks go: date, then subject,
            // then message, each with its own toast.
            for(subject in subjectsAll){
                if(subject.check){
                    itemChecked=true
                }
            }
            if(itemChecked) {
                if (txtMessageExcuse.text.isNotEmpty()) {

                    if (image1) {
                        val drawable = imgPicExcuse.drawable as BitmapDrawable
                        val bitmap = drawable.bitmap

                        fileImage1 = bitmap.savebitmap()

                        val requestFile1 = RequestBody.create(MediaType.parse("image/*"), fileImage1)

                        fileToUpload1 = MultipartBody.Part.createFormData("image1", fileImage1!!.name, requestFile1)
                    }
                    if (image2) {
                        val drawable = imgPicExcuse1.drawable as BitmapDrawable
                        val bitmap = drawable.bitmap

                        fileImage2 = bitmap.savebitmap()

                        val requestFile2 = RequestBody.create(MediaType.parse("image/*"), fileImage2)

                        fileToUpload2 = MultipartBody.Part.createFormData("image2", fileImage2!!.name, requestFile2)

                    }
                    if (file1) {
                        val requestFile3 = RequestBody.create(MediaType.parse("application/pdf"), selectedFile)

                        fileToUpload3 = MultipartBody.Part.createFormData("file1", selectedFile!!.name, requestFile3)

                    }
                    if (file2) {
                        val requestFile4 = RequestBody.create(MediaType.parse("application/pdf"), selectedFile1)

                        fileToUpload4 = MultipartBody.Part.createFormData("file2", selectedFile1!!.name, requestFile4)
                    }
                    // Keys use the list index, so they can skip numbers. With entries 1 and 3
                    // checked the map holds subjects[1] and subjects[3]; the "all day" entry (id
                    // -1) is never sent.
                    val subjectsArray= mutableMapOf<String,Int>()
                    for(i in 0 until subjectsAll.size){
                        if (subjectsAll[i].idSubjectTimetable!=-1&&subjectsAll[i].check) {
                            subjectsArray["subjects[$i]"] = subjectsAll[i].idSubjectTimetable
                        }
                    }

                    // The date and message are sent as text/plain parts; the subject map and the
                    // four optional file parts are passed next to them.
                    val call = buildApiClient(this)!!.postNewExcuse(idStudent, RequestBody.create(MediaType.parse("text/plain"), date),
                            RequestBody.create(MediaType.parse("text/plain"), txtMessageExcuse.text.toString()), subjectsArray, fileToUpload1, fileToUpload2, fileToUpload3, fileToUpload4)
                    call.enqueue(object : retrofit2.Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            if (response.isSuccessful) {
                                selectedFile?.delete()
                                selectedFile1?.delete()
                                fileImage1?.delete()
                                fileImage2?.delete()

                                StyleableToast.Builder(this@SendExcuseActivity).text(getString(R.string.excuse_sent)).textColor(Color.WHITE)
                                        .backgroundColor(resources.getColor(R.color.green)).show()

                                finish()
                            } else {
                                StyleableToast.Builder(this@SendExcuseActivity).text(getString(R.string.connect_error)).textColor(Color.WHITE)
                                        .backgroundColor(resources.getColor(R.color.Pink)).show()
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            StyleableToast.Builder(this@SendExcuseActivity).text(t.localizedMessage ?: t.toString()).textColor(Color.WHITE)
                                    .backgroundColor(resources.getColor(R.color.Pink)).show()
                        }
                    })
                } else {
                    StyleableToast.Builder(this).text(getString(R.string.message_empty)).textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink)).show()
                }
            }else{
                StyleableToast.Builder(this).text(getString(R.string.you_select_subject)).textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink)).show()

            }
        }else{
            StyleableToast.Builder(this).text(getString(R.string.you_select_date)).textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).show()
        }
    }
    //endregion

    //region OnChangeClicklListener

    override fun onChangeSubjectListener(position: Int, subject: SubjectExcuse,all:Boolean) {

        // all = true checks every entry, including "all day" at index 0.
        if(all){
            for(subj in subjectsAll){
                subj.check=true
            }
        }else {
            // Tapping the "all day" entry while all is false clears every check, so it acts as a
            // select-all or clear-all toggle together with the branch above.
            if (subject.idSubjectTimetable == -1) {
                for (subj in subjectsAll) {
                    subj.check = false
                }
            } else {
                // The tapped row is toggled by position, which assumes the adapter's positions
                // match subjectsAll indexes.
                subjectsAll[position].check = !subjectsAll[position].check

                // Index 0 mirrors whether every real subject is checked. With three subjects and
                // two checked, checking the third sets entry 0 to true.
                var allSelected = true
                for (subj in subjectsAll) {
                    if (subj.idSubjectTimetable != -1) {
                        if (subj.check == false) {
                            allSelected = false
                        }
                    }
                }

                subjectsAll[0].check = allSelected
            }
        }
        // A new adapter is built on every change instead of notifying the old one, so the whole
        // list is redrawn from subjectsAll.
        adapterSubjects= SubjectExcuseAdapter(subjectsAll)
        adapterSubjects.setChangeChildStateClickListener(this)
        recySubjects.adapter=adapterSubjects
    }

    //endregion

    //region ValidatePermissions

    private fun validatePermissions() {
        // Write access is requested before every pick; the chosen picker opens only from the
        // granted callback.
        Dexter.withActivity(this).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(object : PermissionListener {
            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                // Image slots offer gallery or camera, and the file1 and file2 slots go straight
                // to the PDF chooser.
                if (whoSelect == "img1" || whoSelect == "img2") {
                    showPictureDialog()
                } else {
                    openFile()
                }
            }

            // A denial does nothing, so the tap produces no picker and no message.
            override fun onPermissionDenied(response: PermissionDeniedResponse) {

            }

            override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
                // Continues to the system prompt without showing a separate explanation first.
                token.continuePermissionRequest()
            }
        }).check()
    }
    //endregion

    //region PickerFiles

    private fun openFile() {
        val intent = Intent().setType("application/pdf").setAction(Intent.ACTION_GET_CONTENT)
        // Request code 111 sends the result to the PDF branch of onActivityResult.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_pdf)), 111)
    }

    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle(getString(R.string.select_action))
        val pictureDialogItems = arrayOf<CharSequence>(getString(R.string.select_photo_gallery), getString(R.string.capture_photo))
        pictureDialog.setItems(pictureDialogItems) { dialog, which ->
            when (which) {
                0 -> openGallery()
                1 -> openCamera()
            }
        }
        pictureDialog.show()
    }

    private fun openCamera() {
        // With no output URI, the camera app returns only a small bitmap in the "data" extra,
        // which onActivityResult reads.
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(cameraIntent, REQUEST_CAMERA)
    }

    private fun openGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), SELECTED_FILE)
    }
    //endregion

    //region OnActivityResult
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // resultCode is not checked; a cancelled picker usually returns null data, which each
        // branch skips.
        if (requestCode == SELECTED_FILE) {
                if (data != null) {

                    try {
                        // Decodes the full image from the returned content URI; on an IOException
                        // the flags and views stay unchanged.
                        bm = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, data.data)

                        // Any whoSelect other than "img1" fills the second image slot.
                        if (whoSelect == "img1") {
                            image1 = true
                            imgPicExcuse!!.setImageBitmap(bm)
                        } else {
                            image2 = true
                            imgPicExcuse1!!.setImageBitmap(bm)
                        }

                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
        } else if (requestCode == REQUEST_CAMERA) {
                if (data != null) {

                    // The camera result carries the bitmap directly in the extras under "data".
                    val bm = data.extras?.get("data") as Bitmap

                    val bytes = ByteArrayOutputStream()
                    // Encoded as JPEG at quality 90 in memory before it is written to external
                    // storage.
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, bytes)

                    // store the captured picture on external storage, named after the current time
                    val f = File(Environment.getExternalStorageDirectory(), System.currentTimeMillis().toString() + ".jpg")
                    try {
                        f.createNewFile()
                        // write the bytes in file
                        val fo = FileOutputStream(f)
                        // use closes the stream even if write throws; errors are caught below and
                        // the bitmap is still shown.
                        fo.use { it.write(bytes.toByteArray()) }

                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    if (whoSelect == "img1") {
                        image1 = true
                        imgPicExcuse!!.setImageBitmap(bm)
                    } else {
                        image2 = true
                        imgPicExcuse1!!.setImageBitmap(bm)
                    }

                }
        }else{
            // Any other request code, or null data, is ignored.
            if (requestCode == 111 && data != null) {
                if (whoSelect == "file1") {
                    val uri = data.data

                    // The picked document is read through the content resolver, because a content
                    // URI has no plain file path to upload.
                    val inputStream: InputStream = contentResolver.openInputStream(uri!!)!!

                    // A fixed name is used, so a later pick for file1 overwrites the earlier copy,
                    // and the file is deleted after a successful send.
                    val file = File(Environment.getExternalStorageDirectory(), "example.pdf")
                    selectedFile=file
                    // After the copy, selectedFile and file1 are in place, which is what the send
                    // methods need to build the file1 part.
                    copyInputStreamToFile(file,inputStream)

                    imgFileExcuse1.setImageDrawable(getDrawable(R.drawable.doc))
                    file1 = true
                } else {
                    val uri = data.data

                    val inputStream: InputStream = contentResolver.openInputStream(uri!!)!!

                    val file = File(Environment.getExternalStorageDirectory(), "example1.pdf")
                    selectedFile1=file
                    copyInputStreamToFile(file,inputStream)

                    imgFileExcuse.setImageDrawable(getDrawable(R.drawable.doc))

                    file2 = true

                }
            }
        }
    }
    //endregion
}
