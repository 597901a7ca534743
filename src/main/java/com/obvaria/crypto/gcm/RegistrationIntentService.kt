/*
 * Fetches a GCM registration token for GCM_DEFAULT_SENDER_ID and saves it in preferences under
 * "token_device", where the rest of the app can read it.
 */
package com.obvaria.crypto.gcm

import android.app.IntentService
import android.content.Intent
import android.util.Log

import com.obvaria.sbt_integration.utils.GCM_DEFAULT_SENDER_ID
import com.obvaria.sbt_integration.utils.putStringPref
import com.google.android.gms.iid.InstanceID

/**
 * This service is called by MyInstanceIDListenerService.onTokenRefresh.
 */
class RegistrationIntentService : IntentService(TAG) {

    /**
     * Runs on the IntentService worker thread, so the blocking getToken call stays off the main
     * thread. Any exception is only logged, and the stored token is then left unchanged.
     */
    override fun onHandleIntent(intent: Intent?) {
        try {
            val instanceID = InstanceID.getInstance(this)

            val token = instanceID.getToken(GCM_DEFAULT_SENDER_ID,
                    "GCM", null)
            Log.i(TAG, "GCM Registration Token: $token")

            putStringPref("token_device", token, this)
        } catch (e: Exception) {
            Log.d(TAG, "Failed to complete token refresh", e)
        }

    }

    companion object {
        // Name of the worker thread.
        private val TAG = "RegIntentService"
    }
}
