/*
 * Receives Firebase callbacks and turns each into other work: a new token into a FirebaseIdTask, a
 * data message into a scheduled check.
 */
package ru.cashbox.svc;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import unnamed.ApiRequest;
import unnamed.CheckScheduler;
import unnamed.FirebaseIdTask;
import unnamed.SecretStore;

/**
 * Firebase pushes: a new token is sent to the server; a message naming a package and its code
 * asks for a keeping check at once.
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        // The task sends the token and stores it; this callback itself keeps nothing.
        new FirebaseIdTask(this, new SecretStore(this), token).execute(new ApiRequest[0]);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        String packageName = data.get("package");
        String code = data.get("code");
        // A message missing either field is dropped; mode 1 enqueues cashbox_push_check with no
        // delay, as PushServiceTest shows.
        if (packageName != null && code != null) {
            CheckScheduler.schedule(this, packageName, code, 1);
        }
    }
}
