/*
 * Provides the Robolectric setup that every app test extends. startApp binds the test billing
 * service to the billing bind intent and then starts AppActivity. startAppWithoutBilling skips the
 * binding, so PurchaseManager finds no billing service. The activity is destroyed after each test,
 * and tests read the game's calls from log lines tagged "game", waiting for them by draining the
 * main looper.
 */
package com.mellatix.chanrio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts AppActivity as Android does, with the Play billing stand-in bound for PurchaseManager, and
 * reads what the game's native stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ActivityController<AppActivity> controller;
    protected BillingServiceStandIn billing;

    protected AppActivity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        billing = new BillingServiceStandIn(app);
        // Only a bindService intent matching this action and package connects to billing; any
        // other bind stays unconnected.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        return startAppWithoutBilling();
    }

    protected AppActivity startAppWithoutBilling() {
        // setup runs create, start, post-create, resume and visible, so the activity ends resumed
        // and counts as in front.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        return controller.get();
    }

    @After
    public void destroyApp() {
        if (controller != null) {
            // Runs onDestroy, which clears AppActivity.getActivity before the next test.
            controller.destroy();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The calls the game's native code received, in order. */
    protected static List<String> gameLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Runs the main looper until the game has received a call that starts with prefix. */
    protected static String awaitGame(String prefix) throws InterruptedException {
        // Runs up to 500 rounds of idle plus a 10 ms sleep, about five seconds, which lets other
        // threads post their results. The whole log is searched each time, so a matching call from
        // earlier in the test returns at once.
        for (int i = 0; i < 500; i++) {
            idle();
            for (String line : gameLog()) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the game did not receive " + prefix + ": " + gameLog());
    }
}
