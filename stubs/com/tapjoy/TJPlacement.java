/*
 * Stand-in for the Tapjoy SDK's placement. requestContent on a named placement of a connected SDK
 * makes its content available and ready; showContent plays it through to its dismissal.
 */
package com.tapjoy;

import android.util.Log;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private boolean contentReady = false;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void setMediationName(String mediationName) {
    }

    public void setAdapterVersion(String adapterVersion) {
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public boolean isContentAvailable() {
        return contentReady;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void requestContent() {
        Log.i("Tapjoy", "requestContent " + name);
        Tapjoy.post(new Runnable() {
            @Override
            public void run() {
                if (name == null || name.isEmpty() || !Tapjoy.isConnected()) {
                    listener.onRequestFailure(TJPlacement.this, new TJError(204, "no content for placement '" + name + "'"));
                    return;
                }
                // Content is flagged only after onRequestSuccess returns, so isContentAvailable is
                // still false inside that callback, unlike Tapjoy, where onRequestSuccess is the
                // place to check it.
                listener.onRequestSuccess(TJPlacement.this);
                contentReady = true;
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    public void showContent() {
        Log.i("Tapjoy", "showContent " + name);
        Tapjoy.post(new Runnable() {
            @Override
            public void run() {
                listener.onContentShow(TJPlacement.this);
                if (videoListener != null) {
                    videoListener.onVideoStart(TJPlacement.this);
                    videoListener.onVideoComplete(TJPlacement.this);
                }
                contentReady = false;
                listener.onContentDismiss(TJPlacement.this);
            }
        });
    }
}
