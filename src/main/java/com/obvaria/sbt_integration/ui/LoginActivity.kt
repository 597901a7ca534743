/*
 * Drives the login screen: each resume decides between an auto login from the stored session,
 * optionally gated by a fingerprint scan, and showing the username/password form. Manual login and
 * auto login end in the same branch: the returned Login goes to setUserLogged, its token is saved
 * under "token", and the user is routed by permission, to MapActivity after a storage permission
 * check for "vtc_user" and to HomeActivity otherwise. Several full-screen dialogs handle one-time
 * passwords, sign-up and forgotten credentials, mostly as two-step exchanges where revealing a
 * code field unlocks the second step. The fingerprint path must run getManagers, generateKey and
 * cipherInit in that order before FingerprintHandler can authenticate with the cipher, and the
 * handler calls back into proccessAutoLogin on success.
 */
package com.obvaria.sbt_integration.ui

import android.Manifest
import android.app.Dialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.obvaria.crypto.gcm.RegistrationIntentService
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Login
import com.obvaria.sbt_integration.ui.sbt.MapActivity
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.getUserLogged
import com.obvaria.sbt_integration.utils.hashString
import com.obvaria.sbt_integration.utils.isEmailValid
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.putStringPref
import com.obvaria.sbt_integration.utils.setUserLogged
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.textToVoice

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

import kotlinx.android.synthetic.main.activity_login.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the state shared by both login routes: prefs is read in onCreate and later by
 * checkAutoLogin and the enter button, while the keystore, cipher and manager fields are filled
 * only on the fingerprint path.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Name of the private preferences file read in onCreate for the tutorial and accessibility
     * flags, and later for the "auto", "token" and "token_device" entries.
     */
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    /**
     * Keystore handle set by generateKey and loaded again by cipherInit; it stays null if
     * getInstance failed, and the safe calls then skip both loads.
     */
    private var keyStore: KeyStore? = null
    /**
     * Alias under which generateKey creates the AES key and cipherInit looks it up; both must use
     * the same alias for the cipher to find the key.
     */
    private val KEY_NAME = "example_key"
    /**
     * AES/CBC/PKCS7 cipher built by cipherInit and wrapped into cryptoObject, so the fingerprint
     * scan is tied to the keystore key.
     */
    private var cipher: Cipher? = null
    private var keyguardManager: KeyguardManager? = null
    private var fingerprintManager: FingerprintManager? = null
    /**
     * Built in checkAutoLogin only when cipherInit succeeds; startAuth is skipped while this or
     * fingerprintManager is null.
     */
    private var cryptoObject: FingerprintManager.CryptoObject? = null
    private var keyGenerator: KeyGenerator? = null
    /**
     * The fingerprint prompt from showDialogFinger, kept as a field so proccessAutoLogin can
     * dismiss it; the other dialogs are locals and are never stored here.
     */
    var dialog: Dialog? = null
    /**
     * Assigned only in showDialogFinger; FingerprintHandler tints it on success, which can only
     * happen after that dialog was built because startAuth runs after showDialogFinger.
     */
    private lateinit var imgFinger: ImageView

    /**
     * Assigned in checkAutoLogin right after showDialogFinger returns, so by the time the user can
     * cancel the fingerprint dialog, whose listener calls stopAuth on it, it is set.
     */
    private lateinit var helper: FingerprintHandler
    /**
     * Assigned in onCreate after clicks() has registered its listeners; the listeners and
     * checkAutoLogin read it with !!, which holds because they only run once onCreate has
     * finished.
     */
    var prefs: SharedPreferences? = null


    /**
     * Starts the registration service, wires all click handlers, then applies tutorial,
     * accessibility and per-build tweaks; auto login is not attempted here but in onResume, which
     * follows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)


        val context: Context = this@LoginActivity
        // The registration service is started on every creation of this screen, whether or not the
        // user goes on to log in.
        val intent = Intent(this@LoginActivity, RegistrationIntentService::class.java)
        startService(intent)

        // clicks() runs before prefs is assigned; this works because prefs is only read inside the
        // click lambdas, which cannot fire until onCreate has returned.
        clicks()

        prefs = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

        // When the flag is absent or false the tutorial is launched on top; this screen is still
        // created underneath, so leaving the tutorial lands back here.
        val tutorialComplete = prefs!!.getBoolean("tutorialComplete", false)
        if (!tutorialComplete) {
            startActivity(Intent(this@LoginActivity, TutorialActivity::class.java))
        }

        // Despite the variable name, this reads the high-contrast accessibility flag, and when it
        // is set the enter button is tinted with sbtContrast.
        val tutorialMode = prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)

        if (tutorialMode) {
            btnEnter.background.setTint(getColor(R.color.sbtContrast))
        }

        // When this accessibility flag is set, the screen title is spoken through textToVoice on
        // every creation of the activity.
        val voiceScreenTitle = prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)

        if (voiceScreenTitle) {
            textToVoice(context, "Login")
        }

        val idSchool = BuildConfig.idSchool

        // Only builds whose idSchool equals 56 show clPoweredBrighton and restyle the enter
        // button; because the background drawable is replaced here, after the contrast tint above,
        // the tint no longer applies on such builds.
        if (idSchool != null) {
            if (idSchool == 56) {
                clPoweredBrighton.visibility = View.VISIBLE
                btnEnter.background = getDrawable(R.drawable.shape_edittext_white)
                btnEnter.setTextColor(getColor(R.color.blueBrighton))
            }
        }
    }

    /**
     * One-time password request: reuses the first-login layout, hides the repeat field and turns
     * the password field into an email field, then posts the address with BuildConfig.idSchool. An
     * HTTP 411 is treated like success; 412 and 413 show specific errors, and any other failing
     * code leaves the dialog open with no message.
     */
    private fun showDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_first_login)
        dialog.findViewById<TextView>(R.id.lblTittleFirstLogin).text = getString(R.string.enter_email_one_time)
        // txtPasswordFirstLogin is repurposed for the email address; the input type set below
        // shows the text in clear and offers an email keyboard.
        dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).visibility = View.GONE
        dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).hint = getString(R.string.email)
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).text = getString(R.string.send)
        dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).setOnClickListener {
            // Validation order: an empty field gives all_fields, a non-empty but malformed address
            // gives invalid_email, and only a valid address reaches the network.
            if (dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.isNotEmpty()) {
                if (isEmailValid(dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString())) {
                    // buildApiClient can return null; the safe calls then make the tap do nothing
                    // at all, without a toast.
                    val api = buildApiClient(this)
                    val call = api?.postGenerateFirstTimePassword(dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString(), BuildConfig.idSchool)
                    call?.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            // A 411 response counts as success here, e.g. a 411 shows
                            // password_success and dismisses the dialog exactly as a 2xx would.
                            if (response.isSuccessful == true || response.code() == 411) {
                                showSuccessToast(this@LoginActivity, getString(R.string.password_success))
                                dialog.dismiss()
                            } else if (response.code() == 412) {
                                showFailToast(this@LoginActivity, getString(R.string.error_email_server))
                            } else if (response.code() == 413) {
                                showFailToast(this@LoginActivity, getString(R.string.this_user_logged))

                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            showFailToast(this@LoginActivity, getString(R.string.connect_error))
                        }
                    })
                } else {
                    showFailToast(this, getString(R.string.invalid_email))
                }
            } else {
                showFailToast(this, getString(R.string.all_fields))
            }
        }
        // The slide-up animation is set before show(); the full-screen size and transparent
        // background are applied afterwards, so the layout's own drawables replace the default
        // dialog frame.
        dialog.window?.attributes?.windowAnimations = R.style.DialogUpTheme
        dialog.show()
        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Toggle state for imgEye; it starts false, so the first tap reveals the password.
     */
    private var passwordVisible = false
    /**
     * Set just before the storage permission prompt; when the prompt closes and this activity
     * resumes, onResume reads it to skip one checkAutoLogin so auto login is not restarted while
     * the permission result is being handled.
     */
    private var permissionRequested = false

    /**
     * Two-step sign-up on one button: while txtCode is hidden a tap asks generateCodeSr to send a
     * code to the email and reveals the code field on success; once it is visible, the next tap
     * sends email, hashed password, name and code to signUpSr. The visibility of txtCode is the
     * only state that tells the two steps apart.
     */
    private fun showDialogSignUp() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_signup)

        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).setOnClickListener {
            // All four fields must be non-empty before the email format and then password equality
            // are checked, in that order.
            if (dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.isNotEmpty() &&
                    dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).text.isNotEmpty() &&
                    dialog.findViewById<EditText>(R.id.txtEmail).text.isNotEmpty() &&
                    dialog.findViewById<EditText>(R.id.txtName).text.isNotEmpty()) {

                if (isEmailValid(dialog.findViewById<EditText>(R.id.txtEmail).text.toString())) {

                    if (dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString() ==
                            dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).text.toString()) {

                        // The progress bar is shown before the step branch; each network callback
                        // below hides it again, whatever the response.
                        dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.VISIBLE

                        if (dialog.findViewById<EditText>(R.id.txtCode).visibility == View.GONE) {
                            val api = buildApiClient(this)
                            val call = api?.generateCodeSr(dialog.findViewById<EditText>(R.id.txtEmail).text.toString(), BuildConfig.idSchool)
                            call?.enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                    // Only success or 410 react visibly; any other code just hides
                                    // the progress bar and keeps the dialog in the first step, so
                                    // the next tap requests a new code.
                                    if (response.isSuccessful) {
                                        dialog.findViewById<TextView>(R.id.lblExplainCode).visibility = View.VISIBLE
                                        dialog.findViewById<EditText>(R.id.txtCode).visibility = View.VISIBLE
                                    } else if (response.code() == 410) {
                                        showFailToast(this@LoginActivity, getString(R.string.invalid_email))
                                    }
                                    dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    showFailToast(this@LoginActivity, getString(R.string.connect_error))
                                    dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                                }
                            })
                        } else {
                            if (dialog.findViewById<EditText>(R.id.txtCode).text.isNotEmpty()) {
                                val api = buildApiClient(this)
                                // The password is sent as the lowercase output of hashString with
                                // "SHA-1", the same transformation used by the login button and
                                // the password reset, so the server always receives that form.
                                val call = api?.signUpSr(dialog.findViewById<EditText>(R.id.txtEmail).text.toString(),
                                        hashString("SHA-1", dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString()).lowercase(),
                                        dialog.findViewById<EditText>(R.id.txtName).text.toString(),
                                        dialog.findViewById<EditText>(R.id.txtCode).text.toString(), BuildConfig.idSchool)
                                call?.enqueue(object : Callback<ResponseBody> {
                                    override fun onResponse(call: Call<ResponseBody>,
                                                            response: Response<ResponseBody>) {
                                        // Success closes the dialog; 410 is reported as a wrong
                                        // code and the dialog stays open, so the user can correct
                                        // txtCode and tap again.
                                        if (response.isSuccessful) {
                                            showSuccessToast(this@LoginActivity, getString(R.string.account_created))
                                            dialog.dismiss()
                                        } else if (response.code() == 410) {
                                            showFailToast(this@LoginActivity, getString(R.string.invalid_code))
                                        }
                                        dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                                    }

                                    override fun onFailure(call: Call<ResponseBody>,
                                                           t: Throwable) {
                                        showFailToast(this@LoginActivity, getString(R.string.connect_error))
                                        dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                                    }
                                })
                            } else {
                                showFailToast(this, getString(R.string.all_fields))

                            }
                        }
                    } else {
                        showFailToast(this, getString(R.string.not_equal_password))
                    }

                } else {
                    showFailToast(this, getString(R.string.invalid_email))
                }
            } else {
                showFailToast(this, getString(R.string.all_fields))

            }
        }
        dialog.window?.attributes?.windowAnimations = R.style.DialogUpTheme
        dialog.show()
        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Same two-step pattern as sign-up: the first tap requests a reset code for the email and
     * school, then reveals the code and both password fields and relabels the button to save;
     * later taps send the code and the new hashed password to checkCodeForgotPassword. Unlike the
     * other dialogs, the email is only checked for emptiness, not for format.
     */
    private fun showDialogForgotPassword() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_forgot)

        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).setOnClickListener {
            if (dialog.findViewById<EditText>(R.id.txtEmail).text.isNotEmpty()) {
                if (dialog.findViewById<EditText>(R.id.txtCode).visibility == View.GONE) {
                    val api = buildApiClient(this)
                    val call = api?.generateCodeForgotPassword(dialog.findViewById<EditText>(R.id.txtEmail).text.toString(), BuildConfig.idSchool)
                    call?.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            if (response.isSuccessful) {
                                dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).visibility = View.VISIBLE
                                dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).visibility = View.VISIBLE
                                dialog.findViewById<TextView>(R.id.lblExplainCode).visibility = View.VISIBLE
                                dialog.findViewById<EditText>(R.id.txtCode).visibility = View.VISIBLE
                                dialog.findViewById<Button>(R.id.btnSaveFirstLogin).text = getString(R.string.save)
                            } else if (response.code() == 411) {
                                showFailToast(this@LoginActivity, getString(R.string.school_demo_error))
                            } else if (response.code() == 412) {
                                showFailToast(this@LoginActivity, getString(R.string.username_doesnt_exist))
                            } else if (response.code() == 413) {
                                showFailToast(this@LoginActivity, getString(R.string.username_valid_email))
                            }
                            dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            showFailToast(this@LoginActivity, getString(R.string.connect_error))
                            dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                        }
                    })
                } else {
                    // The second step needs the code and both passwords; the email typed in step
                    // one is reused as is and not checked again.
                    if (dialog.findViewById<EditText>(R.id.txtCode).text.isNotEmpty() &&
                            dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.isNotEmpty() &&
                            dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).text.isNotEmpty()) {
                        if (dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString() == dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).text.toString()) {

                            val api = buildApiClient(this)
                            val call = api?.checkCodeForgotPassword(dialog.findViewById<EditText>(R.id.txtEmail).text.toString(),
                                    BuildConfig.idSchool,
                                    dialog.findViewById<EditText>(R.id.txtCode).text.toString(),
                                    hashString("SHA-1",dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString()).lowercase())
                            call?.enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                    if (response.isSuccessful) {
                                        showSuccessToast(this@LoginActivity, getString(R.string.password_changed))
                                        dialog.dismiss()
                                    } else if (response.code() == 412) {
                                        showFailToast(this@LoginActivity, getString(R.string.username_doesnt_exist))
                                    } else if (response.code() == 413) {
                                        showFailToast(this@LoginActivity, getString(R.string.invalid_code))
                                    } else if (response.code() == 414) {
                                        showFailToast(this@LoginActivity, getString(R.string.could_not_be_updated))
                                    }
                                    dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    showFailToast(this@LoginActivity, getString(R.string.connect_error))
                                    dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                                }
                            })
                        } else {
                            showFailToast(this, getString(R.string.not_equal_password))
                        }
                    } else {
                        showFailToast(this, getString(R.string.all_fields))
                    }
                }
            } else {
                showFailToast(this, getString(R.string.all_fields))
            }
        }
        dialog.window?.attributes?.windowAnimations = R.style.DialogUpTheme
        dialog.show()
        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun showDialogUsernameOrPassword() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.forgot_your))
        // The order of this array fixes the indices handled below: item 0 opens the username flow
        // and item 1 the password flow.
        val animals = arrayOf(getString(R.string.username), getString(R.string.password))

        // Picking an item closes the list, after which the chosen dialog is shown on its own.
        builder.setItems(animals) { dialog, which ->
            when (which) {
                0 -> {
                    showDialogForgotUsername()
                }
                1 -> {
                    showDialogForgotPassword()
                }
            }
        }
        builder.show()
    }

    /**
     * Sends only the email, without idSchool, to forgotUsername; any HTTP response, including
     * error codes, shows username_sent and closes the dialog, and only transport failures show
     * connect_error.
     */
    private fun showDialogForgotUsername() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_forgot_username)

        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).setOnClickListener {
            if (dialog.findViewById<EditText>(R.id.txtEmail).text.isNotEmpty()) {
                if (isEmailValid(dialog.findViewById<EditText>(R.id.txtEmail).text.toString())) {
                    val api = buildApiClient(this)

                    val call = api?.forgotUsername(dialog.findViewById<EditText>(R.id.txtEmail).text.toString())
                    call?.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            showSuccessToast(this@LoginActivity, getString(R.string.username_sent))
                            dialog.dismiss()
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            showFailToast(this@LoginActivity, getString(R.string.connect_error))
                        }
                    })
                } else {
                    showFailToast(this, getString(R.string.invalid_email))
                }
            } else {
                showFailToast(this, getString(R.string.all_fields))
            }
        }

        dialog.window?.attributes?.windowAnimations = R.style.DialogUpTheme
        dialog.show()
        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Decision tree run from onResume: auto login needs "auto" equal to "auto" and a non-empty
     * "token", otherwise logOut runs and the form is shown. With both present on API 23 or later,
     * a usable fingerprint setup leads to the scan prompt, and a failing getManagers falls back to
     * a direct alive check. E.g. auto set, token stored, no enrolled fingerprints: getManagers
     * returns false and proccessAutoLogin runs without any prompt.
     */
    private fun checkAutoLogin() {
        if (prefs!!.getString("auto", "") == "auto") {
            if (prefs!!.getString("token", "") != "") {
                // The form is hidden and the spinner shown before the outcome is known; the alive
                // callbacks and the fingerprint cancel listener are what bring the form back.
                showViewsFromLogin(false)
                progressBar.visibility = View.VISIBLE
                // FingerprintManager and the keystore key spec need API 23, hence this gate; older
                // devices go straight to the network check.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getManagers()) {
                        // The key is generated again under KEY_NAME on every pass, before
                        // cipherInit looks it up and initialises the cipher with it.
                        generateKey()
                        if (cipherInit()) {
                            // The dialog is shown before authentication starts, so imgFinger is
                            // assigned by the time onAuthenticationSucceeded tints it.
                            showDialogFinger()
                            cipher?.let {
                                cryptoObject = FingerprintManager.CryptoObject(it)
                            }
                            // The activity is passed both as the Context and as the target the
                            // handler calls into, which lets a successful scan run
                            // proccessAutoLogin.
                            helper = FingerprintHandler(this, this)

                            if (fingerprintManager != null && cryptoObject != null)
                                helper.startAuth(fingerprintManager!!, cryptoObject!!)
                        }
                    } else {
                        proccessAutoLogin()
                    }
                } else {
                    proccessAutoLogin()
                }
            } else {
                // logOut runs whenever the token is empty or, below, auto is off, before the login
                // form is shown.
                logOut(this)
                showViewsFromLogin(true)
            }
        } else {
            logOut(this)
            showViewsFromLogin(true)
        }
    }

    /**
     * Checks the stored session with postIsAlive; on success it stores the user and token exactly
     * as a manual login does and routes by permission, on an error response it only shows the
     * form, and on a transport failure it also calls logOut.
     */
    private fun proccessAutoLogin() {
        val postIsAlive = buildApiClient(this)!!.postIsAlive()
        postIsAlive.enqueue(object : Callback<Login> {
            override fun onResponse(call: Call<Login>, response: Response<Login>) {
                if (response != null && response.isSuccessful) {
                    setUserLogged(response.body())
                    putStringPref("token", response.body()!!.token, this@LoginActivity)

                    // "vtc_user" accounts go through the storage permission check to MapActivity;
                    // every other permission value, including a null user, goes to HomeActivity.
                    if (getUserLogged()?.permission == "vtc_user") {
                        validatePermissions()
                    } else {
                        val intent = Intent(this@LoginActivity, HomeActivity::class.java)
                        // CLEAR_TASK together with NEW_TASK removes this login screen from the
                        // back stack, so Back from the next screen does not return here.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                } else {
                    showViewsFromLogin(true)
                }

                // The spinner is hidden after either outcome of a response; the failure path below
                // hides it as well.
                progressBar.visibility = View.GONE
            }

            override fun onFailure(call: Call<Login>, t: Throwable) {
                progressBar.visibility = View.GONE
                showViewsFromLogin(true)
                logOut(this@LoginActivity)
            }
        })
        // Runs right after enqueueing, before any response; dialog is the fingerprint prompt or
        // null, and dismissing does not fire its cancel listener, so the form stays hidden while
        // the request runs.
        dialog?.dismiss()
    }

    /**
     * Toggles the manual-login controls together; when showing, the generate-password and sign-up
     * links still follow the build flags, so hiding and then showing leaves them as clicks() set
     * them.
     */
    private fun showViewsFromLogin(show: Boolean) {
        if (show) {
            txtUsername.visibility = View.VISIBLE
            txtPassword.visibility = View.VISIBLE
            btnEnter.visibility = View.VISIBLE
            imgEye.visibility = View.VISIBLE
            lblGeneratePassword.visibility = if (BuildConfig.isOneTimePassword) View.VISIBLE else View.GONE
            lblSignUp.visibility = if (BuildConfig.isSignUp) View.VISIBLE else View.GONE
            lblForgotPassword.visibility = View.VISIBLE
        } else {
            txtUsername.visibility = View.GONE
            txtPassword.visibility = View.GONE
            btnEnter.visibility = View.GONE
            imgEye.visibility = View.GONE
            lblGeneratePassword.visibility = View.GONE
            lblSignUp.visibility = View.GONE
            lblForgotPassword.visibility = View.GONE
        }
    }

    /**
     * Registers every listener on the login screen once, from onCreate; the build flags decide
     * which links are visible and whether the forgot link opens the username/password chooser or
     * goes straight to the password reset.
     */
    fun clicks() {
        lblGeneratePassword.visibility = if (BuildConfig.isOneTimePassword) View.VISIBLE else View.GONE
        lblSignUp.visibility = if (BuildConfig.isSignUp) View.VISIBLE else View.GONE

        lblGeneratePassword.setOnClickListener {
            showDialog()
        }

        lblSignUp.setOnClickListener {
            showDialogSignUp()
        }

        lblForgotPassword.setOnClickListener {
            // With isForgotUsername off there is no chooser and the link always opens the password
            // reset.
            if (BuildConfig.isForgotUsername) {
                showDialogUsernameOrPassword()
            } else {
                showDialogForgotPassword()
            }
        }

        //Eye password login
        imgEye.setOnClickListener {
            // Switching between the visible-password and masked-password input variations is what
            // shows or hides the typed characters.
            if (!passwordVisible) {
                passwordVisible = true
                txtPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                passwordVisible = false
                txtPassword.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or
                        InputType.TYPE_CLASS_TEXT
            }
        }
        //Button Enter Login

        btnEnter.setOnClickListener {
            // The "auto" preference is written before the request is sent, so the checkbox choice
            // is stored even when this login then fails.
            if (txtUsername.text.isNotEmpty() && txtPassword.text.isNotEmpty()) {
                if (checkBox.isChecked) {
                    putStringPref("auto", "auto", this@LoginActivity)
                } else {
                    putStringPref("auto", "", this@LoginActivity)
                }
                progressBar.visibility = View.VISIBLE
                // The device token falls back to "not_valid" when "token_device" was never stored;
                // the password is sent as the lowercase hashString result, never as typed.
                val postLogin = buildApiClient(this)!!.postLogin(txtUsername.text.toString(),
                        hashString("SHA-1", txtPassword.text.toString()).lowercase(), prefs!!.getString("token_device", "not_valid")!!, "android", BuildConfig.idSchool)

                postLogin.enqueue(object : Callback<Login> {
                    override fun onResponse(call: Call<Login>, response: Response<Login>) {

                        if (response != null && response.isSuccessful) {
                            setUserLogged(response.body())
                            putStringPref("token", response.body()!!.token, this@LoginActivity)

                            if (getUserLogged()?.permission == "vtc_user") {
                                validatePermissions()
                            } else {
                                val intent = Intent(this@LoginActivity, HomeActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }
                        } else if (response != null && !response.isSuccessful) {
                            // Among failing responses only 401 produces a message; any other error
                            // code just hides the spinner.
                            if (response.code() == 401) {
                                showFailToast(this@LoginActivity, getString(R.string.login_not_correct))

                            }
                        }
                        progressBar.visibility = View.GONE
                    }

                    override fun onFailure(call: Call<Login>, t: Throwable) {
                        progressBar.visibility = View.GONE
                        showFailToast(this@LoginActivity, getString(R.string.connect_error))
                    }
                })
            } else {
                showFailToast(this, getString(R.string.all_fields))
            }
        }
        // Opens an external page with a view intent; the banner is only visible on builds where
        // idSchool is 56.
        clPoweredBrighton.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor-site.example")))
        }
    }

    /**
     * Gate before MapActivity: with WRITE_EXTERNAL_STORAGE granted it navigates at once and clears
     * the task; otherwise it sets permissionRequested and asks with request code 1, and
     * onRequestPermissionsResult continues from there.
     */
    internal fun validatePermissions() {
        val context = this@LoginActivity
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(this@LoginActivity, MapActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            permissionRequested = true
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
    }

    /**
     * Only request code 1 is handled, matching validatePermissions; other codes fall through the
     * when and do nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                // An empty grantResults, which Android delivers when the request is interrupted,
                // counts as a denial; on grant MapActivity is started with startActivityForResult
                // and the same task-clearing flags.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(this@LoginActivity, MapActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivityForResult(intent, 1)
                } else {
                    showFailToast(this, "You must accept the permission to enter in SchoolBusTracker@")
                }
                return
            }
        }
    }

    /**
     * Builds the full-screen fingerprint prompt in the dialog field and stores its image in
     * imgFinger. Any cancel, including the cancel button, stops the scan through helper.stopAuth,
     * hides the spinner and brings back the login form.
     */
    private fun showDialogFinger() {
        dialog = Dialog(this)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(R.layout.dialog_fingerprint)
        imgFinger = dialog!!.findViewById(R.id.imgFinger)
        dialog?.findViewById<Button>(R.id.btnCancelFinger)?.setOnClickListener { dialog?.cancel() }
        dialog?.window?.attributes?.windowAnimations = R.style.DialogUpTheme
        // The dialog was created just above, so isShowing is false here and show() always runs.
        if (dialog?.isShowing == false) {
            dialog?.show()
        }
        // This listener is the path back to manual login from the prompt; a plain dismiss, as in
        // proccessAutoLogin, does not trigger it.
        dialog?.setOnCancelListener {
            helper.stopAuth()
            progressBar.visibility = View.GONE
            showViewsFromLogin(true)

        }

        dialog!!.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog!!.window!!.attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Returns true only when a fingerprint service exists, the lock screen is secure,
     * USE_FINGERPRINT is granted and at least one fingerprint is enrolled, checked in that order;
     * only the missing-permission case shows a toast. Both manager fields are stored here for
     * checkAutoLogin.
     */
    private fun getManagers(): Boolean {
        if (getSystemService(Context.FINGERPRINT_SERVICE) == null)
            return false

        keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        fingerprintManager = getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?

        // Fingerprint auth requires a secure lock screen.
        if (keyguardManager?.isKeyguardSecure == false) {
            return false
        }

        // Check for the runtime permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            showFailToast(this, getString(R.string.permission_fingerprint))
            return false
        }

        // Without enrolled fingerprints the scan could never succeed, so returning false sends the
        // caller to the direct network check.
        if (fingerprintManager?.hasEnrolledFingerprints() == false) {
            return false
        }

        return true
    }

    /**
     * Creates an AES key in the Android keystore under KEY_NAME for encryption and decryption in
     * CBC mode with PKCS7 padding, usable only after user authentication. A failure to obtain the
     * KeyStore is only printed and leaves keyStore null, while generator and init failures are
     * rethrown as RuntimeException.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }


        try {
            keyStore?.load(null)
            // setUserAuthenticationRequired(true) makes the key usable only through an
            // authenticated operation, which is what ties the cipher to the fingerprint prompt.
            keyGenerator?.init(
                    KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build())
            keyGenerator?.generateKey()
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw RuntimeException(e)
        } catch (e: CertificateException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Builds a cipher whose transformation matches the key spec, e.g. "AES/CBC/PKCS7Padding",
     * loads the key under KEY_NAME and initialises it for encryption. It returns false only for
     * KeyPermanentlyInvalidatedException; every other listed failure is rethrown as
     * RuntimeException.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun cipherInit(): Boolean {
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }

        try {
            // The store is loaded again here because cipherInit reads it independently of the load
            // done in generateKey.
            keyStore?.load(null)
            val key = keyStore?.getKey(KEY_NAME,
                    null) as SecretKey
            cipher?.init(Cipher.ENCRYPT_MODE, key)
            return true
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Thrown when the key is no longer valid, for example after the lock screen or the
            // enrolled fingerprints changed since its creation; the caller then skips the
            // fingerprint prompt.
            return false
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: CertificateException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: IOException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: InvalidKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        }
    }

    /**
     * Runs auto login on every resume except the one right after the storage permission prompt,
     * which permissionRequested marks and this branch clears.
     */
    override fun onResume() {
        super.onResume()
        if (permissionRequested) {
            permissionRequested = false
        } else {
            checkAutoLogin()
        }
        // The credential fields are cleared on every resume, so returning to this screen never
        // shows the last typed username or password.
        txtUsername.setText("")
        txtPassword.setText("")
        txtUsername.clearFocus()
        txtPassword.clearFocus()
    }

    /**
     * Callback that drives one fingerprint authentication: startAuth creates a fresh
     * CancellationSignal and starts the scan, stopAuth cancels it, and a match tints the
     * activity's imgFinger and runs proccessAutoLogin.
     */
    class FingerprintHandler(
            private val appContext: Context,
            private val loginActivity: LoginActivity) : FingerprintManager.AuthenticationCallback() {

        private var cancellationSignal: CancellationSignal? = null

        fun startAuth(manager: FingerprintManager, cryptoObject: FingerprintManager.CryptoObject) {

            // The signal is created before the permission check, so stopAuth has a signal to
            // cancel even when the scan was never started.
            cancellationSignal = CancellationSignal()

            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            // Flags 0 and a null handler deliver the callbacks on the main thread, which the
            // toasts and view updates below rely on.
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null)
        }

        fun stopAuth() {
            cancellationSignal?.cancel()
        }

        /**
         * Errors, including the cancellation raised by stopAuth, are ignored here; in the cancel
         * case the dialog's cancel listener has already restored the form.
         */
        override fun onAuthenticationError(errMsgId: Int,
                                           errString: CharSequence) {
        }

        /**
         * Help messages from the sensor are shown as a long toast while the scan keeps running.
         */
        override fun onAuthenticationHelp(helpMsgId: Int,
                                          helpString: CharSequence) {
            Toast.makeText(appContext, "Authentication help\n" +
                    helpString, Toast.LENGTH_LONG).show()
        }

        /**
         * A non-matching finger only shows auth_failed; the sensor keeps listening for another
         * try.
         */
        override fun onAuthenticationFailed() {
            Toast.makeText(appContext,
                    appContext.getString(R.string.auth_failed),
                    Toast.LENGTH_LONG).show()
        }

        /**
         * The result is not inspected: a match alone triggers the alive check, and
         * proccessAutoLogin then dismisses the fingerprint dialog.
         */
        override fun onAuthenticationSucceeded(
                result: FingerprintManager.AuthenticationResult?) {

            loginActivity.imgFinger.setColorFilter(ContextCompat.getColor(appContext, R.color.black), PorterDuff.Mode.SRC_IN)
            loginActivity.proccessAutoLogin()
        }
    }
}
