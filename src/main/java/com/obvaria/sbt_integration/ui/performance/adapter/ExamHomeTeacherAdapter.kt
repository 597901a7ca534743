/*
 * Teacher-side counterpart that lists StudentExam or StudentHomework rows, picked once by isExam
 * at construction. Creating a row inflates the exam or homework layout and wires a click handler
 * that passes the item at the holder's current position to the ClickListener registered through
 * setClickListener, if there is one. Binding sets only the title and a short day-month date parsed
 * from the created timestamp.
 */
package com.obvaria.sbt_integration.ui.performance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.StudentExam
import com.obvaria.sbt_integration.ui.performance.model.StudentHomework

import java.text.SimpleDateFormat

class ExamHomeTeacherAdapter(private val exams: MutableList<StudentExam>, val homeworks : MutableList<StudentHomework>, val isExam: Boolean, val context: Context) : RecyclerView.Adapter<ExamHomeTeacherAdapter.ViewHolder>() {

/**
 * Stays null until setClickListener is called; until then the ?. calls in the click handlers skip
 * the callback.
 */
private  var clickListener: ClickListener? = null
    private var simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Turns each created value, read in the yyyy-MM-dd HH:mm:ss form by simpleDB, into a day and
     * an abbreviated month; a value in any other form makes parse throw.
     */
    private var simpleNormal = SimpleDateFormat("dd MMM")


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val v =  if(isExam){LayoutInflater.from(parent.context).inflate(R.layout.item_exam,parent,false)}
        else{
            LayoutInflater.from(parent.context).inflate(R.layout.item_homework,parent,false)}

        val holder = ViewHolder(v)

        if(!isExam){
            v.setOnClickListener{
                // Ignores clicks while the holder has no adapter position, for example during
                // removal, so the list is never indexed with NO_POSITION.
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

    /**
     * Counts only the list selected by isExam.
     */
    override fun getItemCount(): Int = if(isExam) exams.size else homeworks.size


    interface ClickListener{
        fun onHomeworkClick(v : View, position: Int, homework: StudentHomework)
        fun OnExamClick(v : View, position: Int, exam: StudentExam)

    }

    fun setClickListener(clickListener : ClickListener){
        this.clickListener = clickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if(isExam)
        {
            holder.lblTitle.text = exams.get(position).title
            holder.lblDate.text = simpleNormal.format(simpleDB.parse(exams.get(position).created))
        }
        else {
            holder.lblTitle.text = homeworks.get(position).title
            holder.lblDate.text = simpleNormal.format(simpleDB.parse(homeworks.get(position).created))
        }


    }

  class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView)
  {
      val lblTitle : TextView = itemView.findViewById(R.id.lblTitle)
      val lblDate : TextView = itemView.findViewById(R.id.lblDate)
  }

}
