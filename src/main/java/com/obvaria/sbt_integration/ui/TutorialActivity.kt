/*
 * Runs a four-page swipeable tutorial: a ViewPager backed by a FragmentPagerAdapter builds one
 * PlaceholderFragment per page, and each fragment picks which panels of its layout to show from a
 * 1-based section number stored in its arguments. As pages change, the activity slides a shared
 * image sideways by 100 pixels per step, keeping the running offset in its fields. The last page's
 * button records tutorialComplete in shared preferences and closes the activity.
 */
package com.obvaria.sbt_integration.ui

import android.content.Context
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.obvaria.sbt_integration.R

class TutorialActivity : AppCompatActivity() {


    /**
     * Start and end x offsets, in pixels, of the most recent image slide; each slide starts where
     * the previous one ended.
     */
    var fromDelta = 0f
    var toDelta = 0f
    /**
     * Last selected page; starting at -1 makes the first selection count as moving forward.
     */
    var positionAux = -1

    /**
     * The [androidx.viewpager.widget.PagerAdapter] that will provide
     * fragments for each of the sections. We use a
     * [FragmentPagerAdapter] derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * [androidx.fragment.app.FragmentStatePagerAdapter].
     */
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        // Set up the ViewPager with the sections adapter.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.container).adapter = mSectionsPagerAdapter

        findViewById<ViewPager>(R.id.container).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
            // Moving forward shifts the image 100 pixels further left and moving back shifts it
            // right: pages 0, 1, 2 give offsets 0 to -100, then -100 to -200, and returning to
            // page 1 runs -200 to -100. fillAfter keeps the image drawn at the end offset, since a
            // view animation does not move the view itself.
            override fun onPageSelected(position: Int) {
                if (position > positionAux){
                    fromDelta = toDelta
                    toDelta = fromDelta - 100f
                    val animation = TranslateAnimation(fromDelta, toDelta, 0f, 0f)
                    animation.fillAfter = true
                    animation.duration = 500
                    findViewById<ImageView>(R.id.imageView).startAnimation(animation)
                }else{
                    fromDelta = toDelta
                    toDelta = fromDelta + 100f
                    val animation = TranslateAnimation(fromDelta, toDelta, 0f, 0f)
                    animation.fillAfter = true
                    animation.duration = 500
                    findViewById<ImageView>(R.id.imageView).startAnimation(animation)
                }

                // Saved after animating so that the next selection compares against this page.
                positionAux = position
            }
        })

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_tutorial, menu)
        return true
    }

    /**
     * The settings item is consumed with no action; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Pager positions 0 to 3 become section numbers 1 to 4.
         */
        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a nested class below).
            return PlaceholderFragment.newInstance(position + 1)
        }

        /**
         * This count must match the cases handled in PlaceholderFragment.onCreateView; a position
         * beyond 4 would match no case there and leave the layout as inflated.
         */
        override fun getCount(): Int {
            // Show 4 total pages.
            return 4
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    class PlaceholderFragment : Fragment() {

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val rootView = inflater.inflate(R.layout.fragment_tutorial, container, false)

            // Both content labels scroll their own text, so long copy such as the page-3
            // description can be read within the label's bounds.
            rootView.findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblContent).movementMethod = ScrollingMovementMethod()
            rootView.findViewById<TextView>(R.id.lblContent2).movementMethod = ScrollingMovementMethod()

            // Each section reveals its own panel: 1 shows the first panel, 2 and 3 share a dialog
            // panel with different titles, with page 3 also swapping the image and content text,
            // and 4 shows the second dialog panel with its finish button. A missing argument
            // yields null and matches no case.
            when (arguments?.getInt(ARG_SECTION_NUMBER)) {
                1 ->{
                    rootView.findViewById<RelativeLayout>(R.id.rl_first).visibility = View.VISIBLE
                }
                2 ->{
                    rootView.findViewById<RelativeLayout>(R.id.rl_dialog).visibility = View.VISIBLE
                    rootView.findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblTitle).text = "Tracking..."

                }
                3 ->{
                    rootView.findViewById<RelativeLayout>(R.id.rl_dialog).visibility = View.VISIBLE
                    rootView.findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblTitle).text = "Attendance..."
                    rootView.findViewById<ImageView>(R.id.imgBus).setImageDrawable(resources.getDrawable(R.drawable.contact_icon))
                    rootView.findViewById<TextView>(com.obvaria.sbt_integration.hurst.R.id.lblContent).text = "SchoolAttendanceTracker is an advanced software system developed to maximise efficiency, optimise workflows and reduce costs. The architecture and design of this application follows a network based concept unifying the school, the students and the parents.\n\nEnforcing real-time awareness of student progression at school via use of advanced analytics as well as tailored and automated end of year reports with live alerts towards poor attendance.\n\nThe SchoolAttendanceTracker suite includes:\n\n- Administrator's Management Portal\n\n- Teacher Android & IOS Mobile  App\n\n- Parent Android & IOS  App"

                }
                4 ->{
                    rootView.findViewById<RelativeLayout>(R.id.rl_dialog2).visibility = View.VISIBLE
                    rootView.findViewById<Button>(com.obvaria.sbt_integration.hurst.R.id.btnGo).visibility = View.VISIBLE
                    rootView.findViewById<Button>(com.obvaria.sbt_integration.hurst.R.id.btnGo).setOnClickListener {
                        // apply() saves the flag asynchronously, so finish() does not wait for the
                        // write; the activity!! calls expect the fragment to still be attached
                        // when the button is clicked.
                        val prefs = activity!!.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
                        val editor = prefs!!.edit()
                        editor.putBoolean("tutorialComplete", true)
                        editor.apply()
                        activity!!.finish()
                    }
                }
            }
            return rootView
        }

        companion object {
            /**
             * The fragment argument representing the section number for a
             * fragment.
             */
            private val ARG_SECTION_NUMBER = "section_number"

            /**
             * Returns a new instance of this fragment for the given section
             * number.
             */
            fun newInstance(sectionNumber: Int): PlaceholderFragment {
                // The section number travels in the arguments bundle rather than a constructor, so
                // the fragment manager can recreate the fragment with the same number.
                val fragment = PlaceholderFragment()
                val args = Bundle()
                args.putInt(ARG_SECTION_NUMBER, sectionNumber)
                fragment.arguments = args
                return fragment
            }
        }
    }
}
