/*
 * Starts the push-messaging services directly with Robolectric and checks what they leave behind.
 * The registration service stores a device token in the shared preferences, and a later login must
 * send that token to the server. The listener service turns a message intent into a system
 * notification whose content intent opens the login screen.
 */
package com.obvaria.sbt_integration.core;

import static com.obvaria.sbt_integration.StubServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import com.obvaria.crypto.gcm.MyGcmListenerService;
import com.obvaria.crypto.gcm.RegistrationIntentService;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.LoginActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: the device token that registration stores goes with the login; a message shows a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void registrationTokenIsSentAtLogin() {
        // The service is created and sent one start command with flags 0 and start id 1.
        // Registration may finish on another thread, so the test then waits for the stored token.
        Robolectric.buildService(RegistrationIntentService.class, new Intent()).create().startCommand(0, 1);
        idleUntil(() -> Core.prefs().getString("token_device", null) != null);
        String token = Core.prefs().getString("token_device", null);

        AppDriver.logIn("parent");

        // The token must be stored on the server under the user id that the parent's login has, 1.
        assertEquals(1, Core.record("devices", "token_app", token).get("idUserapp").getAsInt());
    }

    @Test
    public void pushedMessageShowsANotificationThatOpensTheApp() throws Exception {
        Intent message = new Intent().putExtra("from", "sender").putExtra("title", "Bus delayed").putExtra("message", "10 minutes late");
        // The message's title and message extras are expected to become the notification's title
        // and text.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bus delayed", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("10 minutes late", notification.extras.getString(Notification.EXTRA_TEXT));
        // The pending intent must carry FLAG_IMMUTABLE.
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);

        notification.contentIntent.send();
        // Sending the pending intent starts the activity from the application, so its shadow's
        // queue is read, not an activity's.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
    }
}
