/*
 * Starts the app with billing bound, then checks that AppActivity registers itself as the current
 * activity and that a direct native call shows up in the game's log.
 */
package com.mellatix.chanrio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The app's start; the README's start command runs it. */
public class AppStartTest extends AppTestCase {

    @Test
    public void appActivityStartsWithTheGameLibrary() throws Exception {
        AppActivity activity = startApp();
        assertSame(activity, AppActivity.getActivity());
        activity.onFinishPurchase(0);
        assertEquals("onFinishPurchase(0)", awaitGame("onFinishPurchase"));
    }
}
