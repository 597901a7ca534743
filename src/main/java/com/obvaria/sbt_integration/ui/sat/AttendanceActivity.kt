/*
 * Runs the attendance screen for two kinds of signed-in users. A parent gets a picker for their
 * children and an analytics shortcut; a teacher gets a class schedule and a link to other classes.
 * Both get two tabs, check and excuse, hosted in one fragment container. Data comes from an
 * AttendanceViewModel that also keeps the current fragment, the selected child and the options
 * menu, so the menu can be rebuilt whenever the tab changes. A side menu, a notifications panel
 * and a child picker are inflated once and then added to or removed from the layout on demand,
 * with a blur behind them. The notifications panel is loaded from and cleared through the REST
 * API.
 */
package com.obvaria.sbt_integration.ui.sat

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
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
import com.obvaria.sbt_integration.ui.sat.adapter.ChildAdapter
import com.obvaria.sbt_integration.ui.sat.fragment.CheckFragment
import com.obvaria.sbt_integration.ui.sat.fragment.ExcuseFragment
import com.obvaria.sbt_integration.ui.sat.model.Child
import com.obvaria.sbt_integration.ui.sat.model.Schedule
import com.obvaria.sbt_integration.ui.sat.model.Symbol
import com.obvaria.sbt_integration.ui.sat.viewmodel.AttendanceViewModel
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.Api
import com.obvaria.sbt_integration.utils.OnItemClickListener
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.addOnItemClickListener
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.joooonho.SelectableRoundedImageView
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import java.io.Serializable

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_attendance.*
import kotlinx.android.synthetic.main.dialog_child_list.view.*
import kotlinx.android.synthetic.main.nav_menu.view.*
import kotlinx.android.synthetic.main.nav_notifications.view.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Also acts as the click target for notification rows, so booking and payment entries open their
 * detail screens from here.
 */
class AttendanceActivity : AppCompatActivity(), NotificationsAdapter.ClickListener {

    /**
     * These three overlays are inflated once in onCreate and reused. Whether one is showing is
     * judged by isAttachedToWindow, not by a separate flag.
     */
    private lateinit var viewMenu: View
    private lateinit var viewNotifications: View
    private lateinit var dialogChild: View
    private lateinit var vm: AttendanceViewModel

    /**
     * Set only when the parent-side LiveData first emits, so every reader must check isInitialized
     * before using it.
     */
    private lateinit var childs: List<Child>
    private lateinit var adapter: ChildAdapter
    private lateinit var schedule: Schedule
    /**
     * Assigned after the LiveData observers are registered. This still works because LiveData only
     * calls observers once the activity is at least STARTED, which is after onCreate returns.
     */
    private var mFragManager: FragmentManager? = null

    /**
     * Key of the boolean extra that tells SendExcuseActivity it was opened as an excuse sent ahead
     * of time.
     */
    private val EXCUSETYPE = "IS_EXUCSE_IN_ADANCE"

    /**
     * Builds the overlays and the view model, chooses the parent or teacher flow from the
     * signed-in user's permission, and then wires the action bar, menu, notifications and click
     * handlers. A permission that matches neither type skips both branches, so no fragment is
     * loaded at all.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance)

        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, bottom_appbar, false)
        viewNotifications = LayoutInflater.from(this).inflate(R.layout.nav_notifications, bottom_appbar, false)
        dialogChild = LayoutInflater.from(this).inflate(R.layout.dialog_child_list, bottom_appbar, false)

        // The view model outlives configuration changes, so its fragment, menu and selected child
        // survive rotation.
        vm = ViewModelProviders.of(this).get(AttendanceViewModel::class.java)

        val permission = userLogged?.permission
        if (permission == UserTypes.USER.type){
            imgAnalytics.visibility = View.VISIBLE
            // Parent flow: the emitted list is the user's children. The first child becomes the
            // default selection, and the check tab opens.
            vm.getTransactions(this).observe(this, Observer {
                childs = it
                // With an empty list, no child is selected and the header initials stay unset, but
                // the check tab still loads.
                if (childs.isNotEmpty()){
                    loadChild(childs[0])
                    vm.selectChild = childs[0]
                }
                loadViewModelFragment("CHECK")
                vm.fragment = CheckFragment()
            })
        } else if (permission == UserTypes.TEACHER.type){
            rlSon.visibility = View.GONE
            imgOtherClass.visibility = View.VISIBLE
            // Teacher flow: the child selector is hidden, and the schedule feeds the other-class
            // shortcut with its classes and symbols.
            vm.getSchedule(this).observe(this, Observer {
                schedule = it
                // The listener is set again on every emission, so it always captures the latest
                // schedule.
                imgOtherClass.setOnClickListener {
                    val intent = Intent(this, OtherClassActivity::class.java)
                    intent.putExtra("classes", schedule.classes as Serializable)
                    intent.putExtra("symbols", schedule.symbols as ArrayList<Symbol>)
                    startActivity(intent)
                }
                loadViewModelFragment("CHECK")
                vm.fragment = CheckFragment()
            })
        }

        mFragManager = supportFragmentManager
        setSupportActionBar(bottom_appbar)

        setupView()
        setupProfile()
        setupNotifications()
        click()
    }

    /**
     * The inflated menu is kept in the view model so that loadViewModelFragment can clear it and
     * re-inflate a different menu resource when the tab changes.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_bottom, menu)
        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar
        vm.menu = menu
        return true
    }

    /**
     * Handles the bottom bar actions. Any item not matched here falls through to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.app_add_excuse -> {
                openSendExcuseInAdvance()
                return true
            }
            R.id.app_bar_notification -> {
                openNotifications()
                return true
            }
            R.id.app_bar_calendar -> {
                item.isVisible = BuildConfig.isCalendar
                startActivity(Intent(this, CalendarActivity::class.java))
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends the id of the currently selected child, which is the first child or the last one
     * picked in the dialog. For a teacher, no child is ever selected.
     */
    private fun openSendExcuseInAdvance(){
        val intent = Intent(this, SendExcuseActivity::class.java)
        intent.putExtra(EXCUSETYPE, true)
        intent.putExtra("idStudent", vm.selectChild?.idStudent)
        startActivity(intent)
    }

    /**
     * Registers every click handler for the screen and its overlays. It runs after setupProfile,
     * so where both set a listener on the same view, the one set here replaces the earlier one.
     */
    private fun click() {

        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }

        rl1.setOnClickListener {
            vm.fragment = CheckFragment()
            loadViewModelFragment("CHECK")
        }

        rl2.setOnClickListener {
            vm.fragment = ExcuseFragment()
            loadViewModelFragment("EXCUSE")
        }

        // The lateinit guard makes taps before the children have loaded do nothing, instead of
        // throwing an UninitializedPropertyAccessException.
        rlSon.setOnClickListener {
            if (!::childs.isInitialized) return@setOnClickListener
            openChildDialog()
            val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            dialogChild.lvchildsDialogAttendance.layoutManager = layoutManager
            // A new adapter is built from the current list each time the dialog opens.
            adapter = ChildAdapter(childs)
            dialogChild.lvchildsDialogAttendance.adapter = adapter
        }

        viewNotifications.clNotifications.setOnClickListener { closeNotifications() }
        viewMenu.clNavMenu.setOnClickListener { closeMenu() }
        viewMenu.rlEditProfile.setOnClickListener {
            startActivity(Intent(this, EditProfileActivity::class.java))
        }

        viewNotifications.imgBackWhiteNotif.setOnClickListener { closeNotifications() }
        viewMenu.imgBackWhite.setOnClickListener { closeMenu() }

        viewMenu.rlAbout.setOnClickListener {
            if ("" != ""){
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(""))
                startActivity(i)
            } else{
                val i = Intent(this, AboutUsActivity::class.java)
                startActivity(i)
            }
        }

        viewMenu.rlPrivacy.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/privacy-policy.html"))
            startActivity(i)
        }

        dialogChild.imgCloseChildDialogAttendance.setOnClickListener {
            closeChildDialog()
        }

        // Picking a child updates the header and the selection, closes the dialog, and then
        // replaces the visible tab with a fresh fragment of the same kind. For example, if the
        // current fragment's tag is "EXCUSE", a new ExcuseFragment is committed.
        dialogChild.lvchildsDialogAttendance.addOnItemClickListener(object : OnItemClickListener{
            override fun onItemClicked(position: Int, view: View) {
                loadChild(childs[position])
                vm.selectChild = childs[position]
                closeChildDialog()
                if ("${vm.fragment!!.tag}" == "CHECK"){
                    vm.fragment = CheckFragment()
                    loadViewModelFragment("CHECK")
                } else {
                    vm.fragment = ExcuseFragment()
                    loadViewModelFragment("EXCUSE")
                }
            }
        })

        dialogChild.clCloseChildList.setOnClickListener {
            closeChildDialog()
        }

        // The floating button closes this screen and returns to the previous one.
        fab.setOnClickListener {
            finish()
        }

        // Passes the full child list to the analytics screen. It is guarded like the child
        // selector, because the list may not have arrived yet.
        imgAnalytics.setOnClickListener {
            if (!::childs.isInitialized) return@setOnClickListener
            val intent = Intent(this, AnalyticsActivity::class.java)
            intent.putExtra("childs", childs as Serializable)
            startActivity(intent)
        }
    }

    /**
     * Shows the child's initials as the first character of the name followed by the first
     * character of the first surname. For example, "Ana" and "Lopez" give "AL".
     */
    @SuppressLint("SetTextI18n")
    private fun loadChild(child: Child){
        lblSon.text = String.format("%s%s", child.name[0], child.surname1[0])
    }

    /**
     * Clears translucency and lets the window draw the system bar background, so that the status
     * bar colour set here takes effect.
     */
    private fun setupView() {
        val window = this.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = resources.getColor(R.color.attendance)
    }

    /**
     * Swaps the container to vm.fragment under the given tag, underlines the active tab, and
     * rebuilds the bottom menu to match. The tag is what closeChildDialog and the child picker
     * read later to decide which tab to reload.
     */
    @SuppressLint("RestrictedApi")
    private fun loadViewModelFragment(myTag: String) {

        val inflater = menuInflater

        mFragManager!!
            .beginTransaction()
            .replace(R.id.flAttendance, vm.fragment!!, myTag)
            .commit()

        // Before onCreateOptionsMenu has run, vm.menu is null and the menu steps are skipped. That
        // callback then inflates the default menu itself.
        vm.menu?.clear()

        // On the check tab, every user gets the plain menu. On the excuse tab, only a parent gets
        // the menu that has the excuse-in-advance action.
        if (myTag == "CHECK") {
            below1.visibility = View.VISIBLE
            below2.visibility = View.INVISIBLE
            if (vm.menu != null) {
                inflater.inflate(R.menu.menu_bottom, vm.menu)
            }
        } else {
            below1.visibility = View.INVISIBLE
            below2.visibility = View.VISIBLE
            if (vm.menu != null) {
                // A permission matching neither type leaves the menu empty after the clear above.
                when (userLogged!!.permission) {
                    UserTypes.USER.type -> inflater.inflate(R.menu.menu_bottom_addexcuse, vm.menu)
                    UserTypes.TEACHER.type -> inflater.inflate(R.menu.menu_bottom, vm.menu)
                }
            }
        }
        // Re-applies the calendar build flag, because re-inflating the menu brings the item back
        // with its default visibility.
        vm.menu?.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar
    }

    /**
     * If the notifications panel is open, back closes it. If the side menu is open, back closes
     * the menu. Only when neither is attached does the activity handle back normally.
     */
    override fun onBackPressed() {
        if (viewNotifications.isAttachedToWindow){
            closeNotifications()
        } else if (!viewMenu.isAttachedToWindow) {
            super.onBackPressed()
        }
        if (viewMenu.isAttachedToWindow){
            closeMenu()
        }
    }

    /**
     * Fills the side menu header from the signed-in user and sets the menu actions. It is called
     * again after a successful profile edit, which refreshes the name and photo and re-registers
     * the same listeners.
     */
    private fun setupProfile() {

        val imgProfile = viewMenu.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName = viewMenu.findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblName)
        val lblUsername = viewMenu.findViewById<TextView>(R.id.lblUsername)
        val lblHome = viewMenu.findViewById<RelativeLayout>(R.id.rlHome)
        val lblCalendar = viewMenu.findViewById<RelativeLayout>(R.id.rlCalendar)
        val lblEditProfile = viewMenu.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val lblContact = viewMenu.findViewById<RelativeLayout>(R.id.rlContact)

        val imgFacebook = viewMenu.findViewById<ImageView>(R.id.facebook)
        val imgTwitter = viewMenu.findViewById<ImageView>(R.id.twitter)
        val imgInstagram = viewMenu.findViewById<ImageView>(R.id.instagram)
        val imgLinkedin = viewMenu.findViewById<ImageView>(R.id.linkedin)
        val lblLogout = viewMenu.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotifications = viewMenu.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlBooking = viewMenu.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu.findViewById<RelativeLayout>(R.id.rlMyBookings)
        viewMenu.findViewById<RelativeLayout>(R.id.rlAccessibility)
            .setOnClickListener {
                startActivity(Intent(this, AccessibilityActivity::class.java))
            }

        // Each optional menu entry is shown only when its build-time flag is on.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        lblCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        // Loads the profile photo from the user's image reference into the round header view.
        Picasso.get().load(userLogged?.img).into(imgProfile)

        imgBackWhite.setOnClickListener {
            closeMenu()
        }

        rlMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }

        lblName.text = userLogged?.name
        lblUsername.text = "${userLogged?.surname1} ${userLogged?.surname2}"

        lblHome.setOnClickListener {
            finish()
        }

        lblCalendar.setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java))
        }

        // Corporate passengers never see the booking entry, even when the booking flag would show
        // it.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type){
            rlBooking.visibility = View.GONE
        }

        // The booking screen opened depends on the permission first and then on the school id
        // compiled into the build.
        rlBooking.setOnClickListener {
            if (userLogged?.permission == "corporate"){
                startActivity(Intent(this, BookingActivity::class.java))
            } else {
                if (BuildConfig.idSchool == 48){
                    startActivity(Intent(this, BookingRGSActivity::class.java))
                } else {
                    startActivity(Intent(this, BookingServiceActivity::class.java))
                }
            }
        }

        // Request code 2 is the one onActivityResult checks before reloading this header.
        lblEditProfile.setOnClickListener {
            startActivityForResult(Intent(this, EditProfileActivity::class.java)
                , 2)
        }

        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The subject
        // names the user's first school.
        lblContact.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            intent.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support ${userLogged!!.schools[0].school}")
            startActivity(intent)
        }

        // Each social icon opens the matching link of the user's first school in a viewer app.
        // Nothing happens when that field is empty.
        imgFacebook.setOnClickListener {
            if (userLogged!!.schools[0].facebook != ""){
                val address = Uri.parse(userLogged!!.schools[0].facebook)
                val open = Intent(Intent.ACTION_VIEW, address)
                startActivity(open)
            }
        }

        imgTwitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != ""){
                val address = Uri.parse(userLogged!!.schools[0].twitter)
                val open = Intent(Intent.ACTION_VIEW, address)
                startActivity(open)
            }
        }

        imgInstagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != ""){
                val address = Uri.parse(userLogged!!.schools[0].instagram)
                val open = Intent(Intent.ACTION_VIEW, address)
                startActivity(open)
            }
        }

        imgLinkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != ""){
                val address = Uri.parse(userLogged!!.schools[0].linkedin)
                val open = Intent(Intent.ACTION_VIEW, address)
                startActivity(open)
            }
        }

        // The clear-task and new-task flags remove this screen and everything beneath it, so back
        // from the login screen cannot return here.
        lblLogout.setOnClickListener {
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        rlNotifications.setOnClickListener {
            startActivity(Intent(this, NotificationsSettingsActivity::class.java))
        }
    }

    /**
     * Loads the notification list into the panel as soon as the screen is created, and wires the
     * clear button to delete notifications on the server.
     */
    private fun setupNotifications() {

        val recycler = viewNotifications.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBack = viewNotifications.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmpty = viewNotifications.findViewById<TextView>(R.id.lblEmptyNotif)
        // The server is asked to remove this app's notifications. Only a successful response
        // empties the list; a network failure shows an error toast and leaves the list unchanged.
        viewNotifications.findViewById<ImageView>(R.id.imgClear)
            .setOnClickListener {
                val apiInterface: Api? = buildApiClient(this)
                val call: Call<ResponseBody>? = apiInterface?.postRemoveNotifications("SchoolAttendanceTracker")
                call?.enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        StyleableToast.Builder(this@AttendanceActivity)
                            .text(getString(R.string.connect_error))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .show()
                    }

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful) {
                            // Notifications were removed on the server, show an empty list
                            recycler.adapter = NotificationsAdapter(ArrayList<Notification>(), this@AttendanceActivity)
                            lblEmpty.visibility = View.VISIBLE
                        }
                    }
                })
            }

        val apiInterface: Api? = buildApiClient(this)
         // Fetches the notification list for the android platform. A non-successful HTTP status is
         // ignored silently, and only a transport failure shows the toast.
         apiInterface!!.getNotifications("android").enqueue(object : Callback<List<Notification>> {
            override fun onFailure(call: Call<List<Notification>>, t: Throwable) {
                StyleableToast.Builder(this@AttendanceActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }

            override fun onResponse(call: Call<List<Notification>>, response: Response<List<Notification>>) {
                if (response.isSuccessful) {
                    // The layout manager is attached here, on the first successful load. The clear
                    // handler later only swaps the adapter.
                    val items = response.body()!!
                    val layoutManager = LinearLayoutManager(this@AttendanceActivity, RecyclerView.VERTICAL, false)
                    recycler.layoutManager = layoutManager
                    val adapter = NotificationsAdapter(items, this@AttendanceActivity)
                    adapter.setClickListener(this@AttendanceActivity)
                    recycler.adapter = adapter
                    // The empty-state label switches with the item count, so a server returning
                    // zero notifications shows the same label as clearing them.
                    if (items.isEmpty()) {
                        lblEmpty.visibility = View.VISIBLE
                    } else {
                        lblEmpty.visibility = View.GONE
                    }
                }
            }

        })

        imgBack.setOnClickListener { closeNotifications() }
    }

    /**
     * A booking row takes priority. It opens the details screen for result code 3 and closes the
     * panel. A payment row opens its details and leaves the panel open. A row with neither does
     * nothing.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            val intent = Intent(this, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking as Serializable)
            startActivityForResult(intent, 3)
            closeNotifications()
        }else {
            if (payment != null) {
                val intent = Intent(this, PaymentDetailsActivity::class.java)
                intent.putExtra("payment", payment as Serializable)
                startActivity(intent)
            }
        }
    }

    /**
     * Removes the blur and slides the picker out. It then reloads whichever tab the container
     * currently holds, judged by fragment tag, with anything other than "EXCUSE" treated as the
     * check tab.
     */
    private fun closeChildDialog(){
        Blurry.delete(clBlurryAttendance)
        val slide = Slide(Gravity.END)
        TransitionManager.beginDelayedTransition(clAttendanceMain, slide)
        clAttendanceMain.removeView(dialogChild)
        if (mFragManager?.findFragmentById(R.id.flAttendance)?.tag == "EXCUSE"){
            loadViewModelFragment("EXCUSE")
        } else {
            loadViewModelFragment("CHECK")
        }
    }

    /**
     * The picker is added to the main layout rather than the blurred one, so it sits above the
     * blur instead of being blurred with it.
     */
    private fun openChildDialog(){
        Blurry.with(this)
            .radius(25)
            .sampling(2)
            .color(resources.getColor(R.color.Red))
            .animate(500)
            .onto(clBlurryAttendance)
        val slide = Slide(Gravity.END)
        TransitionManager.beginDelayedTransition(clAttendanceMain, slide)
        clAttendanceMain.addView(dialogChild)
    }

    /**
     * Opens only when neither the menu nor the notifications panel is attached. This keeps at most
     * one of them on screen and stops the same view from being added twice.
     */
    private fun openMenu(){
        if (!viewNotifications.isAttachedToWindow && !viewMenu.isAttachedToWindow) {
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(resources.getColor(R.color.Red))
                .animate(500)
                .onto(clBlurryAttendance)
            val slide = Slide(Gravity.START)
            TransitionManager.beginDelayedTransition(clBlurryAttendance, slide)
            clBlurryAttendance.addView(viewMenu)
        }
    }

    /**
     * Removing a view that is not attached changes nothing in the layout, so back and close taps
     * may call this freely.
     */
    private fun closeMenu(){
        Blurry.delete(clBlurryAttendance)
        val slide = Slide(Gravity.START)
        TransitionManager.beginDelayedTransition(clBlurryAttendance, slide)
        clBlurryAttendance.removeView(viewMenu)
    }

    /**
     * Uses the same guard as openMenu, but slides in from the end edge instead of the start edge.
     */
    private fun openNotifications(){
        if (!viewNotifications.isAttachedToWindow && !viewMenu.isAttachedToWindow) {
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(resources.getColor(R.color.Red))
                .animate(500)
                .onto(clBlurryAttendance)
            val slide = Slide(Gravity.END)
            TransitionManager.beginDelayedTransition(clBlurryAttendance, slide)
            clBlurryAttendance.addView(viewNotifications)
        }
    }

    /**
     * Mirrors closeMenu for the notifications panel, sliding it out toward the end edge.
     */
    private fun closeNotifications(){
        Blurry.delete(clBlurryAttendance)
        val slide = Slide(Gravity.END)
        TransitionManager.beginDelayedTransition(clBlurryAttendance, slide)
        clBlurryAttendance.removeView(viewNotifications)
    }

    /**
     * Only request code 2, started from the side menu's edit-profile entry, triggers a refresh.
     * The booking details result (code 3) is passed to the superclass only.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reload the menu header after the profile has been edited
        if (requestCode == 2 && resultCode == RESULT_OK){
            setupProfile()
        }
    }
}
