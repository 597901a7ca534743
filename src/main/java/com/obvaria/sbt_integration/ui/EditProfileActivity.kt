/*
 * Lets the logged-in user edit their name, surnames, password and profile photo, sends the changes
 * to the server and copies them into the shared userLogged object. The save button checks the
 * fields, then calls postUpdateUser. Only after that call succeeds does it go on to uploadPhoto,
 * and only if a new photo was chosen; the activity finishes with RESULT_OK at the end of that
 * chain. A photo comes from the gallery or the camera through validatePermissions,
 * showPictureDialog and onActivityResult. These set bm and changePhoto, the shared state that the
 * save path and uploadPhoto read.
 */
package com.obvaria.sbt_integration.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.hashString
import com.obvaria.sbt_integration.utils.savebitmap
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged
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

import kotlinx.android.synthetic.main.activity_edit_profile.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfileActivity : AppCompatActivity() {

    /**
     * Name of the preferences file that onCreate reads for the voice title flag.
     */
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    var prefs: SharedPreferences? = null
    /**
     * Image chosen in onActivityResult; uploadPhoto dereferences it with !!, so it is only reached
     * when changePhoto was set alongside it.
     */
    var bm: Bitmap? = null
    /**
     * REQUEST_CAMERA is 1 and SELECTED_FILE is 0; onActivityResult tells the two picker results
     * apart by these codes, so they must stay different.
     */
    val REQUEST_CAMERA = 1
    var SELECTED_FILE = 0
        private set
    /**
     * Set only when an image arrives in onActivityResult; decides whether a successful profile
     * update goes on to upload the photo.
     */
    var changePhoto = false

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        // Mode 0 is Context.MODE_PRIVATE.
        prefs = getSharedPreferences(PREFS_FILENAME, 0)

        //Activamos el narrador de voz al iniciar el Activity
        if(prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE",false))
            textToVoice(this,getString(R.string.edit_profile))

        // Clicks dereferences userLogged with !!, so this activity needs a logged-in user or it
        // throws here.
        Clicks()
    }

    private fun Clicks()
    {
        // The form starts filled from userLogged, and the placeholder icon shows while the current
        // photo loads.
        Picasso.get()
            .load(userLogged!!.img)
            .placeholder(R.drawable.ic_add_photo)
            .into(imgAddPhoto)
        txtNameEditProfile.setText(userLogged!!.name)
        txtSurname1EditProfile.setText(userLogged!!.surname1)
        txtSurname2EditProfile.setText(userLogged!!.surname2)

        //Guardar todos los cambios
        btnSaveChangesEditProfile.setOnClickListener {
            //Validamos que estén los campos llenos
            if(txtNameEditProfile.text.isNotEmpty() && txtSurname1EditProfile.text.isNotEmpty())
            {
                //Si hay un cambio en el password validamos que sean iguales
                if(txtPasswordEditProfile.text.toString() != txtRepeatPasswordEditProfile.text.toString())
                {
                    StyleableToast.Builder(this)
                        .text(getString(R.string.not_equal_password))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()    //Varifica que las dos contraseñas sean iguales
                    return@setOnClickListener
                }
                progressBar.visibility = ProgressBar.VISIBLE
                // A typed password is sent as a lowercase SHA-1 hex digest; with blank boxes an
                // empty string is sent in its place.
                val hashPassword = if (txtPasswordEditProfile.text.isNotEmpty()) hashString("SHA-1", txtPasswordEditProfile.text.toString()).toLowerCase() else ""
                val api = buildApiClient(this)!!
                // The request runs asynchronously, and Retrofit on Android delivers these
                // callbacks on the main thread, so they can touch views directly.
                api.postUpdateUser(hashPassword,txtNameEditProfile.text.toString(),txtSurname1EditProfile.text.toString(),txtSurname2EditProfile.text.toString()).enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable)
                    {
                        StyleableToast.Builder(this@EditProfileActivity)
                            .text(getString(R.string.connect_error))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .show()
                        progressBar.visibility = ProgressBar.GONE
                    }
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>)
                    {
                        if (response.isSuccessful)
                        {
                            // The photo upload starts only after the text update succeeds; the
                            // progress bar stays visible and finishing is left to uploadPhoto's
                            // callback.
                            if(changePhoto)
                                uploadPhoto()
                            else
                            {
                                progressBar.visibility = ProgressBar.GONE
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                            // These run in the same callback right after uploadPhoto is queued or
                            // finish is called, so the local copy is updated even if the photo
                            // upload later fails.
                            userLogged!!.name = txtNameEditProfile.text.toString()
                            userLogged!!.surname1 = txtSurname1EditProfile.text.toString()
                            userLogged!!.surname2 = txtSurname2EditProfile.text.toString()
                        }
                        else
                        {
                            progressBar.visibility = ProgressBar.GONE
                            StyleableToast.Builder(this@EditProfileActivity)
                                .text(getString(R.string.connect_error))
                                .textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.Pink))
                                .show()
                        }
                    }
                })
            }
            else
            {
                StyleableToast.Builder(this)
                    .text(getString(R.string.not_empty_name))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
                return@setOnClickListener
            }
        }

        //Cierra el Activity sin hacer cambios
        btnDiscardEditProfile.setOnClickListener {
            finish()
        }

        imgCloseEditProfile.setOnClickListener {
            finish()
        }

        //Abre las opciones de selección de imagen
        imgAddPhoto.setOnClickListener {
            // The picker dialog appears only after storage permission is granted.
            validatePermissions()
        }
    }

    private fun uploadPhoto()
    {
        // savebitmap turns bm into a File, which is sent as the multipart part named "image" under
        // that file's name.
        val myFile = bm!!.savebitmap()
        val requestBody = RequestBody.create(MediaType.parse("image/*"), myFile)
        val body = MultipartBody.Part.createFormData("image", myFile.name, requestBody)
        val api = buildApiClient(this)!!
        api.postUpdateUserImg(body).enqueue(object: Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable)
            {
                StyleableToast.Builder(this@EditProfileActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
                progressBar.visibility = ProgressBar.GONE
            }
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>)
            {
                if (response.isSuccessful)
                {
                    // The success body is parsed as JSON, and its "img" field becomes the new
                    // photo address in userLogged.
                    val stringjson = response.body()!!.string()
                    val jsonObj = JSONObject(stringjson)
                    userLogged!!.img = jsonObj.getString("img")
                    progressBar.visibility = ProgressBar.GONE
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                else
                {
                    progressBar.visibility = ProgressBar.GONE
                    StyleableToast.Builder(this@EditProfileActivity)
                        .text(getString(R.string.connect_error))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
                }
            }
        })
    }

    private fun validatePermissions()
    {
        // On denial nothing happens, so the tap is silently ignored; when a rationale would be
        // shown, the request continues without one.
        Dexter
            .withActivity(this)
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse)
                {
                    showPictureDialog()
                }
                override fun onPermissionDenied(response: PermissionDeniedResponse)
                {
                    return
                }
                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken)
                {
                    token.continuePermissionRequest()
                }
            }).check()

    }

    //muestra las opciones de galería o captura de forografía
    private fun showPictureDialog()
    {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle(getString(R.string.select_action))
        val pictureDialogItems = arrayOf(getString(R.string.select_photo_gallery), getString(R.string.capture_photo))
        // Index 0 opens the gallery and index 1 the camera, matching the order of
        // pictureDialogItems.
        pictureDialog.setItems(pictureDialogItems) { dialog, which -> when (which) { 0 -> openGallery( ) 1 -> openCamera() } }
        pictureDialog.show()
    }

    private fun openCamera()
    {
        // No EXTRA_OUTPUT is given, so the camera returns only a small thumbnail in the "data"
        // extra, which onActivityResult reads.
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
    }

    private fun openGallery()
    {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // The result comes back under SELECTED_FILE (0).
        startActivityForResult(Intent.createChooser(intent,getString(R.string.select_file)), SELECTED_FILE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        // Only the request code and a non-null data are checked; resultCode is not consulted.
        if (requestCode == this.SELECTED_FILE && data != null)
        {
            try
            {
                // Decodes the full image from the returned content URI; an IOException leaves bm
                // and changePhoto as they were.
                bm = MediaStore.Images.Media.getBitmap(this.applicationContext.contentResolver, data.data)
                changePhoto = true
                imgAddPhoto.setImageBitmap(bm)
            }
            catch (e: IOException)
            {
                e.printStackTrace()
            }
        }
        else if (requestCode == this.REQUEST_CAMERA && data != null)
        {
            val thumbnail = data!!.extras?.get("data") as Bitmap
            val bytes = ByteArrayOutputStream()
            // The thumbnail is compressed to JPEG at quality 90 and written to the external
            // storage root as "<current millis>.jpg". That file is not what gets uploaded, because
            // uploadPhoto saves bm again through savebitmap.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
            val destination = File(Environment.getExternalStorageDirectory(), System.currentTimeMillis().toString() + ".jpg")
            try
            {
                destination.createNewFile()
                val fo = FileOutputStream(destination)
                fo.use { it.write(bytes.toByteArray()) }
            }
            catch (e: FileNotFoundException)
            {
                e.printStackTrace()
            }
            catch (e: IOException)
            {
                e.printStackTrace()
            }
            // Applied whether or not the file write above succeeded, since write errors are only
            // printed.
            changePhoto = true
            bm = thumbnail
            imgAddPhoto.setImageBitmap(thumbnail)
        }
    }
}
