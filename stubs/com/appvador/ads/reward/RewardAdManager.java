/*
 * Stand-in for the AppVador reward SDK's ad manager. It answers through its listener, posted to
 * the main looper: a new manager reports stock for its pub id (an empty pub id fails), load makes
 * it ready, showReward plays, completes and closes it. The ad network itself is not rebuilt.
 */
package com.appvador.ads.reward;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class RewardAdManager {
    private static boolean debugMode = false;
    private static boolean userClosesEarly = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String pubId;
    private RewardAdListener listener;
    private boolean ready = false;

    public static void setDebugMode(boolean debugMode) {
        RewardAdManager.debugMode = debugMode;
    }

    /** A test's own call: the user closes the ads shown from now on before they end. */
    public static void setUserClosesEarly(boolean userClosesEarly) {
        RewardAdManager.userClosesEarly = userClosesEarly;
    }

    public RewardAdManager(Context context, final String pubId, RewardAdListener listener) {
        this.pubId = pubId;
        this.listener = listener;
        debug("manager created");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (RewardAdManager.this.listener == null) {
                    return;
                }
                if (pubId == null || pubId.isEmpty()) {
                    RewardAdManager.this.listener.onFailed(pubId, "NO_PUB_ID");
                } else {
                    RewardAdManager.this.listener.onAdStockOK(pubId);
                }
            }
        });
    }

    private void debug(String message) {
        if (debugMode) {
            Log.d("AppVador", "[" + pubId + "] " + message);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void load() {
        debug("load");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    ready = true;
                    listener.onReady(pubId);
                }
            }
        });
    }

    public void showReward(Activity activity) {
        debug("showReward");
        ready = false;
        final boolean closedEarly = userClosesEarly;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onPlay(pubId);
                if (!closedEarly) {
                    listener.onCompleted(pubId);
                }
                listener.onClose(pubId, closedEarly);
            }
        });
    }

    public void destroy() {
        debug("destroy");
        ready = false;
        listener = null;
    }
}
