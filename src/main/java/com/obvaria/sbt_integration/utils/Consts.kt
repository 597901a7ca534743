/*
 * Holds app-wide shared state and settings: the email pattern, accessibility key names, server
 * addresses, the logged-in user and socket handles, the card drawable arrays, cached events and
 * news, and per-school booking numbers. buildApiClient creates a Retrofit API whose interceptor
 * reads the stored "token" preference on every request, so whatever was last saved decides which
 * headers are sent. logOut blanks that stored token first and then calls postLogout with the
 * device token, so the logout request itself goes out without a "token" header.
 */
package com.obvaria.sbt_integration.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.EventModel
import com.obvaria.sbt_integration.model.Login
import com.obvaria.sbt_integration.ui.news.Model.News
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.github.nkzawa.socketio.client.Socket
import com.google.gson.GsonBuilder
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

const val EMAIL_VALIDATE = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}"

/**
 * Null until some screen assigns it, so readers must handle the empty case.
 */
var noteToSend: NoteModel? = null

const val ACCESSIBILITY_TOAST_VOICE = "ACCESSIBILITY_TOAST_VOICE"
const val ACCESSIBILITY_SCREEN_TITTLE_VOICE = "ACCESSIBILITY_SCREEN_TITTLE_VOICE"
const val ACCESSIBILITY_CHANGE_CONTRAST = "ACCESSIBILITY_CHANGE_CONTRAST"
// Server addresses are settings: a JVM system property of the same name overrides the default.
val BASE_URL: String get() = System.getProperty("BASE_URL", "https://api.busapp.example/api/Api/")
/**
 * Like BASE_URL, these getters re-read the system property on every access, so a value set later
 * is seen by the next reader.
 */
val URL_SOCKET: String get() = System.getProperty("URL_SOCKET", "https://ws.busapp.example:3002")
val URL_SOCKET_POSITION: String get() = System.getProperty("URL_SOCKET_POSITION", "https://ws.busapp.example:3003")

/**
 * Null means no user in memory; logOut sets it back to null once the server call ends.
 */
@SuppressLint("StaticFieldLeak")
var userLogged: Login?=null

/**
 * Being lateinit, reading it before assignment throws UninitializedPropertyAccessException.
 */
@SuppressLint("StaticFieldLeak")
lateinit var mSocket: Socket

var socketPosition: Socket? = null
lateinit var mSocketPosition: Socket
/**
 * userLogged is cleared on a network failure or a 2xx response, but stays set when the server
 * answers with an error status.
 */
fun logOut(context: Context) {
    putStringPref("token", "", context)
    putStringPref("auto", "", context)
    val sharedPreferences = context.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
    // With "not_valid" as the default, a missing device token still yields a string, so the logout
    // request is always sent.
    val token = sharedPreferences.getString("token_device", "not_valid")
    // buildApiClient returns null when setup throws, and the !! turns that into a
    // NullPointerException here.
    val endPointCal = token?.run {buildApiClient(context)!!.postLogout(this)}

    endPointCal?.enqueue(object : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            userLogged = null
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>?) {
            if (response!=null && response.isSuccessful)
                userLogged = null
        }
    })
}

/**
 * Any exception during setup is logged under "ServiceGenerator" and turned into a null return, so
 * callers must check the result.
 */
fun buildApiClient(context: Context): Api? {
    val httpClient = OkHttpClient.Builder()
    try {
        val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            }

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> {
                return arrayOf()
            }
        })
        // The context is initialised but never attached to the client
        SSLContext.getInstance("SSL").init(null, trustAllCerts, SecureRandom())
        // The library keeps cookies in SharedPreferences, so server cookies outlive the process
        // and are replayed on later clients.
        val cookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(context))
        httpClient.connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val original = chain.request()
                    // Reading the preference inside the interceptor means a new or cleared token
                    // applies to the next request without rebuilding the client.
                    val sharedPreferences = context.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)!!
                    val token = sharedPreferences.getString("token", "")
                    // A missing token reads as the default, and like a token blanked by logOut,
                    // leads to the branch that omits the token header.
                    if (token != "") {
                        chain.proceed(original.newBuilder()
                                .header("token", token)
                                .header("Accept", "application/json")
                                .method(original.method(), original.body())
                                .build())
                    } else {
                        chain.proceed(original.newBuilder()
                                .header("Accept", "application/json")
                                .method(original.method(), original.body())
                                .build())
                    }
                }
        // Lenient mode lets Gson accept loosely formed JSON such as unquoted names instead of
        // throwing.
        val gson = GsonBuilder().setLenient().create()
        // Retrofit requires the base URL to end with a slash, which the default value does.
        return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(httpClient.cookieJar(cookieJar).build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(Api::class.java)
    } catch (e: Exception) {
        Log.e("ServiceGenerator", "No se ha podido generar correctamente retrofit")
        Log.e("ServiceGenerator", "Excepción obtenida: $e")
        return null
    }
}


/**
 * All three arrays keep the order blue, green, purple, red, yellow, so one index picks the same
 * colour for home, school and bus cards.
 */
val CARD_COLOR_HOME_RES_ID = intArrayOf(
        R.drawable.card_id_blue_home,
        R.drawable.card_id_green_home,
        R.drawable.card_id_purple_home,
        R.drawable.card_id_red_home,
        R.drawable.card_id_yellow_home
)
val CARD_COLOR_SCHOOL_RES_ID = intArrayOf(
        R.drawable.card_id_blue_school,
        R.drawable.card_id_green_school,
        R.drawable.card_id_purple_school,
        R.drawable.card_id_red_school,
        R.drawable.card_id_yellow_school
)
val CARD_COLOR_BUS_RES_ID = intArrayOf(
        R.drawable.card_id_blue_bus,
        R.drawable.card_id_green_bus,
        R.drawable.card_id_purple_bus,
        R.drawable.card_id_red_bus,
        R.drawable.card_id_yellow_bus
)

/**
 * In-memory lists shared across screens; they start empty on each process start.
 */
var events = arrayListOf<EventModel>()
var newsList = arrayListOf<News>()

var GCM_DEFAULT_SENDER_ID = "YOUR_GCM_SENDER_ID"

var receiveNotification: Boolean = true
var emailSupport: String = "support@busapp.example"


/*
* VERSIONS FOR SCHOOL
*
* */
val BOOKING_BSG_VERSION: Int = 1
val BOOKING_HD_VERSION: Int = 1
val BOOKING_WHITGIGT_VERSION: Int = 3
val BOOKING_BRIGHTON_VERSION: Int = 1
val BOOKING_HURST_VERSION: Int = 2
val BOOKING_RGS_VERSION: Int = 3
val BOOKING_REPTON_VERSION: Int = 1
val BOOKING_KES_VERSION: Int = 1
