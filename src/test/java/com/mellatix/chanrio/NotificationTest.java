/*
 * Checks how pushes, token refreshes and local notifications become system notifications or game
 * calls. push delivers a Firebase messaging intent to FcmListener, and localNotification
 * broadcasts to LocalNotificationReceiver and drains the looper. The tests expect a notification
 * when the game has not started or is paused, a game call when it is resumed, and nothing for a
 * push without a message.
 */
package com.mellatix.chanrio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments are read two at a time, so ("message", "Hello", "party_theme", "7") gives two
        // string extras.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Each push creates a new service instance and runs onStartCommand once, with start id 1.
        Robolectric.buildService(FcmListener.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pushWithoutVisibleGameShowsNotification() {
        // The first push arrives before any activity exists, and the second after
        // controller.pause; both must become notifications.
        push("message", "Your party is waiting");
        startApp();
        controller.pause();
        push("message", "Come back");
        assertEquals(2, notifications.size());
        // The notification is looked up by a tag equal to the message text and by id 0.
        Notification notification = notifications.getNotification("Come back", 0);
        assertEquals("Chanrio", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals("notification_cannel", notification.getChannelId());
        // No native call is expected while the game is not in front.
        assertTrue(gameLog().isEmpty());
    }

    @Test
    public void pushWithoutMessageIsDropped() {
        push("name", "Ann");
        startApp();
        push("url", "https://example.invalid/");
        assertEquals(0, notifications.size());
        assertTrue(gameLog().isEmpty());
    }

    @Test
    public void pushWhileGameInFrontReachesTheGame() throws Exception {
        startApp();
        push("message", "Hello");
        // party_theme is sent as the string "7" and must reach the game as the int 7, while
        // avatar_coordinates passes through unchanged.
        push("message", "Party!", "name", "Ann", "avatar_coordinates", "3,4", "party_theme", "7");
        assertEquals("onReceiveInGameNotification(Hello)", awaitGame("onReceiveInGameNotification"));
        assertEquals("onReceivePartyStartedNotification(Party!, Ann, 3,4, 7)", awaitGame("onReceivePartyStartedNotification"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void tokenRefreshKeepsTheCurrentToken() {
        Robolectric.buildService(InstanceIDListener.class).create().startCommand(0, 1);
        // The refresh must start RegistrationIntentService rather than store the token itself, and
        // the test then runs that service directly.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));
    }

    private void localNotification(int id, String title) {
        app.sendBroadcast(new Intent(app, LocalNotificationReceiver.class)
                .putExtra("notification_id", id).putExtra("title", title).putExtra("content", "Stamina is full"));
        idle();
    }

    @Test
    public void localNotificationShowsIdTitleAndContent() {
        localNotification(5, "Stamina");
        localNotification(6, "");
        // Id 0 must produce no notification, and an empty title must fall back to the app's title.
        localNotification(0, "Never");
        assertEquals(2, notifications.size());
        Notification titled = notifications.getNotification(5);
        assertEquals("Stamina", titled.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stamina is full", titled.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Chanrio", notifications.getNotification(6).extras.getString(Notification.EXTRA_TITLE));
        assertNull(notifications.getNotification(0));
    }
}
