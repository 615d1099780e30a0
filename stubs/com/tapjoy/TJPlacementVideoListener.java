/*
 * Stand-in for the Tapjoy SDK's video listener, with the calls its placement stand-in makes.
 */
package com.tapjoy;

public interface TJPlacementVideoListener {

    void onVideoStart(TJPlacement placement);

    void onVideoComplete(TJPlacement placement);
}
