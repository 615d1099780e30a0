/*
 * Fetches the current Firebase instance-id token on the IntentService worker thread and saves it
 * to the default SharedPreferences.
 */
package com.mellatix.chanrio;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Keeps the current FCM token in the default SharedPreferences under "token".
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = FirebaseInstanceId.getInstance().getToken();
        // apply writes asynchronously, and a null token from getToken makes putString remove the
        // key instead of storing a value.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("token", token).apply();
    }
}
