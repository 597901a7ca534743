/*
 * Starts RegistrationIntentService whenever the instance ID token is refreshed, so a new token is
 * fetched and stored.
 */
package com.obvaria.crypto.gcm

import android.content.Intent

import com.google.android.gms.iid.InstanceIDListenerService

class MyInstanceIDListenerService : InstanceIDListenerService() {

    override fun onTokenRefresh() {
        val intent = Intent(this, RegistrationIntentService::class.java)
        startService(intent)
    }

    companion object {

        private val TAG = "MyInstanceIDLS"
    }
}
