/*
 * Shows performance data for the children returned by getChildrenPerformance: exams and homework
 * in one list, achievements in a two-row horizontal grid, plus a slide-in side menu, a
 * notifications panel and a child picker. onCreate inflates those three overlays once, wires their
 * listeners and starts the notification and children requests. The children callback selects the
 * first child and calls fillExams to bind both lists. childs and selectChild are the shared state,
 * and fillExams must only run once selectChild is set. Overlays are added to and removed from
 * clPerformance with slide transitions over a Blurry layer that the matching close path deletes,
 * and signing a homework uploads a drawn signature and then refetches all children.
 */
package com.obvaria.sbt_integration.ui.performance

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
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
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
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
import com.obvaria.sbt_integration.ui.performance.adapter.AchievementAdapter
import com.obvaria.sbt_integration.ui.performance.adapter.ExamHomeAdapter
import com.obvaria.sbt_integration.ui.performance.adapter.PerformanceChildAdapter
import com.obvaria.sbt_integration.ui.performance.model.Achievement
import com.obvaria.sbt_integration.ui.performance.model.Exam
import com.obvaria.sbt_integration.ui.performance.model.Homework
import com.obvaria.sbt_integration.ui.performance.model.PerformanceChild
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.OnItemClickListener
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.addOnItemClickListener
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.savebitmap
import com.obvaria.sbt_integration.utils.userLogged
import com.github.gcacace.signaturepad.views.SignaturePad
import com.joooonho.SelectableRoundedImageView
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso
import java.io.File
import jp.wasabeef.blurry.Blurry
import kotlinx.android.synthetic.main.activity_performance.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PerformanceActivity : AppCompatActivity(), AchievementAdapter.ClickListener,
    ExamHomeAdapter.ClickListener, NotificationsAdapter.ClickListener {
    /**
     * Side-menu panel, inflated once in onCreate and then added to or removed from clPerformance
     * by openMenu and closeMenu; whether it is attached is what openMenu, openNotifications and
     * onBackPressed test.
     */
    var viewMenu: View? = null
    /**
     * Notifications panel, handled the same way as viewMenu but sliding in from the end edge.
     */
    var viewNotifications: View? = null
    var viewAchievement: View? = null
    /**
     * Child-picker overlay; its RecyclerView and close controls are wired in clicks(), so clicks
     * must run after onCreate inflates it.
     */
    private var dialogChild: View? = null

    lateinit var adapter: ExamHomeAdapter
    /**
     * Child whose data fills the lists; null until the first successful children fetch. fillExams
     * dereferences it with !!, so each caller either checks it or sets it first.
     */
    var selectChild: PerformanceChild? = null
    var exams: ArrayList<Exam> = ArrayList()
    var homeworks: ArrayList<Homework> = ArrayList()
    /**
     * Children from the last successful fetch; replaced wholesale on each refetch, read by the
     * child picker and sent to the analytics screen.
     */
    var childs: ArrayList<PerformanceChild> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_performance)

        // The overlays are inflated with attachToRoot false, so they get layout params but stay
        // detached until an open method adds them.
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, clPerformance, false)
        viewNotifications =
            LayoutInflater.from(this).inflate(R.layout.nav_notifications, clPerformance, false)
        viewAchievement = LayoutInflater.from(this).inflate(
            R.layout.dialog_achievement_details, clPerformance, false
        )
        dialogChild = LayoutInflater.from(this).inflate(
            R.layout.dialog_child_list, bottom_appbar, false
        )
        // Making bottom_appbar the action bar lets it host the options menu that
        // onCreateOptionsMenu fills.
        setSupportActionBar(bottom_appbar)

        // Order matters: setupNotifications and setupProfile look up views inside the inflated
        // overlays, and clicks() needs dialogChild to exist. fillAchievements only enqueues a
        // request, so its callback lands on the main thread after onCreate has finished wiring
        // listeners.
        setupNotifications()
        setupProfile()
        fillAchievements()
        clicks()
    }

    /**
     * Rebinds both lists to selectChild and builds new adapters on every call; it runs after each
     * children fetch, child choice and tab switch.
     */
    private fun fillExams() {

        val layoutManagerDG = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyExamHome.layoutManager = layoutManagerDG
        val dividerItemDecorationDG = DividerItemDecoration(
            this,
            layoutManagerDG.orientation
        )
        // fillExams runs repeatedly, so the divider is added only when none exists; otherwise each
        // call would stack one more divider on the list.
        if (recyExamHome.itemDecorationCount == 0) {
            recyExamHome.addItemDecoration(dividerItemDecorationDG)
        }

        // below1.isVisible tells the adapter which tab is active: rl1 makes below1 visible so true
        // is passed, and rl2 hides it so false is passed. The tab listeners set visibility before
        // calling fillExams, so this reads the new tab.
        adapter = ExamHomeAdapter(selectChild!!.exams, selectChild!!.homework, below1.isVisible, this)
        adapter.setClickListener(this)
        recyExamHome.adapter = adapter


        // Achievements
        val layoutManager = GridLayoutManager(this, 2, RecyclerView.HORIZONTAL, false)
        // With HORIZONTAL orientation the span count of 2 means two rows that scroll sideways; for
        // example, five achievements lay out as columns of two, two and one.
        recyAchievement.layoutManager = layoutManager

        val adapterAhievement = AchievementAdapter(selectChild!!.achievements, this)
        adapterAhievement.setClickListener(this)
        recyAchievement.adapter = adapterAhievement
    }

    override fun OnExamClick(v: View, position: Int, exam: Exam) {

    }

    /**
     * Builds the signing dialog only when homework.sign is the empty string; for any other value
     * the tap has no effect.
     */
    override fun onHomeworkClick(v: View, position: Int, homework: Homework) {
        if (homework.sign == "") {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_sign_homework)

            val lblTitle = dialog.findViewById<TextView>(R.id.lblTitle)
            val lblMark = dialog.findViewById<TextView>(R.id.lblMark)
            val lblDescription = dialog.findViewById<TextView>(R.id.lblDescription)
            val pad = dialog.findViewById<SignaturePad>(R.id.signaturePad)
            val btnSend = dialog.findViewById<Button>(R.id.btnSend)
            val btnDiscard = dialog.findViewById<Button>(R.id.btnDiscard)
            val lblClear = dialog.findViewById<TextView>(R.id.lblClear)

            lblTitle.text = homework.title
            lblDescription.text = homework.description
            if (homework.description.isEmpty()) {
                lblDescription.visibility = View.GONE
            }

            // The mark resource is a format template that receives homework.mark. The mark and
            // description labels are hidden when their text is empty, so the dialog shows no blank
            // line or bare template.
            lblMark.text = String.format(getString(R.string.mark), homework.mark)
            if (homework.mark.isEmpty()) {
                lblMark.visibility = View.GONE
            }

            lblClear.setOnClickListener {
                pad.clear()
            }

            btnSend.setOnClickListener {
                // An untouched or cleared pad is rejected with a toast instead of uploading.
                if (pad.isEmpty.not()) {
                    val bitmap: Bitmap = pad.signatureBitmap
                    // savebitmap writes the drawn signature to a file, which is sent as multipart
                    // part "sign" under the file's name, together with the student id and the
                    // homework id.
                    val image: File? = bitmap.savebitmap()
                    val reqFile = RequestBody.create(MediaType.parse("image/*"), image)
                    val body = MultipartBody.Part.createFormData("sign", image!!.name, reqFile)
                    buildApiClient(this)!!.postSignHomework(
                        selectChild!!.idStudent,
                        homework.idHomework,
                        body
                    )
                        .enqueue(object : Callback<ResponseBody> {
                            // onResponse runs for any completed HTTP exchange whatever its status
                            // code. It closes the dialog, drops the blur and refetches the
                            // children so the lists are rebuilt from fresh data.
                            override fun onResponse(
                                call: Call<ResponseBody>,
                                response: Response<ResponseBody>
                            ) {
                                dialog.dismiss()
                                Blurry.delete(clPerformance)
                                fillAchievements()
                            }

                            // On a network failure the dialog stays open with the signature still
                            // drawn, so the user can press Send again.
                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                StyleableToast.Builder(this@PerformanceActivity)
                                    .text(getString(R.string.connect_error))
                                    .textColor(Color.WHITE)
                                    .backgroundColor(resources.getColor(R.color.Pink))
                                    .show()
                            }
                        })
                } else {
                    StyleableToast.Builder(this)
                        .text(getString(R.string.must_sign_homework))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
                }
            }

            // Discarding closes the dialog without uploading and removes the blur that openDialog
            // placed.
            btnDiscard.setOnClickListener {
                dialog.dismiss()
                Blurry.delete(clPerformance)
            }

            // The window is sized and made transparent after show(), and openDialog then blurs the
            // activity content behind it.
            dialog.show()
            dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // A back press or an outside touch cancels the dialog without going through the
            // buttons, so this listener removes the blur in that case.
            dialog.setOnCancelListener {
                Blurry.delete(clPerformance)
            }


            openDialog()
        }
    }

    /**
     * Shows the child's initials from the first character of name and of surname1; for example,
     * name "Xy" and surname1 "Zw" give "XZ". Both strings must be non-empty, or reading index 0
     * throws.
     */
    private fun loadChild(child: PerformanceChild) {
        lblSon.text = String.format("%s%s", child.name[0], child.surname1[0])
    }

    private fun clicks() {
        fab.setOnClickListener {
            finish()
        }

        // Each opening rebuilds the picker adapter from the current childs, so the picker shows
        // whatever the latest fetch returned.
        rlSon.setOnClickListener {
            openChildDialog()

            val layoutManager2 = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            dialogChild!!.findViewById<RecyclerView>(R.id.lvchildsDialogAttendance).layoutManager =
                layoutManager2
            val adapter = PerformanceChildAdapter(childs)
            dialogChild!!.findViewById<RecyclerView>(R.id.lvchildsDialogAttendance).adapter =
                adapter
        }

        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }

        // Tab switches toggle which indicator is visible and rebind the lists. Before the first
        // fetch selectChild is null, so only the indicator changes.
        rl1.setOnClickListener {
            below1.visibility = View.VISIBLE
            below2.visibility = View.GONE
            if (selectChild != null) {
                fillExams()
            }
        }

        rl2.setOnClickListener {
            below1.visibility = View.GONE
            below2.visibility = View.VISIBLE
            if (selectChild != null) {
                fillExams()
            }
        }

        dialogChild!!.findViewById<ImageView>(R.id.imgCloseChildDialogAttendance).setOnClickListener {
            closeChildDialog()
        }

        // Picking a child updates the initials and selectChild before calling fillExams, which
        // reads selectChild, and then slides the picker away. position indexes childs, the list
        // handed to the adapter when the picker opened.
        dialogChild!!.findViewById<RecyclerView>(R.id.lvchildsDialogAttendance).addOnItemClickListener(
            object : OnItemClickListener {
                override fun onItemClicked(position: Int, view: View) {
                    loadChild(childs[position])
                    selectChild = childs[position]
                    fillExams()
                    closeChildDialog()
                }

            })
        dialogChild!!.findViewById<ConstraintLayout>(R.id.clCloseChildList).setOnClickListener {
            closeChildDialog()
        }

        // childs goes out through the Serializable overload of putExtra, since ArrayList is
        // Serializable, so PerformanceChild and everything it holds must serialize as well.
        imgAnalytics.setOnClickListener {
            val intent = Intent(this, AnalyticsPerformanceActivity::class.java)
            intent.putExtra("childs", childs)
            startActivity(intent)
        }
    }


    /**
     * Fetches all children with their performance data. A successful non-empty reply resets the
     * selection to the first child and rebinds the lists, while an empty reply or a failure leaves
     * the current state and lists as they were.
     */
    internal fun fillAchievements() {
        buildApiClient(this)!!.getChildrenPerformance()
            .enqueue(object : Callback<List<PerformanceChild>?> {
                override fun onResponse(
                    call: Call<List<PerformanceChild>?>,
                    response: Response<List<PerformanceChild>?>
                ) {
                    if (response.isSuccessful && response.body()!!.isNotEmpty()) {
                        // The cast requires the converter's list to be an ArrayList; any other
                        // list class makes it throw ClassCastException.
                        childs = response.body() as ArrayList<PerformanceChild>
                        // Selection resets to the first child on every refetch, including the one
                        // that follows signing a homework.
                        selectChild = childs[0]
                        loadChild(childs[0])
                        fillExams()
                    }
                }

                override fun onFailure(call: Call<List<PerformanceChild>?>, t: Throwable) {
                }

            })
    }

    /**
     * Shows one achievement's image, title and description in a dialog over a blurred background.
     * Picasso loads the image asynchronously, so the picture can appear after the dialog is
     * already open.
     */
    override fun onAchievementClick(v: View, position: Int, achievement: Achievement) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_achievement_details)

        val imgAch = dialog.findViewById<ImageView>(R.id.imgAch)
        val lblTitle = dialog.findViewById<TextView>(R.id.lblTitle)
        val lblDescription = dialog.findViewById<TextView>(R.id.lblDescription)
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)

        Picasso.get().load(achievement.image).into(imgAch)
        lblTitle.text = achievement.title
        lblDescription.text = achievement.description

        imgClose.setOnClickListener {
            dialog.dismiss()
            Blurry.delete(clPerformance)
        }

        dialog.show()
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.setOnCancelListener {
            Blurry.delete(clPerformance)
        }
        openDialog()
    }

    /**
     * Lays a blur tinted with R.color.black over clPerformance behind a dialog: radius 25,
     * sampling 2 and a 100 ms fade. The close paths of both dialogs in this class call
     * Blurry.delete on the same layout.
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
     * Reverses openChildDialog. The picker's blur lives on clBlurryAttendance, not on
     * clPerformance, so that is the layout it clears before sliding the picker out.
     */
    private fun closeChildDialog() {
        Blurry.delete(clBlurryAttendance)
        TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.END))
        clPerformance.removeView(dialogChild)
    }

    /**
     * The delayed transition is started before addView so that the change animates as a slide from
     * the end edge.
     */
    private fun openChildDialog() {
        Blurry.with(this)
            .radius(25)
            .sampling(2)
            .color(resources.getColor(R.color.Red))
            .animate(500)
            .onto(clBlurryAttendance)
        TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.END))
        clPerformance.addView(dialogChild)
    }

    /**
     * Fills the side menu with the logged-in user's photo and names and wires each menu entry. It
     * reads userLogged with !!, so a user must be logged in, and several listeners read
     * schools[0], so that user needs at least one school. Running it again, as onActivityResult
     * does, refreshes the display and replaces the listeners rather than adding new ones.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName = viewMenu!!.findViewById<TextView>(R.id.lblName)
        val lblUsername = viewMenu!!.findViewById<TextView>(R.id.lblUsername)
        val rlHome = viewMenu!!.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact)
        val rlAbout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout)
        val facebook = viewMenu!!.findViewById<ImageView>(R.id.facebook)
        val twitter = viewMenu!!.findViewById<ImageView>(R.id.twitter)
        val instagram = viewMenu!!.findViewById<ImageView>(R.id.instagram)
        val linkedin = viewMenu!!.findViewById<ImageView>(R.id.linkedin)
        val rlLogout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotificationSettings =
            viewMenu!!.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlBooking = viewMenu!!.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu!!.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlMyBookings)
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAccessibility).setOnClickListener {
            startActivity(Intent(this, AccessibilityActivity::class.java))
        }

        // Build flags decide which menu entries exist in this build.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        Picasso.get().load(userLogged!!.img).into(imgProfile)
        imgBackWhite.setOnClickListener {
            closeMenu()
        }

        rlMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }

        lblName.text = userLogged!!.name
        // The second label shows both surnames separated by a space.
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2
        rlHome.setOnClickListener {
            finish()
        }

        rlCalendar.setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java))
        }

        // This check runs after the build-flag line, so a corporate passenger never sees Booking,
        // even when isBookingService is on.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            rlBooking.visibility = View.GONE
        }

        // Routing: permission "corporate" opens BookingActivity; otherwise a build idSchool of 48
        // opens BookingRGSActivity, and any other value opens BookingServiceActivity.
        rlBooking.setOnClickListener {
            if (userLogged?.permission == "corporate") {
                startActivity(Intent(this, BookingActivity::class.java))
            } else {
                if (BuildConfig.idSchool?.toInt() == 48) {
                    startActivity(Intent(this, BookingRGSActivity::class.java))
                } else {
                    startActivity(Intent(this, BookingServiceActivity::class.java))
                }
            }
        }

        rlEditProfile.setOnClickListener {
            // Request code 2 is the one onActivityResult watches so it can redraw the profile
            // after an edit.
            startActivityForResult(Intent(this, EditProfileActivity::class.java), 2)
        }
        rlContact.setOnClickListener {
            // ACTION_SENDTO with a mailto: URI limits the chooser to email apps. Recipient and
            // subject go in as extras, and the subject carries the first school's name.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
                putExtra(
                    Intent.EXTRA_SUBJECT,
                    "SchoolBusTracker - Support ${userLogged!!.schools[0].school}"
                )
            }
            startActivity(intent)
        }

        rlAbout.setOnClickListener {
            if ("" != "") {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(""))
                startActivity(intent)
            } else {
                startActivity(Intent(this, AboutUsActivity::class.java))
            }
        }

        // Each social icon opens the first school's matching link in a viewer when that link is
        // not empty; with an empty link the tap does nothing.
        facebook.setOnClickListener {
            if (userLogged!!.schools[0].facebook != "") {
                val uri = Uri.parse(userLogged!!.schools[0].facebook)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
        twitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                val uri = Uri.parse(userLogged!!.schools[0].twitter)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
        instagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                val uri = Uri.parse(userLogged!!.schools[0].instagram)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
        linkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                val uri = Uri.parse(userLogged!!.schools[0].linkedin)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
        // logOut runs first. The login screen then starts with NEW_TASK and CLEAR_TASK, which
        // wipes the back stack so back cannot return here.
        rlLogout.setOnClickListener {
            logOut(this)
            startActivity(Intent(this, LoginActivity::class.java).apply {
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
        }

        rlNotificationSettings.setOnClickListener {
            startActivity(Intent(this, NotificationsSettingsActivity::class.java))
        }
    }

    /**
     * Wires the notifications panel and fetches its list once, during onCreate. Reopening the
     * panel shows that same list without fetching again.
     */
    private fun setupNotifications() {
        val recyNotification = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotif = viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmptyNotif = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)

        // Clearing asks the server to remove the notifications. Only on success does it detach the
        // adapter and show the empty label; on failure a toast appears and the list stays.
        viewNotifications!!.findViewById<ImageView>(R.id.imgClear).setOnClickListener {
            buildApiClient(this)?.postRemoveNotifications("SchoolPerformanceTracker")
                ?.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        if (response.isSuccessful) {
                            recyNotification.adapter = null
                            lblEmptyNotif.visibility = View.VISIBLE
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        StyleableToast.Builder(this@PerformanceActivity)
                            .text(getString(R.string.connect_error))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .show()
                    }
                })
        }

        buildApiClient(this)!!.getNotifications("android").enqueue(object : Callback<List<Notification>> {
            override fun onResponse(call: Call<List<Notification>>?, response: Response<List<Notification>>?) {
                // A successful reply sets the layout manager and adapter and shows or hides the
                // empty label by list size; an unsuccessful status changes nothing.
                if (response != null && response.isSuccessful) {
                    val list = response.body()

                    recyNotification.layoutManager =
                        LinearLayoutManager(this@PerformanceActivity, RecyclerView.VERTICAL, false)
                    val adapterNotification =
                        NotificationsAdapter(list!!, this@PerformanceActivity)
                    adapterNotification.setClickListener(this@PerformanceActivity)
                    recyNotification.adapter = adapterNotification


                    if (list.isEmpty()) {
                        lblEmptyNotif.visibility = View.VISIBLE
                    } else {
                        lblEmptyNotif.visibility = View.GONE
                    }
                }
            }

            override fun onFailure(call: Call<List<Notification>>?, t: Throwable?) {
                StyleableToast.Builder(this@PerformanceActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        })

        imgBackWhiteNotif.setOnClickListener { closeNotifications() }
    }

    /**
     * Called from a notification row, and the booking wins when both are present. A booking opens
     * its details with request code 3 and closes the panel, while a payment opens its details and
     * leaves the panel in place. onActivityResult acts only on code 2, so returning from booking
     * details does nothing here.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            val intent = Intent(this, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking)
            startActivityForResult(intent, 3)
            closeNotifications()
        } else if (payment != null) {
            val intent = Intent(this, PaymentDetailsActivity::class.java)
            intent.putExtra("payment", payment)
            startActivity(intent)
        }
    }

    /**
     * The calendar item shows only when the build enables the calendar feature.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = menuInflater
        menuInflater.inflate(R.menu.menu_bottom, menu)
        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar

        return true
    }

    /**
     * Handled items return true to consume the event; any other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.app_bar_calendar -> {
                item.isVisible = BuildConfig.isCalendar
                startActivity(Intent(this, CalendarActivity::class.java))
                return true
            }

            R.id.app_bar_notification -> {
                openNotifications()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Does nothing while either panel is attached, so the menu and the notifications panel never
     * stack. Otherwise it blurs the content and slides the menu in from the start edge.
     */
    private fun openMenu() {
        if (viewNotifications!!.isAttachedToWindow || viewMenu!!.isAttachedToWindow) {

        } else {
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(resources.getColor(R.color.BlueDark))
                .animate(500)
                .onto(clPerformance)
            TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.START))
            clPerformance.addView(viewMenu)
        }
    }

    /**
     * Removes the blur first, then slides the menu out through the same edge it came in from.
     */
    private fun closeMenu() {
        Blurry.delete(clPerformance)
        TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.START))
        clPerformance.removeView(viewMenu)
    }

    /**
     * Uses the same guard as openMenu, but the panel slides in from the end edge.
     */
    private fun openNotifications() {
        if (viewNotifications!!.isAttachedToWindow || viewMenu!!.isAttachedToWindow) {

        } else {
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(resources.getColor(R.color.BlueDark))
                .animate(500)
                .onto(clPerformance)
            TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.END))
            clPerformance.addView(viewNotifications)
        }
    }

    private fun closeNotifications() {
        Blurry.delete(clPerformance)
        TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.END))
        clPerformance.removeView(viewNotifications)
    }

    /**
     * Back closes the notifications panel first and then the menu; only when neither is attached
     * does the activity handle back the default way.
     */
    override fun onBackPressed() {
        if (viewNotifications!!.isAttachedToWindow) {
            closeNotifications()
        } else if (viewMenu!!.isAttachedToWindow) {
            closeMenu()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Only a successful return from the profile editor (code 2) matters here: setupProfile runs
     * again to show the edited name and photo.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            setupProfile()
        }
    }
}
