/*
 * Shows a survey one question at a time in a horizontal list and posts the collected answers to
 * the server. onCreate reads the question list from the launching intent and binds the views. Then
 * createSurvey seeds one blank answer per question in the shared userAnswers list and attaches the
 * adapter. The Next and Back buttons move position, scroll the list to it and refresh the header
 * labels. Next on the last question checks every answer and either calls sendAnswer or shows an
 * alert. sendAnswer flattens the answers into form fields and finishes the activity only when the
 * server replies with success.
 */
package com.obvaria.sbt_integration.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.QuestionAdapter
import com.obvaria.sbt_integration.model.Answer
import com.obvaria.sbt_integration.model.Survey
import com.obvaria.sbt_integration.model.UserAnswer
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeedbackChannelActivity : AppCompatActivity() {

    /**
     * Both lists belong to the class rather than to an instance, so they outlast any one activity.
     * createSurvey clears userAnswers on every launch, while answers is not touched in this class.
     */
    companion object {
        var answers: ArrayList<Answer> = ArrayList()
        var userAnswers: ArrayList<UserAnswer> = ArrayList<UserAnswer>()
    }

    private lateinit var recySurvey: RecyclerView
    private lateinit var adapter: QuestionAdapter
    internal var idUserSurvey: Int = 0
    private lateinit var btnBack: Button
    private var survey: Survey? = null
    internal var idEvent: Int = 0
    private lateinit var lblQuestion: TextView
    private lateinit var lblNumQuestion: TextView
    /**
     * Index of the question on screen, from 0 to questions.size - 1; the two button handlers keep
     * it in that range.
     */
    internal var position: Int = 0
    private lateinit var btnNextQuestion: Button
    private lateinit var btnBackQuestion: Button

    private var questions: ArrayList<Survey> = ArrayList()
    /**
     * Holds the result of the last check made on Next. If userAnswers is empty the loop never
     * runs, and this keeps its previous value, which starts as true.
     */
    internal var correct: Boolean = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_channel)
        if (intent != null){
            // The launcher must put an ArrayList of Survey under "survey"; if the extra is absent,
            // casting null to this non-null type throws.
            val data = intent.getSerializableExtra("survey") as ArrayList<Survey>
            questions = data
        }
        lblNumQuestion = findViewById(R.id.lblNumQuestion)
        lblQuestion = findViewById(com.obvaria.sbt_integration.hurst.R.id.lblQuestion)
        btnBack = findViewById(R.id.btnBack)
        recySurvey = findViewById(R.id.recySurvey)
        btnBackQuestion = findViewById(R.id.btnBackQuestion)
        btnNextQuestion = findViewById(R.id.btnNextQuestion)

        btnBack.setOnClickListener {
            finish()
        }
        // This must run after the views are found, because changeQuestion writes to lblQuestion
        // and lblNumQuestion.
        createSurvey()

        // Swiping is disabled; questions change only through the buttons
        recySurvey.setLayoutManager(object : LinearLayoutManager(this,
            HORIZONTAL, false) {
            override fun canScrollHorizontally(): Boolean {
                return false
            }
        })
        recySurvey.itemAnimator = DefaultItemAnimator()
        // With a pool size of 0 for view type 0, item views of that type are not kept for reuse,
        // so each one is created fresh.
        recySurvey.recycledViewPool.setMaxRecycledViews(0,0)
        btnNextQuestion.setOnClickListener {
            // On the last index Next checks the answers instead of moving; with 5 questions that
            // happens at position 4.
            if (position >= questions.size-1){
                // Answers and questions are matched by index, which holds because createSurvey
                // adds one answer per question in the same order. The first unanswered entry stops
                // the loop.
                for (i in 0 until userAnswers.size){
                    if (questions[i].type == "text" && userAnswers[i].text.toString().isEmpty()){
                        correct = false
                        break
                    }else if (questions[i].type == "numeric" && userAnswers[i].num == 0){
                        correct = false
                        break
                    }
                    else if ((questions[i].type == "simple" || questions[i].type == "multiple") && (userAnswers[i].answer1 == 0 && userAnswers[i].answer2 == 0 && userAnswers[i].answer3 == 0 && userAnswers[i].answer4 == 0 && userAnswers[i].answer5 == 0)){
                        correct = false
                        break
                    }
                    else{
                        correct = true
                    }
                   
                }
                if (correct){
                    sendAnswer()
                }else{
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.alert))
                        .setMessage(getString(R.string.all_questions))
                        .setNeutralButton(getString(R.string.Vale)) { _, _ -> }
                        .setIcon(android.R.drawable.stat_sys_warning)
                        .show()
                }
            }else{
                position+=1
                recySurvey.scrollToPosition(position)
                changeQuestion()

                adapter.notifyDataSetChanged()
            }
            // Any press on Next, including one whose check fails, makes Back visible.
            btnBackQuestion.visibility = View.VISIBLE
        }

        btnBackQuestion.setOnClickListener {
            if (position > 0 ){
                position-=1
                recySurvey.scrollToPosition(position)
                changeQuestion()
                adapter.notifyDataSetChanged()

            }
            // Back is hidden whenever the first question is reached, so position never goes below
            // 0.
            if (position == 0){
                btnBackQuestion.visibility = View.GONE
            }
        }

    }

    private fun changeQuestion() {
        lblQuestion.text = questions[position].question
        // The format string gets a 1-based number and the total, so position 2 of 5 questions
        // passes 3 and 5.
        lblNumQuestion.text = String.format(getString(R.string.question_number), position+1, questions.size)
    }

    private fun sendSurvey() {

    }

    fun createSurvey(){
        // Clearing first keeps exactly one entry per question even though the list is shared
        // across launches. Each entry starts with zeros and empty text and carries the question's
        // idAnswer.
        userAnswers.clear()
        for (i in 0 until questions.size){
            userAnswers.add(UserAnswer(questions[i].idAnswer, 0, 0, 0, 0, 0, 0, ""))
        }
        adapter = QuestionAdapter(questions)
        recySurvey.adapter = adapter
        changeQuestion()

    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    private val PICK_IMAGE_ID = 234
    private val PETICION_PERMISO_CAMARA = 101
    private val PETICION_PERMISO_GALERIA = 102
    fun onPickImage(view: View?, code: Int) {

    }
    lateinit var image1: File

    fun sendAnswer(){
        val fields: MutableMap<String, String> = LinkedHashMap()
        // The survey id is taken from the first question, so questions must not be empty when this
        // runs.
        fields["idSurvey"] = questions[0].idSurvey.toString()
        // Each answer becomes eight indexed keys, from answers[0][answer1] through
        // answers[0][idAnswer] for the first one. The LinkedHashMap keeps the keys in insertion
        // order.
        for (i in 0 until userAnswers.size){
        fields["answers[$i][answer1]"] = userAnswers[i].answer1.toString()
            fields["answers[$i][answer2]"] = userAnswers[i].answer2.toString()
            fields["answers[$i][answer3]"] = userAnswers[i].answer3.toString()
            fields["answers[$i][answer4]"] = userAnswers[i].answer4.toString()
            fields["answers[$i][answer5]"] = userAnswers[i].answer5.toString()
            fields["answers[$i][num]"] = userAnswers[i].num.toString()
            fields["answers[$i][text]"] = userAnswers[i].text.toString()
            fields["answers[$i][idAnswer]"] = userAnswers[i].idAnswer.toString()
        }

        // The !! throws if buildApiClient returns null.
        val service = buildApiClient(this)!!
        val call = service.postAnswerSurvey(
            fields
        )
        call.enqueue(object : Callback<ResponseBody> {
            // A network failure shows a message, and the activity stays open.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Toast.makeText(this@FeedbackChannelActivity, "The answers could not be sent. Please try again.", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // Only a successful HTTP status closes the activity. Any other status leaves it
                // open with the answers in place, so the user can press Next again to resend.
                if (response.isSuccessful) {
                    StyleableToast.Builder(this@FeedbackChannelActivity)
                        .text(getString(R.string.feedback_complete))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.green))
                        .show()
                    finish()
                } else {
                    Toast.makeText(this@FeedbackChannelActivity, "The answers could not be sent. Please try again.", Toast.LENGTH_LONG).show()
                }
            }
        })
    }
    /**
     * Writes the bitmap as a JPEG at quality 50 to bmp.jpg in the external storage root, deleting
     * any existing file first. A write error is only printed, and the File is returned either way.
     */
    private fun savebitmap(bmp: Bitmap): File {
        val extStorageDirectory =
            Environment.getExternalStorageDirectory().toString()
        var outStream: OutputStream? = null
        var file = File(extStorageDirectory, "bmp.jpg")
        if (file.exists()) {
            file.delete()
            file = File(extStorageDirectory, "bmp.jpg")
            Log.e("file exist", "$file,Bitmap= $bmp")
        }
        try {
            outStream = FileOutputStream(file)
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, outStream)
            outStream.flush()
            outStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            outStream?.close()
        }

        Log.e("file", "$file")
        return file
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == PETICION_PERMISO_CAMARA) {
            // Access counts as granted only when exactly one result comes back and it is
            // PERMISSION_GRANTED. Both request codes then call onPickImage with the same
            // PICK_IMAGE_ID.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPickImage(null, PICK_IMAGE_ID)
            } else {
                Toast.makeText(this, getString(R.string.should_allow), Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == PETICION_PERMISO_GALERIA) {
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPickImage(null, PICK_IMAGE_ID)
            } else {
                Toast.makeText(this, getString(R.string.should_allow), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
