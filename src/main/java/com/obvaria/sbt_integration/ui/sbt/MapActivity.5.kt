package com.obvaria.sbt_integration.ui.sbt

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.ChangeNextTravelTypeActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.utils.BOOKING_BRIGHTON_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_HD_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_HURST_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_KES_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_REPTON_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_RGS_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_WHITGIGT_VERSION
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import com.joooonho.SelectableRoundedImageView
import com.squareup.picasso.Picasso
import java.io.Serializable

class MapActivity : AppCompatActivity(), ChildSbtAdapter.ClickListener, BusSbtAdapter.ClickListener, NotificationsAdapter.ClickListener {

    /**
     * Stays empty until the children are loaded; the screens below that need it show a loading
     * toast instead of opening. It is cast to Serializable when sent, which holds because
     * mutableListOf builds an ArrayList.
     */
    private var childs: MutableList<ChildSbt> = mutableListOf()
    private var viewMenu: View? = null


    private fun openDialogSettingsArriving(view: View) {
        // An empty list means the children have not arrived yet, so the screen is not opened with
        // nothing to show.
        if (this.childs.isNotEmpty()) {
            startActivity(Intent(this, ArrivingDropActivity::class.java).apply {
                putExtra("childs", childs as Serializable)
            })
        } else {
            showFailToast(this, getString(com.obvaria.sbt_integration.R.string.loading_childs))
        }

    }

    private fun openDialogSettingsAssignments(view: View) {
        startActivity(Intent(this, AssignmentsActivity::class.java))
    }

    private fun showPopupAbsentView() {
        // The position in this array is the `which` value in the click handler, so reordering
        // entries changes what each one does. "Cancel" has no branch and just closes the dialog.
        val typesSelector= arrayOf("Send an absence", "View / Edit / Delete current absences", "Cancel")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.would_like_you)
                .setItems(typesSelector, DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        0 -> {
                            goSendAnAbsence()
                        }
                        1 -> {
                            goViewEditAbsent()
                        }
                    }
                })

        builder.create()
        builder.show()
    }

    private fun goSendAnAbsence() {
        if (childs.isNotEmpty()) {
            startActivity(Intent(this, NoSchoolBusAttendanceActivity::class.java).apply {
                putExtra("childs", childs as Serializable)
            })
        } else {
            showFailToast(this, getString(R.string.loading_childs))
        }
    }

    private fun goViewEditAbsent() {
        startActivity(Intent(this, AbsencesListAndRemoveActivity::class.java))
    }

    private fun setupProfile() {
        // viewMenu must be set before this runs, and every `!!` on userLogged assumes a logged-in
        // user; either being null throws here.
        val imgProfile = viewMenu!!.findViewById(R.id.imgProfile) as SelectableRoundedImageView
        val imgBackWhite = viewMenu!!.findViewById(R.id.imgBackWhite) as SelectableRoundedImageView
        val lblName = viewMenu!!.findViewById(com.obvaria.sbt_integration.hurst.R.id.lblName) as TextView
        val lblUsername = viewMenu!!.findViewById(R.id.lblUsername) as TextView
        val rlHome = viewMenu!!.findViewById(R.id.rlHome) as RelativeLayout
        val rlCalendar = viewMenu!!.findViewById(R.id.rlCalendar) as RelativeLayout
        val rlEditProfile = viewMenu!!.findViewById(R.id.rlEditProfile) as RelativeLayout
        val rlContact = viewMenu!!.findViewById(R.id.rlContact) as RelativeLayout
        val facebook = viewMenu!!.findViewById(R.id.facebook) as ImageView
        val twitter = viewMenu!!.findViewById(R.id.twitter) as ImageView
        val instagram = viewMenu!!.findViewById(R.id.instagram) as ImageView
        val linkedin = viewMenu!!.findViewById(R.id.linkedin) as ImageView
        val rlLogout = viewMenu!!.findViewById(R.id.rlLogout) as RelativeLayout
        val rlNotificationSettings = viewMenu!!.findViewById(R.id.rlNotificationSettings) as RelativeLayout
        val rlBooking = viewMenu!!.findViewById(R.id.rlBooking) as RelativeLayout
        val linearSocial = viewMenu!!.findViewById(R.id.linearSocial) as ConstraintLayout
        val rlMyBookings = viewMenu!!.findViewById(R.id.rlMyBookings) as RelativeLayout
        val rlAccessibility = viewMenu!!.findViewById(R.id.rlAccessibility) as RelativeLayout
        val lblBookingServiceText = viewMenu!!.findViewById(R.id.lblBookingServiceText) as TextView


        // School 11 renames the booking entry, and its tap opens ChangeNextTravelTypeActivity
        // further down.
        if (BuildConfig.idSchool == 11) {
            lblBookingServiceText.text = "Travel type (Season ticket or BAYG)"
        }

        rlAccessibility.setOnClickListener {
            startActivity(Intent(this, AccessibilityActivity::class.java))
        }

        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE

        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE

        // The build flag sets this first; the permission checks below can only hide it afterwards.
        // Running them before this line would let the flag show it again.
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
        lblUsername.text = userLogged!!.surname1+" "+userLogged!!.surname2

        rlHome.setOnClickListener {
            this.finish()
        }

        rlCalendar.setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java))
        }

        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            rlBooking.visibility = View.GONE
        } else if (userLogged?.permission == UserTypes.STUDENT.type) {
            rlBooking.visibility = View.GONE
       } else if (userLogged?.permission == UserTypes.ADMIN.type) {
            rlBooking.visibility = View.GONE
        }

        if (!BuildConfig.isContactUsAvailable) {
            rlContact.visibility = View.GONE
        }

        // This compares against the raw "student" string, not UserTypes.
        if (BuildConfig.idSchool == 11) {
            if (userLogged?.permission == "student") {
                rlBooking.visibility = View.GONE
            }
        }


        // Each school id opens its own booking screen, gated by the booking version check
        rlBooking.setOnClickListener {
            // A "corporate" permission goes to BookingActivity whatever the school id, before any
            // school check.
            if (userLogged?.permission == "corporate") {
                this.startActivity(Intent(this, BookingActivity::class.java))
            } else {
                // A school id not listed here falls through to the generic booking screen, except
                // 11.
                if (BuildConfig.idSchool == 53) {
                    val intent = Intent(this, BookingHDActivity::class.java)
                    checkVersionBooking(BOOKING_HD_VERSION, intent)
                } else if (BuildConfig.idSchool == 54) {
                    val intent = Intent(this, BookingWhitActivity::class.java)
                    checkVersionBooking(BOOKING_WHITGIGT_VERSION, intent)
                } else if (BuildConfig.idSchool == 48) {
                    val intent = Intent(this, BookingRGSActivity::class.java)
                    checkVersionBooking(BOOKING_RGS_VERSION, intent)
                } else if (BuildConfig.idSchool == 56) {
                    val intent = Intent(this, BookingBrightonActivity::class.java)
                    checkVersionBooking(BOOKING_BRIGHTON_VERSION, intent)
                } else if (BuildConfig.idSchool == 57) {
                    val intent = Intent(this, BookingReptonActivity::class.java)
                    checkVersionBooking(BOOKING_REPTON_VERSION, intent)
                } else if (BuildConfig.idSchool == 61) {
                    val intent = Intent(this, BookingKESActivity::class.java)
                    checkVersionBooking(BOOKING_KES_VERSION, intent)
                } else if (BuildConfig.idSchool == 28) {
                    val intent = Intent(this, BookingHurstActivity::class.java)
                    checkVersionBooking(BOOKING_HURST_VERSION, intent)
                } else {
                    if (BuildConfig.idSchool == 11) {
                        this.startActivity(Intent(this, ChangeNextTravelTypeActivity::class.java))
                    } else {
                        this.startActivity(Intent(this, BookingServiceActivity::class.java))
                    }
                }
            }
        }

        rlEditProfile.setOnClickListener {
            // Request code 2 is how this result is recognised when it comes back in
            // onActivityResult.
            startActivityForResult(Intent(this, EditProfileActivity::class.java), 2)
        }

        rlContact.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                // The "mailto:" data limits ACTION_SENDTO to apps that handle email.
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
                // Only the first school is used; a user with an empty schools list makes get(0)
                // throw.
                putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support " + userLogged!!.schools.get(0).school)
            }
            startActivity(intent)
        }

        facebook.setOnClickListener {
            // An empty string means the school has no such account, so the tap does nothing.
            // Twitter, Instagram and LinkedIn below follow the same rule.
            if (userLogged!!.schools.get(0).facebook != "") {
                val burl = userLogged!!.schools.get(0).facebook
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(burl)))
            }
        }

        twitter.setOnClickListener {
            if (userLogged!!.schools.get(0).twitter != "") {
                val burl = userLogged!!.schools.get(0).twitter
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(burl)))
            }
        }

        instagram.setOnClickListener {
            if (userLogged!!.schools.get(0).instagram != "") {
                val burl = userLogged!!.schools.get(0).instagram
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(burl)))
            }
        }

        linkedin.setOnClickListener {
            if (userLogged!!.schools.get(0).linkedin != "") {
                val burl = userLogged!!.schools.get(0).linkedin
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(burl)))
            }
        }

        rlLogout.setOnClickListener {
            // Logging out happens before the login screen starts, so the session is cleared before
            // that screen opens.
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login screen
            // cannot return to this screen after logout.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        rlNotificationSettings.setOnClickListener {
            startActivity(Intent(this, NotificationsSettingsActivity::class.java))
        }
    }

}
