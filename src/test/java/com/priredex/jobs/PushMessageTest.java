/*
 * Feeds data messages straight into FCMService while a user is connected, and checks each kind: a
 * plain message, force_disconnect and account_expired. Notification id 1 carries the message text
 * each time. Id 6 is only required to exist.
 */
package com.priredex.jobs;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.common.collect.ImmutableMap;
import com.google.firebase.messaging.RemoteMessage;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.service.FCMService;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class PushMessageTest extends AppTest {
    /**
     * Each push builds and creates a new FCMService through Robolectric and calls
     * onMessageReceived on it directly with a RemoteMessage made from the map.
     */
    private static void push(Map<String, String> data) {
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void messagesNotifyReconnectAndStopTheVpn() {
        MainActivity main = register("sam", "pw");
        connect(main, "United Kingdom");
        push(ImmutableMap.of("title", "News", "message", "Maintenance tonight"));
        assertEquals("Maintenance tonight", notificationText(1));
        assertNotNull(notificationText(6));
        // unlike the status, the message can be dismissed
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The masked value is 0 only when FLAG_ONGOING_EVENT is clear on notification 1.
        assertEquals(0, shadowOf(manager).getNotification(1).flags & Notification.FLAG_ONGOING_EVENT);

        push(ImmutableMap.of("action", "force_disconnect", "message", "Reconnecting you"));
        assertEquals("Reconnecting you", notificationText(1));
        // There are two waits in turn: the state must first leave Connected and then come back. A
        // connection that never dropped would not pass the first wait.
        Host.waitFor("reconnecting", () -> !stateText(main).equals("Connected"));
        Host.waitFor("connected again", () -> stateText(main).equals("Connected"));

        push(ImmutableMap.of("action", "account_expired", "message", "Your plan has expired"));
        // account_expired must end in Disconnected, with its text left on notification 1.
        Host.waitFor("stopped", () -> stateText(main).equals("Disconnected"));
        assertEquals("Your plan has expired", notificationText(1));
    }
}
