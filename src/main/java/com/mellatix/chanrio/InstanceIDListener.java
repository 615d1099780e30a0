/*
 * When Firebase refreshes the instance ID token, starts RegistrationIntentService so the new token
 * is handled there.
 */
package com.mellatix.chanrio;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIDListener extends FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        Intent intent = new Intent(this,RegistrationIntentService.class);
        startService(intent);
    }

}
