/*
 * Helpers for resizing views, writing values into the private "SHARED_PREFERENCES" file,
 * hex-encoding message digests and showing coloured toasts. The toast helpers read the
 * "ACCESSIBILITY_TOAST_VOICE" boolean from that same file, so calling putBoolPref with that tag
 * decides whether later toasts also pass their text to textToVoice.
 */
package com.obvaria.sbt_integration.utils

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.obvaria.sbt_integration.R
import com.muddzdev.styleabletoastlibrary.StyleableToast
import java.security.MessageDigest

/**
 * @description : change the width and height of a view
 */
fun changeParamsView(widthPx: Int?, heigthPx: Int?, view: View) {
    // The view must already have layout params, since a null value would throw on the next lines;
    // a null size argument leaves that dimension unchanged.
    val viewLayoutParams = view.layoutParams
    widthPx?.let { viewLayoutParams.width = it }
    heigthPx?.let { viewLayoutParams.height = it }
    // Setting layoutParams again, rather than only changing the object, makes the view request a
    // new layout.
    view.layoutParams = viewLayoutParams
}

/**
 * @description : save the Strings at the shared preferences
 */
fun putStringPref(tag: String, value: String, context: Context) {
    val sharedPreference = context.getSharedPreferences(
        "SHARED_PREFERENCES", Context.MODE_PRIVATE
    )
    sharedPreference.edit().apply {
        putString(tag, value)
        // apply() writes to disk asynchronously and does not report failure.
        apply()
    }
}

/**
 * @description : save the Booleans at the shared preferences
 */
fun putBoolPref(tag: String, value: Boolean, context: Context) {
    val sharedPreference = context.getSharedPreferences(
        "SHARED_PREFERENCES", Context.MODE_PRIVATE
    )
    sharedPreference.edit().apply {
        putBoolean(tag, value)
        apply()
    }
}
/**
 * @description : hash a string into an uppercase hexadecimal string.
 */
fun hashString(type: String, input: String): String {
    val HEX_CHARS = "0123456789ABCDEF"
    // type is a MessageDigest algorithm name such as "SHA-256"; an unknown name throws
    // NoSuchAlgorithmException, and input is encoded as UTF-8.
    val bytes = MessageDigest
        .getInstance(type)
        .digest(input.toByteArray())
    val result = StringBuilder(bytes.size * 2)

    bytes.forEach {
        val i = it.toInt()
        // Masking with 0x0f undoes sign extension: byte -1 becomes int -1, and (-1 shr 4) and 0x0f
        // is 15, so the byte gives "FF".
        result.append(HEX_CHARS[i shr 4 and 0x0f])
        result.append(HEX_CHARS[i and 0x0f])
    }

    return result.toString()
}

/**
 * @description : show a fail toast
 */
fun Context.showFailToast(text: String){
    val sharedPreference = this.getSharedPreferences(
        "SHARED_PREFERENCES", Context.MODE_PRIVATE
    )
    // The flag defaults to false, so voice stays off until it has been saved as true.
    if (sharedPreference.getBoolean("ACCESSIBILITY_TOAST_VOICE", false))
        textToVoice(this,text)

    StyleableToast.Builder(this)
        .text(text)
        .textColor(ContextCompat.getColor(this, android.R.color.white))
        .backgroundColor(ContextCompat.getColor(this, R.color.Pink))
        .show()
}

/**
 * @description : show a Succes toast
 */
fun Context.showSuccessToast(text: String){
    val sharedPreference = this.getSharedPreferences(
        "SHARED_PREFERENCES", Context.MODE_PRIVATE
    )
    if (sharedPreference.getBoolean("ACCESSIBILITY_TOAST_VOICE", false))
        textToVoice(this,text)

    StyleableToast.Builder(this)
        .text(text)
        .textColor(ContextCompat.getColor(this, android.R.color.white))
        .backgroundColor(ContextCompat.getColor(this, R.color.Green))
        .show()
}
