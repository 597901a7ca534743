/*
 * Shows a teacher's performance screen for one class, with exams, homework and per-student
 * achievements. onCreate loads the teacher's classes into a spinner. Picking a class posts its id,
 * stores the returned PerformanceTeacher and redraws a single RecyclerView for whichever of the
 * three tabs (below1, below2, below3) is visible. Exam and homework screens open with request code
 * 1, and a RESULT_OK reply reloads the selected class. Tapping a student opens an achievement
 * dialog with a second dialog for assigning; assignMode, idStudent and achievementsThisChild carry
 * state between those dialogs and the network callbacks.
 */
package com.obvaria.sbt_integration.ui.performance

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.performance.adapter.AchievementListAdapter
import com.obvaria.sbt_integration.ui.performance.adapter.AchievementStudentAdapter
import com.obvaria.sbt_integration.ui.performance.adapter.ExamHomeTeacherAdapter
import com.obvaria.sbt_integration.ui.performance.model.Achievement
import com.obvaria.sbt_integration.ui.performance.model.AchievementChild
import com.obvaria.sbt_integration.ui.performance.model.Exam
import com.obvaria.sbt_integration.ui.performance.model.Homework
import com.obvaria.sbt_integration.ui.performance.model.PerformanceTeacher
import com.obvaria.sbt_integration.ui.performance.model.StudentExam
import com.obvaria.sbt_integration.ui.performance.model.StudentHomework
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.UserTypes
import com.joooonho.SelectableRoundedImageView
import com.squareup.picasso.Picasso

import java.io.Serializable

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_performance_teacher.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PerformanceTeacherActivity : AppCompatActivity(), ExamHomeTeacherAdapter.ClickListener,
        AchievementStudentAdapter.ClickListener, AchievementListAdapter.ClickListener {

    /**
     * Inflated once in onCreate against clPerformance but not attached, so setupProfile can wire
     * its children before openMenu first adds it to the layout.
     */
    var viewMenu: View? = null
    /**
     * Built anew by each student tap; lateinit, so reading it before onAchievementClick for a
     * student has run throws UninitializedPropertyAccessException.
     */
    lateinit var dialogAssign: Dialog
    /**
     * Second dialog, opened from the assign button, listing every achievement of the class so one
     * can be given to the student.
     */
    lateinit var dialogConfirm: Dialog
    /**
     * Holds the last exam or homework adapter built by fillExams; the student tab uses a local
     * adapter and leaves this field unchanged.
     */
    lateinit var adapter: ExamHomeTeacherAdapter

    var exams: ArrayList<Exam> = arrayListOf()
    var homeworks: ArrayList<Homework> = arrayListOf()
    var achievements: ArrayList<AchievementChild> = arrayListOf()
    /**
     * Starts with id 0, empty strings and empty lists until the first fillPerformance response
     * replaces it whole; all lists and add intents read from it.
     */
    private var performanceTeacher = PerformanceTeacher(0, "", "", arrayListOf(), arrayListOf(), arrayListOf(), arrayListOf(), arrayListOf())
    /**
     * Spinner positions match this list one to one because setupSpinners builds classes from it in
     * order, so subjectClasses[spnClassChoose.selectedItemPosition] is the selected class.
     */
    private var subjectClasses = arrayListOf<SubjectTeacher>()
    /**
     * Spinner labels; setupSpinners appends to it without clearing first.
     */
    var classes = arrayListOf<String>()
    /**
     * Achievements of the student whose dialog is open, edited locally after each successful
     * assign or unassign so that dialog can redraw before the reload returns.
     */
    var achievementsThisChild = arrayListOf<Achievement>()
    /**
     * Set only while the confirm dialog is open. Picking an achievement posts an assignment only
     * in this mode. It is cleared whenever the confirm dialog is dismissed.
     */
    var assignMode = false
    /**
     * Student of the most recently opened achievement dialog, sent with every assign and unassign
     * post; 0 until a student is tapped.
     */
    var idStudent = 0

    /**
     * Order matters: viewMenu must exist before setupProfile looks up its views, and
     * setSupportActionBar puts the tab menus on bottom_appbar. getClasses returns at once, so the
     * lists stay empty until its response arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_performance_teacher)
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, clPerformance, false)
        setSupportActionBar(bottom_appbar)
        setupProfile()
        getClasses()
        clicks()
    }

    private fun getClasses() {
        val api = buildApiClient(this)

        // Only a successful response fills the spinner; failures and error codes are ignored and
        // leave it empty.
        api!!.getClasses().enqueue(object: Callback<List<SubjectTeacher>> {
            override fun onResponse(call: Call<List<SubjectTeacher>>, response: Response<List<SubjectTeacher>>) {
                if (response.isSuccessful) {
                    subjectClasses = response.body() as ArrayList<SubjectTeacher>
                    setupSpinners()
                }

            }

            override fun onFailure(call: Call<List<SubjectTeacher>>, t: Throwable) {

            }

        })
    }

    /**
     * Called only once classes have arrived, since the spinner positions depend on subjectClasses.
     */
    private fun setupSpinners() {
        // One label per class, in list order, so a label's position also indexes subjectClasses.
        for (teacher in subjectClasses) {
            classes.add(teacher.className)
        }
        // The same row layout serves the closed spinner and its dropdown, with the text placed in
        // lblTextSpinner.
        val adapter = ArrayAdapter(this, R.layout.item_student_bus, R.id.lblTextSpinner, classes)
        adapter.setDropDownViewResource(R.layout.item_student_bus)
        spnClassChoose.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                // pos indexes subjectClasses directly; choosing the third label, for example,
                // posts subjectClasses[2].idClass.
                fillPerformance(subjectClasses[pos].idClass)
            }

        }
        // Attaching the adapter makes the Spinner report its initial selection, position 0, to the
        // listener above, so the first class loads without user input.
        spnClassChoose.adapter = adapter
    }

    /**
     * Posts the class id and, on success, replaces performanceTeacher and redraws the current tab;
     * failures keep the old data. Runs on class change, after assign or unassign, and on result
     * code 1.
     */
    private fun fillPerformance(idClass: Int) {
        val api = buildApiClient(this)

        api!!.postPerformanceTeacher(idClass).enqueue(object: Callback<PerformanceTeacher> {
            override fun onResponse(call: Call<PerformanceTeacher>?, response: Response<PerformanceTeacher>) {
                if (response.isSuccessful) {
                    performanceTeacher = response.body()!!
                    fillExams()
                }
            }

            override fun onFailure(call: Call<PerformanceTeacher>?, t: Throwable?) {

            }

        })
    }

    /**
     * Chooses the adapter from tab visibility: below3 shows students, otherwise exams and
     * homework. It redraws from the cached performanceTeacher without a network call.
     */
    private fun fillExams() {
        recyExamHome.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // A throwaway LinearLayoutManager supplies only the vertical orientation for the divider.
        val recyExamHomeManager = LinearLayoutManager(this)
        val recyExamHomeDivider = DividerItemDecoration(this, recyExamHomeManager.orientation)
        // Without this check every tab switch or reload would stack another divider.
        if (recyExamHome.itemDecorationCount == 0) {
            recyExamHome.addItemDecoration(recyExamHomeDivider)
        }
        if (below3.isVisible) {
            val adapter = AchievementStudentAdapter(performanceTeacher.students, this)
            adapter.setClickListener(this)
            recyExamHome.adapter = adapter
        } else {
            // below1.isVisible is true on the exam tab and false on the homework tab, which is how
            // one adapter serves both.
            adapter = ExamHomeTeacherAdapter(performanceTeacher.exams, performanceTeacher.homework, below1.isVisible, this)
            adapter.setClickListener(this)
            recyExamHome.adapter = adapter
        }
    }

    /**
     * Tab visibility is the only record of the current tab, read by fillExams and
     * onCreateOptionsMenu. Each handler shows one tab and hides the other two, then redraws and
     * calls invalidateOptionsMenu so the add action matches.
     */
    private fun clicks() {
        fab.setOnClickListener {
            finish()
        }

        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }

        rl1.setOnClickListener {
            below1.visibility = View.VISIBLE
            below2.visibility = View.GONE
            below3.visibility = View.GONE
            fillExams()
            invalidateOptionsMenu()
        }

        rl2.setOnClickListener {
            below1.visibility = View.GONE
            below2.visibility = View.VISIBLE
            below3.visibility = View.GONE
            fillExams()
            invalidateOptionsMenu()
        }

        rl3.setOnClickListener {
            below1.visibility = View.GONE
            below2.visibility = View.GONE
            below3.visibility = View.VISIBLE
            fillExams()
            invalidateOptionsMenu()
        }

    }

    /**
     * Sends "exam" false to mark homework, together with the item, its students and the selected
     * class id; request code 1 makes onActivityResult reload.
     */
    override fun onHomeworkClick(v: View, position: Int, homework: StudentHomework) {
        val intent = Intent(this, CreateExamActivity::class.java)
        intent.putExtra("exam", false)
        intent.putExtra("object", homework as Serializable)
        intent.putExtra("students", homework.students as Serializable)
        intent.putExtra("idClass", subjectClasses[spnClassChoose.selectedItemPosition].idClass)
        startActivityForResult(intent, 1)
    }

    /**
     * Same extras as a homework tap, with "exam" true.
     */
    override fun OnExamClick(v: View, position: Int, exam: StudentExam) {
        val intent = Intent(this, CreateExamActivity::class.java)
        intent.putExtra("exam", true)
        intent.putExtra("object", exam as Serializable)
        intent.putExtra("students", exam.students as Serializable)
        intent.putExtra("idClass", subjectClasses[spnClassChoose.selectedItemPosition].idClass)
        startActivityForResult(intent, 1)
    }

    /**
     * Student-row overload, called from AchievementStudentAdapter; the Achievement overload below
     * handles taps inside the two dialogs' lists.
     */
    override fun onAchievementClick(v: View, position: Int, achievement: AchievementChild) {
        //pop-up achievement assign
        dialogAssign = Dialog(this)
        dialogAssign.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogAssign.setContentView(R.layout.dialog_achievement_student)
        val lblTitle = dialogAssign.findViewById(R.id.lblTitle) as TextView
        val recyAch = dialogAssign.findViewById(R.id.recyAch) as RecyclerView
        val imgClose = dialogAssign.findViewById(R.id.imgClose) as ImageView
        val lblAssign = dialogAssign.findViewById(R.id.lblAssign) as TextView

        // The cast keeps the same list object, so the later add and removeAt calls also change
        // achievement.achievements.
        achievementsThisChild = achievement.achievements as ArrayList<Achievement>
        idStudent = achievement.idStudent
        //assign button pressed. Change performance functionality to rewarding behavior.
        lblAssign.setOnClickListener {
            // Set before the confirm dialog is built, so picks in its list reach
            // onAchievementClick(Achievement) with posting enabled.
            assignMode = true
            //pop-up achievement rewarding
            dialogConfirm = Dialog(this)
            dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogConfirm.setContentView(R.layout.dialog_achievement_student)
            val lblTitleConfirm = dialogConfirm.findViewById(R.id.lblTitle) as TextView
            val recyAchConfirm = dialogConfirm.findViewById(R.id.recyAch) as RecyclerView
            val imgCloseConfirm = dialogConfirm.findViewById(R.id.imgClose) as ImageView
            // The confirm dialog reuses the student dialog's layout, so its assign label becomes
            // the cancel button.
            val lblCancel = dialogConfirm.findViewById(R.id.lblAssign) as TextView

            lblCancel.text = getString(R.string.cancel)
            lblCancel.setOnClickListener {
                assignMode = false
                dialogConfirm.dismiss()
            }

            lblTitleConfirm.text = String.format(getString(R.string.person_achieve), achievement.name)

            recyAchConfirm.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            val recyAchConfirmManager = LinearLayoutManager(this)
            val recyAchConfirmDivider = DividerItemDecoration(this, recyAchConfirmManager.orientation)
            recyAchConfirm.addItemDecoration(recyAchConfirmDivider)
            // Lists every class achievement, with false where the student dialog passes true; this
            // activity receives the picks.
            val adapter = AchievementListAdapter(performanceTeacher.achievements as List<Achievement>, false, this)
            adapter.setClickListener(this)
            recyAchConfirm.adapter = adapter
            imgCloseConfirm.setOnClickListener {
                dialogConfirm.dismiss()
            }
            dialogConfirm.setOnDismissListener {
                assignMode = false
            }
            // Width, height and background are set on the window after show(), making it full
            // width, content height and transparent behind the layout.
            dialogConfirm.show()
            val windowC: Window = dialogConfirm.window!!
            val layoutParamsC = windowC.attributes
            layoutParamsC.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParamsC.height = WindowManager.LayoutParams.WRAP_CONTENT
            windowC.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        }

        lblTitle.text = String.format(getString(R.string.person_achieve), achievement.name)
        recyAch.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val recyAchManager = LinearLayoutManager(this)
        val recyAchDivider = DividerItemDecoration(this, recyAchManager.orientation)
        recyAch.addItemDecoration(recyAchDivider)
        // Stays empty unless the clicked student's id is in the latest
        // performanceTeacher.students; a row whose student is missing from the newest response
        // therefore opens an empty list.
        var list = arrayListOf<Achievement>()
        performanceTeacher.students?.forEachIndexed { i, achievementChild ->
            if (achievementChild.idStudent == achievement.idStudent) {
                list = achievement.achievements
            }
        }
        val adapter = AchievementListAdapter(list, true, this)
        adapter.setClickListener(this)
        recyAch.adapter = adapter
        // Closing through the button must also remove the blur that openDialog applied; the cancel
        // listener below does the same for back presses.
        imgClose.setOnClickListener {
            dialogAssign.dismiss()
            Blurry.delete(clPerformance)
        }

        dialogAssign.show()
        val window: Window = dialogAssign.window!!
        val layoutParams = window.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogAssign.setOnCancelListener {
            Blurry.delete(clPerformance)
        }
        // Blurs the root layout behind the dialog after it is shown.
        openDialog()
    }

    /**
     * Does nothing unless assignMode is set. On success it reloads the class in the background,
     * appends the achievement to achievementsThisChild, gives dialogAssign a new adapter and
     * closes the confirm dialog. For example, a student with two achievements shows three at once.
     * Failures leave both dialogs open.
     */
    override fun onAchievementClick(v: View, position: Int, achievement: Achievement) {
        if (assignMode) {
            val api = buildApiClient(this)

            api!!.postAssignAchievement(achievement.idAchievement, idStudent).enqueue(object: Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        assignMode = false
                        fillPerformance(subjectClasses[spnClassChoose.selectedItemPosition].idClass)
                        achievementsThisChild.add(achievement)
                        val adapter = AchievementListAdapter(achievementsThisChild, true, this@PerformanceTeacherActivity)
                        adapter.setClickListener(this@PerformanceTeacherActivity)
                        dialogAssign.findViewById<RecyclerView>(R.id.recyAch).adapter = adapter
                        dialogConfirm.dismiss()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {

                }

            })
        }
    }

    /**
     * position must index achievementsThisChild as shown in dialogAssign, because it is passed to
     * removeAt after the server accepts the unassign for idStudent.
     */
    override fun onRemoveAchievement(position: Int, achievement: Achievement) {
        val api = buildApiClient(this)

        api!!.postUnassignAchievement(achievement.idAchievement, idStudent).enqueue(object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    fillPerformance(subjectClasses[spnClassChoose.selectedItemPosition].idClass)
                    achievementsThisChild.removeAt(position)
                    val adapter = AchievementListAdapter(achievementsThisChild, true, this@PerformanceTeacherActivity)
                    adapter.setClickListener(this@PerformanceTeacherActivity)
                    dialogAssign.findViewById<RecyclerView>(R.id.recyAch).adapter = adapter
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {

            }

        })
    }

    /**
     * Blurs clPerformance with a black tint over 100 ms; the dialog's close and cancel handlers
     * remove it with Blurry.delete.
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
     * Needs viewMenu inflated and userLogged set before it runs, since both are forced with !!.
     * BuildConfig flags decide which menu rows appear.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu!!.findViewById(R.id.imgProfile) as SelectableRoundedImageView
        val imgBackWhite = viewMenu!!.findViewById(R.id.imgBackWhite) as SelectableRoundedImageView
        val lblName = viewMenu!!.findViewById(R.id.lblName) as TextView
        val lblUsername = viewMenu!!.findViewById(R.id.lblUsername) as TextView
        val rlHome = viewMenu!!.findViewById(R.id.rlHome) as RelativeLayout
        val rlCalendar = viewMenu!!.findViewById(R.id.rlCalendar) as RelativeLayout
        val rlEditProfile = viewMenu!!.findViewById(R.id.rlEditProfile) as RelativeLayout
        val rlContact = viewMenu!!.findViewById(R.id.rlContact) as RelativeLayout
        val rlAbout = viewMenu!!.findViewById(R.id.rlAbout) as RelativeLayout
        val facebook = viewMenu!!.findViewById(R.id.facebook) as ImageView
        val twitter = viewMenu!!.findViewById(R.id.twitter) as ImageView
        val instagram = viewMenu!!.findViewById(R.id.instagram) as ImageView
        val linkedin = viewMenu!!.findViewById(R.id.linkedin) as ImageView
        val rlLogout = viewMenu!!.findViewById(R.id.rlLogout) as RelativeLayout
        val rlNotificationSettings = viewMenu!!.findViewById(R.id.rlNotificationSettings) as RelativeLayout
        val rlBooking = viewMenu!!.findViewById(R.id.rlBooking) as RelativeLayout
        val linearSocial = viewMenu!!.findViewById(R.id.linearSocial) as ConstraintLayout
        val rlMyBookings = viewMenu!!.findViewById(R.id.rlMyBookings) as RelativeLayout


        rlMyBookings.isVisible = BuildConfig.isVTC
        rlCalendar.isVisible = BuildConfig.isCalendar
        rlBooking.isVisible = BuildConfig.isBookingService
        linearSocial.isVisible = BuildConfig.isSocialNetworks

        Picasso.get().load(userLogged!!.img).into(imgProfile)
        imgBackWhite.setOnClickListener {
            closeMenu()
        }

        rlMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }

        lblName.text = userLogged!!.name
        lblUsername.text = "${userLogged!!.surname1} ${userLogged!!.surname2}"

        rlHome.setOnClickListener {
            finish()
        }

        rlCalendar.setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java))
        }

        // Runs after the BuildConfig flag, so a corporate passenger never sees booking even when
        // the flag enables it.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            rlBooking.isVisible = false
        }

        rlBooking.setOnClickListener {
            // A "corporate" permission opens BookingActivity. Otherwise idSchool 48 opens
            // BookingRGSActivity and any other school opens BookingServiceActivity.
            when {
                userLogged?.permission == "corporate" -> {
                    startActivity(Intent(this, BookingActivity::class.java))
                }
                BuildConfig.idSchool!=48 -> {
                    startActivity(Intent(this, BookingServiceActivity::class.java))
                }
                else -> {
                    startActivity(Intent(this, BookingRGSActivity::class.java))
                }
            }
        }

        rlEditProfile.setOnClickListener {
            // Request code 2 is not handled in onActivityResult, so returning from profile editing
            // does not reload performance.
            startActivityForResult(Intent(this, EditProfileActivity::class.java), 2)
        }

        rlContact.setOnClickListener {
            // ACTION_SENDTO with a mailto: URI targets email apps; the subject names the user's
            // first school.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            intent.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support ${userLogged!!.schools[0].school}")

            startActivity(intent)
        }

        rlAbout.setOnClickListener {
            val url = BuildConfig.URL_ABOUT_US
            // An empty configured URL falls back to the in-app about screen.
            if ("" != url) {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(i)
            } else startActivity(Intent(this, AboutUsActivity::class.java))
        }

        facebook.setOnClickListener {
            // Each social icon opens the first school's link only when that link is not empty.
            if (userLogged!!.schools[0].facebook != "") {
                val facebookIntent = Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].facebook))
                startActivity(facebookIntent)
            }
        }

        twitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                val twitterIntent = Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].twitter))
                startActivity(twitterIntent)
            }
        }

        instagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                val instagramIntent = Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].instagram))
                startActivity(instagramIntent)
            }
        }

        linkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                val linkedinIntent = Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].linkedin))
                startActivity(linkedinIntent)
            }
        }

        rlLogout.setOnClickListener {
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            // Clearing the task after logOut keeps this screen out of the back stack of the new
            // login screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        rlNotificationSettings.setOnClickListener {
            startActivity(Intent(this, NotificationsSettingsActivity::class.java))
        }
    }

    /**
     * Inflates the add menu for the visible tab; if none of the three tabs is visible, the menu is
     * left empty.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        when {
            below1.visibility == View.VISIBLE -> {
                inflater.inflate(R.menu.menu_bottom_addexam, menu)
            }
            below2.visibility == View.VISIBLE -> {
                inflater.inflate(R.menu.menu_bottom_addhomework, menu)
            }
            below3.visibility == View.VISIBLE -> {
                inflater.inflate(R.menu.menu_bottom_addachievement, menu)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.app_add_exam -> {
                // Without classes there is no selected class id to send. New items carry no
                // "object" extra, unlike edits.
                if (subjectClasses.isNotEmpty()) {
                    val intent = Intent(this, CreateExamActivity::class.java)
                    intent.putExtra("exam", true)
                    intent.putExtra("students", performanceTeacher.students as Serializable)
                    intent.putExtra("idClass", subjectClasses[spnClassChoose.selectedItemPosition].idClass)
                    startActivityForResult(intent, 1)
                }
                return true
            }

            R.id.app_add_homework -> {
                if (subjectClasses.isNotEmpty()) {
                    val intent = Intent(this, CreateExamActivity::class.java)
                    intent.putExtra("exam", false)
                    intent.putExtra("students", performanceTeacher.students as Serializable)
                    intent.putExtra("idClass", subjectClasses[spnClassChoose.selectedItemPosition].idClass)
                    startActivityForResult(intent, 1)
                }
                return true
            }

            // Achievement creation gets only the image list from the latest response, with no
            // class id and no guard on loaded classes.
            R.id.app_add_achievement -> {
                val intent = Intent(this, CreateAchievementActivity::class.java)
                intent.putExtra("images", performanceTeacher.images as Serializable)
                startActivityForResult(intent, 1)

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun openMenu() {
        // Adding a view that already has a parent would throw, so the menu is added only while it
        // is detached; it slides in from the start edge over a blue-tinted blur.
        if (!viewMenu!!.isAttachedToWindow) {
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
     * Reverses openMenu: removes the blur and slides the menu out toward the start edge.
     */
    private fun closeMenu() {
        Blurry.delete(clPerformance)
        TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.START))
        clPerformance.removeView(viewMenu)
    }

    /**
     * Code 1 comes from the create and edit screens. Reloading is skipped when no classes are
     * loaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 && resultCode == RESULT_OK && subjectClasses.isNotEmpty()) {
            fillPerformance(subjectClasses[spnClassChoose.selectedItemPosition].idClass)
        }

    }
}
