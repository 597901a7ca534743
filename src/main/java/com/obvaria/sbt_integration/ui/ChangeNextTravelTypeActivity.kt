/*
 * Lets a user pick a student and request that student's travel type for next term. getChildren
 * loads the students asynchronously, and setupSpnChilds fills a spinner with their names. Picking
 * a student stores its index, shows the current type and pre-checks the matching radio button.
 * Both that pre-check and the radio group set optionSelected. The book button then sends the
 * chosen student's id with that option string, and keeps both buttons disabled until a failure
 * reply re-enables them or a success closes the screen.
 */
package com.obvaria.sbt_integration.ui

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.StudentSimple
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangeNextTravelTypeActivity : AppCompatActivity() {

    /**
     * Replaced by each successful fetch. indexChildSelected is a position in this list.
     */
    var allChildren = arrayListOf<StudentSimple>()
    /**
     * Holds -1 until the spinner reports a selection, and bookNextTerm sends nothing while it is
     * -1.
     */
    var indexChildSelected = -1
    /**
     * An empty string means no type is chosen. Otherwise it holds one of the four option strings,
     * which go to the server unchanged.
     */
    var optionSelected = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_next_travel_type)

        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnBookNextTravelType).setOnClickListener { bookNextTerm() }

        // Each radio id maps to option 1 to 4, and any other id is ignored.
        findViewById<RadioGroup>(R.id.radioGroupTravelType).setOnCheckedChangeListener { group, checkedId ->
            when(checkedId){
                R.id.rb1 -> this.onClickNewOption(1)
                R.id.rb2 -> this.onClickNewOption(2)
                R.id.rb3 -> this.onClickNewOption(3)
                R.id.rb4 -> this.onClickNewOption(4)
            }
        }

        getChildren()

    }

    private fun getChildren(){
        val api = buildApiClient(this)
        // If the client is null, no request is made. A non-success reply leaves the spinner
        // unfilled with no message.
        api?.getStudentsSimple()?.enqueue(object : Callback<ArrayList<StudentSimple>> {
            override fun onResponse(call: Call<ArrayList<StudentSimple>>, response: Response<ArrayList<StudentSimple>>) {
                if (response.isSuccessful) {
                    allChildren = response.body()!!
                    setupSpnChilds()
                }
            }

            override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                showFailToast(this@ChangeNextTravelTypeActivity, getString(R.string.connect_error))
            }
        })
    }

    private fun setupSpnChilds(){
        // Names keep the order of allChildren, so a spinner position is directly an index into
        // that list.
        val arrayString = arrayListOf<String?>()
        allChildren.forEach {
            arrayString.add(it.name)
        }

        val adapterSpinner: ArrayAdapter<String?>
        adapterSpinner = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, arrayString)

        adapterSpinner.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnSelectChild).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // Selecting a student refreshes the current-type label and overwrites any option
            // picked earlier when the student's type is recognised.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
                indexChildSelected = pos
                processStudent()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        findViewById<Spinner>(R.id.spnSelectChild).adapter = adapterSpinner
    }

    /**
     * Values other than 1 to 4 leave optionSelected unchanged.
     */
    private fun onClickNewOption(option: Int){
        when(option){
            1 -> optionSelected = "Full Season Ticket"
            2 -> optionSelected = "AM Only Season Ticket"
            3 -> optionSelected = "PM Only Season Ticket"
            4 -> optionSelected = "BAYG"
        }
    }

    /**
     * The checks run in order, student first and then travel type. Each missing choice shows its
     * own message, and nothing is sent.
     */
    private fun bookNextTerm(){

        if(indexChildSelected != -1){
            if(optionSelected != ""){
                // Both buttons are disabled while the request runs to block a second submission.
                // They are enabled again on an error reply or a network failure.
                findViewById<ImageView>(R.id.imgClose).isEnabled = false
                findViewById<Button>(R.id.btnBookNextTravelType).isEnabled = false

                val api = buildApiClient(this)
                api?.changeNextTermTypePassBSG(allChildren[indexChildSelected].idStudent, optionSelected)?.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful) {
                            showSuccessToast(this@ChangeNextTravelTypeActivity, "Request sent successfully!")
                            finish()
                        } else if (response.code() == 410) {
                            findViewById<ImageView>(R.id.imgClose).isEnabled = true
                            findViewById<Button>(R.id.btnBookNextTravelType).isEnabled = true
                            showFailToast(this@ChangeNextTravelTypeActivity, "Something went wrong. Contact the school reporting error code 410")
                        } else {
                            findViewById<ImageView>(R.id.imgClose).isEnabled = true
                            findViewById<Button>(R.id.btnBookNextTravelType).isEnabled = true
                            showFailToast(this@ChangeNextTravelTypeActivity, "Something went wrong. Contact the school reporting error code " + response.code())
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        findViewById<ImageView>(R.id.imgClose).isEnabled = true
                        findViewById<Button>(R.id.btnBookNextTravelType).isEnabled = true
                        showFailToast(this@ChangeNextTravelTypeActivity, getString(R.string.connect_error))
                    }
                })

            }else{
                showFailToast(this, "Select a travel type option")
            }
        }else{
            showFailToast(this, "Select a student")
        }
    }

    /**
     * An empty currentTravelType is displayed as BAYG, the same way processAutoSelectedOption
     * treats it.
     */
    private fun processStudent(){
        if(allChildren[indexChildSelected].currentTravelType == "")
            findViewById<TextView>(R.id.lblValueCurrentType).text = "BAYG"
        else
            findViewById<TextView>(R.id.lblValueCurrentType).text = allChildren[indexChildSelected].currentTravelType

        processAutoSelectedOption()
    }

    /**
     * All four radios are cleared first so the previous student's choice does not stay checked.
     * Then the radio matching the current type is checked and optionSelected is set to that type.
     * Any other type string leaves all four unchecked and optionSelected as it was.
     */
    private fun processAutoSelectedOption(){

        findViewById<RadioButton>(R.id.rb1).isChecked = false
        findViewById<RadioButton>(R.id.rb2).isChecked = false
        findViewById<RadioButton>(R.id.rb3).isChecked = false
        findViewById<RadioButton>(R.id.rb4).isChecked = false

        when(allChildren[indexChildSelected].currentTravelType){
            "Full Season Ticket" -> {
                optionSelected = "Full Season Ticket"
                findViewById<RadioButton>(R.id.rb1).isChecked = true
            }
            "AM Only Season Ticket" -> {
                optionSelected = "AM Only Season Ticket"
                findViewById<RadioButton>(R.id.rb2).isChecked = true
            }
            "PM Only Season Ticket" -> {
                optionSelected = "PM Only Season Ticket"
                findViewById<RadioButton>(R.id.rb3).isChecked = true
            }
            "BAYG", "" -> {
                optionSelected = "BAYG"
                findViewById<RadioButton>(R.id.rb4).isChecked = true
            }
        }

    }

}
