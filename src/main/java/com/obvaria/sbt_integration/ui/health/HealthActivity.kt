/*
 * Shows and edits student health records. A parent gets their own children in a horizontal list
 * and edits the selected child's emergency number, birth date, health notes and consent. A teacher
 * picks a class and then a child from two spinners. Every server call goes through buildApiClient
 * with Retrofit callbacks, and saveData and removeConsent reload the children through getChildren,
 * which redraws the selected child with drawData. The childHealth list and the childSelected index
 * are the shared state that saves, note edits and consent calls read. A slide-in navigation menu
 * and a notifications panel are inflated once and added to or removed from constraintLayoutHome as
 * needed, never both at once.
 */
package com.obvaria.sbt_integration.ui.health

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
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
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.health.model.HealthNote
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.askForDate
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.github.gcacace.signaturepad.views.SignaturePad
import com.joooonho.SelectableRoundedImageView
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso
import es.alesagal.recycleradapter.RecyclerAdapter
import java.io.Serializable
import java.text.SimpleDateFormat
import jp.wasabeef.blurry.Blurry
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.activity_health.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Also receives clicks from the notifications list through NotificationsAdapter.ClickListener,
 * which routes them to booking or payment details in onBookingClick.
 */
class HealthActivity : AppCompatActivity(), NotificationsAdapter.ClickListener {
    /**
     * Both panels are built in onCreate and stay detached until openMenu or openNotifications adds
     * them. isAttachedToWindow on these views is the only record of which panel is open.
     */
    var viewMenu: View? = null
    var viewNotifications: View? = null
    /**
     * Assigned only in setupRecycler (children) and drawData (notes). Reading either before the
     * first successful load throws UninitializedPropertyAccessException.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    private lateinit var mAdapterNotes: RecyclerAdapter<ViewHolderImplNotes>
    /**
     * Parent-side list of children, replaced on every successful getChildren. Teachers never fill
     * it; their list is students.
     */
    var childHealth: ArrayList<ChildHealth> = arrayListOf()
    /**
     * Index into childHealth that drawData, saveData, the note dialogs and the consent calls all
     * read. It starts at 0, and nothing in this class changes it.
     */
    var childSelected = 0
    var viewVirtualBoarding: View? = null
    /**
     * simpleDB matches the server's yyyy-MM-dd dates and simplePretty the on-screen dd/MM/yyyy
     * form. Conversions always go through both, e.g. "2015-03-07" parses with simpleDB and formats
     * with simplePretty to "07/03/2015".
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd")
    var simplePretty = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Teacher-only data. classes feeds spnClassChoose in the same order, so a spinner position
     * indexes it directly. students holds the children of the chosen class.
     */
    private var classes = arrayListOf<SubjectTeacher>()
    var students = arrayListOf<ChildHealth>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health)
        // Inflated with constraintLayoutHome as parent so they get its layout params, but
        // attachToRoot is false. They are shown only when openMenu or openNotifications calls
        // addView.
        viewMenu =
            LayoutInflater.from(this).inflate(R.layout.nav_menu,findViewById<ConstraintLayout>(R.id.constraintLayoutHome), false)
        viewNotifications =
            LayoutInflater.from(this).inflate(R.layout.nav_notifications,findViewById<ConstraintLayout>(R.id.constraintLayoutHome), false)
        // Must follow the two inflations: setupProfile, setupNotifications and clicks all
        // dereference viewMenu and viewNotifications with !!.
        setupProfile()
        setupNotifications()
        // Makes the bottom app bar the action bar, so onCreateOptionsMenu inflates its items there
        // and onOptionsItemSelected receives their taps.
        setSupportActionBar(bottom_appbar)
        clicks()
        // Runs last because both branches write into views already wired by clicks.
        checkUserPermission()


    }

    /**
     * Picks the flow by role. Only the exact permission string "teacher" gets the class and child
     * spinners. Every other value loads the parent's own children. recyNotes gets its vertical
     * layout manager here, once, and drawData later swaps in an adapter on each draw.
     */
    private fun checkUserPermission(){
        val layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL, false
        );
        recyNotes.setLayoutManager(layoutManager)
        if(userLogged?.permission == "teacher"){
            btnGiveConsent.visibility = View.GONE
            spnChildChoose.visibility = View.VISIBLE
            spnClassChoose.visibility = View.VISIBLE
            // A disabled label no longer delivers clicks, so the date picker set up in clicks
            // never opens for teachers.
            lblBirthDay.isEnabled = false
            txtEmergency.setOnClickListener {

            }

            getClasses()

        }else{
            getChildren()
        }
    }

    /**
     * Loads the teacher's classes. Only a successful response builds the spinner; HTTP errors and
     * failures leave it empty with no message.
     */
    private fun getClasses(){
        buildApiClient(this)?.getClasses()?.enqueue(object : Callback<List<SubjectTeacher>>{
            override fun onResponse(
                call: Call<List<SubjectTeacher>>,
                response: Response<List<SubjectTeacher>>
            ) {

                if(response.isSuccessful){
                    classes = response.body() as ArrayList<SubjectTeacher>
                    setupSpinners()
                }
            }

            override fun onFailure(call: Call<List<SubjectTeacher>>, t: Throwable) {

            }

        })
    }

    /**
     * Builds the class spinner from the names of classes in list order. Setting the adapter makes
     * Spinner report position 0 as selected, so the first class's children load without a tap.
     */
    private fun setupSpinners(){
        val classesName = arrayListOf<String>()
        classes.forEach {
            classesName.add(it.className)
        }

        val adapter : ArrayAdapter<String> = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, classesName)
        adapter.setDropDownViewResource(R.layout.item_spinner)
        // The listener is set before the adapter so that the initial selection already reaches
        // getChildrenByClass.
        spnClassChoose.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    // pos indexes classes directly, because classesName was built from it in the
                    // same order.
                    getChildrenByClass(classes[pos].idClass)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        spnClassChoose.adapter = adapter
    }

    /**
     * Replaces students with the children of one class and rebuilds spnChildChoose with "name
     * surname1" labels in the same order. What happens on a child selection is left to
     * ChildSpinnerListener, which receives this activity.
     */
    private fun getChildrenByClass(idClass: Int){
        buildApiClient(this)?.postGetChildrenHealt(idClass)?.enqueue(object : Callback<ArrayList<ChildHealth>>{
            override fun onResponse(
                call: Call<ArrayList<ChildHealth>>,
                response: Response<ArrayList<ChildHealth>>
            ) {

                if(response.isSuccessful){
                    // A successful response with an empty body throws here through !!.
                    students = response.body()!!
                    val childName = arrayListOf<String>()
                    students.forEach {
                        childName?.add(it.name + " " + it.surname1)
                    }
                    val adapter : ArrayAdapter<String> = ArrayAdapter<String>(this@HealthActivity, R.layout.item_spinner, R.id.lblTextSpinner, childName)
                    adapter.setDropDownViewResource(R.layout.item_spinner)
                    spnChildChoose.onItemSelectedListener =
                        ChildSpinnerListener(this@HealthActivity)
                    spnChildChoose.adapter = adapter

                }
            }

            override fun onFailure(call: Call<ArrayList<ChildHealth>>, t: Throwable) {

            }

        })
    }

    /**
     * Requests one child's health notes by idStudent. The response is handled by
     * HealthNotesCallback, which is given both the child and this activity.
     */
    fun getHealthNotesByChild(child: ChildHealth){
        buildApiClient(this)?.postGetHealthTeacher(child!!.idStudent)?.enqueue(HealthNotesCallback(child, this))
    }

    /**
     * Parent-side reload. It replaces childHealth, redraws the child at childSelected, then
     * rebuilds the horizontal child list. saveData and removeConsent call it after their requests,
     * so every change is read back from the server.
     */
    fun getChildren(){
        buildApiClient(this)?.getChildrenHealthParent()?.enqueue(object : Callback<ArrayList<ChildHealth>>{
            override fun onResponse(
                call: Call<ArrayList<ChildHealth>>,
                response: Response<ArrayList<ChildHealth>>
            ) {

                if(response.isSuccessful){
                    childHealth = response.body()!!
                    // With no children nothing is drawn, and the header keeps whatever it showed
                    // before.
                    if(childHealth.isNotEmpty()){
                        val childHealthSelected = childHealth[childSelected]
                        drawData(childHealthSelected, true)
                    }
                    // Runs even for an empty list, so the child list is rebuilt from the new
                    // childHealth each time.
                    setupRecycler()
                }
            }

            override fun onFailure(call: Call<ArrayList<ChildHealth>>, t: Throwable) {

            }

        })
    }

    /**
     * Creates a new horizontal ChildrenRecyclerAdapter over childHealth on every call instead of
     * updating the old one. mAdapter always points to the latest adapter.
     */
    private fun setupRecycler(){
        val layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL, false
        )
        recyChild.setLayoutManager(layoutManager)
        val arrayAdapter = ChildrenRecyclerAdapter(this, childHealth, ViewHolderImpl::class.java)
        mAdapter = arrayAdapter
        recyChild.adapter = mAdapter
    }

    /**
     * Fills the header, notes list and consent button for one child. A blank dateOfBirth empties
     * the birth-date text.
     */
    fun drawData(childHealthSelected: ChildHealth, isParent: Boolean){
        // surname2 is appended as is, so a blank second surname leaves a trailing space.
        lblName.text = childHealthSelected.name + " " + childHealthSelected.surname1 + " " + childHealthSelected.surname2
        if(childHealthSelected.dateOfBirth.isNotEmpty()){
            // Converts the stored yyyy-MM-dd date to dd/MM/yyyy for display. This write fires the
            // lblBirthDay watcher set up in clicks, which compares the text with the stored date
            // and so does not save again.
            lblBirthDay.text = simplePretty.format(simpleDB.parse(childHealthSelected.dateOfBirth))
        }else{
            lblBirthDay.text = ""
        }
        // Unlike the birth date, writing the emergency number triggers no save; saveData runs only
        // when txtEmergency loses focus.
        txtEmergency.setText(childHealthSelected.emergencyNumber)
        val notes = childHealthSelected.healthNotes
        // A fresh notes adapter per draw, given the child, this activity, the isParent flag and
        // the child's healthNotes list.
        val arrayAdapter = HealthNotesRecyclerAdapter(childHealthSelected, this, isParent, notes, ViewHolderImplNotes::class.java)
        mAdapterNotes = arrayAdapter
        recyNotes.adapter = mAdapterNotes
        // The consent button toggles on the stored flag. Each draw replaces the click listener, so
        // the button always matches the child last drawn.
        if(!childHealthSelected.healthConsent){
            btnGiveConsent.text = getString(R.string.give_consent)
            btnGiveConsent.setOnClickListener {
                showDialogConsent()
            }
        }else{
            btnGiveConsent.text = getString(R.string.remove_consent)
            btnGiveConsent.setOnClickListener {
                removeConsent()
            }
        }
    }

    /**
     * Holder for one entry in the horizontal child list: the name label and the gender icon.
     */
    class ViewHolderImpl(view: View):RecyclerView.ViewHolder(view){
        val view: View = view
        val lblTitle: TextView = view.findViewById(R.id.lblName)
        val imgGender: ImageView = view.findViewById(R.id.imgGender)
    }

    /**
     * Holder for one health note: title, content, phone and the clSeverity container.
     */
    class ViewHolderImplNotes(view: View):RecyclerView.ViewHolder(view){
        val view: View = view
        val lblTitle: TextView = view.findViewById(R.id.lblTitle)
        val lblContent: TextView = view.findViewById(R.id.lblContent)
        val lblPhone: TextView = view.findViewById(R.id.lblPhone)
        val clSeverity: ConstraintLayout = view.findViewById(R.id.clSeverity)
    }

    /**
     * Opens the shared dialog_create_health layout prefilled from note, and saves or deletes it
     * for childHealth[childSelected]. The type and severity spinners list their entries in a fixed
     * order that the id mapping below relies on.
     */
    fun showDialogEditHealth(note: HealthNote){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_create_health)
        val imgClose = dialog?.findViewById<ImageView>(R.id.imgClose)
        val btnSave = dialog?.findViewById<Button>(R.id.btnSave)
        val btnDelete = dialog?.findViewById<Button>(R.id.btnDelete)
        val txtTitle = dialog?.findViewById<EditText>(R.id.txtTitleCreateNote)
        val txtNoteBody = dialog?.findViewById<EditText>(R.id.txtNoteBodyCreateNote)
        val txtPhone = dialog?.findViewById<EditText>(R.id.txtPhone)
        val spnType = dialog?.findViewById<Spinner>(R.id.spnType)
        val spnSeverity = dialog?.findViewById<Spinner>(R.id.spnSeverity)
        // IntRef boxes are passed to the spinner listeners, so the save click reads whatever value
        // each listener last stored.
        val typeSelected = Ref.IntRef()
        val severitySelected = Ref.IntRef()
        //Spinner
        val listType: ArrayList<String> = ArrayList()
        listType.add( this.getString(R.string.allergy))
        listType.add(this.getString(R.string.operation))
        listType.add(this.getString(R.string.physical_prob))
        listType.add(this.getString(R.string.psychological_prob))
        listType.add(this.getString(R.string.other_low))
        val dataAdapterType : ArrayAdapter<String> = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, listType)
        dataAdapterType.setDropDownViewResource(R.layout.item_spinner)
        // Type entries, in order: allergy, operation, physical, psychological, other.
        spnType!!.onItemSelectedListener = TypeSpinnerListener(typeSelected)
        spnType.adapter = dataAdapterType

        val listSeverity: ArrayList<String> = ArrayList()
        listSeverity.add( this.getString(R.string.low))
        listSeverity.add(this.getString(R.string.medium))
        listSeverity.add(this.getString(R.string.high))
        val dataAdapterSeverity : ArrayAdapter<String> = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, listSeverity)
        dataAdapterSeverity.setDropDownViewResource(R.layout.item_spinner)
        spnSeverity!!.onItemSelectedListener = SeveritySpinnerListener(severitySelected)
        spnSeverity.adapter = dataAdapterSeverity

        txtTitle!!.setText(note.title)
        txtNoteBody!!.setText(note.content)
        txtPhone!!.setText(note.phone)
        // Note ids are treated as 1-based positions, e.g. idHealthNoteType 3 selects the third
        // entry, physical_prob. An id of 0 or one beyond the list makes setSelection fail.
        spnType.setSelection(note.idHealthNoteType - 1)
        spnSeverity.setSelection(note.idHealthNoteSeverity - 1)

        btnSave!!.setOnClickListener {
            // Title, body and phone must all be non-empty before anything is sent. Otherwise a
            // pink toast asks for all fields and the dialog stays open.
            if(txtNoteBody!!.text.length > 0 && txtTitle!!.text.length > 0 && txtPhone!!.text.length > 0){
                // The dialog is handed to EditNoteCallback along with this activity, so closing it
                // after the request is up to that callback.
                buildApiClient(this)?.postEditNoteHealth(
                    childHealth[childSelected].idStudent,
                    note.idHealthNote,
                    severitySelected.element,
                    typeSelected.element,
                    txtTitle!!.text.toString(),
                    txtNoteBody!!.text.toString(),
                    txtPhone!!.text.toString()
                )?.enqueue(EditNoteCallback(this, dialog)
                )
            }else{
                StyleableToast.Builder(this).text(getString(R.string.all_fields)).textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        }

        imgClose!!.setOnClickListener {
            dialog!!.dismiss()
        }

        // The layout is shared with the create dialog. Only this edit path makes the delete button
        // visible and wires it.
        btnDelete!!.visibility = View.VISIBLE
        btnDelete!!.setOnClickListener {
            buildApiClient(this)?.postDeleteNoteHealth(childHealth[childSelected].idStudent, note.idHealthNote)?.
            enqueue(
                DeleteNoteCallback(this, dialog)
            )
        }
        // Width, height and the transparent background (ColorDrawable of color 0) are applied to
        // the window after show().
        dialog!!.show()
        dialog!!.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog!!.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(0))


    }

    /**
     * Wires the fixed controls: the fab closes the screen, the navigation icon opens the menu, a
     * tap on either panel's root closes that panel, and the birth-date and emergency fields save
     * on change.
     */
    private fun clicks(){
        fab.setOnClickListener {
            finish()
        }

        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }

        viewNotifications!!.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener {
            closeNotifications()
        }
        viewMenu!!.findViewById<ConstraintLayout>(R.id.clNavMenu).setOnClickListener {
            closeMenu()
        }

        // Opens AboutUsActivity. The other branch compares two equal literals and never runs.
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener(){
            if("" != ""){
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("")))
            }else{
                startActivity(Intent(this, AboutUsActivity::class.java))
            }
        }

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener(){
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example/privacy-policy.html")))
        }

        // The picker gets lblBirthDay itself, and the watcher below reacts to any text written
        // into it.
        lblBirthDay.setOnClickListener {
            askForDate(this, lblBirthDay, R.style.AppThemeDatePickerNote)
        }

        lblBirthDay.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if(userLogged?.permission != "teacher"){
                    // Saves only when the text differs from the stored date, or no date is
                    // stored. With stored "2015-03-07", picking 08/03/2015 saves, while drawData
                    // rewriting 07/03/2015 does not.
                    if(lblBirthDay.text.length > 0 && (childHealth[childSelected].dateOfBirth.isEmpty() || p0.toString() != simplePretty.format(simpleDB.parse(childHealth[childSelected].dateOfBirth)))){
                        saveData()
                    }
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })

        // The emergency number is sent when the field loses focus, together with whatever birth
        // date lblBirthDay shows at that moment.
        txtEmergency.setOnFocusChangeListener { view, hasFocus ->
            if(!hasFocus){
                saveData()
            }
        }

    }

    /**
     * Sends the emergency number and birth date together. lblBirthDay must be empty, which sends
     * no date, or hold a dd/MM/yyyy date, because simplePretty.parse throws ParseException on
     * anything else. Success reloads and redraws the children.
     */
    private fun saveData(){
        buildApiClient(this)?.postEditChildHealth(
            childHealth[childSelected].idStudent,
            txtEmergency.text.toString(),
            if (lblBirthDay.text.isEmpty()) "" else simpleDB.format(simplePretty.parse(lblBirthDay.text.toString()))
        )?.enqueue(
            object : Callback<ResponseBody>{
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // Only a successful response reloads. HTTP errors and failures are dropped
                    // without notice, and the screen keeps the edited values.
                    if(response.isSuccessful){
                        getChildren()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                }

            }
        )
    }

    /**
     * Returning true makes the inflated items visible in the bottom bar.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_bottom_addexcuse, menu)
        return true
    }


    /**
     * The add item opens the new-note dialog and the notification item the notifications panel.
     * Everything else falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.app_add_excuse -> {
                showDialogCreateHealth()
            }
            R.id.app_bar_notification -> {
                openNotifications()
            }
        }
        // Handled items also fall through to super, and the method returns super's result rather
        // than true.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Fills the navigation panel from userLogged and BuildConfig and wires its entries. It runs
     * again after a successful profile edit (request code 2), which rebinds the image and names
     * and replaces every listener.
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
        val rlNotificationSettings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlBooking = viewMenu!!.findViewById<RelativeLayout>(R.id.rlBooking)
        val llSocial = viewMenu!!.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlMyBookings)

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAccessibility).setOnClickListener {
            startActivity(Intent(this, AccessibilityActivity::class.java))
        }

        // Each build flag shows or hides its entry. The corporate-passenger check below runs later
        // and can still hide the booking entry when isBookingService is set.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        llSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        // userLogged must be non-null by now. Every !! on it in this method throws otherwise.
        Picasso.get().load(userLogged!!.img).into(imgProfile)

        imgBackWhite.setOnClickListener(){
            closeMenu()
        }

        rlMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }

        lblName.text = userLogged!!.name
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2

        rlHome.setOnClickListener(){
            closeMenu()
        }

        rlCalendar.setOnClickListener(){
            val intent = Intent(this, CalendarActivity::class.java)
            startActivity(intent)
        }
        if (userLogged?.permission ==  UserTypes.CORPORATE_PASSENGER.type){
            rlBooking.visibility = View.GONE
        }
        // "corporate" users get BookingActivity. Everyone else gets BookingServiceActivity, except
        // builds whose idSchool is 48, which get BookingRGSActivity.
        rlBooking.setOnClickListener {
            if(userLogged?.permission == "corporate"){
                val intent = Intent(this, BookingActivity::class.java)
                startActivity(intent)
            }else{
                if(BuildConfig.idSchool != 48){
                    val intent = Intent(this, BookingServiceActivity::class.java)
                    startActivity(intent)
                }else{
                    val intent = Intent(this, BookingRGSActivity::class.java)
                    startActivity(intent)
                }

            }
        }

        // Request code 2 returns to onActivityResult, which reruns setupProfile on RESULT_OK.
        rlEditProfile.setOnClickListener(){
            val intent = Intent(this, EditProfileActivity::class.java)
            startActivityForResult(intent,2)
        }

        // The support mail subject uses the first entry in userLogged.schools, so a user with no
        // schools makes this click throw.
        rlContact.setOnClickListener(){
            var intent = Intent()
            intent.action = Intent.ACTION_SENDTO
            intent.data = Uri.parse("mailto:") // only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            intent.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support " + userLogged!!.schools[0].school)
            startActivity(intent)
        }

        // Each social icon opens its link from the first school only when that link is non-empty;
        // an empty one makes the tap do nothing.
        imgFacebook.setOnClickListener(){
            if(userLogged!!.schools[0].facebook != ""){
                val uri = Uri.parse(userLogged!!.schools[0].facebook)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }

        imgTwitter.setOnClickListener(){
            if(userLogged!!.schools[0].twitter != ""){
                val uri = Uri.parse(userLogged!!.schools[0].twitter)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }

        imgInstagram.setOnClickListener(){
            if(userLogged!!.schools[0].instagram != ""){
                val uri = Uri.parse(userLogged!!.schools[0].instagram)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }

        imgLinkedin.setOnClickListener(){
            if(userLogged!!.schools[0].linkedin != ""){
                val uri = Uri.parse(userLogged!!.schools[0].linkedin)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }

        // Clears the session through logOut, then starts LoginActivity with NEW_TASK and
        // CLEAR_TASK, so the existing task, this screen included, is removed.
        rlLogout.setOnClickListener(){
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        rlNotificationSettings.setOnClickListener {
            startActivity(Intent(this, NotificationsSettingsActivity::class.java))
        }
    }

    /**
     * Builds the notifications panel: the clear icon posts a removal for the "HealthTracker"
     * group, and the list is fetched for the "android" platform. It runs again on RESULT_OK from
     * booking details (request code 3).
     */
    private fun setupNotifications(){
        val recyNotification = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotif = viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmptyNotif = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)


        // Clearing hands the list and the empty label to ClearNotificationsCallback, which decides
        // how the panel updates.
        viewNotifications!!.findViewById<ImageView>(R.id.imgClear).setOnClickListener {
            buildApiClient(this)?.postRemoveNotifications("HealthTracker")?.enqueue(
                ClearNotificationsCallback(this, recyNotification, lblEmptyNotif))
        }
        // Unlike the other calls in this class, a null client makes this throw here instead of
        // skipping the request.
        buildApiClient(this)!!.getNotifications("android").enqueue(object : Callback<List<Notification>> {
            override fun onResponse(
                call: Call<List<Notification>>,
                response: Response<List<Notification>>
            ) {
                if (response.isSuccessful) {

                    // A new adapter and layout manager per response. This activity is the click
                    // listener, so taps arrive in onBookingClick.
                    val notifications: List<Notification> = response.body()!!
                    val layoutManager = LinearLayoutManager(
                        this@HealthActivity,
                        LinearLayoutManager.VERTICAL, false
                    )
                    recyNotification.setLayoutManager(layoutManager)
                    val adapter =
                        NotificationsAdapter(notifications, this@HealthActivity)
                    adapter.setClickListener(this@HealthActivity)
                    recyNotification.setAdapter(adapter)

                    // The empty label shows only when the server returns zero notifications; for
                    // HTTP errors it keeps its previous state.
                    if (notifications.isEmpty()) {
                        lblEmptyNotif.visibility = View.VISIBLE
                    } else {
                        lblEmptyNotif.visibility = View.GONE
                    }
                }
            }

            // Only network-level failures show the pink connect_error toast; HTTP errors are
            // silent.
            override fun onFailure(call: Call<List<Notification>>, t: Throwable) {
                StyleableToast.Builder(this@HealthActivity).text(getString(R.string.connect_error)).textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        })



        imgBackWhiteNotif.setOnClickListener {
            closeNotifications()
        }
    }

    /**
     * A booking takes priority over a payment. A booking opens BookingDetailsActivity with request
     * code 3 and closes the panel. A payment opens PaymentDetailsActivity without expecting a
     * result. If both are null, nothing happens.
     */
    override fun onBookingClick(
        v: View,
        position: Int,
        booking: Booking?,
        payment: Payment?
    ) {
        if(booking != null){
            val intent = Intent(this, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking as Serializable)
            startActivityForResult(intent, 3)
            closeNotifications()
        }else if(payment != null){
            val intent = Intent(this, PaymentDetailsActivity::class.java)
            intent.putExtra("payment", payment as Serializable)
            startActivity(intent)
        }
    }

    /**
     * Same dialog and spinner setup as showDialogEditHealth, with empty fields and both spinners
     * at their first entry. btnDelete is left as the layout defines it. The save posts a new note
     * for childHealth[childSelected], and the dialog goes to CreateNoteCallback.
     */
    private fun showDialogCreateHealth(){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_create_health)
        val imgClose = dialog?.findViewById<ImageView>(R.id.imgClose)
        val btnSave = dialog?.findViewById<Button>(R.id.btnSave)
        val txtTitle = dialog?.findViewById<EditText>(R.id.txtTitleCreateNote)
        val txtNoteBody = dialog?.findViewById<EditText>(R.id.txtNoteBodyCreateNote)
        val txtPhone = dialog?.findViewById<EditText>(R.id.txtPhone)
        val spnType = dialog?.findViewById<Spinner>(R.id.spnType)
        val spnSeverity = dialog?.findViewById<Spinner>(R.id.spnSeverity)
        val typeSelected = Ref.IntRef()
        val severitySelected = Ref.IntRef()
        //Spinner
        val listType: ArrayList<String> = ArrayList()
        listType.add( this.getString(R.string.allergy))
        listType.add(this.getString(R.string.operation))
        listType.add(this.getString(R.string.physical_prob))
        listType.add(this.getString(R.string.psychological_prob))
        listType.add(this.getString(R.string.other_low))
        val dataAdapterType : ArrayAdapter<String> = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, listType)
        dataAdapterType.setDropDownViewResource(R.layout.item_spinner)
        spnType!!.onItemSelectedListener = TypeSpinnerListener(typeSelected)
        spnType.adapter = dataAdapterType

        val listSeverity: ArrayList<String> = ArrayList()
        listSeverity.add( this.getString(R.string.low))
        listSeverity.add(this.getString(R.string.medium))
        listSeverity.add(this.getString(R.string.high))
        val dataAdapterSeverity : ArrayAdapter<String> = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, listSeverity)
        dataAdapterSeverity.setDropDownViewResource(R.layout.item_spinner)
        spnSeverity!!.onItemSelectedListener = SeveritySpinnerListener(severitySelected)
        spnSeverity.adapter = dataAdapterSeverity

        // The same all-fields rule as the edit dialog: an empty title, body or phone only shows
        // the toast.
        btnSave!!.setOnClickListener {
            if(txtNoteBody!!.text.length > 0 && txtTitle!!.text.length > 0 && txtPhone!!.text.length > 0){
                buildApiClient(this)?.postAddNoteHealth(
                    childHealth[childSelected].idStudent,
                    severitySelected.element,
                    typeSelected.element,
                    txtTitle!!.text.toString(),
                    txtNoteBody!!.text.toString(),
                    txtPhone!!.text.toString()
                )?.enqueue(CreateNoteCallback(this, dialog))
            }else{
                StyleableToast.Builder(this).text(getString(R.string.all_fields)).textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        }

        imgClose!!.setOnClickListener {
            dialog!!.dismiss()
        }


        dialog!!.show()
        dialog!!.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog!!.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(0))


    }

    /**
     * Shows the signature dialog. Send posts consent for childHealth[childSelected]. The request
     * carries only the child's idStudent, and GiveConsentCallback gets the dialog.
     */
    private fun showDialogConsent(){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_sign_consent)
        val imgClose = dialog?.findViewById<ImageView>(R.id.imgClose)
        val btnSend = dialog?.findViewById<Button>(R.id.btnSend)
        val lblClear = dialog?.findViewById<TextView>(R.id.lblClear)
        val signaturePad = dialog?.findViewById<SignaturePad>(R.id.signaturePad)

        btnSend!!.setOnClickListener {
            buildApiClient(this)?.postGiveChildHealthConsent(childHealth[childSelected].idStudent)?.enqueue(
                GiveConsentCallback(this, dialog)
            )
        }

        // Clear only wipes the pad's drawing; it has no effect on what Send posts.
        lblClear!!.setOnClickListener {
            signaturePad!!.clear()
        }

        imgClose!!.setOnClickListener {
            dialog!!.dismiss()
        }


        dialog!!.show()
        dialog!!.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog!!.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(0))

    }

    /**
     * Posts consent removal for the selected child without a confirmation step.
     */
    private fun removeConsent(){
        buildApiClient(this)?.postRemoveChildHealthConsent(childHealth[childSelected].idStudent)?.enqueue(
            object : Callback<ResponseBody>{
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // Reloads after any HTTP response, success or error. Network failures are
                    // ignored.
                    getChildren()
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                }

            }
        )
    }

    /**
     * Opens the menu only when neither panel is attached, so the two never overlap. It blurs
     * constraintLayoutHome (radius 25, sampling 2, BlueDark tint, 500 ms fade), then slides the
     * menu in from the start edge.
     */
    private fun openMenu() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow){
                Blurry.with(this).radius(25).sampling(2).color(resources.getColor(R.color.BlueDark)).animate(500).onto(findViewById<ConstraintLayout>(R.id.constraintLayoutHome))
                TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.START))
                constraintLayoutHome.addView(viewMenu)
            }
        }
    }

    /**
     * Removes the blur and slides the menu out. Removing a view that is not attached does nothing,
     * so extra calls are harmless.
     */
    private fun closeMenu() {
        Blurry.delete(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.START))
        constraintLayoutHome.removeView(viewMenu)
    }

    /**
     * Mirror of openMenu that slides from the end edge, with the same check that neither panel is
     * attached.
     */
    private fun openNotifications(){
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow){
                Blurry.with(this).radius(25).sampling(2).color(resources.getColor(R.color.BlueDark)).animate(500).onto(findViewById<ConstraintLayout>(R.id.constraintLayoutHome))
                TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.END))
                constraintLayoutHome.addView(viewNotifications)
            }
        }
    }

    /**
     * Same removal as closeMenu, toward the end edge. The blur is deleted even if the panel was
     * not open.
     */
    private fun closeNotifications(){
        Blurry.delete(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.END))
        constraintLayoutHome.removeView(viewNotifications)
    }

    /**
     * An open notifications panel is closed first. With no panel open, back goes to the home
     * screen and finishes this activity. With the menu open, the first branch does nothing and the
     * check below closes the menu.
     */
    override fun onBackPressed() {
        if(viewNotifications!!.isAttachedToWindow){
            closeNotifications()
        }else if(!viewMenu!!.isAttachedToWindow){
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(startMain)
            finish()
        }
        if(viewMenu!!.isAttachedToWindow){
            closeMenu()
        }
    }

    /**
     * Request 1 with RESULT_OK finishes this screen. Request 2 (profile edit) reruns setupProfile.
     * Request 3 (booking details) reloads the notifications. Any other code or result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if(resultCode == Activity.RESULT_OK){
                finish()
            }
        }else if (requestCode == 2) {
            if(resultCode == Activity.RESULT_OK){
                setupProfile()
            }
        } else if (requestCode == 3) {
            if(resultCode == Activity.RESULT_OK){
                setupNotifications()
            }
        }
    }

}
