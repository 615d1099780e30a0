/*
 * Drives VAMPWrapper's static calls with the Tapjoy placement, advances the main looper, and
 * compares two records. One is the lines logged under the tag "Tapjoy", one for each call made
 * into Tapjoy or TJPlacement; the other is the game's callbacks from gameLog(). Tapjoy keeps its
 * connected flag in a static field, so startDisconnected clears it before startApp, and
 * resetDebugMode turns the static debug mode off after each test. Without both, one test's state
 * would leak into the next.
 */
package jp.obnotia.vampcocos2dx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mellatix.chanrio.AppTestCase;
import com.tapjoy.Tapjoy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Initializing ad network SDKs, and the Tapjoy adapter, called the way the game's native code calls VAMPWrapper. */
public class TapjoyTest extends AppTestCase {

    @Before
    public void startDisconnected() throws Exception {
        // connected is private and static, hence reflection and a null target for setBoolean.
        Field connected = Tapjoy.class.getDeclaredField("connected");
        connected.setAccessible(true);
        connected.setBoolean(null, false);
        startApp();
    }

    @After
    public void resetDebugMode() {
        VAMPWrapper.setDebugMode(false);
    }

    /** What the Tapjoy SDK was asked. */
    private static List<String> tapjoyLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tapjoy")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static void idleForSeconds(int seconds) {
        // Runs the main-looper tasks due within that many seconds of the shadow clock, so delayed
        // network starts can be checked to the second.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void initializeAllStartsEachNetworkADurationApart() {
        // Traced below: with 2 and 30 the first network connects and requests video_a at once, and
        // the second requests video_b exactly 30 seconds later.
        VAMPWrapper.initializeAdnwSDK("tapjoy_video", 2, 30);
        idle();
        assertEquals(Arrays.asList("connect tapjoy-sdk-key {enable_logging=false}", "requestContent video_a"), tapjoyLog());
        // At 29 seconds the second request is still pending; one more second brings it.
        idleForSeconds(29);
        assertEquals(2, tapjoyLog().size());
        idleForSeconds(1);
        assertEquals("requestContent video_b", tapjoyLog().get(2));
        assertEquals(3, tapjoyLog().size());
    }

    @Test
    public void initializeWeightTakesTheFirstAndWifiOnlyNoneOffWifi() {
        // With 3 and 1 nothing is asked in five seconds; unlike the next test, this one sets up no
        // Wi-Fi network.
        VAMPWrapper.initializeAdnwSDK("tapjoy_video", 3, 1);
        idleForSeconds(5);
        assertEquals(0, tapjoyLog().size());
        // With 1 and 1 only the first placement is requested, even though five seconds pass at one
        // second apart.
        VAMPWrapper.initializeAdnwSDK("tapjoy_video", 1, 1);
        idleForSeconds(5);
        assertEquals(Arrays.asList("connect tapjoy-sdk-key {enable_logging=false}", "requestContent video_a"), tapjoyLog());
    }

    @Test
    public void initializeByDefaultTakesEveryNetworkOnWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi one, the case in which the one-argument call
        // starts both placements.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        VAMPWrapper.initializeAdnwSDK("tapjoy_video");
        idleForSeconds(60);
        assertEquals(Arrays.asList("connect tapjoy-sdk-key {enable_logging=false}", "requestContent video_a",
                "requestContent video_b"), tapjoyLog());
    }

    @Test
    public void tapjoyLoadsAndShows() {
        // Debug mode reaches Tapjoy as enable_logging=true in the connect flags, checked below.
        VAMPWrapper.setDebugMode(true);
        VAMPWrapper vamp = VAMPWrapper.newVAMP("tapjoy_video");
        VAMPWrapper.load(vamp);
        idle();
        VAMPWrapper.show(vamp);
        idle();
        assertEquals("connect tapjoy-sdk-key {enable_logging=true}", tapjoyLog().get(0));
        assertEquals(Arrays.asList(
                "callLoadStart(tapjoy_video, Tapjoy)",
                "callLoadResult(tapjoy_video, true, Tapjoy, tapjoy-sdk-key)",
                "callReceive(tapjoy_video, Tapjoy)",
                "callComplete(tapjoy_video, Tapjoy)",
                "callClose(tapjoy_video, Tapjoy)"), gameLog());
    }

    @Test
    public void emptySdkKeyOrNamelessPlacementFallsThrough() {
        // tapjoy_fallback tries three networks in turn. An empty SDK key makes Tapjoy.connect
        // report failure, then a placement with an empty name makes TJPlacement.requestContent
        // fail with 204 and "no content for placement ''". Only the third, AppVador, loads and is
        // received.
        VAMPWrapper.load(VAMPWrapper.newVAMP("tapjoy_fallback"));
        idle();
        assertEquals(Arrays.asList(
                "callLoadStart(tapjoy_fallback, Tapjoy)",
                "callLoadResult(tapjoy_fallback, false, Tapjoy, )",
                "callLoadStart(tapjoy_fallback, Tapjoy)",
                "callLoadResult(tapjoy_fallback, false, Tapjoy, tapjoy-sdk-key)",
                "callLoadStart(tapjoy_fallback, AppVador)",
                "callLoadResult(tapjoy_fallback, true, AppVador, vador-reward-1)",
                "callReceive(tapjoy_fallback, AppVador)"), gameLog());
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VAMP")) {
            errors.add(item.msg);
        }
        // Each failed Tapjoy attempt logs one line under "VAMP"; the second carries the 204 and
        // the message of TJPlacement's TJError.
        assertEquals(Arrays.asList(
                "Load failed: Tapjoy 3006 ADNETWORK_ERROR",
                "Load failed: Tapjoy 3001 ADNETWORK_ERROR (204)no content for placement ''"), errors);
    }
}
