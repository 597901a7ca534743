/*
 * Shows the logged-in user's notes as a pending list and a collapsible archived list, fetched from
 * the API and split by role, together with a slide-in navigation menu and a notifications panel.
 * onCreate inflates both panels once, detached, and sets the bottom app bar as the action bar. It
 * then loads notes, loads notifications, adjusts labels per role, fills the menu, and calls
 * clicks() last. The panels are added to and removed from clNotes, and whether each is attached is
 * the only open/closed state. Child screens started with request code 1 reload the notes when they
 * return RESULT_OK, and request code 2 rebuilds the menu.
 */
package com.obvaria.sbt_integration.ui.notes

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity
import com.obvaria.sbt_integration.ui.notes.adapter.NotesAdapter
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.changeParamsView
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.noteToSend
import com.obvaria.sbt_integration.utils.userLogged
import com.joooonho.SelectableRoundedImageView
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso
import jp.wasabeef.blurry.Blurry
import kotlinx.android.synthetic.main.activity_notes.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.Serializable

/**
 * Receives taps from both adapters: NotesAdapter calls onNoteClick and NotificationsAdapter calls
 * onBookingClick.
 */
class NotesActivity : AppCompatActivity(), NotesAdapter.ClickListener, NotificationsAdapter.ClickListener {

    /**
     * Inflated in onCreate but attached to clNotes only while the menu is open, so
     * isAttachedToWindow tells whether the menu is showing.
     */
    private var viewMenu: View? = null
    private var viewNotifications: View? = null
    /**
     * True while the archived list is collapsed. Every tap on lblShowAndHideNotes flips it.
     */
    private var isHide = true
    /**
     * Intent extra key for the note passed to DetailsNoteActivity in every branch of onNoteClick.
     */
    private val EXTRA_NOTE = "EXTRA_NOTE"

    /**
     * Unread notes for users, university users and corporate passengers. For teacher and corporate
     * users the field is replaced by the response list itself.
     */
    private var pendingNotes = ArrayList<NoteModel>()
    /**
     * Read notes, filled only for the roles that split by the read flag. For teacher and corporate
     * users it stays empty.
     */
    private var viewedNotes = ArrayList<NoteModel>()

    /**
     * The order matters. Both panels must be inflated before setupNotifications, setupProfile and
     * clicks dereference them with !!, and clicks must follow setupProfile so that its listeners
     * are the ones left in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notes)

        // The bottom app bar is passed only to supply layout params, and attachToRoot is false.
        // openMenu and openNotifications add the panels to clNotes later.
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, findViewById(R.id.bottom_appbar), false)
        viewNotifications = LayoutInflater.from(this).inflate(R.layout.nav_notifications, findViewById(R.id.bottom_appbar), false)

        // With the bar as the action bar, onCreateOptionsMenu fills it and its navigation icon
        // reaches the listener set in clicks.
        setSupportActionBar(findViewById(R.id.bottom_appbar))

        setupTransactionList()
        setupNotifications()
        initView()
        setupProfile()
        clicks()
    }

    /**
     * Teacher and corporate users get every note in the pending list, so the archived list and its
     * toggle are hidden and the pending label reads as a plain notes heading. Corporate users
     * match both checks, which sets both the hiding and the label.
     */
    private fun initView(){
        // userLogged!! throws if no user is stored, so a user must be logged in before this screen
        // is created.
        if (userLogged!!.permission ==  UserTypes.TEACHER.type || userLogged?.permission == UserTypes.CORPORATE.type) {
            lblArchievedNotes.visibility = View.GONE
            rcArchievedNotes.visibility = View.GONE
            lblShowAndHideNotes.visibility = View.GONE
            lblPendingNotes.text = getString(R.string.notes)
        }
        // Any role not matched here keeps the heading text from the layout.
        if (userLogged?.permission ==  UserTypes.CORPORATE.type || userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            lblSchoolNotesTracker.text = "CorporateNotesTracker"
        } else if (userLogged?.permission == UserTypes.UNIVERSITY.type) {
            lblSchoolNotesTracker.text = "UniNotesTracker"
        }


    }

    /**
     * Runs from onCreate and again after a request-code-1 child returns RESULT_OK. It empties both
     * lists, fetches the notes, sorts them into the lists by role, builds fresh adapters and sizes
     * the pending list to fit its rows.
     */
    private fun setupTransactionList() {
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val layoutManager3 = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        rcPendingNotes.layoutManager = layoutManager
        rcArchievedNotes.layoutManager = layoutManager3

        // Clearing before the request means stale rows disappear at once. A failed or non-2xx
        // response then leaves both lists empty.
        viewedNotes.clear()
        pendingNotes.clear()
        // On the first call no adapter is set yet, so the safe calls do nothing.
        rcPendingNotes.adapter?.notifyDataSetChanged()
        rcArchievedNotes.adapter?.notifyDataSetChanged()
        val api = buildApiClient(this)!!

        // The request is asynchronous. Until a callback runs, the lists stay empty.
        api.getNotes().enqueue(object : Callback<List<NoteModel>> {
            override fun onResponse(call: Call<List<NoteModel>>, response: Response<List<NoteModel>>) {
                // A non-2xx response changes nothing further: no adapters are rebuilt and no toast
                // is shown.
                if (response.isSuccessful) {

                    if (userLogged?.permission == UserTypes.USER.type || userLogged?.permission == UserTypes.UNIVERSITY.type) {
                        // A null body or a note with a null read flag makes !! throw. Read notes
                        // go to the archived list and unread ones go to the pending list.
                        response.body()!!.forEach {
                            if (it.read!!) {
                                viewedNotes.add(it)
                            } else {
                                pendingNotes.add(it)
                            }
                        }
                    } else if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
                        response.body()!!.forEach {
                            if (it.read!!) {
                                viewedNotes.add(it)
                            } else {
                                pendingNotes.add(it)
                            }
                        }
                    } else if (userLogged?.permission == UserTypes.TEACHER.type) {
                        // Teachers see every note, read or not, in the single pending list.
                        pendingNotes = response.body()!! as ArrayList<NoteModel>
                    } else if (userLogged?.permission == UserTypes.CORPORATE.type) {
                        pendingNotes = response.body()!! as ArrayList<NoteModel>
                    }

                    // Both adapters are rebuilt on every successful load. The archived one is
                    // attached even while that list is hidden.
                    val adapter = NotesAdapter(pendingNotes)
                    val adapter2 = NotesAdapter(viewedNotes)

                    adapter.setClickListener(this@NotesActivity)
                    adapter2.setClickListener(this@NotesActivity)

                    rcPendingNotes.adapter = adapter
                    rcArchievedNotes.adapter = adapter2

                    // The list height is set to rows × row height. For example, 4 pending notes
                    // with an item_note_height of 80px make the list 320px tall. The archived list
                    // is sized only when it is shown, in clicks.
                    val heightPending = pendingNotes.size * resources.getDimension(R.dimen.item_note_height).toInt()

                    changeParamsView(height = heightPending, view = rcPendingNotes)

                }
            }

            // On failure only a toast is shown. Both lists stay as cleared above.
            override fun onFailure(call: Call<List<NoteModel>>, t: Throwable) {
                StyleableToast.Builder(this@NotesActivity)
                        .text(getString(R.string.connect_error))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
            }

        })


    }

    /**
     * Each handled role opens DetailsNoteActivity with request code 1, so a RESULT_OK return
     * reloads the lists. Users and corporate passengers also store the note in the shared
     * noteToSend and mark unread "info" notes as read on the server.
     */
    override fun onNoteClick(v: View, position: Int, note: NoteModel) {
        if (userLogged!!.permission == UserTypes.TEACHER.type) {
            val intent = Intent(this@NotesActivity, DetailsNoteActivity::class.java)
            intent.putExtra(EXTRA_NOTE, note as Serializable)
            startActivityForResult(intent, 1)
        } else if (userLogged?.permission == UserTypes.USER.type) {
            val intent = Intent(this@NotesActivity, DetailsNoteActivity::class.java)
            intent.putExtra(EXTRA_NOTE, note as Serializable)
            // The shared noteToSend is set before the details screen starts, so that screen can
            // read it.
            noteToSend = note

            val api = buildApiClient(this)!!

            // This only creates the Retrofit call. Nothing is sent unless it is enqueued below.
            val read = api.postReadNote(note.idNote)

            if (note.type == "info") {
                // read!! throws if the note has no read flag. Already-read notes and non-"info"
                // notes are never posted.
                if (!note.read!!) {
                    // Both callbacks are empty, so the outcome of marking the note read is
                    // ignored. The lists only change when the details screen returns RESULT_OK.
                    read.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                        }
                    })
                }
            }
            // The details screen opens without waiting for the read call, so the two run at the
            // same time.
            startActivityForResult(intent, 1)
        } else if (userLogged?.permission == UserTypes.CORPORATE.type) {
            val intent = Intent(this@NotesActivity, DetailsNoteActivity::class.java)
            intent.putExtra(EXTRA_NOTE, note as Serializable)
            startActivityForResult(intent, 1)
        } else if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            // Same flow as the user branch: store the note, post the read mark for an unread
            // "info" note, then open the details screen.
            val intent = Intent(this@NotesActivity, DetailsNoteActivity::class.java)
            intent.putExtra(EXTRA_NOTE, note as Serializable)
            noteToSend = note

            val api = buildApiClient(this)!!

            val read = api.postReadNote(note.idNote)

            if (note.type == "info") {
                if (!note.read!!) {
                    read.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                        }
                    })
                }
            }
            startActivityForResult(intent, 1)
        }
    }

    /**
     * Wires the bar's navigation icon, the FAB, the menu header and its items, and the
     * archived-list toggle.
     */
    private fun clicks() {

        // The navigation icon opens the menu. openMenu ignores the tap while either panel is
        // already open.
        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }

        // Runs after setupProfile, so the listeners below replace the ones set there on
        // rlCalendar, rlContact, rlHome and rlLogout. A later setupProfile call from request
        // code 2 puts those back.
        Picasso.get().load(userLogged!!.img).into(viewMenu!!.findViewById<ImageView>(R.id.imgProfile))
        // The FAB closes this screen.
        fab.setOnClickListener { finish() }
        viewMenu!!.findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblName).text = userLogged!!.name
        viewMenu!!.findViewById<TextView>(R.id.lblUsername).text = "${userLogged!!.surname1} ${userLogged!!.surname2}"
        // A tap on the panel's root layout closes the notifications panel.
        viewNotifications!!.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener { closeNotifications() }
        viewMenu!!.findViewById<ConstraintLayout>(R.id.clNavMenu).setOnClickListener { closeMenu() }
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar).setOnClickListener { startActivity(Intent(this@NotesActivity, CalendarActivity::class.java)) }
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact).setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            // The subject uses the first school. An empty schools list makes the index throw when
            // the item is tapped.
            intent.putExtra(Intent.EXTRA_SUBJECT, "SchoolTrackerApp - Support ${userLogged!!.schools[0].school}")
            startActivity(intent)
        }
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
            if ("" != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("")))
            } else {
                startActivity(Intent(this@NotesActivity, AboutUsActivity::class.java))
            }
        }
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/privacy-policy.html")))
        }
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlHome).setOnClickListener { finish() }
        // This listener replaces the one in setupProfile. It logs out and returns RESULT_OK to the
        // caller instead of starting LoginActivity.
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlLogout).setOnClickListener {
            logOut(this)
            setResult(Activity.RESULT_OK)
            finish()

        }

        // The height is recomputed on every show because a reload may have changed viewedNotes.
        // For example, 3 read notes at 80px each give 240px.
        lblShowAndHideNotes.setOnClickListener {
            if (isHide) {
                val height3 = viewedNotes.size * resources.getDimension(R.dimen.item_note_height).toInt()
                changeParamsView(height = height3, view = rcArchievedNotes)
                rcArchievedNotes.visibility = View.VISIBLE
                lblShowAndHideNotes.text = getString(R.string.hide)
            } else {
                // Hiding only changes visibility. The last height stays set until the next show.
                rcArchievedNotes.visibility = View.GONE
                lblShowAndHideNotes.text = getString(R.string.show)

            }
            // The flag flips after either branch, so taps alternate between show and hide.
            isHide = !isHide
        }
    }

    /**
     * Fills the menu header with the user's image and names and wires its items. BuildConfig flags
     * decide which items appear, and corporate passengers never see booking. It runs from onCreate
     * and again when EditProfileActivity returns RESULT_OK, which also re-installs the listeners
     * that clicks had replaced.
     */
    private fun setupProfile() {

        val imgProfile = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName = viewMenu!!.findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblName)
        val lblUsername = viewMenu!!.findViewById<TextView>(R.id.lblUsername)
        val rlHome = viewMenu!!.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact)

        /* Social Networks */
        val facebook = viewMenu!!.findViewById<ImageView>(R.id.facebook)
        val twitter = viewMenu!!.findViewById<ImageView>(R.id.twitter)
        val instagram = viewMenu!!.findViewById<ImageView>(R.id.instagram)
        val linkedin = viewMenu!!.findViewById<ImageView>(R.id.linkedin)
        /* Social Networks */

        val rlLogout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlPush = viewMenu!!.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlBooking = viewMenu!!.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu!!.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlBookings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlMyBookings)

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAccessibility).setOnClickListener { startActivity(Intent(this@NotesActivity, AccessibilityActivity::class.java)) }

        // Build-time flags decide which menu items and the social row are visible.
        rlBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE


        Picasso.get().load(userLogged!!.img).into(imgProfile)
        imgBackWhite.setOnClickListener { closeMenu() }
        rlBookings.setOnClickListener { startActivity(Intent(this@NotesActivity, MyBookingsActivity::class.java)) }
        lblName.text = userLogged!!.name
        lblUsername.text = "${userLogged!!.surname1} ${userLogged!!.surname2}"

        rlHome.setOnClickListener {
            finish()
        }
        rlCalendar.setOnClickListener { startActivity(Intent(this, CalendarActivity::class.java)) }

        // This check runs after the flag line, so it hides booking for corporate passengers even
        // when isBookingService is true.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            rlBooking.visibility = View.GONE
        }

        rlBooking.setOnClickListener {

            // This compares against the literal "corporate" rather than a UserTypes value. Every
            // other permission picks a booking screen by BuildConfig.idSchool.
            if (userLogged?.permission == "corporate") {
                startActivity(Intent(this, BookingActivity::class.java))

            } else {

                if (BuildConfig.idSchool == 48) {

                    startActivity(Intent(this, BookingRGSActivity::class.java))
                } else {

                    startActivity(Intent(this, BookingServiceActivity::class.java))
                }
            }


        }

        // Request code 2 makes onActivityResult re-run setupProfile, which shows the edited name
        // and image.
        rlEditProfile.setOnClickListener {
            startActivityForResult(Intent(this, EditProfileActivity::class.java), 2)
        }

        rlContact.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            intent.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support ${userLogged!!.schools[0].school}")
            startActivity(intent)
        }


        // An empty link means the school has none, so the tap is ignored. Each social link is read
        // from the first school.
        facebook.setOnClickListener {
            if (userLogged!!.schools[0].facebook != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].facebook)))
            }
        }
        twitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].twitter)))
            }
        }
        instagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].instagram)))
            }
        }
        linkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].linkedin)))
            }
        }


        // Logs out and starts LoginActivity as the only task. This listener is active only after a
        // later setupProfile call, because clicks replaces it at startup.
        rlLogout.setOnClickListener {
            logOut(this)
            val intent = Intent(this@NotesActivity, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        rlPush.setOnClickListener {
            startActivity(Intent(this@NotesActivity, NotificationsSettingsActivity::class.java))

        }

    }

    /**
     * Handles the items of the menu inflated in onCreateOptionsMenu. Any other item goes to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.app_bar_calendar -> {
                // Visibility is also set in onCreateOptionsMenu, so the item is hidden before it
                // can be tapped when the flag is off.
                item.isVisible = BuildConfig.isCalendar
                startActivity(Intent(this@NotesActivity, CalendarActivity::class.java))
                return true
            }
            R.id.app_bar_notification -> {
                // Shows the notifications panel unless the menu or the panel is already open.
                openNotifications()
                return true
            }
            R.id.app_add_excuse -> {
                // Request code 1 means a note created there, returning RESULT_OK, reloads the
                // lists.
                startActivityForResult(Intent(this@NotesActivity, CreateNoteTeacherActivity::class.java), 1)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Loads notifications into the panel's list and wires the clear and back buttons. The list is
     * filled once, from onCreate. Clearing does not refetch; it swaps in an empty adapter after
     * the server confirms.
     */
    private fun setupNotifications() {

        val recyNotification = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotif = viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmptyNotif = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)
        viewNotifications!!.findViewById<ImageView>(R.id.imgClear).setOnClickListener {
            val api = buildApiClient(this)
            // Safe calls here, unlike elsewhere, mean a null API client makes the tap do nothing.
            val remove = api?.postRemoveNotifications("SchoolNotesTracker")
            remove?.enqueue(object : Callback<ResponseBody> {
                /**
                 * Invoked for a received HTTP response.
                 *
                 *
                 * Note: An HTTP response may still indicate an application-level failure such as a 404 or 500.
                 * Call [Response.isSuccessful] to determine if the response indicates success.
                 */
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        // After a successful clear the panel shows an empty adapter instead of
                        // reloading from the server.
                        val adapter = NotificationsAdapter(arrayListOf(), this@NotesActivity)
                        adapter.setClickListener(this@NotesActivity)
                        recyNotification.adapter = adapter

                        if (adapter.itemCount == 0) {
                            lblEmptyNotif.visibility = View.VISIBLE
                        } else {
                            lblEmptyNotif.visibility = View.GONE
                        }
                    }
                }

                /**
                 * Invoked when a network exception occurred talking to the server or when an unexpected exception
                 * occurred creating the request or processing the response.
                 */
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // Failures are only logged, and the panel keeps its current items.
                    Log.d("MYLOG", "" + t.message)
                }
            })
        }


        val api = buildApiClient(this)!!
        api.getNotifications("android").enqueue(object : Callback<List<Notification>> {

            /**
             * Invoked for a received HTTP response.
             *
             *
             * Note: An HTTP response may still indicate an application-level failure such as a 404 or 500.
             * Call [Response.isSuccessful] to determine if the response indicates success.
             */
            override fun onResponse(call: Call<List<Notification>>, response: Response<List<Notification>>?) {

                // The empty-list label is shown or hidden only on a successful response. Otherwise
                // it keeps its layout default.
                if (response != null) {
                    if (response.isSuccessful) {
                        // A null body makes list!! throw on the next line.
                        val list = response.body()
                        // The layout manager is set only here, after a successful load, not when
                        // the panel is created.
                        recyNotification.layoutManager = LinearLayoutManager(this@NotesActivity, RecyclerView.VERTICAL, false)
                        val adapter = NotificationsAdapter(itemsList = list!!, context = this@NotesActivity)
                        adapter.setClickListener(this@NotesActivity)
                        recyNotification.adapter = adapter

                        if (list.isEmpty()) {
                            lblEmptyNotif.visibility = View.VISIBLE
                        } else {
                            lblEmptyNotif.visibility = View.GONE
                        }
                    }


                }
            }

            /**
             * Invoked when a network exception occurred talking to the server or when an unexpected exception
             * occurred creating the request or processing the response.
             */
            override fun onFailure(call: Call<List<Notification>>, t: Throwable) {
                // A failed load leaves the panel's list without an adapter and shows the
                // connection toast.
                StyleableToast.Builder(this@NotesActivity)
                        .text(getString(R.string.connect_error))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
            }
        })


        imgBackWhiteNotif.setOnClickListener {
            closeNotifications()
        }
    }

    /**
     * A notification carries a booking or a payment, and a booking takes precedence. If both are
     * null, nothing happens.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {

        if (booking != null) {

            val intent = Intent(this, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking as Serializable)
            // Request code 3 is not handled in onActivityResult, so returning from the booking
            // screen reloads nothing. The panel is closed for bookings only.
            startActivityForResult(intent, 3)
            closeNotifications()
        } else if (payment != null) {
            val intent = Intent(this, PaymentDetailsActivity::class.java)
            intent.putExtra("payment", payment as Serializable)
            startActivity(intent)
        }
    }

    /**
     * Teacher and corporate users get the menu with the add-note action. Users, corporate
     * passengers and university users get the plain bottom menu. Any other permission gets no
     * items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        if (userLogged!!.permission == UserTypes.USER.type) {
            inflater.inflate(R.menu.menu_bottom, menu)
        } else if (userLogged!!.permission == UserTypes.TEACHER.type) {
            inflater.inflate(R.menu.menu_bottom_addexcuse, menu)
        } else if (userLogged!!.permission == UserTypes.CORPORATE.type) {
            inflater.inflate(R.menu.menu_bottom_addexcuse, menu)
        } else if (userLogged!!.permission == UserTypes.CORPORATE_PASSENGER.type) {
            inflater.inflate(R.menu.menu_bottom, menu)
        } else if (userLogged!!.permission == UserTypes.UNIVERSITY.type) {
            inflater.inflate(R.menu.menu_bottom, menu)
        }
        // The safe call covers a menu without a calendar item.
        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar
        return true
    }

    /**
     * Only RESULT_OK returns act. Request code 1 reloads the notes and request code 2 rebuilds the
     * menu. All other codes, including 3, are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setupTransactionList()
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            setupProfile()
        }
    }

    /**
     * Opens only when neither panel is attached, so the menu and the notifications panel never
     * show together. The blurred overlay is drawn on clNotes and the menu slides in from the start
     * edge.
     */
    private fun openMenu() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                // The blur uses radius 25 at sampling 2, with a red tint, faded in over 500 ms.
                Blurry.with(this).radius(25).sampling(2).color(resources.getColor(R.color.Red)).animate(500)
                        .onto(clNotes)
                TransitionManager.beginDelayedTransition(clNotes, Slide(Gravity.START))
                clNotes.addView(viewMenu)
            }
        }
    }

    /**
     * Removes the blur overlay and slides the menu out toward the start edge.
     */
    private fun closeMenu() {
        Blurry.delete(clNotes)
        TransitionManager.beginDelayedTransition(clNotes, Slide(Gravity.START))
        clNotes.removeView(viewMenu)
    }

    /**
     * Uses the same exclusivity check as openMenu, but the panel slides in from the end edge.
     */
    private fun openNotifications() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                Blurry.with(this).radius(25).sampling(2).color(resources.getColor(R.color.Red)).animate(500)
                        .onto(clNotes)
                TransitionManager.beginDelayedTransition(clNotes, Slide(Gravity.END))
                clNotes.addView(viewNotifications)
            }
        }
    }

    /**
     * Clears the blur and slides the panel out toward the end edge.
     */
    private fun closeNotifications() {
        Blurry.delete(clNotes)
        TransitionManager.beginDelayedTransition(clNotes, Slide(Gravity.END))
        clNotes.removeView(viewNotifications)
    }

    /**
     * Back closes whichever panel is open. It only goes back when neither panel is attached.
     * Because the panels never open together, at most one of the closing branches acts.
     */
    override fun onBackPressed() {
        if (viewNotifications!!.isAttachedToWindow) {
            closeNotifications()
        } else if (!viewMenu!!.isAttachedToWindow) {
            super.onBackPressed()
        }

        if (viewMenu!!.isAttachedToWindow) {
            closeMenu()
        }
    }


}
