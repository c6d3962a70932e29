/*
 * React Native module named "CreditCardFragment" that lets JS drive the embedded credit card
 * fragment. Each method gets the fragment from the manager passed in at construction. It returns
 * with a log line when the manager has not yet created the fragment, so calls made before the view
 * exists do nothing. The methods cover updating the saved-card row, starting a token save and
 * hiding the soft keyboard.
 */
package ai.galmevel.droneinsurance.credit_card;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.brivirex.skywatchutils.DebugLog;

public class CreditCardFragmentModule extends ReactContextBaseJavaModule {

    private static final String TAG = CreditCardFragmentModule.class.getSimpleName();
    private final CreditCardFragmentManager mCreditCardFragmentManager;

    public CreditCardFragmentModule(final ReactApplicationContext reactContext,
                                    final CreditCardFragmentManager creditCardFragmentManager) {
        super(reactContext);
        mCreditCardFragmentManager = creditCardFragmentManager;
    }

    @Override
    public String getName() {
        return "CreditCardFragment";
    }

    @ReactMethod
    public void updateCreditCardScreenWithCreditCardInfo(final String lastFourDigits, final String expirationDate) {
        final CreditCardFragment fragment = mCreditCardFragmentManager.getFragment();
        if (fragment == null) {
            DebugLog.write(TAG, "Couldn't update credit card info, fragment null");
            return;
        }

        // Both strings non-empty go through the fragment's subjects; otherwise the row is hidden
        // directly, which leaves the subjects' last values in place, and a recreated view replays
        // them.
        if (!lastFourDigits.isEmpty() && !expirationDate.isEmpty()) {
            fragment.setExistingCreditCard(lastFourDigits, expirationDate);
        } else {
            fragment.hideExistingCreditCardInfo();
        }
    }

    @ReactMethod
    public void save() {
        final CreditCardFragment fragment = mCreditCardFragmentManager.getFragment();
        if (fragment == null) {
            DebugLog.write(TAG, "Couldn't save credit card info, fragment null");
            return;
        }

        // Validation and the token request happen in the fragment; the result comes back to JS as
        // events, not as a return value.
        fragment.saveCurrentCreditCard();
    }

    @ReactMethod
    public void closeKeyboard() {

        final Fragment fragment = mCreditCardFragmentManager.getFragment();
        if (fragment == null) {
            DebugLog.write(TAG, "Couldn't close keyboard because fragment is null");
            return;
        }

        final Activity activity = fragment.getActivity();
        if (activity == null) {
            DebugLog.write(TAG, "Couldn't close keyboard because containing activity is null");
            return;
        }

        final InputMethodManager inputMethodManager;
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            DebugLog.write(TAG, "Couldn't close keyboard because inputMethodManager is null");
            return;
        }

        // Hiding needs a window token, taken from the view that has focus; with no focused view
        // the keyboard is left as it is.
        final View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView == null) {
            DebugLog.write(TAG, "Couldn't close keyboard no current focus");
            return;
        }

        // Flags 0 hide the keyboard whether it was shown explicitly or implicitly.
        inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }
}
