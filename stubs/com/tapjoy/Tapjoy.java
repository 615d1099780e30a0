/*
 * Stand-in for the Tapjoy SDK's entry point. It answers through the listeners, posted to the main
 * looper: connect succeeds for a non-empty SDK key and fails for an empty one. What it is asked
 * is logged with the tag "Tapjoy". The ad network itself is not rebuilt.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    private static boolean connected = false;

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void connect(Context context, final String sdkKey, Hashtable<String, String> connectFlags, final TJConnectListener listener) {
        Log.i("Tapjoy", "connect " + sdkKey + " " + connectFlags);
        post(new Runnable() {
            @Override
            public void run() {
                connected = sdkKey != null && !sdkKey.isEmpty();
                if (connected) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }
}
