/*
 * Lists why an ad failed, and reordering the constants changes the reported codes.
 */
package jp.obnotia.vamp;

/**
 * Why an ad failed. Its ordinal is the code the game sees.
 */
public enum VAMPError {
  ADNETWORK_ERROR,
  NO_ADSTOCK,
  NOT_LOADED_AD,
  MEDIATION_TIMEOUT,
  USER_CANCEL
}
