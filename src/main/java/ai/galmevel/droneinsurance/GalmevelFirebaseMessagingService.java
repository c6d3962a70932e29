/*
 * Logs each incoming push message that carries a data payload as an analytics event through the
 * shared Firebase wrapper, recording its title and body.
 */
package ai.galmevel.droneinsurance;

import android.util.Pair;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brivirex.skywatchutils.FirebaseLogEvent;
import com.brivirex.skywatchutils.FirebaseSingleton;

public class GalmevelFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "GalmevelFirebaseMessagingService";

    @Override
    public void onDeletedMessages() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with an empty data map are skipped; when title or body is absent, Map.get gives
        // null and the event is still logged with that null.
        if (remoteMessage.getData().size() > 0) {
            String title = remoteMessage.getData().get("title");
            String body = remoteMessage.getData().get("body");

            FirebaseSingleton.getFirebase().logEvent(
                    FirebaseLogEvent.PUSH_NOTIFICATION_RECEIVED_WHILE_OPEN,
                    new Pair<>("title", title),
                    new Pair<>("body", body));
        }
    }

}
