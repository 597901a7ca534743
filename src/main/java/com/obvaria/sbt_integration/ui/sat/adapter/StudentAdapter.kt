/*
 * Shows a list of students, each row with name, surname, two-letter initials and an attendance
 * button whose text and colour reflect that student's attendance state. onBindViewHolder picks the
 * starting look from the student's reason, status and attendanceStatusSymbol, and writes the
 * chosen status back into the Student. clicks then wires a tap that moves the student to the next
 * entry of symbols, and a long press that opens a dialog for a free-text reason. The Student
 * objects in childs are changed in place, so what is shown is what the list holds. context is
 * captured during binding, and the click handlers and dialog read it later.
 */
package com.obvaria.sbt_integration.ui.sat.adapter

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.Student
import com.obvaria.sbt_integration.ui.sat.model.Symbol

/**
 * childs and symbols are read on every bind and every tap. The order of symbols sets the tap
 * cycle, and symbols[0] is the state given to a student who has no symbol yet.
 */
class StudentAdapter(private var childs: List<Student>, var started: Boolean, var symbols: ArrayList<Symbol>) : RecyclerView.Adapter<StudentAdapter.ViewHolder>() {

    /**
     * Reassigned on every bind from the row's button and later read by the click handlers and
     * showDialog, so it must not be read before the first bind.
     */
    lateinit var context : Context

    /**
     * Looks up the four row views once per inflated row, so binding a recycled row skips
     * findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName: TextView
        var lblSurName: TextView
        var lblShortName: TextView
        var btnAttendanceChild: TextView

        init {
            lblName = itemView.findViewById(R.id.lblNameChildClass)
            lblSurName = itemView.findViewById(R.id.lblSurnameChildClass)
            lblShortName = itemView.findViewById(R.id.lblShortNameChildClass)
            btnAttendanceChild = itemView.findViewById(R.id.btnAttendanceChild)
        }
    }

    private var buttonClickListener: ChangeChildStateClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_child_class,
            parent, false))
    }

    override fun getItemCount(): Int {
        return childs.size
    }

    /**
     * Checks in a fixed order: a saved reason first, then the student's symbol, then a grey
     * "other" default. Each path calls setupButton, which also overwrites the student's status.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        context = holder.btnAttendanceChild.context

        holder.lblName.text = childs[position].name
        holder.lblSurName.text = childs[position].surname1
        // Reads index 0 of name and surname1, so both must be non-empty; for example "Ana" and
        // "Ruiz" give "AR".
        holder.lblShortName.text = String.format("%s%s", childs[position].name[0], childs[position].surname1[0])

        // A non-empty reason outranks any symbol, so a student marked in the dialog stays light
        // grey "other" after rebinding.
        if(childs[position].status == "other" && childs[position].reason.isNotEmpty()) {

            // A reason saved in the long-press dialog keeps its "other" status, as the dialog
            // showed it.
            setupButton(holder, position, context.getString(R.string.other), context.resources.getColor(R.color.GreyLight), context.resources.getColor(R.color.white), "other")
        } else if(childs[position].attendanceStatusSymbol != null) {

            // Colour comes from the symbol's status and the label from the symbol's own text. For
            // example, a symbol "F" with status "absent" shows "F" on dark red, and a status
            // outside these four words matches no branch.
            when(childs[position].attendanceStatusSymbol!!.status){

                "absent" -> {
                    setupButton(holder, position, childs[position].attendanceStatusSymbol!!.symbol,
                        context.resources.getColor(R.color.RedDark),
                        context.resources.getColor(R.color.white),
                        "absent")
                }

                "present" -> {
                    setupButton(holder, position, childs[position].attendanceStatusSymbol!!.symbol,
                        context.resources.getColor(R.color.green),
                        context.resources.getColor(R.color.white),
                        "present")
                }

                "late" -> {
                    setupButton(holder, position, childs[position].attendanceStatusSymbol!!.symbol,
                        context.resources.getColor(R.color.orange),
                        context.resources.getColor(R.color.white),
                        "late")
                }

                "other" -> {
                    setupButton(holder, position, childs[position].attendanceStatusSymbol!!.symbol,
                        context.resources.getColor(R.color.Grey),
                        context.resources.getColor(R.color.white),
                        "other")
                }
            }

            // Runs after the block above. When the symbol text itself is one of the four status
            // words, the button is set again with the localized label and its colour. For example,
            // text "Late" ends up as R.string.late in orange even if that symbol's status says
            // otherwise.
            when(childs[position].attendanceStatusSymbol!!.symbol.lowercase()){

                "absent" -> {
                    setupButton(holder, position, context.getString(R.string.absent), context.resources.getColor(R.color.RedDark), context.resources.getColor(R.color.white), "absent")
                }

                "present" -> {
                    setupButton(holder, position, context.getString(R.string.present), context.resources.getColor(R.color.green), context.resources.getColor(R.color.white), "present")
                }

                "late" -> {
                    setupButton(holder, position, context.getString(R.string.late), context.resources.getColor(R.color.orange), context.resources.getColor(R.color.white), "late")
                }

                "other" -> {
                    setupButton(holder, position, context.getString(R.string.other), context.resources.getColor(R.color.Grey), context.resources.getColor(R.color.white), "other")
                }
            }
        } else {
            // No reason and no symbol: grey "other", and the student's status becomes "other".
            setupButton(holder, position, context.getString(R.string.other), context.resources.getColor(R.color.Grey), context.resources.getColor(R.color.white), "other")
        }

        // Set on every bind because holders are recycled and may carry another row's enabled
        // state.
        holder.btnAttendanceChild.isEnabled = started

        // Listeners are replaced on each bind so they capture this row's position, not the
        // position of an earlier use of the holder.
        clicks(holder, position)

    }

    /**
     * A tap advances the student one step through symbols. A long press opens the reason dialog.
     */
    private fun clicks(holder: ViewHolder, position: Int){

        holder.btnAttendanceChild.setOnClickListener {
            if(childs[position].attendanceStatusSymbol != null) {

                // Id of the symbol after the current one, wrapping to the first; 0 when the
                // current id is not in symbols.
                val nextStatus = nextStatus(childs[position].attendanceStatusSymbol!!.idAttendanceSymbol)

                // For texts absent, present and late, the label and colour come from the current
                // text (absent→late, present→absent, late→present). The stored symbol is still
                // whatever nextStatus returned.
                when (childs[position].attendanceStatusSymbol!!.symbol.lowercase()) {

                    "absent" -> {
                        setupButtonCode(
                            holder, position, context.getString(R.string.late),
                            context.resources.getColor(R.color.orange),
                            context.resources.getColor(R.color.white),
                            nextStatus
                        )
                    }
                    "present" -> {
                        setupButtonCode(holder, position, context.getString(R.string.absent),
                            context.resources.getColor(R.color.RedDark),
                            context.resources.getColor(R.color.white),
                            nextStatus
                        )
                    }
                    "late" -> {
                        setupButtonCode(holder, position, context.getString(R.string.present),
                            context.resources.getColor(R.color.green),
                            context.resources.getColor(R.color.white),
                            nextStatus
                        )
                    }
                    else -> {
                        // For any other text, finds the next symbol and styles it by its status. A
                        // next symbol with status "other", or an id of 0, matches nothing here, so
                        // the tap changes nothing.
                        for (symbol in symbols) {
                            if (symbol.idAttendanceSymbol == nextStatus) {
                                when (symbol.status) {
                                    "absent" -> {
                                        setupButtonCode(
                                            holder, position, symbol.symbol,
                                            context.resources.getColor(R.color.RedDark),
                                            context.resources.getColor(R.color.white),
                                            nextStatus
                                        )
                                    }
                                    "present" -> {
                                        setupButtonCode(
                                            holder, position, symbol.symbol,
                                            context.resources.getColor(R.color.Green),
                                            context.resources.getColor(R.color.white),
                                            nextStatus
                                        )
                                    }
                                    "late" -> {
                                        setupButtonCode(
                                            holder, position, symbol.symbol,
                                            context.resources.getColor(R.color.orange),
                                            context.resources.getColor(R.color.white),
                                            nextStatus
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // A student with no symbol gets the first entry of symbols, shown green whatever
                // its status. This reads symbols[0], so symbols must not be empty.
                setupButtonCode(holder, position,
                    symbols[0].symbol,
                    context.resources.getColor(R.color.green),
                    context.resources.getColor(R.color.white),
                    symbols[0].idAttendanceSymbol
                )
            }
        }

        // Returning true consumes the long press, so the tap listener does not also fire.
        holder.btnAttendanceChild.setOnLongClickListener {
            showDialog(holder, childs[position])
            true
        }
    }

    /**
     * Opens a full-screen, title-less dialog filled with the student's names, initials and current
     * reason. Saving writes straight into the Student and the row's button.
     */
    private fun showDialog(holder: ViewHolder, student: Student) {

        val dialog = Dialog(context)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_student_state)
        dialog.findViewById<TextView>(R.id.lblNameDialog).text = student.name
        dialog.findViewById<TextView>(R.id.lblSurnameDialog).text = student.surname1
        dialog.findViewById<TextView>(R.id.lblShortNameDialog).text = String.format("%s%s", student.name[0], student.surname1[0])
        dialog.findViewById<EditText>(R.id.txtNewStateDialog).setText(student.reason)
        dialog.findViewById<Button>(R.id.btnSendStateDialog).setOnClickListener {

            // Empty text shows a toast and leaves the dialog open, so a reason can never be saved
            // blank.
            if(dialog.findViewById<EditText>(R.id.txtNewStateDialog).text.isNotEmpty()) {

                holder.btnAttendanceChild.text = context.getString(R.string.other)
                // Status "other" with a non-empty reason is exactly what the first branch of
                // onBindViewHolder checks, so this look survives rebinding. The reason is stored
                // lowercased.
                student.status = "other"
                student.reason = dialog.findViewById<EditText>(R.id.txtNewStateDialog).text.toString().lowercase()

                holder.btnAttendanceChild.setBackgroundColor(context.resources.getColor(R.color.GreyLight))
                dialog.dismiss()
            } else {
                Toast.makeText(
                    holder.btnAttendanceChild.context,
                    context.getString(R.string.must_fill_state),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }

        }

        dialog.findViewById<ImageView>(R.id.imgCloseStateDialog).setOnClickListener {
            dialog.dismiss()
        }

        dialog.window?.attributes?.windowAnimations = R.style.DialogUpTheme
        dialog.show()
        // Called after show, sizing the window to fill the screen. The transparent background
        // leaves only the layout's own drawing visible.
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Writes the status word into the Student as a side effect and uppercases the label.
     */
    private fun setupButton(holder: ViewHolder, position: Int, text: String, colorBackground: Int, colorText: Int, status: String){
        childs[position].status = status
        holder.btnAttendanceChild.text = text.uppercase()
        holder.btnAttendanceChild.setBackgroundColor(colorBackground)
        holder.btnAttendanceChild.setTextColor(colorText)
    }

    /**
     * Finds the symbol whose id equals status and stores a new Symbol copy plus its status on the
     * student, then sets the label. If no id matches, as with 0, only the colours change, leaving
     * the text and the student as they were. Unlike setupButton, the label is not uppercased.
     */
    private fun setupButtonCode(holder: ViewHolder, position: Int, text: String, colorBackground: Int, colorText: Int, status: Int){

        for (s in symbols) {
            if(s.idAttendanceSymbol == status) {
                childs[position].status = s.status
                childs[position].attendanceStatusSymbol = Symbol(s.idAttendanceSymbol, s.idAttendanceSymbolGroup, s.symbol, s.status)
                holder.btnAttendanceChild.text = text
            }
        }

        holder.btnAttendanceChild.setBackgroundColor(colorBackground)
        holder.btnAttendanceChild.setTextColor(colorText)
    }

    fun setChangeChildStateClickListener(clickListener: ChangeChildStateClickListener) {
        this.buttonClickListener = clickListener
    }

    interface ChangeChildStateClickListener {
        fun onStateChildListener(position: Int, childState: String)
    }

    // Returns the id of the symbol following the given one, wrapping to the first; 0 if not found
    private fun nextStatus(status: Int): Int {

        // With ids [3, 5, 8], status 5 returns 8 and status 8 wraps to 3.
        symbols.forEachIndexed { index, s ->
            if(s.idAttendanceSymbol == status) {
                return if(index != symbols.size-1) {
                    symbols[index+1].idAttendanceSymbol
                } else {
                    symbols[0].idAttendanceSymbol
                }
            }
        }

        return 0
    }
}
