/*
 * Holds one process-wide map of constants for the NativeBase module, built on the first
 * getInstance call. Fixed flags and a client id sit beside the API URL, currency symbol and
 * insurance company name that remote config holds at that moment. NativeBaseModule returns this
 * same map from getConstants and removes keys from it in clearConstant.
 */
package ai.galmevel.droneinsurance;

import ai.galmevel.droneinsurance.utils.RemoteConfigValues;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public enum NativeBaseModuleConstantsSingleton {
    INSTANCE;

    private static final String TAG = NativeBaseModuleConstantsSingleton.class.getSimpleName();

    public static final String AppsFlyersEnabledKey = "APPSFLYER_ENABLED";
    public static final String FirebaseEnabledKey = "FIREBASE_ENABLED";
    public static final String GoogleWebClientId = "GOOGLE_WEB_CLIENT_ID";
    public static final String InitialPolygonKey = "INITIAL_POLYGON";
    public static final String defaultApiServerUrlKey = "DEFAULT_API_SERVER_URL";
    public static final String defaultCurrencySymbolKey = "DEFAULT_CURRENCY_SYMBOL";
    public static final String defaultInsuranceCompanyNameKey = "DEFAULT_INSURANCE_COMPANY_NAME";
    public static final String RegisterNavigationRequest = "REGISTRATION_NAVIGATION_REQUEST";
    public static final String ReferralNavigationRequest = "REFERRAL_NAVIGATION_REQUEST";
    public static final String RedeemNavigationKey = "REDEEM_NAVIGATION_REQUEST";
    public static final String CreditCardNavigationRequest = "CREDIT_CARD_NAVIGATION_REQUEST";
    public static final String YouGotCreditRequest = "YOU_GOT_CREDIT_REQUEST";
    public static final String ReferAFriendRequest = "REFER_A_FRIEND_REQUEST";

    /**
     * Public and mutable; every holder of INSTANCE sees and changes the same map. It stays null
     * until getInstance runs.
     */
    public Map<String, Object> constants;

    /**
     * Synchronized so that two first calls cannot both build the map. Only the context given on
     * the first call is used; later contexts are ignored.
     */
    public static synchronized NativeBaseModuleConstantsSingleton getInstance(Context context) {
        if (INSTANCE.constants == null) {
            INSTANCE.initConstants(context);
        }

        return INSTANCE;
    }

    private void initConstants(Context context) {
        constants = new HashMap<>();

        constants.put(AppsFlyersEnabledKey, true);
        constants.put(FirebaseEnabledKey, true);
        constants.put(GoogleWebClientId, "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com");

        // These defaults are copied once, so later remote config fetches do not change them here;
        // updated values reach JavaScript through the module's dynamic values event instead.
        constants.put(
                defaultApiServerUrlKey,
                RemoteConfigValues.Companion.getInstance(context).getApiServerUrl()
        );

        constants.put(
                defaultCurrencySymbolKey,
                RemoteConfigValues.Companion.getInstance(context).getCurrencySymbol()
        );

        constants.put(
                defaultInsuranceCompanyNameKey,
                RemoteConfigValues.Companion.getInstance(context).getInsuranceCompanyName()
        );
    }
}
