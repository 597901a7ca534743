/*
 * Creates a new exam or homework for a class, or edits an existing one, along with a mark for each
 * student, and posts it to the server through the API client. The intent picks the mode: an
 * "object" extra means editing that StudentExam or StudentHomework, and the "exam" flag chooses
 * exam over homework. onCreate fills the form from the intent, loads the subjects in create mode,
 * and loads the allowed marks before building the student list. The send button checks the title,
 * turns the student list shared with the row adapter into indexed form fields, and on success
 * returns RESULT_OK and closes.
 */
package com.obvaria.sbt_integration.ui.performance

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.adapter.ChildMarkAdapter
import com.obvaria.sbt_integration.ui.performance.model.AchievementChild
import com.obvaria.sbt_integration.ui.performance.model.ChildMark
import com.obvaria.sbt_integration.ui.performance.model.StudentExam
import com.obvaria.sbt_integration.ui.performance.model.StudentHomework
import com.obvaria.sbt_integration.ui.sat.model.Subject
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast

import kotlinx.android.synthetic.main.activity_create_exam.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateExamActivity : AppCompatActivity() {

    /**
     * Only one of these is set, from the "object" extra in edit mode; reading the other throws
     * because it is lateinit and never initialized.
     */
    lateinit var exam: StudentExam
    lateinit var homework: StudentHomework
    /**
     * idExam and idHomework stay 0 in create mode and are sent as they are with the post request.
     */
    var idExam = 0
    var idHomework = 0
    /**
     * Class whose subjects the spinner loads in create mode; 0 when the extra is missing.
     */
    var idClass = 0
    /**
     * Subject sent with the post, taken from the edited object or from the spinner selection in
     * create mode, and 0 until one of these sets it.
     */
    var idSubject = 0
    var childMarks = ArrayList<ChildMark>()
    /**
     * Rows for edit mode; the same list object is handed to the adapter and read back when
     * sending, so the marks sent are whatever the list holds at that moment.
     */
    var studentsWithMarks = ArrayList<ChildMark>()
    /**
     * Rows for create mode, shared with the adapter in the same way.
     */
    var students = ArrayList<AchievementChild>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_exam)

        // The layout manager must be in place before setupStudentList attaches an adapter, so this
        // runs first.
        setupRecycler()

        idClass = intent.getIntExtra("idClass", 0)

        // A non-null "object" extra means edit mode; the same test is repeated in setupStudentList
        // and in both send methods to pick which student list to use.
        if (intent.getSerializableExtra("object")!=null){
            val dataForSpinner : List<String>
            if (intent.getBooleanExtra("exam", false)){
                txtDetails.visibility = View.GONE
                exam = intent.getSerializableExtra("object") as StudentExam

                setupExam()
                dataForSpinner = listOf(exam.subject)
                idExam = exam.idExam
                idSubject = exam.idSubject
            }else{
                lblTitle.text = getString(R.string.create_homework)
                homework = intent.getSerializableExtra("object") as StudentHomework

                setupHomework()
                dataForSpinner = listOf(homework.subject)
                idHomework = homework.idHomework
                idSubject = homework.idSubject
            }
            // When editing, the subject can't change, so the spinner holds only the object's
            // subject and is disabled.
            spnClassChoose.isEnabled = false

            val adapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, dataForSpinner)
            adapter.setDropDownViewResource(R.layout.item_spinner)
            spnClassChoose.adapter = adapter

            // The "students" extra must be present in both modes, because casting null to a
            // non-null ArrayList throws.
            studentsWithMarks = intent.getSerializableExtra("students") as ArrayList<ChildMark>
        }else{
            // Subjects load asynchronously; idSubject is set only by the selection listener
            // installed in setupSpinner.
            setupSpinner()

            students = intent.getSerializableExtra("students") as ArrayList<AchievementChild>

        }

        // Runs in both modes, so create mode gets the same exam or homework layout; in edit mode
        // it repeats what the branch above already did.
        if (intent.getBooleanExtra("exam", false)){
            txtDetails.visibility = View.GONE
        }else{
            lblTitle.text = getString(R.string.create_homework)
        }

        clicks()
        setupStudentList()
    }

    /**
     * The rows are built only after the marks reply arrives; if the call fails or is unsuccessful,
     * no adapter is attached and the list stays empty.
     */
    private fun setupStudentList() {
        // The !! throws if buildApiClient returns null; the same holds in every method here that
        // builds a client.
        val client = buildApiClient(this)!!
        client.getMarks().enqueue(object : Callback<List<String>>{
            override fun onResponse(call: Call<List<String>>, response: Response<List<String>>) {
                if (response.isSuccessful){
                    if (intent.getSerializableExtra("object")!=null){
                        // Which student list is filled, and the boolean flag, must match the mode.
                        // The response body is the list of marks handed to every row.
                        recyStudents.adapter = ChildMarkAdapter(studentsWithMarks, ArrayList(), response.body()!!, true, this@CreateExamActivity)
                    }else{
                        recyStudents.adapter = ChildMarkAdapter(ArrayList(), students, response.body()!!, false, this@CreateExamActivity)
                    }
                }
            }
            override fun onFailure(call: Call<List<String>>, t: Throwable) {

            }

        })
    }

    /**
     * Names go into itemsNames in the order of the response body, so a spinner position indexes
     * the same subject in the body, for example position 2 maps to body[2].idSubject.
     */
    private fun setupSpinner() {
        val apiClient = buildApiClient(this)!!
        apiClient.getSubjects(idClass).enqueue(object : Callback<List<Subject>>{
            override fun onResponse(call: Call<List<Subject>>?, response: Response<List<Subject>>) {
                if (response.isSuccessful){
                    val itemsNames = ArrayList<String>()
                    for (item in response.body()!!){
                        itemsNames.add(item.subject)
                    }

                    val adapter = ArrayAdapter(this@CreateExamActivity, R.layout.item_student_bus, R.id.lblTextSpinner, itemsNames)
                    adapter.setDropDownViewResource(R.layout.item_student_bus)

                    // The listener is attached before the adapter, so any selection event fired
                    // once the adapter is set reaches it.
                    spnClassChoose.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
                        override fun onItemSelected(
                            parent: AdapterView<*>,
                            view: View?,
                            pos: Int,
                            id: Long
                        ) {
                            idSubject = response.body()!![pos].idSubject
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {

                        }

                    }
                    spnClassChoose.adapter = adapter
                }
            }

            override fun onFailure(call: Call<List<Subject>>?, t: Throwable?) {

            }

        })
    }

    private fun setupHomework() {
        txtTitle.setText(homework.title)
        txtDetails.setText(homework.description)
    }

    private fun setupExam() {
        txtTitle.setText(exam.title)
    }

    private fun clicks() {
        btnDiscard.setOnClickListener { finish() }

        // Both branches only require a non-empty title; the mode flag then decides which request
        // is sent.
        btnSend.setOnClickListener {
            if (intent.getBooleanExtra("exam", false)){
                if (txtTitle.text.isNotEmpty()){
                    createUpdateExam()
                }else{
                    StyleableToast.Builder(this).text(getString(R.string.title_empty)).textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink)).show()
                }
            }else{
                if (txtTitle.text.isNotEmpty()){
                    createUpdateHomework()
                }else{
                    StyleableToast.Builder(this).text(getString(R.string.title_empty)).textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink)).show()
                }
            }
        }
    }

    private fun setupRecycler() {
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyStudents.layoutManager = layoutManager

        val decoration = DividerItemDecoration(this, layoutManager.orientation)
        recyStudents.addItemDecoration(decoration)
    }

    /**
     * Flattens the student rows into indexed form fields. For two create-mode students with ids 7
     * and 9 and marks "5" and "...", the map gets students[0][idStudent]=7, students[0][mark]=5,
     * students[1][idStudent]=9 and an empty students[1][mark].
     */
    private fun createUpdateExam() {
        val paramsMap = mutableMapOf<String, String>()
        if (intent.getSerializableExtra("object")!=null){
            // In edit mode the marks are sent as stored, without the placeholder check used below.
            studentsWithMarks.forEachIndexed { i, mark ->
                paramsMap["students[$i][idStudent]"] = mark.idStudent.toString()
                paramsMap["students[$i][mark]"] = mark.mark
            }
        }else{
            students.forEachIndexed { i, child ->
                paramsMap["students[$i][idStudent]"] = child.idStudent.toString()
                // "..." is the placeholder for a student without a mark
                if (child.mark == "..."){
                    paramsMap["students[$i][mark]"] = ""
                }else{
                    paramsMap["students[$i][mark]"] = child.mark
                }
            }
        }

        val apiClient = buildApiClient(this)!!
        // idExam is 0 when creating and the edited exam's id when editing.
        apiClient.postCreateUpdateExam(idSubject, txtTitle.text.toString(), idExam, paramsMap).enqueue(object :
            Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>?,
                response: Response<ResponseBody>
            ) {
                if (response.isSuccessful){
                    // RESULT_OK tells the calling screen that something was saved; an unsuccessful
                    // response leaves this screen open with no message.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                // Shows the exception text, or a generic message when there is none.
                StyleableToast.Builder(this@CreateExamActivity).text(t?.localizedMessage ?: "Network error").textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).show()

            }
        })
    }

    /**
     * Builds the same indexed fields as createUpdateExam; only the request differs.
     */
    private fun createUpdateHomework() {
        val paramsMap = mutableMapOf<String, String>()
        if (intent.getSerializableExtra("object")!=null){
            studentsWithMarks.forEachIndexed { i, mark ->
                paramsMap["students[$i][idStudent]"] = mark.idStudent.toString()
                paramsMap["students[$i][mark]"] = mark.mark
            }
        }else{
            students.forEachIndexed { i, child ->
                paramsMap["students[$i][idStudent]"] = child.idStudent.toString()
                // "..." is the placeholder for a student without a mark
                if (child.mark == "..."){
                    paramsMap["students[$i][mark]"] = ""
                }else{
                    paramsMap["students[$i][mark]"] = child.mark
                }
            }
        }

        val apiClient = buildApiClient(this)!!
        // Unlike the exam request, this one also sends the details text, which is hidden for
        // exams.
        apiClient.postCreateUpdateHomework(idSubject, txtDetails.text.toString(), txtTitle.text.toString(), idHomework, paramsMap).enqueue(object : Callback<ResponseBody>{
            override fun onResponse(
                call: Call<ResponseBody>?,
                response: Response<ResponseBody>
            ) {
                if (response.isSuccessful){
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                StyleableToast.Builder(this@CreateExamActivity).text(t?.localizedMessage ?: "Network error").textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).show()

            }
        })
    }
}
