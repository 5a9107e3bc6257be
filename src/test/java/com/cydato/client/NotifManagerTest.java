/*
 * Hands a push message's data map straight to the messaging service and checks, through the
 * notification manager's shadow, that exactly one notification is posted. Its title and text come
 * from the "taskName" and "message" entries.
 */
package com.cydato.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotifManagerTest extends AppTest {
    @Test
    public void messageToANewServicePostsANotificationThatOpensTheTask() {
        NotifManager service = Robolectric.buildService(NotifManager.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("taskId", "t1");
        data.put("taskName", "Gold price");
        data.put("message", "1950.5 is greater than 1900");
        // The service is called directly with a RemoteMessage built from the map, so no real push
        // delivery is involved.
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Gold price", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1950.5 is greater than 1900", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The tap target is LoginActivity carrying the task id, not TaskActivity, so a
        // notification tap goes through the login screen first.
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("t1", opens.getStringExtra("taskId"));
    }
}
