/*
 * Stand-in for the AppVador reward SDK's listener, with the calls AppVadorMediation handles.
 * Every call carries the manager's pub id first.
 */
package com.appvador.ads.reward;

public interface RewardAdListener {

    void onAdStockOK(String pubId);

    void onReady(String pubId);

    void onPlay(String pubId);

    void onCompleted(String pubId);

    void onClose(String pubId, boolean closedBeforeEnd);

    void onFailed(String pubId, String error);
}
