package com.obvaria.sbt_integration.model

import java.text.SimpleDateFormat
import java.util.Locale

data class EventModel(
    var idEvent: Int,
    var title: String,
    var subtitle: String,
    var dateStart: String,
    var dateEnd: String,
    var hour: String,
    var img: String,
    var idFeedbackChannel: Int,
    var content: String,
    var survey: List<Survey>,
    var isSurveyAnswered: Boolean
) {
    /**
     * An event raised inside the app rather than one from the server; only idEvent is set.
     */
    constructor(idEvent: Int) : this(idEvent, "", "", "", "", "", "", 0, "", listOf(), false)

    companion object {
        /** A note was answered or hidden, so the notes lists should reload. */
        const val ON_NOTE_READED = -1
    }

    /**
     * date is epoch milliseconds in the default time zone; the month name follows the device
     * locale, e.g. "05 March".
     */
    fun getDate(date: Long): String =
        SimpleDateFormat("dd MMMM", Locale.getDefault()).format(date)

    /**
     * Uses a 24-hour clock, e.g. "14:05".
     */
    fun getHour(date: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
}
