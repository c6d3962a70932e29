/*
 * Follows app deep links the way a browser would and checks that each link sets a NativeBase
 * constant and emits exactly one matching JS event. follow resolves the VIEW intent to the app's
 * activity, starts it and drains the main looper, so constants and events are in place before the
 * asserts. The links table pairs each URL with its constant, that constant's expected value and
 * its event. The redeem, referral, airmap and changeEmail links also carry query strings or path
 * segments into event payload fields.
 */
package ai.galmevel.droneinsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

public class DeepLinkTest extends AppHost {
    /**
     * The package manager resolves the intent to the component that accepts a BROWSABLE VIEW
     * intent, as a browser launch would. Idling the main looper then runs the posted work before
     * the caller asserts.
     */
    private void follow(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        start(view.setComponent(app.getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each descriptor's constant and event; a changeEmail link that lacks a field is dropped; a recreated main screen handles a link once. */
    @Test
    public void turnsDeepLinksIntoConstantsAndEvents() throws Exception {
        launch();
        // Keeps the first main screen's controller from before any link is followed, so that
        // screen can be recreated at the end.
        ActivityController<? extends Activity> main = controller;
        // The map is read once, before any link. The loop expects each link's value in this same
        // map, so the map must reflect later changes.
        Map<String, Object> constants = ((NativeBaseModule) module("NativeBase")).getConstants();
        String[][] links = {
                // link, constant, its value, event
                {"galmevel://externalPolygon?[[-75,40],[-74.9,40],[-74.9,40.1]]", "INITIAL_POLYGON", "[[-75,40],[-74.9,40],[-74.9,40.1]]", "deepLinkPolygonReceived"},
                {"galmevel://register", "REGISTRATION_NAVIGATION_REQUEST", "true", "deepLinkRegisterRequest"},
                {"galmevel://creditcard", "CREDIT_CARD_NAVIGATION_REQUEST", "true", "deepLinkCreditCardRequest"},
                {"galmevel://redeem?abc", "REDEEM_NAVIGATION_REQUEST", "abc", "deepLinkRedeemRequest"},
                {"galmevel://referral?code=7", "REFERRAL_NAVIGATION_REQUEST", "code=7", "deepLinkReferralRequest"},
                {"galmevel://referralYouGotCredit?from=ann", "YOU_GOT_CREDIT_REQUEST", "true", "deepLinkReferralYouGotCreditRequestString"},
                {"galmevel://referralReferAFriend", "REFER_A_FRIEND_REQUEST", "true", "deepLinkReferAFriendRequestString"},
        };
        for (String[] link : links) {
            follow(link[0]);
            // The link is the assertion message, which names the failing row. String.valueOf makes
            // Boolean and String values compare alike, e.g. "true" for register.
            assertEquals(link[0], link[2], String.valueOf(constants.get(link[1])));
            // No event name appears twice in the table, so a count of exactly one shows the link
            // fired once.
            assertEquals(link[0], 1, events(link[3]).size());
        }
        assertEquals(Map.of("redeemCode", "abc"), events("deepLinkRedeemRequest").get(0));
        assertEquals(Map.of("referralCode", "code=7"), events("deepLinkReferralRequest").get(0));

        // The path segment after airmap_laanc becomes airmapResponseID, and the query string
        // becomes airmapQueryString.
        follow("galmevel://airmap_laanc/resp-1?state=ok");
        assertEquals(Map.of("airmapQueryString", "state=ok", "airmapResponseID", "resp-1"),
                events("deepLinkAirmapLaancResponseReceived").get(0));

        follow("galmevel://changeEmail?userId=u1&token=t1&oldEmail=a@x.org&newEmail=b@x.org");
        // This link lacks newEmail, and the size check below confirms it emits no event.
        follow("galmevel://changeEmail?userId=u1&token=t1&oldEmail=a@x.org");
        assertEquals(Map.of("userId", "u1", "token", "t1", "oldEmail", "a@x.org", "newEmail", "b@x.org"),
                events("deepLinkChangeEmailRequest").get(0));
        assertEquals(1, events("deepLinkChangeEmailRequest").size());
        // Analytics output is read from Robolectric's captured log under the FirebaseAnalytics
        // tag. The register link must appear there with its url.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains("deep_link_url_received") && log.msg.contains("url=galmevel://register")));

        // a recreated main screen, e.g. on rotation, handles a link once
        main.recreate();
        // One event from the table plus exactly one after recreate makes two, so the recreated
        // screen did not replay the link.
        follow("galmevel://register");
        assertEquals(2, events("deepLinkRegisterRequest").size());
    }
}
