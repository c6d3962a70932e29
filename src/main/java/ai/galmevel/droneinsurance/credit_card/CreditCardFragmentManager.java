/*
 * Plugs CreditCardFragment into React Native under the view name "CreditCardFragmentView". The
 * base class builds and embeds the fragment; this subclass supplies the instance and wires the
 * fragment's callbacks. Each callback turns a fragment event into a React Native event, built from
 * a WritableMap and passed with the fragment's activity and the application to
 * safeEmitEventForActivity. Event names and keys come from ReactNativeEventStrings.
 */
package ai.galmevel.droneinsurance.credit_card;

import ai.galmevel.droneinsurance.MainApplication;
import ai.galmevel.droneinsurance.common.BaseFragmentManager;
import ai.galmevel.droneinsurance.common.ModalViewCallback;
import ai.galmevel.droneinsurance.common.ProgressViewCallback;
import ai.galmevel.droneinsurance.common.ReactNativeEventStrings;
import ai.galmevel.droneinsurance.utils.SafeEmitEventForActivityKt;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.brivirex.skywatchutils.DebugLog;

public class CreditCardFragmentManager extends BaseFragmentManager<CreditCardFragment> {

    // region -- Constants ----------------------------------------------------------------------
    private static final String TAG = CreditCardFragmentManager.class.getSimpleName();
    /**
     * Name the JS side uses to render this view; getName returns it.
     */
    public static final String REACT_CLASS = "CreditCardFragmentView";
    // endregion -- Constants -------------------------------------------------------------------

    @Override
    protected CreditCardFragment createInstance() {
        return new CreditCardFragment();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }


    @Override
    public View createViewInstance(final ThemedReactContext context) {
        // Only adds a log line; the base class's synchronized method does the work.
        DebugLog.write(TAG, "entered into createViewInstance of CreditCardFragmentManager");
        return super.createViewInstance(context);
    }

    @Override
    protected void setCallbackToFragment(final ThemedReactContext context) {

        // Non-null when reached from createViewInstance, because initFragment runs before this.
        final CreditCardFragment fragment = getFragment();
        if (fragment == null) {
            DebugLog.write(TAG, "Can't set callbacks, fragment null");
            return;
        }

        // Each callback takes the application from the context, so it needs no current activity
        // when it fires.
        fragment.setCreditCardTokenCallback(new CreditCardTokenCallback() {

            @Override
            public void saveCreditCardToken(String creditCardToken) {
                // Emits CreditCardTokenReceived with the token id under CreditCardTokenKey;
                // fragment.getActivity() is read when the token arrives, not when the callback is
                // set.
                final MainApplication application = (MainApplication) context.getApplicationContext();
                final WritableMap params = Arguments.createMap();
                params.putString(ReactNativeEventStrings.CreditCardTokenKey, creditCardToken);
                SafeEmitEventForActivityKt.safeEmitEventForActivity(fragment.getActivity(),
                        application,
                        ReactNativeEventStrings.CreditCardTokenReceived,
                        params
                );
            }
        });

        // Messages, including token request errors, go out as CreditCardMessageReceived under the
        // "message" key.
        fragment.setModalViewCallback(new ModalViewCallback() {

            @Override
            public void showModalView(String message) {
                final MainApplication application = (MainApplication) context.getApplicationContext();
                final WritableMap params = Arguments.createMap();
                params.putString(ReactNativeEventStrings.CreditCardMessageKey, message);
                SafeEmitEventForActivityKt.safeEmitEventForActivity(fragment.getActivity(),
                        application,
                        ReactNativeEventStrings.CreditCardMessageReceived,
                        params
                );
            }
        });

        // Both progress events carry an empty map, and only the event name tells them apart.
        fragment.setProgressViewCallback(new ProgressViewCallback() {

            @Override
            public void showProgressView() {
                final MainApplication application = (MainApplication) context.getApplicationContext();
                final WritableMap params = Arguments.createMap();
                SafeEmitEventForActivityKt.safeEmitEventForActivity(fragment.getActivity(),
                        application,
                        ReactNativeEventStrings.CreditCardWaitingForToken,
                        params
                );
            }

            @Override
            public void hideProgressView() {
                final MainApplication application = (MainApplication) context.getApplicationContext();
                final WritableMap params = Arguments.createMap();
                SafeEmitEventForActivityKt.safeEmitEventForActivity(fragment.getActivity(),
                        application,
                        ReactNativeEventStrings.CreditCardDoneWaitingForToken,
                        params
                );
            }
        });

        // Validity goes out under CreditCardSetSaveEnabledBooleanKey; it shares the "message"
        // value with the message event, which has a different name.
        fragment.setSaveButtonIsEnabledCallback(new SaveCreditCardIsEnabledCallback() {
            @Override
            public void setCreditCardIsEnabled(Boolean isEnabled) {
                final MainApplication application = (MainApplication) context.getApplicationContext();
                final WritableMap params = Arguments.createMap();
                params.putBoolean(ReactNativeEventStrings.CreditCardSetSaveEnabledBooleanKey, isEnabled);
                SafeEmitEventForActivityKt.safeEmitEventForActivity(fragment.getActivity(),
                        application,
                        ReactNativeEventStrings.CreditCardSetSaveEnabled,
                        params
                );
            }
        });
    }
}
