package ai.galmevel.droneinsurance;

import ai.galmevel.droneinsurance.utils.DeepLinkOptional;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.brivirex.skywatchutils.FirebaseLogEvent;
import com.brivirex.skywatchutils.FirebaseSingleton;

import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives VIEW intents under BuildConfig.DEEP_LINK_PREFIX, such as
 * "galmevel://airmap_laanc/responseId?query": the first path component is the descriptor, the
 * others are the additional components, and the text after '?' is the query string. Each link is
 * published on deepLinkObservable, which holds the latest one for a MainActivity that is not yet
 * created; the main screen is brought up first when the app isn't started.
 */
public class DeepLinkHandlerActivity extends Activity {
    public static final BehaviorSubject<DeepLinkOptional> deepLinkObservable =
            BehaviorSubject.createDefault(new DeepLinkOptional());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MainActivity.isStarted()) {
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        }
        FirebaseSingleton.getFirebase().logEvent(FirebaseLogEvent.DEEP_LINK_URL_RECEIVED, new Pair<>("url", getIntent().getDataString()));
        deepLinkObservable.onNext(parse(getIntent()));
        finish();
    }

    private static DeepLinkOptional parse(Intent intent) {
        String link = intent.getDataString();
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || link == null
                || !link.startsWith(BuildConfig.DEEP_LINK_PREFIX)) {
            return new DeepLinkOptional();
        }
        String[] pathAndQuery = link.substring(BuildConfig.DEEP_LINK_PREFIX.length()).split("\\?", 2);
        List<String> components = new ArrayList<>();
        for (String component : pathAndQuery[0].split("/")) {
            if (!component.isEmpty()) components.add(component);
        }
        if (components.isEmpty()) {
            return new DeepLinkOptional();
        }
        return new DeepLinkOptional(components.get(0), pathAndQuery.length > 1 ? pathAndQuery[1] : null,
                components.subList(1, components.size()));
    }
}
