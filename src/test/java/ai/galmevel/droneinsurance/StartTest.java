package ai.galmevel.droneinsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class StartTest extends AppHost {
    /** S1: phone and tablet start, with the splash video and the host's modules and views; a launch with extras logs a notification click. */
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

        RuntimeEnvironment.setQualifiers("+sw600dp");
        assertEquals(MainActivityLandscape.class, launch().getClass());
    }
}
