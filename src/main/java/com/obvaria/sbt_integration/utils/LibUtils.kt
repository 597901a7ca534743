/*
 * Small helpers for screens: date formatting, email checking against EMAIL_VALIDATE,
 * text-to-speech, date and time pickers that write into a TextView, saving a bitmap as a JPEG on
 * external storage, stream copying and filtering notifications by module. One TextToSpeech engine
 * is shared at top level, and textToVoice replaces it on each call.
 */
package com.obvaria.sbt_integration.utils

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.speech.tts.TextToSpeech
import android.util.Log
import android.widget.TextView
import com.obvaria.sbt_integration.model.Notification
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Only one engine is kept; textToVoice shuts the previous one down before creating the next.
 */
var textToSpeech: TextToSpeech? = null

/**
 * A new SimpleDateFormat is built per call; with the pattern "HH:mm" a time of five past nine
 * gives "09:05".
 */
fun Date.toString(format: String, locale: Locale = Locale.getDefault()): String {
    val formatter = SimpleDateFormat(format, locale)
    return formatter.format(this)
}

fun getCurrentDateTime(): Date {
    return Calendar.getInstance().time
}

fun isEmailValid(emailString: String): Boolean {
    return EMAIL_VALIDATE.toRegex().matches(emailString.trim())
}

/**
 * Speaking waits for the init callback, since the engine can only speak once initialised;
 * QUEUE_FLUSH drops anything still queued.
 */
fun textToVoice(context: Context, cs: CharSequence) {
    textToSpeech?.shutdown()
    textToSpeech = TextToSpeech(context, TextToSpeech.OnInitListener {
        textToSpeech?.language = Locale.getDefault()
        textToSpeech?.speak(cs, TextToSpeech.QUEUE_FLUSH, null, "ID")
    })
}

fun askForDate(context: Context, labelResult : TextView, themeId : Int){
    val mCalendar = Calendar.getInstance()
    val year = mCalendar.get(Calendar.YEAR)
    val month = mCalendar.get(Calendar.MONTH)
    val dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH)

    // The picker's month is zero-based, hence the +1, and day and month get a leading zero below
    // 10: day 7 with month index 2 gives "07/03/" followed by the year.
    val datePickerDialog = DatePickerDialog(context,themeId, DatePickerDialog.OnDateSetListener { datePicker, mYear, mMonth, mDay ->
        when {
            (mMonth + 1) < 10 && mDay < 10 -> labelResult.text = "0$mDay/0" + (mMonth + 1) + "/$mYear"
            (mMonth + 1) < 10 -> labelResult.text = "$mDay/0" + (mMonth + 1) + "/$mYear"
            mDay < 10 -> labelResult.text = "0$mDay/" + (mMonth + 1) + "/$mYear"
            else -> labelResult.text = "$mDay/" + (mMonth + 1) + "/$mYear"
        }
    }, year, month, dayOfMonth)
    // The dialog opens on today's date taken from the calendar above.
    datePickerDialog.show()


}

/**
 * The calendar starts at the current time and the listener overwrites only hour and minute; the
 * dialog uses a 24-hour clock, so picking 9 and 5 shows "09:05".
 */
fun askForHour(context: Context, labelResult : TextView, themeId : Int){
    val mCalendar = Calendar.getInstance()
    val timeSetListener = TimePickerDialog.OnTimeSetListener { timePicker, hour, minute ->
        mCalendar.set(Calendar.HOUR_OF_DAY, hour)
        mCalendar.set(Calendar.MINUTE, minute)
        labelResult.text = SimpleDateFormat("HH:mm").format(mCalendar.time)

    }
    val hour = mCalendar.get(Calendar.HOUR_OF_DAY)
    val minute = mCalendar.get(Calendar.MINUTE)
    TimePickerDialog(context, themeId ,timeSetListener, hour, minute, true).show()
}

/**
 * The name is built from the bitmap's toString, so the same object maps to the same file, which is
 * deleted first; it is saved as a JPEG at quality 50.
 */
fun savebitmap(bmp: Bitmap): File {
    val extStorageDirectory = Environment.getExternalStorageDirectory().toString()
    var outStream: OutputStream? = null
    var file = File(extStorageDirectory, "bmp" + bmp + ".jpg")
    if (file.exists()) {
        file.delete()
        file = File(extStorageDirectory, "bmp" + bmp + ".jpg")
        Log.e("file exist", "" + file + ",Bitmap= " + bmp)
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

    Log.e("file", "" + file)
    return file
}

/**
 * Both streams are closed by use even if copying throws, and any existing content of the file is
 * overwritten.
 */
fun File.copyInputStreamToFile(inputStream: InputStream) {
    inputStream.use { input ->
        this.outputStream().use { output ->
            input.copyTo(output)
        }
    }
}


/**
 * Keeps only notifications whose module equals type exactly, in their original order, and returns
 * an empty list when none match.
 */
fun filterNotifications(type : String, notificacions : List<Notification>): List<Notification>{
    return arrayListOf<Notification>().also { fil->
        notificacions.forEach {not->
            if(not.module==type){
                fil.add(not)
            }
        }
    }
}
