/*
 * Lists the ad player's failure reasons, of which only UNSPECIFIED exists.
 */
package jp.obnotia.vamp.player;

/**
 * Why the ad player failed.
 */
public enum VAMPPlayerError {
  UNSPECIFIED
}
