package ai.galmevel.droneinsurance;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;

import com.brivirex.skywatchutils.DebugLog;
import com.brivirex.skywatchutils.FirebaseLogEvent;
import com.brivirex.skywatchutils.FirebaseSingleton;

import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * This flag is static, so it lasts for the whole process. Only the first SplashActivity launch,
     * or one that opens a new task as when the main screen has closed, starts the main screen.
     * Later launches into the running task, such as tapping a notification, just finish.
     */
    private static AtomicBoolean wasSplashScreenVisibleAlready = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!wasSplashScreenVisibleAlready.getAndSet(true) || isTaskRoot()) {
            // The isTablet resource selects the landscape activity on tablets.
            Intent intent = getResources().getBoolean(R.bool.isTablet) ?
                    new Intent(this, MainActivityLandscape.class) :
                    new Intent(this, MainActivity.class);

            startActivity(intent);
        }

        // finish() only schedules the activity to close, so the rest of onCreate still runs.
        finish();

        // Any launch with extras is logged as a notification click. A missing "title" or "body" is
        // logged as null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String title = extras.getString("title");
            String body = extras.getString("body");

            FirebaseSingleton.getFirebase().logEvent(
                    FirebaseLogEvent.PUSH_NOTIFICATION_CLICKED,
                    new Pair<>("title", title),
                    new Pair<>("body", body));
        }

        DebugLog.write(TAG, "On create");
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.write(TAG, "On start");
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.write(TAG, "On resume");
    }
}
