package com.obvaria.sbt_integration.utils

/**
 * The kinds of school note; each one's type is the value of NoteModel.type. The *_REASON kinds
 * also ask for a written reason, INFO only informs and TRIP asks about a trip.
 */
enum class NoteType(val type: String) {
    MULTIPLE("multiple"),
    SINGLE("single"),
    MULTIPLE_REASON("multiple_text"),
    SINGLE_REASON("single_text"),
    INFO("info"),
    TRIP("trip")
}
