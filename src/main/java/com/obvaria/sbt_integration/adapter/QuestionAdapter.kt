/*
 * Shows each survey question as one list page and keeps the user's input in the shared
 * FeedbackChannelActivity.userAnswers, read at the same position as questions, so that list needs
 * at least as many entries as questions. Each bind hides every input and detaches the old
 * listeners. It then shows and fills only the input the question's type needs, and its listeners
 * write straight into that position's UserAnswer. getAnswer and setAnswer map option index 0 to 4
 * onto answer1 to answer5, and an unknown type leaves the page with no input.
 */
package com.obvaria.sbt_integration.adapter

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Survey
import com.obvaria.sbt_integration.model.UserAnswer
import com.obvaria.sbt_integration.ui.FeedbackChannelActivity

/**
 * One page per survey question, with the input its type asks for: "text" an EditText, "numeric" a
 * number field, "simple" one choice and "multiple" several choices among the non-empty answer1 to
 * answer5. What the user gives is written into FeedbackChannelActivity.userAnswers[position].
 */
class QuestionAdapter(private val questions: ArrayList<Survey>) :
    RecyclerView.Adapter<QuestionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_question, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount() = questions.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val question = questions[position]
        val userAnswer = FeedbackChannelActivity.userAnswers[position]
        val options = arrayOf(question.answer1, question.answer2, question.answer3, question.answer4, question.answer5)

        // A holder is reused for other positions, so the reset must come first: otherwise setText,
        // clearCheck and isChecked below would fire the old listeners and write into the
        // UserAnswer of the page the holder showed before.
        holder.txtAnswer.visibility = View.GONE
        holder.radioGroupAnswers.visibility = View.GONE
        holder.llCheckAnswers.visibility = View.GONE
        holder.txtAnswer.removeTextChangedListener(holder.watcher)
        holder.radioGroupAnswers.setOnCheckedChangeListener(null)
        holder.checkAnswers.forEach { it.setOnCheckedChangeListener(null) }

        when (question.type) {
            "text", "numeric" -> {
                val numeric = question.type == "numeric"
                holder.txtAnswer.visibility = View.VISIBLE
                holder.txtAnswer.inputType = if (numeric) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                // A numeric answer of 0 counts as unanswered and shows an empty field, so a stored
                // 7 shows "7" and 0 shows nothing.
                holder.txtAnswer.setText(if (numeric) (if (userAnswer.num != 0) userAnswer.num.toString() else "") else userAnswer.text)
                // The watcher is kept on the holder so the next bind can remove it; it writes into
                // this position's userAnswer.
                holder.watcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        if (numeric) {
                            // Text that is not a whole Int is stored as 0: "42" gives 42, while ""
                            // and "99999999999", which overflows Int, both give 0.
                            userAnswer.num = s.toString().toIntOrNull() ?: 0
                        } else {
                            userAnswer.text = s.toString()
                        }
                    }
                }
                holder.txtAnswer.addTextChangedListener(holder.watcher)
            }
            "simple" -> {
                holder.radioGroupAnswers.visibility = View.VISIBLE
                // clearCheck runs while the group has no listener, so it does not wipe the stored
                // choices; the loop then re-checks the option stored as 1.
                holder.radioGroupAnswers.clearCheck()
                for (i in 0 until 5) {
                    // Options with null or empty text are hidden, so a question with only answer1
                    // and answer2 shows two buttons.
                    holder.radioAnswers[i].visibility = if (options[i].isNullOrEmpty()) View.GONE else View.VISIBLE
                    holder.radioAnswers[i].text = options[i]
                    if (getAnswer(userAnswer, i) == 1) holder.radioAnswers[i].isChecked = true
                }
                // Picking one option stores 1 for it and 0 for the other four, so choosing the
                // third button gives answer3 = 1 and the rest 0.
                holder.radioGroupAnswers.setOnCheckedChangeListener { _, checkedId ->
                    for (i in 0 until 5) {
                        setAnswer(userAnswer, i, if (holder.radioAnswers[i].id == checkedId) 1 else 0)
                    }
                }
            }
            "multiple" -> {
                holder.llCheckAnswers.visibility = View.VISIBLE
                for (i in 0 until 5) {
                    holder.checkAnswers[i].visibility = if (options[i].isNullOrEmpty()) View.GONE else View.VISIBLE
                    holder.checkAnswers[i].text = options[i]
                    // The state is restored before the listener is attached, so it writes nothing
                    // back; each box then sets only its own field, so several can be 1.
                    holder.checkAnswers[i].isChecked = getAnswer(userAnswer, i) == 1
                    holder.checkAnswers[i].setOnCheckedChangeListener { _, isChecked ->
                        setAnswer(userAnswer, i, if (isChecked) 1 else 0)
                    }
                }
            }
        }
    }

    /**
     * Index 4, and any index above 3, reads answer5.
     */
    private fun getAnswer(userAnswer: UserAnswer, index: Int): Int {
        return when (index) {
            0 -> userAnswer.answer1
            1 -> userAnswer.answer2
            2 -> userAnswer.answer3
            3 -> userAnswer.answer4
            else -> userAnswer.answer5
        }
    }

    private fun setAnswer(userAnswer: UserAnswer, index: Int, value: Int) {
        when (index) {
            0 -> userAnswer.answer1 = value
            1 -> userAnswer.answer2 = value
            2 -> userAnswer.answer3 = value
            3 -> userAnswer.answer4 = value
            else -> userAnswer.answer5 = value
        }
    }

    /**
     * The five buttons and boxes are looked up in order, so radioAnswers[i] and checkAnswers[i]
     * stand for answer(i+1).
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtAnswer: EditText = itemView.findViewById(R.id.txtAnswer)
        val radioGroupAnswers: RadioGroup = itemView.findViewById(R.id.radioGroupAnswers)
        val llCheckAnswers: LinearLayout = itemView.findViewById(R.id.llCheckAnswers)
        val radioAnswers: List<RadioButton> = listOf(R.id.rbAnswer1, R.id.rbAnswer2, R.id.rbAnswer3, R.id.rbAnswer4, R.id.rbAnswer5).map { itemView.findViewById<RadioButton>(it) }
        val checkAnswers: List<CheckBox> = listOf(R.id.cbAnswer1, R.id.cbAnswer2, R.id.cbAnswer3, R.id.cbAnswer4, R.id.cbAnswer5).map { itemView.findViewById<CheckBox>(it) }
        var watcher: TextWatcher? = null
    }
}
