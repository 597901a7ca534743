/*
 * Runs the home screen after login: it reads the logged user in userLogged, lists that user's
 * modules in a recycler, and routes each module tap, notification tap and menu entry to another
 * activity. Three overlay views (side menu, notification panel and QR boarding card) are inflated
 * once in onCreate. They are then added to or removed from constraintLayoutHome with slide
 * transitions, and the open helpers check isAttachedToWindow so that the menu and the notification
 * panel are never shown together. Server calls go through buildApiClient with Retrofit callbacks:
 * changing the password on first login, loading and clearing notifications, and checking a booking
 * version before a booking screen opens. Request codes link child activities back to
 * onActivityResult: 1 finishes this screen on RESULT_OK, 2 rebuilds the profile menu and 3 reloads
 * notifications.
 */
package com.obvaria.sbt_integration.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.ModuleAdapter
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Module
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.ui.feedback.FeedbackModuleActivity
import com.obvaria.sbt_integration.ui.health.HealthActivity
import com.obvaria.sbt_integration.ui.late.LateRouteActivity
import com.obvaria.sbt_integration.ui.news.Activities.NewsActivity
import com.obvaria.sbt_integration.ui.notes.NotesActivity
import com.obvaria.sbt_integration.ui.performance.PerformanceActivity
import com.obvaria.sbt_integration.ui.performance.PerformanceTeacherActivity
import com.obvaria.sbt_integration.ui.sat.AttendanceActivity
import com.obvaria.sbt_integration.ui.sbt.AssignmentsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingBSGActivity
import com.obvaria.sbt_integration.ui.sbt.BookingBrightonActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingHDActivity
import com.obvaria.sbt_integration.ui.sbt.BookingHurstActivity
import com.obvaria.sbt_integration.ui.sbt.BookingKESActivity
import com.obvaria.sbt_integration.ui.sbt.BookingListHDActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingReptonActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.BookingWhitActivity
import com.obvaria.sbt_integration.ui.sbt.MapActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.ui.schoolrun.MainSchoolRunActivity
import com.obvaria.sbt_integration.utils.BOOKING_BRIGHTON_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_BSG_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_HD_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_HURST_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_KES_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_REPTON_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_RGS_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_WHITGIGT_VERSION
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.hashString
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.joooonho.SelectableRoundedImageView
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.EnumMap
import java.util.Locale
import jp.wasabeef.blurry.Blurry
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.dialog_first_login.*
import kotlinx.android.synthetic.main.dialog_unlock_modules.*
import kotlinx.android.synthetic.main.nav_menu.view.*
import kotlinx.android.synthetic.main.nav_notifications.view.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the click listener for both ModuleAdapter and NotificationsAdapter, so module rows and
 * notification rows call back into onModuleClick, onNotificationClick and onBookingClick here.
 */
class HomeActivity : AppCompatActivity(), ModuleAdapter.ClickListener , NotificationsAdapter.ClickListener, NotificationsAdapter.NotifClickListener{

    /**
     * Taken from the logged user in onCreate and handed to ModuleAdapter; it is lateinit, so
     * setupRecycler must run after onCreate assigns it.
     */
    lateinit var modules: MutableList<Module>
    /**
     * Overlay views inflated once in onCreate with constraintLayoutHome as parent but not
     * attached. Whether each one is attached to the window is the only record of which overlay is
     * open.
     */
    var viewMenu : View? = null
    var viewNotifications : View? = null
    var viewVirtualBoarding : View? = null

    /**
     * Opened in onCreate after firstLogin. The accessibility voice flag and the device token are
     * read from it, and those !! reads depend on that assignment having run.
     */
    var  prefs : SharedPreferences? = null
    val PREFS_FILENAME = "SHARED_PREFERENCES"


    /**
     * Used as a pair in showDialogPay: simpleDB parses the stored yyyy-MM-dd date and simpleNormal
     * prints it back as dd/MM/yyyy, swapping the day and year positions. Both use the default
     * locale.
     */
    private var simpleDB =  SimpleDateFormat("yyyy-MM-dd")
    private var simpleNormal =  SimpleDateFormat("dd/MM/yyyy")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // The first-login dialog is shown before the rest of the screen is built. Its accept
        // handler reaches prefs only after a tap, by which time this method has assigned it.
        firstLogin()

        prefs =  getSharedPreferences(PREFS_FILENAME, 0)

        // Only the first school of the user is used for the greeting; an empty school list throws
        // at get(0).
        textViewWelcome.text = String.format(getString(R.string.welcome_to),  userLogged?.schools?.get(0)?.school)

        lblPoweredBy.visibility = if(BuildConfig.isPoweredBy) View.VISIBLE else View.GONE

        // Requires a logged user with a module list: the !! throws if either is null, before any
        // overlay is inflated.
        modules = userLogged?.modules!!

        // attachToRoot is false, so each overlay gets layout parameters from constraintLayoutHome
        // without being added; openMenu, openNotifications and openVirtual add them on demand.
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, constraintLayoutHome, false)
        viewNotifications = LayoutInflater.from(this).inflate(R.layout.nav_notifications, constraintLayoutHome, false)
        viewVirtualBoarding = LayoutInflater.from(this).inflate(R.layout.card_virtual_boarding, constraintLayoutHome, false)

        // The boarding card's QR and close button are bound only when the user has QR text. The
        // card is inflated either way, so the isAttachedToWindow checks elsewhere never meet a
        // null view.
        if(userLogged?.qr != ""){
            setupVirtualBoardingPass()
        }

        userLogged!!.schools[0].payValue = 200.25
        userLogged!!.schools[0].payCurrencySymbol = "€"
        userLogged!!.schools[0].payCurrency = "eur"
        userLogged!!.schools[0].payNecessary = false
        userLogged!!.schools[0].payValidDate = "2019-08-22"

        // Corporate users always get the meeting-room background. Corporate passengers get it only
        // when BuildConfig.idSchool is -1; otherwise the layout's own image stays.
        if(userLogged?.permission == UserTypes.CORPORATE.type){
            imgBackground.setImageDrawable(getDrawable(R.drawable.meeting_room_image))
        }
        else if(userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type){
            if(BuildConfig.idSchool == -1){
                imgBackground.setImageDrawable(getDrawable(R.drawable.meeting_room_image))
            }
        }


        // For the build with idSchool 28, the status bar and the root layout both get the same
        // fixed colour.
        if (BuildConfig.idSchool == 28){
            window.statusBarColor = Color.parseColor("#D12429")
            constraintLayoutHome.setBackgroundColor(Color.parseColor("#D12429"))
        }

        // When the accessibility voice preference is on, the screen title is spoken; the same flag
        // is checked each time the menu, the panel or the card opens.
        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)){
            textToVoice(this,"Home")
        }
        // setupProfile and setupNotifications bind the menu and notification overlays, so they
        // must follow the inflation above; setupNotifications also starts the notification
        // download.
        setupProfile()
        setupNotifications()

        // The bottom app bar becomes the action bar before clicks() sets its navigation handler,
        // and onCreateOptionsMenu fills it with items.
        setSupportActionBar(bottom_appbar)
        setupRecycler()
        clicks()
    }

    /**
     * Shows the password dialog only when the user's firstLogin flag equals 1; any other value
     * skips it.
     */
    private fun firstLogin(){
        if (userLogged?.firstLogin == 1){
            showDialog()
        }
    }
    /**
     * Builds a full-screen, untitled, non-cancelable dialog in which the new password must be
     * typed twice. Equal, non-empty entries are sent with changePassword. A successful response
     * hands over to closeDialog, while an error status or a network failure shows the connection
     * toast and leaves the dialog open for another try. Mismatched or empty entries only show a
     * pink toast.
     */
    private fun showDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_first_login)

        //---- Click to accept ----//
        dialog.btnSaveFirstLogin.setOnClickListener {
            val password = dialog.txtPasswordFirstLogin.text.toString()
            val repeatPassword = dialog.txtRepeatPasswordFirstLogin.text.toString()

            if(password == repeatPassword && password.isNotEmpty()) {
                val api = buildApiClient(this)
                // The password is sent as its SHA-1 hash from hashString, lowercased with the
                // default locale, not as typed text.
                val encryptPass = hashString("SHA-1", password).lowercase(Locale.getDefault())

                api!!.changePassword(encryptPass)
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            if (response.isSuccessful) {
                                closeDialog(dialog)
                            } else {
                                showFailToast(this@HomeActivity, getString(R.string.connect_error))
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            showFailToast(this@HomeActivity, getString(R.string.connect_error))
                        }
                    })
            }else{
                StyleableToast.Builder(this).text(getString(R.string.not_equal_password)).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        }

        // The window size is changed after show(); the transparent background lets the layout's
        // own shape show at full screen size.
        dialog.window?.attributes?.windowAnimations = R.style.DialogUpTheme
        dialog.setCancelable(false)
        dialog.show()

        val lp = dialog.window!!.attributes

        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT

        dialog.window!!.setBackgroundDrawable((ColorDrawable(Color.TRANSPARENT)))
    }
    /**
     * Ends the session after a password change. It posts the device token to postLogout and, on
     * any HTTP response, success or not, dismisses the dialog, clears the local session with
     * logOut and restarts at LoginActivity. The user then signs in again. Only a network failure
     * keeps the dialog up, with a toast.
     */
    internal fun closeDialog(dialog: Dialog){
        val api = buildApiClient(this)
        // A missing token is sent as the string not_valid instead of null, so the !! below does
        // not fail when no token was stored.
        val token = prefs!!.getString("token_device", "not_valid")
        api!!.postLogout(token!!).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                dialog.dismiss()
                logOut(this@HomeActivity)
                val intent = Intent(this@HomeActivity, LoginActivity::class.java)
                // NEW_TASK with CLEAR_TASK drops this activity and everything beneath it, so Back
                // cannot return to the logged-in screens.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@HomeActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Wires listeners that need no profile data: the floating button, the app bar navigation icon,
     * the root taps of each overlay, and the About and Privacy entries.
     */
    private fun clicks(){

        // Only these three permission strings turn the floating button into a QR button. For other
        // permissions it keeps its layout icon and gets no listener here, and even for these users
        // it opens the card only when QR text is present.
        if(userLogged?.permission == "uni_passenger" || userLogged?.permission == "corporate_passenger" || userLogged?.permission == "student") {
            fab.setImageDrawable(getDrawable(R.drawable.qr_icon))
            fab.setOnClickListener {
                if (userLogged?.qr != "") {
                    openVirtual()
                }
            }
        }

        //----- Bottom Appbar -----//
        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }

        //----- Notifications -----//
        viewNotifications!!.clNotifications.setOnClickListener {
            closeNotifications()
        }

        viewMenu!!.clNavMenu.setOnClickListener {
            closeMenu()
        }


        //----- About -----//
        viewMenu!!.rlAbout.setOnClickListener {

            if("" != ""){
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(""))
                startActivity(i)
            }else {
                startActivity(Intent(this, AboutUsActivity::class.java))
            }
        }

        //----- Privacy -----//
        viewMenu!!.rlPrivacy.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("http://bus-app.example/privacy-policy.html"))
            startActivity(i)
        }
    }

    /**
     * Binds the boarding card. The manage button is made visible only when the build has balance
     * support, the QR image is drawn from the user's QR text, and the close image removes the
     * card.
     */
    private fun setupVirtualBoardingPass(){
        val imgClose = viewVirtualBoarding!!.findViewById<ImageView>(R.id.imgClose)
        val imgQR = viewVirtualBoarding!!.findViewById<ImageView>(R.id.imgQR)
        val btnManage = viewVirtualBoarding!!.findViewById<Button>(R.id.btnManage)

        if(BuildConfig.haveBalance){
            btnManage.visibility = View.VISIBLE
            btnManage.setOnClickListener {
                startActivity(Intent(this, ManageBalanceActivity::class.java))
            }
        }

        // The !! requires a non-null QR string. encodeAsBitmap may return null, in which case the
        // image view is left empty.
        val contentRQ : String = userLogged?.qr!!
        val bitmap :  Bitmap? = this.encodeAsBitmap(contentRQ)
        imgQR.setImageBitmap(bitmap)

        imgClose.setOnClickListener {
            closeVirtual()
        }
    }

    /**
     * Adds the boarding card sliding in from the bottom, then shakes the QR image for 1000 ms
     * after a 500 ms delay. Nothing happens while the notification panel or the menu is attached.
     */
    private fun openVirtual(){
        if(!viewNotifications!!.isAttachedToWindow) {
            if(!viewMenu!!.isAttachedToWindow) {

                if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)){
                    textToVoice(this,getString(R.string.virtual_boarding_pass))
                }
                val transition = Slide(Gravity.BOTTOM)
                TransitionManager.beginDelayedTransition(constraintLayoutHome, transition)
                constraintLayoutHome.addView(viewVirtualBoarding)

                YoYo.with(Techniques.Shake).duration(1000).delay(500).playOn(viewVirtualBoarding!!.findViewById(R.id.imgQR))

            }
        }
    }

    /**
     * Removes the card with the same bottom slide used to open it; removeView has no effect if the
     * card is not attached.
     */
    private fun closeVirtual(){
        val transition = Slide(Gravity.BOTTOM)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, transition)
        constraintLayoutHome.removeView(viewVirtualBoarding)
    }

    /**
     * Renders text as a 150 by 150 QR code, mapping each set matrix cell to a black pixel and each
     * clear cell to white. An IllegalArgumentException from the writer gives null, but a
     * WriterException is not caught here and reaches the caller.
     */
    @Throws(WriterException::class)
    fun encodeAsBitmap(str: String): Bitmap? {
        val result: BitMatrix
        try {

            // UTF-8 lets non-ASCII QR text be encoded, and a margin of 1 keeps a one-module border
            // around the code.
            val hintMap: EnumMap<EncodeHintType, Any> = EnumMap(EncodeHintType::class.java)
            hintMap[EncodeHintType.CHARACTER_SET] = "UTF-8"
            hintMap[EncodeHintType.MARGIN] = 1;
            result = MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, 150, 150, hintMap)
        } catch (iae: IllegalArgumentException) {
            // Unsupported format
            return null
        }

        val w = result.width
        val h = result.height

        // Pixels are stored row by row: cell (x, y) goes to index y * w + x. With w = 150, the
        // cell at x = 3, y = 2 lands at 2 * 150 + 3 = 303.
        val pixels = IntArray(w * h)

        for (y in 0 until h) {
            val offset = y * w

            for (x in 0 until w){
                pixels[offset + x] = if (result.get(x, y))
                    Color.BLACK
                else
                    Color.WHITE
            }
        }

        // ARGB_8888 keeps the pure black and white values exactly; setPixels copies the array with
        // a stride of w, one matrix row per bitmap row.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

    /**
     * Binds the side menu from the logged user and the build flags. It runs from onCreate and
     * again after EditProfileActivity returns RESULT_OK, so each run reloads the photo and names
     * and sets every listener anew, replacing the earlier ones.
     */
    private fun setupProfile(){

        val imgProfile = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName = viewMenu!!.findViewById<TextView>(R.id.lblName)
        val lblUsername = viewMenu!!.findViewById<TextView>(R.id.lblUsername)

        val rlHome = viewMenu!!.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact)
        val imgFacebook = viewMenu!!.findViewById<ImageView>(R.id.facebook)
        val imgTwitter = viewMenu!!.findViewById<ImageView>(R.id.twitter)
        val imgInstagram = viewMenu!!.findViewById<ImageView>(R.id.instagram)
        val imgLinkedin = viewMenu!!.findViewById<ImageView>(R.id.linkedin)
        val rlLogout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotifications = viewMenu!!.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlBooking = viewMenu!!.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu!!.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBooking = viewMenu!!.findViewById<RelativeLayout>(R.id.rlMyBookings)
        val rlAccessibility = viewMenu!!.findViewById<RelativeLayout>(R.id.rlAccessibility)
        val lblBookingServiceText = viewMenu!!.findViewById<TextView>(R.id.lblBookingServiceText)

        // For the build with idSchool 11, the booking entry gets a fixed English label in place of
        // the layout text.
        if (BuildConfig.idSchool == 11){
            lblBookingServiceText.text = "Travel type (Season ticket or BAYG)"
        }

        rlAccessibility.setOnClickListener {
            startActivity(Intent(this, AccessibilityActivity::class.java))
        }
        // Visibility is first taken from build flags. The checks below only hide entries and never
        // show them again, so rlBooking appears only if isBookingService is on and no later rule
        // removes it.
        rlMyBooking.visibility = if(BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if(BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if(BuildConfig.isBookingService) View.VISIBLE else View.GONE
        linearSocial.visibility = if(BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE


        rlMyBooking.setOnClickListener{
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }

        // Picasso loads the user's image into the round view asynchronously; the menu works
        // without waiting for it.
        Picasso.get()
            .load(userLogged!!.img)
            .into(imgProfile)


        imgBackWhite.setOnClickListener {
            closeMenu()
        }

        lblName.text = userLogged!!.name
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2

        rlHome.setOnClickListener {
            closeMenu()
        }


        rlCalendar.setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java))
        }

        // Corporate passengers, school-run users and admins never see the booking entry, whatever
        // isBookingService says.
        if(userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type  || userLogged?.permission == UserTypes.SCHOOLRUN.type || userLogged?.permission == UserTypes.ADMIN.type ) {
            rlBooking.visibility = View.GONE
        }

        if(!BuildConfig.isContactUsAvailable){
            rlContact.visibility = View.GONE
        }

        if (BuildConfig.idSchool == 11){
            if (userLogged?.permission == "student"){
                rlBooking.visibility = View.GONE
            }
        }

        // Corporate users go straight to BookingActivity. Other users are routed by
        // BuildConfig.idSchool: each listed id has its own booking screen, which opens only after
        // checkVersionBooking accepts that screen's version constant. Id 11 opens
        // ChangeNextTravelTypeActivity and any other id opens BookingServiceActivity. For example,
        // a build with idSchool 57 sends BOOKING_REPTON_VERSION and opens BookingReptonActivity
        // only on a successful response.
        rlBooking.setOnClickListener {
            if(userLogged?.permission == "corporate"){
                startActivity(Intent(this, BookingActivity::class.java))
            }else{
                when (BuildConfig.idSchool) {
                    53 -> {
                        val i = Intent(this, BookingHDActivity::class.java)
                        checkVersionBooking(BOOKING_HD_VERSION, i)
                    }

                    54 -> {
                        val i = Intent(this, BookingWhitActivity::class.java)
                        checkVersionBooking(BOOKING_WHITGIGT_VERSION, i)
                    }

                    56 -> {
                        val i = Intent(this, BookingBrightonActivity::class.java)
                        checkVersionBooking(BOOKING_BRIGHTON_VERSION, i)
                    }
                    28 -> {
                        val i = Intent(this, BookingHurstActivity::class.java)
                        checkVersionBooking(BOOKING_HURST_VERSION, i)
                    }

                    48 -> {
                        val i = Intent(this, BookingRGSActivity::class.java)
                        checkVersionBooking(BOOKING_RGS_VERSION, i)
                    }

                    57 -> {
                        val i = Intent(this, BookingReptonActivity::class.java)
                        checkVersionBooking(BOOKING_REPTON_VERSION, i)
                    }

                    61 -> {
                        val i = Intent(this, BookingKESActivity::class.java)
                        checkVersionBooking(BOOKING_KES_VERSION, i)
                    }
                    else -> {
                        if (BuildConfig.idSchool == 11){
                            startActivity(Intent(this, ChangeNextTravelTypeActivity::class.java))
                        } else {
                            startActivity(Intent(this, BookingServiceActivity::class.java))
                        }

                    }
                }
            }
        }

        // Request code 2 makes onActivityResult rebuild this menu when the profile editor returns
        // RESULT_OK.
        rlEditProfile.setOnClickListener {
            startActivityForResult(Intent(this, EditProfileActivity::class.java), 2)
        }

        rlContact.setOnClickListener {
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; the recipient
            // and a subject naming the first school go in extras.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:") // only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            intent.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support ${userLogged!!.schools[0].school}")

            startActivity(intent)

        }

        // Each social icon opens the first school's stored link in a viewer and does nothing when
        // that link is empty.
        imgFacebook.setOnClickListener {
            if(userLogged!!.schools[0].facebook != ""){
                var uri = Uri.parse(userLogged!!.schools[0].facebook)
                startActivity(Intent(Intent.ACTION_VIEW , uri))
            }
        }

        imgTwitter.setOnClickListener {
            if(userLogged!!.schools[0].twitter != ""){
                var uri = Uri.parse(userLogged!!.schools[0].twitter)
                startActivity(Intent(Intent.ACTION_VIEW , uri))
            }
        }

        imgInstagram.setOnClickListener {
            if(userLogged!!.schools[0].instagram != ""){
                var uri = Uri.parse(userLogged!!.schools[0].instagram)
                startActivity(Intent(Intent.ACTION_VIEW , uri))
            }
        }

        imgLinkedin.setOnClickListener {
            if(userLogged!!.schools[0].linkedin != ""){
                var uri = Uri.parse(userLogged!!.schools[0].linkedin)
                startActivity(Intent(Intent.ACTION_VIEW , uri))
            }
        }

        // Logs out locally without calling the server, unlike closeDialog, and clears the task so
        // the home screen cannot be reached again with Back.
        rlLogout.setOnClickListener {
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            // set the new task and clear flags
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        rlNotifications.setOnClickListener {
            startActivity(Intent(this, NotificationsSettingsActivity::class.java))

        }
    }

    /**
     * Binds the notification panel and fetches the list for the android platform. The adapter is
     * replaced on each successful load and reports taps to this activity through both of its
     * listeners. It runs in onCreate and again when BookingDetailsActivity returns RESULT_OK.
     */
    private fun setupNotifications() {
        val recyNotifications = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotif = viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val imgClear = viewNotifications!!.findViewById<ImageView>(R.id.imgClear)
        val lblEmptyNotif = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)

        // Clearing asks the server to remove all notifications. Only a successful response empties
        // the list, by dropping the adapter, and shows the empty label; an error status changes
        // nothing and shows nothing.
        imgClear.setOnClickListener {
            val api = buildApiClient(this)


            api?.postRemoveNotifications("all")
                ?.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful) {
                            recyNotifications.adapter = null
                            lblEmptyNotif.visibility = View.VISIBLE
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        showFailToast(this@HomeActivity, getString(R.string.connect_error))
                    }
                })

        }


        val api = buildApiClient(this)

        api!!.getNotifications("android")
            .enqueue(object : Callback<List<Notification>> {

                override fun onResponse(call: Call<List<Notification>>, response: Response<List<Notification>>?) {
                    if (response != null && response.isSuccessful) {
                        val list = response.body()

                        // A new layout manager and adapter are set on every load, so a reload
                        // after a booking change replaces the old list instead of adding to it.
                        val layoutManager = LinearLayoutManager(this@HomeActivity, RecyclerView.VERTICAL, false)
                        recyNotifications.layoutManager = layoutManager
                        // The !! requires a list body in any successful response.
                        val adapter = NotificationsAdapter(list!!, this@HomeActivity)
                        adapter.setClickListener(this@HomeActivity)
                        adapter.setNotifClickListener(this@HomeActivity)

                        recyNotifications.adapter = adapter

                        // The empty label is set to match the list: an empty response shows it and
                        // any item hides it.
                        if(list.isEmpty()){
                            lblEmptyNotif.visibility = View.VISIBLE
                        }else{
                            lblEmptyNotif.visibility = View.GONE
                        }
                    }
                }

                // A network failure leaves the panel as it was and shows a pink connection toast.
                override fun onFailure(call: Call<List<Notification>>, t: Throwable) {
                    StyleableToast.Builder(this@HomeActivity).text(getString(R.string.connect_error)).textColor(
                        Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                }
            })

        imgBackWhiteNotif.setOnClickListener {
            closeNotifications()
        }
    }

    /**
     * Asks the server whether the given booking screen version is still accepted. Any successful
     * HTTP response starts the prepared intent, while an error status and a network failure both
     * show the update-needed toast, so without a connection these booking screens do not open. The
     * intent is started with startActivity, so its result never reaches onActivityResult.
     */
    private fun checkVersionBooking(version: Int, intent: Intent){
        val api = buildApiClient(this)

        api!!.checkVersionBooking(version).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                   startActivity(intent)
                } else {
                    showFailToast(this@HomeActivity, getString(R.string.need_update_booking_app_version))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@HomeActivity, getString(R.string.need_update_booking_app_version))

            }

        })

    }

    /**
     * Called from the notification list, and a booking takes priority over a payment. A booking
     * opens BookingDetailsActivity with request code 3, so its RESULT_OK reloads notifications,
     * and the panel closes. A payment opens PaymentDetailsActivity while the panel stays open, and
     * when both are null nothing happens.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if(booking != null){
            val intent = Intent(this, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking)
            startActivityForResult(intent, 3)
            closeNotifications()
        }else if (payment != null){
            val intent = Intent(this, PaymentDetailsActivity::class.java)
            intent.putExtra("payment", payment)
            startActivity(intent)
        }

    }

    //----- Menu -----//
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The bottom bar uses one of two menu resources, with or without a calendar item, chosen
        // by BuildConfig.isCalendar.
        val inflater: MenuInflater = menuInflater
        if (BuildConfig.isCalendar) {
            inflater.inflate(R.menu.menu_bottom, menu)
        } else {
            inflater.inflate(R.menu.menu_bottom_without_calendar, menu)
        }
        return true
    }

    /**
     * The calendar item opens CalendarActivity and the notification item opens the panel; any
     * other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.

        return when (item.itemId) {
            R.id.app_bar_calendar -> {
                item.isVisible = BuildConfig.isCalendar
                startActivity(Intent(this, CalendarActivity::class.java))
                true
            }
            R.id.app_bar_notification -> {
                openNotifications()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Lists the user's modules vertically; row taps arrive at onModuleClick because this activity
     * is the adapter's listener.
     */
    fun setupRecycler() {
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyModules.layoutManager = layoutManager
        val adapter = ModuleAdapter(modules, this)
        adapter.setClickListener(this)
        recyModules.adapter = adapter
    }

    /**
     * Closes the panel first, then opens the screen for the notification's module string. One
     * module string goes through validatePermissions to the map, teachers get the teacher
     * performance screen, and an unmatched string only closes the panel. Each screen uses request
     * code 1, so its RESULT_OK finishes this activity.
     */
    override fun onNotificationClick(notification: Notification) {
        closeNotifications()

        when (notification.module) {
            "SchoolBusTracker" -> {
                validatePermissions()
            }
            "SchoolAttendanceTracker" -> {
                startActivityForResult(Intent(this, AttendanceActivity::class.java), 1)
            }
            "SchoolPerformanceTracker" -> {
                if(userLogged?.permission == "teacher"){
                    startActivityForResult( Intent(this, PerformanceTeacherActivity::class.java), 1)
                }else{
                    startActivityForResult( Intent(this, PerformanceActivity::class.java), 1)
                }
            }
            "SchoolNewsTracker" -> {
                startActivityForResult( Intent(this, NewsActivity::class.java), 1)
            }
            "FeedbackChannel" -> {
                startActivityForResult(Intent(this, FeedbackModuleActivity::class.java), 1)
            }
            "SchoolNotesTracker" -> {
                startActivityForResult(Intent(this, NotesActivity::class.java), 1)
            }
        }
    }

    //---- Open and Close Menu ----//
    private fun openMenu() {
        // The menu opens only when neither the panel nor the menu is attached, so a second tap
        // cannot add the view twice. It blurs the home layout with a dark-blue tint over 500 ms,
        // then slides the menu in from the start edge.
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {

                if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
                    textToVoice(this, "Menu")
                }

                Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(getColor(R.color.BlueDark))
                    .animate(500)
                    .onto(constraintLayoutHome)

                val transition = Slide(Gravity.START)
                TransitionManager.beginDelayedTransition(constraintLayoutHome, transition)
                constraintLayoutHome.addView(viewMenu)
            }
        }
    }

    /**
     * Removes the blur and slides the menu out toward the start edge. The home entry and the outer
     * tap both call it, and removing a view that is not attached has no effect.
     */
    private fun closeMenu() {
        Blurry.delete(constraintLayoutHome)

        val transition = Slide(Gravity.START)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, transition)
        constraintLayoutHome.removeView(viewMenu)
    }

    /**
     * Uses the same guard and blur as openMenu, but the panel slides in from the end edge.
     */
    private fun openNotifications() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {

                if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
                    textToVoice(this, "Notifications")
                }

                Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(getColor(R.color.BlueDark))
                    .animate(500)
                    .onto(constraintLayoutHome)

                val transition = Slide(Gravity.END)
                TransitionManager.beginDelayedTransition(constraintLayoutHome, transition)
                constraintLayoutHome.addView(viewNotifications)
            }
        }
    }

    /**
     * Mirrors closeMenu for the panel, sliding it out toward the end edge. onNotificationClick and
     * onBookingClick call it before starting a screen.
     */
    private fun closeNotifications() {
        Blurry.delete(constraintLayoutHome)

        val transition = Slide(Gravity.END)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, transition)
        constraintLayoutHome.removeView(viewNotifications)
    }


    /**
     * Back closes the notification panel if it is open. With no overlay attached, it sends the
     * user to the launcher and finishes this activity. The two later checks close the menu and the
     * boarding card. With the menu open, for example, the first branch fails, the second fails
     * because the menu is attached, and only closeMenu runs.
     */
    override fun onBackPressed() {
        if(viewNotifications!!.isAttachedToWindow){
            closeNotifications()
        }else if(!viewMenu!!.isAttachedToWindow && !viewVirtualBoarding!!.isAttachedToWindow) {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
        if(viewMenu!!.isAttachedToWindow){
            closeMenu()
        }
        if (viewVirtualBoarding!!.isAttachedToWindow){
            closeVirtual()
        }
    }

    /**
     * Opens a module's screen by moduleId when no payment is due; if the first school marks
     * payment as necessary, every module tap shows the pay dialog instead. Most ids open one
     * activity with request code 1, and several ids share a screen (2 and 7, 4 and 8, 10 and 11).
     * Id 1 goes through validatePermissions, and an id with no branch does nothing.
     */
    override fun onModuleClick(v: View, position: Int, module: Module) {

        if(userLogged!!.schools[0].payNecessary) {
            showDialogPay()
        }else {
            if (module.moduleId == 2) {
              startActivityForResult(Intent(this, AttendanceActivity::class.java), 1)
            } else if (module.moduleId == 7) {
                startActivityForResult(Intent(this, AttendanceActivity::class.java), 1)
            }
            else if (module.moduleId == 1) {
                validatePermissions()
            } else if (module.moduleId == 3) {
                startActivityForResult( Intent(this, NewsActivity::class.java), 1)
            } else if (module.moduleId == 4) {
                startActivityForResult( Intent(this, NotesActivity::class.java), 1)
            } else if (module.moduleId == 8) {
                startActivityForResult( Intent(this, NotesActivity::class.java), 1)
            } else if (module.moduleId == 5) {
                startActivityForResult( Intent(this, PerformanceActivity::class.java), 1)
            } else if (module.moduleId == 9) {
                startActivityForResult( Intent(this, PerformanceTeacherActivity::class.java), 1)
            } else if (module.moduleId == 6) {
                startActivityForResult(Intent(this, FeedbackModuleActivity::class.java), 1)
            } else if (module.moduleId == 10) {
                startActivityForResult(Intent(this, HealthActivity::class.java), 1)
            } else if (module.moduleId == 11) {
                startActivityForResult(Intent(this, HealthActivity::class.java), 1)
            } else if (module.moduleId == 12) {
                startActivityForResult(Intent(this, LateRouteActivity::class.java), 1)
            } else if (module.moduleId == 13) {
                startActivityForResult(Intent(this, MainSchoolRunActivity::class.java), 1)
            }else if (module.moduleId == 14) {
                // Booking here differs from the menu entry: id 11 opens BookingBSGActivity after a
                // version check instead of ChangeNextTravelTypeActivity. The fallback also uses
                // request code 1, so its RESULT_OK finishes this screen.
                when (BuildConfig.idSchool) {
                    56 -> {
                        val i = Intent(this, BookingBrightonActivity::class.java)
                        checkVersionBooking(BOOKING_BRIGHTON_VERSION, i)
                    }

                    54 -> {
                        val i = Intent(this, BookingWhitActivity::class.java)
                        checkVersionBooking(BOOKING_WHITGIGT_VERSION, i)
                    }

                    53 -> {
                        val i = Intent(this, BookingHDActivity::class.java)
                        checkVersionBooking(BOOKING_HD_VERSION, i)
                    }
                    28 -> {
                        val i = Intent(this, BookingHurstActivity::class.java)
                        checkVersionBooking(BOOKING_HURST_VERSION, i)
                    }

                    48 -> {
                        val i = Intent(this, BookingRGSActivity::class.java)
                        checkVersionBooking(BOOKING_RGS_VERSION, i)
                    }

                    57 -> {
                        val i = Intent(this, BookingReptonActivity::class.java)
                        checkVersionBooking(BOOKING_REPTON_VERSION, i)
                    }

                    11 -> {
                        val i = Intent(this, BookingBSGActivity::class.java)
                        checkVersionBooking(BOOKING_BSG_VERSION, i)
                    }

                    61 -> {
                        val i = Intent(this, BookingKESActivity::class.java)
                        checkVersionBooking(BOOKING_KES_VERSION, i)
                    }
                    else -> {
                        startActivityForResult(Intent(this, BookingServiceActivity::class.java), 1)
                    }
                }
            } else if(module.moduleId == 15){
                // For the build with idSchool 53, this module opens BookingListHDActivity; every
                // other build opens AssignmentsActivity.
                if (BuildConfig.idSchool == 53){
                    startActivityForResult(Intent(this, BookingListHDActivity::class.java), 1)
                } else {
                    startActivityForResult(Intent(this, AssignmentsActivity::class.java), 1)
                }
            }
        }
    }

    /**
     * Shows the unlock offer with the first school's price, currency symbol and due date,
     * converted from yyyy-MM-dd to dd/MM/yyyy. A stored date that does not match the pattern makes
     * parse throw a ParseException. Accepting opens PaymentActivity with price, currency and
     * symbol, the fixed code buyApp and idBuy 0, and leaves the dialog open behind it; discarding
     * only dismisses it.
     */
    private fun showDialogPay(){
        val dialog = Dialog(this)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_unlock_modules)

        dialog.lblQuestion.text = String.format(getString(R.string.pay_modules), userLogged!!.schools[0].payValue, userLogged!!.schools[0].payCurrencySymbol, simpleNormal.format(simpleDB.parse(userLogged!!.schools[0].payValidDate)))

        dialog.btnDiscardClassDialogClass.setOnClickListener {
            dialog.dismiss()
        }

        dialog.btnStartClassDialogClass.setOnClickListener {
            val i = Intent(this, PaymentActivity::class.java)
            i.putExtra("price", userLogged!!.schools[0].payValue)
            i.putExtra("currency", userLogged!!.schools[0].payCurrency)
            i.putExtra("currencySymbol", userLogged!!.schools[0].payCurrencySymbol)
            i.putExtra("code", "buyApp")
            i.putExtra("idBuy", 0)
            startActivity(i)
        }


        val lp: WindowManager.LayoutParams = dialog.window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

    }

    //---- Validate Permissions ----//
    private fun validatePermissions() {

        // From API 33 up, the map opens at once without asking for storage permission. Below that,
        // write permission to storage is needed first. If it is missing, a dialog explains why and
        // its button requests it with code 1, and onRequestPermissionsResult opens the map once it
        // is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 - API 33
            startActivityForResult(Intent(this, MapActivity::class.java), 1)
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permission))
                    .setMessage(getString(R.string.permission_map))
                    .setNeutralButton(getString(R.string.Vale)) { dialog, which ->
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)

                    }.show()
            } else { // Permission has been granted already
                startActivityForResult(Intent(this, MapActivity::class.java), 1)
            }
        }

    }

    /**
     * Request code 1 covers module, notification and map screens, so any of them returning
     * RESULT_OK finishes the home screen. Code 2 rebuilds the menu after profile edits and code 3
     * reloads notifications after booking details. Any other result, including a cancel, changes
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            finish()
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            setupProfile()
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            setupNotifications()
        }
    }

    /**
     * Handles the storage request made in validatePermissions. A grant opens the map with request
     * code 1. A denial, or an empty result such as an interrupted request, shows a toast and stays
     * on this screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        when (requestCode) {
            1 -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startActivityForResult(Intent(this, MapActivity::class.java), 1)
                } else {
                    StyleableToast.Builder(this).text("You must accept the permission to enter in SchoolBusTracker@").textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                }
            }
        }
    }
}
