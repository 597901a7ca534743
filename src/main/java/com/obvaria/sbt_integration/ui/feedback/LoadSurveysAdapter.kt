package com.obvaria.sbt_integration.ui.feedback

import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.SurveyFC
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * The school's surveys with their date ("dd MMM"). Tapping one loads its questions.
 */
class LoadSurveysAdapter(
    private val list: List<SurveyFC>,
    private val activity: FeedbackModuleActivity,
    c: Class<FeedbackModuleActivity.ViewHolderImpl>
) : RecyclerAdapter<FeedbackModuleActivity.ViewHolderImpl>(list, R.layout.item_survey, c) {

    override fun onBindViewHolder(viewHolder: FeedbackModuleActivity.ViewHolderImpl, position: Int) {
        viewHolder.lblTitle.text = list[position].name
        // An empty date is left blank; any other value must match activity.simpleDB.
        if (list[position].created != "") {
            viewHolder.lblDate.text = activity.simplePretty.format(activity.simpleDB.parse(list[position].created))
        } else {
            viewHolder.lblDate.text = ""
        }
        viewHolder.view.setOnClickListener {
            if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            activity.loadQuestions(list[viewHolder.adapterPosition].idSurvey)
        }
    }
}
