/*
 * Runs the game's Cocos2d-x activity. It creates the PurchaseManager and the ad bridge on create
 * and tears both down on destroy. A static reference to the live instance lets other code reach
 * it, and a flag records whether the activity is paused. Billing results that arrive through
 * onActivityResult go to the PurchaseManager, and the native methods carry push, product and
 * purchase data into the game's code.
 */
package com.mellatix.chanrio;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

import jp.obnotia.vampcocos2dx.VAMPCocos2dx;

/**
 * The game's activity. It owns the PurchaseManager and hands push and billing results to the
 * game's native code.
 */
public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "AppActivity";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so it
     * is null before the first create and after the last destroy.
     */
    private static AppActivity sActivity;
    /**
     * False from creation until the first onPause, so an activity that was created but never
     * resumed still counts as in front.
     */
    private boolean mInBackGround;
    private PurchaseManager mPurchaseManager;

    public static AppActivity getActivity() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        mPurchaseManager = new PurchaseManager(this);
        mPurchaseManager.onCreate();
        VAMPCocos2dx.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInBackGround = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mInBackGround = true;
    }

    @Override
    protected void onDestroy() {
        mPurchaseManager.onDestroy();
        VAMPCocos2dx.fin();
        // A newer instance may already have replaced the reference in its own onCreate when this
        // one is destroyed late; clearing it without the check would lose the live activity.
        if (sActivity == this) {
            sActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code reach only the superclass.
        if (requestCode == PurchaseManager.BILLING_REQUEST_CODE) {
            mPurchaseManager.onPurchaseResult(resultCode, data);
        }
    }

    public boolean isInBackGround() {
        return mInBackGround;
    }

    public PurchaseManager getPurchaseManager() {
        return mPurchaseManager;
    }

    public void debugLog(String message) {
        Log.d(TAG, message);
    }

    public void debugTrace(Exception e) {
        Log.w(TAG, e);
    }

    /**
     * These are implemented by the game's native code, and calling one before that library is
     * loaded throws UnsatisfiedLinkError.
     */
    public native void onReceiveInGameNotification(String message);

    public native void onReceivePartyStartedNotification(String message, String name, String avatarCoordinates, int partyTheme);

    public native void onFinishFetchProductInfo(String json);

    public native void onFinishPurchase(int code);

    public native void sendPurchaseVerification(String purchaseData, boolean isNewPurchase);

    public native void trackPurchaseEvent(String[] productIds);
}
