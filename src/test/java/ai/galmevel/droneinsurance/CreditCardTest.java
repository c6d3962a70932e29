/*
 * Drives the credit card screen through its React module and fragment manager, and checks what
 * reaches JS at each stage: as the card form fills, when save runs without a payment token, when
 * it runs with one, and when stored card info is shown or hidden. Each test launches the host,
 * opens the native view by its registered name and then polls recorded events or view visibility,
 * because the screen updates asynchronously. TestPaymentServer is static state, so the @After step
 * closes it after every test.
 */
package ai.galmevel.droneinsurance;

import static org.junit.Assert.assertEquals;

import ai.galmevel.droneinsurance.credit_card.CreditCardFragment;
import ai.galmevel.droneinsurance.credit_card.CreditCardFragmentManager;
import ai.galmevel.droneinsurance.credit_card.CreditCardFragmentModule;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.stripe.android.TestPaymentServer;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.Map;

public class CreditCardTest extends AppHost {
    @After
    public void closePaymentServer() {
        // JUnit runs this after every test, including failing ones, so the next test never starts
        // with this test's handed-out token.
        TestPaymentServer.close();
    }

    /** Save disabled for an empty card; a refused tokenisation gives messageReceived, a token creditCardTokenReceived; the existing card shown. */
    @Test
    public void savesCardThroughCreditCardFragmentModule() throws Exception {
        launch();
        View screen = open("CreditCardFragmentView");
        CreditCardFragmentModule creditCard = module("CreditCardFragment");
        ViewGroup form = screen.findViewById(R.id.card_multiline_widget);
        // The multiline widget's children are taken by position: 0 is the number, 1 the expiry and
        // 2 the CVC, as the setText calls below fill them.
        EditText number = (EditText) form.getChildAt(0);
        number.setText("4242");
        // A four-digit number is incomplete, so the first setSaveEnabled event carries false. The
        // wait makes sure that event is recorded before save is tried.
        waitUntil(() -> events("setSaveEnabled").size() == 1);
        // waitingForToken is expected exactly once later on, so this save on an incomplete card
        // must not emit it.
        creditCard.save();
        number.setText("4242424242424242");
        ((EditText) form.getChildAt(1)).setText("12/40");
        ((EditText) form.getChildAt(2)).setText("123");
        waitUntil(() -> events("setSaveEnabled").size() == 2);
        // Exactly two toggles are expected: false for the partial number, then true once number,
        // expiry and CVC are all filled. The edits in between must not add repeats.
        assertEquals(List.of(Map.of("message", false), Map.of("message", true)), events("setSaveEnabled"));

        // No token has been handed out yet, so this save must be refused, and its message is the
        // one JS receives.
        creditCard.save();
        waitUntil(() -> !events("messageReceived").isEmpty());
        assertEquals(Map.of("message", "No payment server: the card can't be saved"), events("messageReceived").get(0));
        assertEquals(1, events("waitingForToken").size());
        // After a token is handed out, the same save call yields creditCardTokenReceived carrying
        // that token.
        TestPaymentServer.handOut("tok_4242");
        creditCard.save();
        waitUntil(() -> !events("creditCardTokenReceived").isEmpty());
        assertEquals(Map.of("creditCardToken", "tok_4242"), events("creditCardTokenReceived").get(0));

        // Existing card info reveals the card row with the last four digits and expiry, and clears
        // the number field, as the asserts below show.
        creditCard.updateCreditCardScreenWithCreditCardInfo("4242", "12/40");
        waitUntil(() -> screen.findViewById(R.id.card_row).getVisibility() == View.VISIBLE);
        assertEquals("4242", ((TextView) screen.findViewById(R.id.last4)).getText().toString());
        assertEquals("12/40", ((TextView) screen.findViewById(R.id.exp_date)).getText().toString());
        assertEquals("", number.getText().toString());
        creditCard.closeKeyboard();
    }

    /** Without a current activity: an empty view, and the fields' changes still reach JS; empty card info hides the row, and later info shows. */
    @Test
    public void worksWithoutCurrentActivityAndWithEmptyCardInfo() throws Exception {
        launch();
        // The test waits for remote config so host start-up has finished before the current
        // activity is removed.
        waitUntil(() -> !events("remoteConfigValuesInitialized").isEmpty());
        CreditCardFragmentManager manager = (CreditCardFragmentManager) react.viewManagers.get("CreditCardFragmentView");
        // With no current activity, createViewInstance still returns a ViewGroup, but one with no
        // children.
        react.setCurrentActivity(null);
        assertEquals(0, ((ViewGroup) manager.createViewInstance(new ThemedReactContext(react, activity))).getChildCount());
        react.setCurrentActivity(activity);
        View screen = open("CreditCardFragmentView");
        // The fragment is read after open, so it is the one behind the opened screen.
        CreditCardFragment fragment = manager.getFragment();
        View row = screen.findViewById(R.id.card_row);
        fragment.setExistingCreditCard("4242", "12/40");
        waitUntil(() -> row.getVisibility() == View.VISIBLE);
        // Empty number and expiry hide the row as INVISIBLE rather than GONE, so it keeps its
        // layout space. The next call shows that a hidden row can be shown again with new info.
        fragment.setExistingCreditCard("", "");
        waitUntil(() -> row.getVisibility() == View.INVISIBLE);
        fragment.setExistingCreditCard("1881", "01/30");
        waitUntil(() -> row.getVisibility() == View.VISIBLE);
        assertEquals("1881", ((TextView) screen.findViewById(R.id.last4)).getText().toString());

        // The activity is cleared again after the screen exists, so field changes must reach JS
        // without one. contains is used because earlier setSaveEnabled events may come before the
        // true one.
        react.setCurrentActivity(null);
        ViewGroup form = screen.findViewById(R.id.card_multiline_widget);
        ((EditText) form.getChildAt(0)).setText("4242424242424242");
        ((EditText) form.getChildAt(1)).setText("12/40");
        ((EditText) form.getChildAt(2)).setText("123");
        waitUntil(() -> events("setSaveEnabled").contains(Map.of("message", true)));
    }
}
