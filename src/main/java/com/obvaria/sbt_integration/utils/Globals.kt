package com.obvaria.sbt_integration.utils

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import com.github.nkzawa.socketio.client.Socket
import com.obvaria.sbt_integration.model.EventModel
import com.obvaria.sbt_integration.model.Login
import java.io.File
import java.io.InputStream

// The call forms that the screens use for the globals and helpers of Consts.kt, LibUtils.kt and
// LibVisual.kt; they live in their own file because their JVM signatures match those there.

fun getUserLogged(): Login? = userLogged

fun setUserLogged(login: Login?) {
    userLogged = login
}

fun setEvents(list: ArrayList<EventModel>) {
    events = list
}

fun getSocketPosition(): Socket? = socketPosition

fun showFailToast(context: Context, text: String) = context.showFailToast(text)

fun showSuccessToast(context: Context, text: String) = context.showSuccessToast(text)

fun Context.buildApiClient(): Api? = buildApiClient(this)

fun Context.textToVoice(cs: CharSequence) = textToVoice(this, cs)

fun Bitmap.savebitmap(): File = savebitmap(this)

fun copyInputStreamToFile(file: File, inputStream: InputStream) = file.copyInputStreamToFile(inputStream)

fun changeParamsView(height: Int?, view: View) = changeParamsView(null, height, view)
