package ai.galmevel.droneinsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.VideoView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class StartTest extends AppHost {
    /** Phone and tablet start, with the splash video and the host's modules and views; a launch with extras logs a notification click; the launcher opens the main screen again once it has closed. */
    @Test
    public void startsOnPhoneAndTablet() throws Exception {
        assertEquals(MainActivity.class, launch("title", "Cover", "body", "Fly today").getClass());
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing() && splash.findViewById(R.id.videoView) instanceof VideoView);
        assertEquals(Arrays.asList("MapFragment", "HistoryMapFragment", "GroundControl", "CreditCardFragment", "NativeBase"),
                Arrays.asList(react.nativeModules.keySet().toArray()));
        assertEquals(Arrays.asList("MapFragmentView", "CreditCardFragmentView", "HistoryMapFragmentView"),
                Arrays.asList(react.viewManagers.keySet().toArray()));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("custom_pn_open") && log.msg.contains("Fly today")));

        // the main screen closed while the process lives on: the launcher opens it again
        controller.pause().stop().destroy();
        Activity launcher = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        RuntimeEnvironment.setQualifiers("+sw600dp");
        assertEquals(MainActivityLandscape.class, launch().getClass());
    }

    /** A push message received while the app is open is logged; one without data is not. */
    @Test
    public void logsMessageReceivedWhileOpen() {
        Bundle data = new Bundle();
        data.putString("title", "Storm");
        GalmevelFirebaseMessagingService service = Robolectric.setupService(GalmevelFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        service.onMessageReceived(new RemoteMessage(data));
        List<String> logged = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).contains("custom_pn_received_foreground") && logged.get(0).contains("title=Storm"));
    }
}
