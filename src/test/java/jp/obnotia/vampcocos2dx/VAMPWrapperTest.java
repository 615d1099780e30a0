/*
 * Drives VAMP through VAMPWrapper's static calls with the AppVador adapter, running posted
 * callbacks with idle() and comparing the game's callbacks from gameLog(). Settings are static and
 * outlive a test, so resetSettings turns test mode, debug mode and RewardAdManager's early close
 * off after each one. loaded() is the common start: a new instance, a load, then idle so the
 * load's callbacks have run before the test goes on.
 */
package jp.obnotia.vampcocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.appvador.ads.reward.RewardAdManager;
import com.mellatix.chanrio.AppTestCase;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPTargeting;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** VAMP, called the way the game's native code calls VAMPWrapper. */
public class VAMPWrapperTest extends AppTestCase {

    @Before
    public void start() {
        startApp();
    }

    @After
    public void resetSettings() {
        VAMPWrapper.setDebugMode(false);
        VAMPWrapper.setTestMode(false);
        RewardAdManager.setUserClosesEarly(false);
    }

    private static VAMPWrapper loaded(String placementId) {
        VAMPWrapper vamp = VAMPWrapper.newVAMP(placementId);
        VAMPWrapper.load(vamp);
        idle();
        return vamp;
    }

    @Test
    public void settingsAreAnsweredAndDebugModeReachesTheAdapter() {
        VAMPWrapper.setTestMode(true);
        assertTrue(VAMPWrapper.isTestMode());
        assertFalse(VAMPWrapper.isDebugMode());
        loaded("reward_video");
        // With debug mode off, RewardAdManager writes nothing under "AppVador", since its debug()
        // logs only when its own debug mode is on; the second load shows the wrapper's setting
        // reaching it.
        assertTrue(ShadowLog.getLogsForTag("AppVador").isEmpty());
        VAMPWrapper.setDebugMode(true);
        assertTrue(VAMPWrapper.isDebugMode());
        loaded("reward_video");
        assertFalse(ShadowLog.getLogsForTag("AppVador").isEmpty());
        assertEquals(VAMP.SDKVersion(), VAMPWrapper.sdkVersion());
        assertEquals(14, VAMPWrapper.supportedOSVersion());
        assertEquals(Build.VERSION.SDK_INT >= 14, VAMPWrapper.isSupportedOSVersion());
    }

    @Test
    public void targetingTakesTheBirthMonthFromOneToTwelve() throws Exception {
        // Month 12 must become Calendar.DECEMBER, whose value is 11, so the wrapper takes months
        // from 1 to 12 and shifts them to Calendar's zero-based months.
        VAMPWrapper.setTargeting(1, 1990, 12, 31);
        Field targeting = VAMP.class.getDeclaredField("targeting");
        Field birthday = VAMPTargeting.class.getDeclaredField("birthday");
        targeting.setAccessible(true);
        birthday.setAccessible(true);
        Date date = (Date) birthday.get(targeting.get(null));
        assertEquals(new GregorianCalendar(1990, Calendar.DECEMBER, 31).getTime(), date);
    }

    @Test
    public void loadFallsThroughToTheNextNetwork() {
        loaded("reward_video");
        // reward_video's first AppVador entry has an empty pub id, which RewardAdManager answers
        // with onFailed. So the empty id shows in the failed result, and the second entry,
        // vador-reward-1, is loaded.
        assertEquals(Arrays.asList(
                "callLoadStart(reward_video, AppVador)",
                "callLoadResult(reward_video, false, AppVador, )",
                "callLoadStart(reward_video, AppVador)",
                "callLoadResult(reward_video, true, AppVador, vador-reward-1)",
                "callReceive(reward_video, AppVador)"), gameLog());
    }

    @Test
    public void loadFailsWhenEveryNetworkFails() {
        loaded("no_fill");
        assertEquals("callFail(no_fill, 1, NO_ADSTOCK)", gameLog().get(gameLog().size() - 1));
        // Both networks of no_fill fail before the single callFail with NO_ADSTOCK, which is the
        // last line.
        assertEquals(2, gameLog().stream().filter(line -> line.startsWith("callLoadResult(no_fill, false")).count());
    }

    @Test
    public void showCompletesThenCloses() {
        VAMPWrapper vamp = loaded("reward_video");
        assertTrue(VAMPWrapper.isReady(vamp));
        // Clears the lines the load left, so the comparison holds only what show adds.
        ShadowLog.reset();
        VAMPWrapper.show(vamp);
        idle();
        // RewardAdManager.showReward plays, completes and closes in one posted task, giving
        // callComplete before callClose; onPlay leaves no game line here.
        assertEquals(Arrays.asList("callComplete(reward_video, AppVador)", "callClose(reward_video, AppVador)"), gameLog());
        // showReward clears the manager's ready flag at once, so the ad is not ready after being
        // shown.
        assertFalse(VAMPWrapper.isReady(vamp));
    }

    @Test
    public void userClosingEarlyFailsWithUserCancelAndCloses() {
        // Read when showReward is called: onCompleted is skipped and onClose reports
        // closedBeforeEnd as true, which the game sees as USER_CANCEL before the close.
        RewardAdManager.setUserClosesEarly(true);
        VAMPWrapper vamp = loaded("reward_video");
        ShadowLog.reset();
        VAMPWrapper.show(vamp);
        idle();
        assertEquals(Arrays.asList("callFail(reward_video, 4, USER_CANCEL)", "callClose(reward_video, AppVador)"), gameLog());
    }

    @Test
    public void clearedOrNeverLoadedAdIsNotShown() {
        VAMPWrapper vamp = loaded("reward_video");
        VAMPWrapper.clearLoaded(vamp);
        assertFalse(VAMPWrapper.isReady(vamp));
        ShadowLog.reset();
        VAMPWrapper.show(vamp);
        idle();
        // A cleared ad gives only the NOT_LOADED_AD failure, with no close after it.
        assertEquals(Arrays.asList("callFail(reward_video, 2, NOT_LOADED_AD)"), gameLog());
    }

    @Test
    public void loadedAdExpiresAfterItsLifetime() {
        VAMPWrapper vamp = loaded("reward_video");
        // One millisecond short of AD_LIFETIME_MILLIS the ad is still ready; the next millisecond
        // reaches the lifetime and brings callExpired.
        shadowOf(Looper.getMainLooper()).idleFor(VAMP.AD_LIFETIME_MILLIS - 1, TimeUnit.MILLISECONDS);
        assertTrue(VAMPWrapper.isReady(vamp));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        assertEquals("callExpired(reward_video)", gameLog().get(gameLog().size() - 1));
        assertFalse(VAMPWrapper.isReady(vamp));
    }

    @Test
    public void countryCodeReachesTheGameUntilFin() {
        VAMPWrapper.getCountryCode();
        assertEquals(Arrays.asList("callGetCountryCode(US)"), gameLog());
        VAMPWrapper.setDebugMode(true);
        // After fin, getCountryCode and the load reach no game callback. With debug mode on, the
        // test expects three "not called yet" lines under "VAMPCocos2dx".
        VAMPCocos2dx.fin();
        VAMPWrapper.getCountryCode();
        VAMPWrapper.load(VAMPWrapper.newVAMP("reward_video"));
        idle();
        assertEquals(Arrays.asList("callGetCountryCode(US)"), gameLog());
        assertEquals(3, ShadowLog.getLogsForTag("VAMPCocos2dx").stream()
                .filter(item -> item.msg.equals("VAMPCocos2dx.init(activity) is not called yet.")).count());
    }
}
