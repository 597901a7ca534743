/*
 * Shows either a student's exams or their homework in a RecyclerView, chosen once by isExam at
 * construction; only the matching list is read and the other is ignored. onCreateViewHolder
 * inflates the matching row layout and attaches a click handler that passes the clicked item to
 * the ClickListener given through setClickListener. onBindViewHolder fills the row and turns each
 * created timestamp from the database pattern into a short day-month label. Clicks that happen
 * before a listener is set do nothing.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.Exam
import com.obvaria.sbt_integration.ui.performance.model.Homework

import java.text.SimpleDateFormat

class ExamHomeAdapter(private val exams: MutableList<Exam>, val homeworks : MutableList<Homework>, val isExam: Boolean, val context: Context) : RecyclerView.Adapter<ExamHomeAdapter.ViewHolder>() {

private  var clickListener: ClickListener? = null
    /**
     * Parses the created strings, so they must match this pattern or parse throws ParseException.
     */
    private var simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Output pattern: the two-digit day of the month, then the abbreviated month name in the
     * default locale.
     */
    private var simpleNormal = SimpleDateFormat("dd MMM")


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val v =  if(isExam){LayoutInflater.from(parent.context).inflate(R.layout.item_exam,parent,false)}
        else{
            LayoutInflater.from(parent.context).inflate(R.layout.item_homework,parent,false)}

        val holder = ViewHolder(v)

        if(!isExam){
            v.setOnClickListener{
                // A holder whose item was removed, or is not yet laid out, reports NO_POSITION;
                // indexing the list with it would fail, so the click is dropped.
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                clickListener?.onHomeworkClick(v,holder.adapterPosition,homeworks.get(holder.adapterPosition))
            }
        } else {
            v.setOnClickListener{
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                clickListener?.OnExamClick(v,holder.adapterPosition,exams.get(holder.adapterPosition))
            }
        }

        return holder


    }

    override fun getItemCount(): Int = if(isExam) exams.size else homeworks.size


    interface ClickListener{
        fun onHomeworkClick(v : View, position: Int, homework: Homework)
        fun OnExamClick(v : View, position: Int, exam: Exam)

    }

    fun setClickListener(clickListener : ClickListener){
        this.clickListener = clickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if(isExam)
        {
            holder.lblTitle.text = exams.get(position).title
            holder.lblDate.text = simpleNormal.format(simpleDB.parse(exams.get(position).created))
            holder.lblMark.text = exams.get(position).mark
        }
        else {
            holder.lblTitle.text = homeworks.get(position).title
            holder.lblDate.text = simpleNormal.format(simpleDB.parse(homeworks.get(position).created))
            holder.lblMark.text = homeworks.get(position).mark
            // Visibility is set in both directions because rows are recycled; otherwise a row that
            // once showed the icon would keep it for an item whose sign is empty.
            holder.imgSign.visibility = if(homeworks.get(position).sign != "")  View.VISIBLE else View.GONE
        }


    }

  /**
   * Looks up every id in whichever layout was inflated, so both item_exam and item_homework need
   * all five ids.
   */
  class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView)
  {
      val lblTitle : TextView = itemView.findViewById(R.id.lblTitle)
      val lblDate : TextView = itemView.findViewById(R.id.lblDate)
      val lblViewed : TextView = itemView.findViewById(R.id.lblViewed)
      val imgSign : ImageView = itemView.findViewById(R.id.imgSign)
      val lblMark : TextView = itemView.findViewById(R.id.lblMark)
  }

}
