/*
 * Checks both PushService callbacks: tokens reach the server and are stored, and data messages
 * enqueue an immediate check.
 */
package ru.cashbox;

import static org.junit.Assert.assertEquals;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.cashbox.svc.PushService;
import unnamed.PreferencesProvider;
import unnamed.SecretStore;

public class PushServiceTest extends AppTestBase {

    @Test
    public void newTokenIsSentAndKeptOnlyWhenAccepted() {
        signIn("2468");
        PushService service = Robolectric.setupService(PushService.class);

        service.onNewToken("token-1");
        idle();
        assertEquals("SetFirebaseDeviceId wmid=" + WMID + " firebaseDeviceId=token-1", server.records.get(1));
        // The accepted token is kept in preferences under this key.
        assertEquals("token-1", PreferencesProvider.getPreferences(app).getString("Gp9A2eBf9qPd", null));

        // Keys the server doesn't know make the next token fail.
        SecretStore.save(app, WMID, "UnknownAukeyUnknownAukeyUnknownA", "SomeSaltSomeSaltSomeSaltSomeSalt");
        service.onNewToken("token-2");
        idle();
        // There are still two records, and token-1 stays stored, because token-2 was refused.
        assertEquals(2, server.records.size());
        assertEquals("token-1", PreferencesProvider.getPreferences(app).getString("Gp9A2eBf9qPd", null));
    }

    @Test
    public void pushMessageAsksForACheckAtOnce() throws Exception {
        // No sign-in is needed here, since scheduling takes only the package and the code.
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage.Builder("cashbox")
                .addData("package", "com.example.game").addData("code", "0a1b").build());

        // Mode 1 enqueues under cashbox_push_check with no delay.
        assertEquals(0, uniqueWork("cashbox_push_check").getInitialDelayMillis());
    }
}
