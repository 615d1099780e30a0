/*
 * Reports, for each placement, when each ad network starts to load and whether it loaded.
 */
package jp.obnotia.vamp;

/**
 * Receives the load of each ad network that a placement tries.
 */
public interface AdvancedListener {

  void onLoadStart(String placementId, String mediationagencyid);

  void onLoadResult(String placementId, boolean result, String mediationagencyid, String adnwadspotsid);
}
