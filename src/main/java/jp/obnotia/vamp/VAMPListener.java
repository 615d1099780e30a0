/*
 * Declares the callbacks VAMP makes for a placement's load, show, close and expiry.
 */
package jp.obnotia.vamp;

/**
 * Receives a placement's ad events.
 */
public interface VAMPListener {

  void onReceive(String placementId, String mediationagencyid);

  /**
   * Receives load exhaustion, a show with no loaded ad, and failures while showing.
   */
  void onFail(String placementId, VAMPError error);

  void onComplete(String placementId, String mediationagencyid);

  void onClose(String placementId, String mediationagencyid);

  void onExpired(String placementId);
}
