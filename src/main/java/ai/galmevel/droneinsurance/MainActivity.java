/*
 * Hosts the React Native UI and turns deep links from the shared
 * DeepLinkHandlerActivity.deepLinkObservable stream into JavaScript events. setupDeepLinkObservers
 * builds two filtered views of that stream. Each observe method then subscribes to one view,
 * narrowing it by descriptor and moving delivery to the main thread. Its handler either writes a
 * value into the NativeBaseModuleConstantsSingleton constants map and emits an event, or emits an
 * event carrying a payload. onCreate must build the filtered views before any observe call. All
 * subscriptions share mCompositeDisposable, which onDestroy disposes. The activity also reports
 * full DJI permission grants through djiPermissionsAccepted and forwards activity results to the
 * Facebook callback manager.
 */
package ai.galmevel.droneinsurance;

import ai.galmevel.droneinsurance.utils.DeepLinkOptional;
import ai.galmevel.droneinsurance.utils.EmptySubject;
import ai.galmevel.droneinsurance.utils.SafeEmitEventForActivityKt;
import ai.galmevel.droneinsurance.views.SplashScreenVideo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.react.ReactFragmentActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.brivirex.skywatchutils.DebugLog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;

/**
 * Registers itself as a ReactInstanceEventListener only so that it can log when the React context
 * is ready.
 */
public class MainActivity extends ReactFragmentActivity implements ReactInstanceManager.ReactInstanceEventListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Keeps only links whose exists flag is true and whose descriptor and additionalComponents are
     * non-null. It is assigned in setupDeepLinkObservers, so it is null until onCreate has called
     * that.
     */
    private Observable<DeepLinkOptional> deepLinkObservable;
    /**
     * Same as deepLinkObservable, but also requires a non-null queryString, so handlers subscribed
     * here can pass queryString on without a null check.
     */
    private Observable<DeepLinkOptional> deepLinkWithParamsObservable;
    /**
     * Static, so the flag is shared by every instance in the process. onCreate sets it to true,
     * and nothing here sets it back to false.
     */
    private static boolean isAppStarted = false;
    /**
     * Emits once for each request-code-1 permission result in which every permission was granted.
     * Being a PublishSubject, it delivers only to observers subscribed at that moment and replays
     * nothing.
     */
    public final PublishSubject<EmptySubject> djiPermissionsAccepted = PublishSubject.create();
    /**
     * Holds this activity's subscriptions to the static deep-link stream, disposed in onDestroy.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    public void invokeDefaultOnBackPressed() {
        // Sends the whole task to the background instead of finishing the activity, so the
        // activity and its React state survive the back press.
        this.moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash video is shown right after super.onCreate and before any React or deep-link
        // setup.
        SplashScreenVideo.show(this);
        isAppStarted = true;

        DebugLog.write(TAG,"On create");
        // Registering here is what makes onReactContextInitialized run. onDestroy removes the
        // listener again.
        getReactInstanceManager().addReactInstanceEventListener(this);
        // Must come before the observe calls below, because they call filter on the two fields
        // this assigns and would throw a NullPointerException on null.
        setupDeepLinkObservers();
        observeDeepLinkPolygons();
        observeDeepLinkRegisterNavigation();
        observeDeepLinkCreditCardNavigation();
        observeDeepLinkRedeemRequests();
        observeDeepLinkChangeEmailRequests();
        observeDeepLinkReferralRequests();
    }

    private void setupDeepLinkObservers() {
        // These null checks let every downstream predicate call descriptor.equals and
        // additionalComponents.size without guarding against null.
        deepLinkObservable = DeepLinkHandlerActivity.deepLinkObservable.filter(new Predicate<DeepLinkOptional>() {
            @Override
            public boolean test(DeepLinkOptional deepLinkOptional) {
                return deepLinkOptional.exists && deepLinkOptional.descriptor != null && deepLinkOptional.additionalComponents != null;
            }
        });

        // For example, a link with descriptor "register" and no query string passes the first
        // filter but not this one, so only handlers that do not need queryString can see it.
        deepLinkWithParamsObservable = DeepLinkHandlerActivity.deepLinkObservable.filter(new Predicate<DeepLinkOptional>() {
            @Override
            public boolean test(DeepLinkOptional deepLinkOptional) {
                return deepLinkOptional.exists && deepLinkOptional.queryString != null && deepLinkOptional.descriptor != null && deepLinkOptional.additionalComponents != null;
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is acted on; results for any other code are ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults == null || grantResults.length == 0) return;
                // A single denied permission stops the emission. For example, grants of [GRANTED,
                // DENIED] return here, and nothing is sent.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) return;
                }
                this.djiPermissionsAccepted.onNext(EmptySubject.INSTANCE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the static CallbackManager that MainApplication also gives to
        // FBSDKPackage, so Facebook SDK flows started from JavaScript receive their results.
        MainApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "GalmeVel";
    }

    /**
     * Tells callers whether a MainActivity has been created in this process, based on the static
     * flag set in onCreate.
     */
    public static boolean isStarted() {
        return isAppStarted;
    }

    /**
     * Stores the polygon string under INITIAL_POLYGON, then emits an event with an empty map, so
     * the polygon reaches JavaScript only through the constants map.
     */
    private void handleDeepLinkedPolygon(String polygon) {
        NativeBaseModuleConstantsSingleton.getInstance(getApplicationContext()).constants.put("INITIAL_POLYGON",polygon);
        SafeEmitEventForActivityKt.safeEmitEventForActivity(MainActivity.this, (MainApplication) getApplication(), "deepLinkPolygonReceived", Arguments.createMap());
    }

    /**
     * Marks registration navigation as requested with a boolean constant and notifies JavaScript
     * with an empty event.
     */
    private void handleDeepLinkedRegisterRequest() {
        NativeBaseModuleConstantsSingleton.getInstance(getApplicationContext()).constants.put("REGISTRATION_NAVIGATION_REQUEST",true);
        SafeEmitEventForActivityKt.safeEmitEventForActivity(MainActivity.this, (MainApplication) getApplication(), "deepLinkRegisterRequest", Arguments.createMap());
    }

    /**
     * Same pattern as the register request, with the CREDIT_CARD_NAVIGATION_REQUEST key and its
     * own event name.
     */
    private void handleDeepLinkedCreditCardRequest() {
        NativeBaseModuleConstantsSingleton.getInstance(getApplicationContext()).constants.put("CREDIT_CARD_NAVIGATION_REQUEST",true);
        SafeEmitEventForActivityKt.safeEmitEventForActivity(MainActivity.this, (MainApplication) getApplication(), "deepLinkCreditCardRequest", Arguments.createMap());
    }

    /**
     * Unlike the other handlers, this stores no constant; the query string and response id travel
     * only in the event payload.
     */
    private void handleDeepLinkedAirmapLaancResponse(String queryString, String responseId) {
        MainApplication application = (MainApplication) getApplication();
        WritableMap params = Arguments.createMap();
        params.putString("airmapQueryString",queryString);
        params.putString("airmapResponseID",responseId);
        SafeEmitEventForActivityKt.safeEmitEventForActivity(MainActivity.this, application, "deepLinkAirmapLaancResponseReceived", params);
    }

    /**
     * The raw query string is used as the redeem identifier without parsing. It is written both to
     * the constants map and to the redeemCode field of the event.
     */
    private void handleDeepLinkedRedeemRequest(String redeemIdentifier) {
        NativeBaseModuleConstantsSingleton.getInstance(getApplicationContext()).constants.put("REDEEM_NAVIGATION_REQUEST",redeemIdentifier);
        MainApplication application = (MainApplication) getApplication();
        WritableMap params = Arguments.createMap();
        params.putString("redeemCode",redeemIdentifier);
        SafeEmitEventForActivityKt.safeEmitEventForActivity(MainActivity.this, application, "deepLinkRedeemRequest", params);
    }

    /**
     * Mirrors the redeem handler: the raw query string is stored under REFERRAL_NAVIGATION_REQUEST
     * and sent as referralCode.
     */
    private void handleDeepLinkedReferralRequest(String referralIdentifier) {
        NativeBaseModuleConstantsSingleton.getInstance(getApplicationContext()).constants.put("REFERRAL_NAVIGATION_REQUEST",referralIdentifier);
        MainApplication application = (MainApplication) getApplication();
        WritableMap params = Arguments.createMap();
        params.putString("referralCode",referralIdentifier);
        SafeEmitEventForActivityKt.safeEmitEventForActivity(MainActivity.this, application, "deepLinkReferralRequest", params);
    }

    /**
     * The subscription requires a query string, but this handler ignores it and only sets a
     * boolean flag and emits an empty event.
     */
    private void handleDeepLinkedReferralYouGotCreditRequest() {
        NativeBaseModuleConstantsSingleton.getInstance(getApplicationContext()).constants.put("YOU_GOT_CREDIT_REQUEST",true);
        MainApplication application = (MainApplication) getApplication();
        WritableMap params = Arguments.createMap();
        SafeEmitEventForActivityKt.safeEmitEventForActivity(MainActivity.this, application, "deepLinkReferralYouGotCreditRequestString", params);
    }

    /**
     * Reached from deepLinkObservable, so a link without a query string still triggers it.
     */
    private void handleDeepLinkedReferralReferAFriendRequest() {
        NativeBaseModuleConstantsSingleton.getInstance(getApplicationContext()).constants.put("REFER_A_FRIEND_REQUEST", true);
        MainApplication application = (MainApplication) getApplication();
        WritableMap params = Arguments.createMap();
        SafeEmitEventForActivityKt.safeEmitEventForActivity(MainActivity.this, application, "deepLinkReferAFriendRequestString", params);
    }

    /**
     * Parses the query string into key/value pairs and emits only when the application and all
     * four values are present; otherwise it drops the link silently. For example,
     * "userId=7&token=t&oldEmail=a&newEmail=b" emits all four values, while the same string
     * without newEmail emits nothing.
     */
    private void handleDeepLinkedChangeEmailRequest(String queryString) {
        HashMap<String, String> queryStringMap = new HashMap<String, String>(ParsePlainTextUrlParams(queryString));
        String emailReferenceId = queryStringMap.get("userId");
        String changeEmailToken = queryStringMap.get("token");
        String oldEmail = queryStringMap.get("oldEmail");
        String newEmail = queryStringMap.get("newEmail");
        MainApplication application = (MainApplication) getApplication();
        if (application != null && emailReferenceId != null && changeEmailToken != null && oldEmail != null && newEmail != null) {
            WritableMap params = Arguments.createMap();
            params.putString("userId",emailReferenceId);
            params.putString("token",changeEmailToken);
            params.putString("oldEmail",oldEmail);
            params.putString("newEmail",newEmail);
            SafeEmitEventForActivityKt.safeEmitEventForActivity(MainActivity.this, application, "deepLinkChangeEmailRequest", params);
        }
    }

    /**
     * Splits on "&", then splits each piece on "=" and keeps the first two parts, with no URL
     * decoding; a later duplicate key overwrites an earlier one. For example, "a=1&b&c=2=3" yields
     * {a=1, c=2}. An empty input yields an empty map, and a null input would throw, but callers
     * pass queryString values that the filter guarantees are non-null.
     */
    private HashMap<String,String> ParsePlainTextUrlParams(String parameters) {
        HashMap<String,String> resultDict = new HashMap<>();
        String[] parameterStrings = parameters.split("&");
        for (String parameterString: parameterStrings) {
            // String.split drops trailing empty strings, so "key=" yields a one-element array and
            // is skipped like a bare "key".
            String[] pairs = parameterString.split("=");
            // Skip parameters without a value
            if (pairs.length < 2) continue;
            resultDict.put(pairs[0],pairs[1]);
        }
        return resultDict;
    }

    /**
     * Each observe method follows the same pattern: narrow by descriptor, switch to the main
     * thread for the handler, and add the Disposable to the composite so onDestroy cancels it.
     */
    private void observeDeepLinkChangeEmailRequests() {
        deepLinkWithParamsObservable.filter(new Predicate<DeepLinkOptional>() {
            @Override
            public boolean test(DeepLinkOptional deepLinkOptional) {
                // descriptor is guaranteed non-null here by the filter in setupDeepLinkObservers.
                return deepLinkOptional.descriptor.equals("changeEmail");
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DeepLinkOptional>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(DeepLinkOptional deepLinkOptional) {
                        handleDeepLinkedChangeEmailRequest(deepLinkOptional.queryString);
                    }

                    // An error ends this subscription, and because the body is empty nothing is
                    // logged, so later change-email links are no longer handled.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Makes three subscriptions. The plain referral and referralYouGotCredit subscriptions need a
     * query string; referralReferAFriend uses the stream that does not.
     */
    private void observeDeepLinkReferralRequests() {
        deepLinkWithParamsObservable.filter(new Predicate<DeepLinkOptional>() {
                    @Override
                    public boolean test(DeepLinkOptional deepLinkOptional) {
                        return deepLinkOptional.descriptor.equals("referral");
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DeepLinkOptional>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(DeepLinkOptional deepLinkOptional) {
                        handleDeepLinkedReferralRequest(deepLinkOptional.queryString);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

        deepLinkWithParamsObservable.filter(new Predicate<DeepLinkOptional>() {
                    @Override
                    public boolean test(DeepLinkOptional deepLinkOptional) {
                        return deepLinkOptional.descriptor.equals("referralYouGotCredit");
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DeepLinkOptional>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(DeepLinkOptional deepLinkOptional) {
                        handleDeepLinkedReferralYouGotCreditRequest();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // Uses deepLinkObservable, so a referralReferAFriend link is handled whether or not it
        // carries a query string.
        deepLinkObservable.filter(new Predicate<DeepLinkOptional>() {
                    @Override
                    public boolean test(DeepLinkOptional deepLinkOptional) {
                        return deepLinkOptional.descriptor.equals("referralReferAFriend");
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DeepLinkOptional>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(DeepLinkOptional deepLinkOptional) {
                        handleDeepLinkedReferralReferAFriendRequest();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void observeDeepLinkRedeemRequests() {
        // Only links that carry a query string are redeemed, because that string becomes the
        // redeem identifier.
        deepLinkWithParamsObservable.filter(new Predicate<DeepLinkOptional>() {
            @Override
            public boolean test(DeepLinkOptional deepLinkOptional) {
                return deepLinkOptional.descriptor.equals("redeem");
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DeepLinkOptional>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(DeepLinkOptional deepLinkOptional) {
                        handleDeepLinkedRedeemRequest(deepLinkOptional.queryString);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void observeDeepLinkRegisterNavigation() {
        // Uses the stream without the query-string requirement, since registration needs no
        // parameters.
        deepLinkObservable.filter(new Predicate<DeepLinkOptional>() {
            @Override
            public boolean test(DeepLinkOptional deepLinkOptional) {
                 return deepLinkOptional.descriptor.equals("register");
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DeepLinkOptional>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(DeepLinkOptional deepLinkOptional) {
                        // This check matches the filter above, so every item that reaches onNext
                        // is handled.
                        if (deepLinkOptional.descriptor.equals("register")) {
                            handleDeepLinkedRegisterRequest();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void observeDeepLinkCreditCardNavigation() {
        deepLinkObservable.filter(new Predicate<DeepLinkOptional>() {
            @Override
            public boolean test(DeepLinkOptional deepLinkOptional) {
                return deepLinkOptional.descriptor.equals("creditcard");
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DeepLinkOptional>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(DeepLinkOptional deepLinkOptional) {
                        // As in the register observer, this repeats the filter condition and
                        // always holds here.
                        if (deepLinkOptional.descriptor.equals("creditcard")) {
                            handleDeepLinkedCreditCardRequest();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void observeDeepLinkPolygons() {
        // The query string itself is the polygon handed to handleDeepLinkedPolygon.
        deepLinkWithParamsObservable.filter(new Predicate<DeepLinkOptional>() {
            @Override
            public boolean test(DeepLinkOptional deepLinkOptional) {
                return deepLinkOptional.descriptor.equals("externalPolygon");
            }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<DeepLinkOptional>() {
            @Override
            public void onSubscribe(Disposable d) {
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(DeepLinkOptional deepLinkOptional) {
                handleDeepLinkedPolygon(deepLinkOptional.queryString);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });

        deepLinkWithParamsObservable.filter(new Predicate<DeepLinkOptional>() {
            @Override
            public boolean test(DeepLinkOptional deepLinkOptional) {
                // Requires exactly one additional component, which becomes the response id. For
                // example, components ["r1"] give responseId "r1", while zero or two components
                // cause the link to be ignored.
                return deepLinkOptional.descriptor.equals("airmap_laanc") && deepLinkOptional.additionalComponents.size() == 1;
            }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<DeepLinkOptional>() {
            @Override
            public void onSubscribe(Disposable d) {
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(DeepLinkOptional deepLinkOptional) {
                handleDeepLinkedAirmapLaancResponse(deepLinkOptional.queryString, deepLinkOptional.additionalComponents.get(0));
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onReactContextInitialized(ReactContext reactContext) {
        // Only logs; no other work is tied to context initialization here.
        DebugLog.write(TAG,"React context initialized");
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onCreate. Disposing the composite then cancels every
        // deep-link subscription, so no handler runs for a destroyed activity; anything added to
        // it afterwards is disposed at once.
        getReactInstanceManager().removeReactInstanceEventListener(this);
        mCompositeDisposable.dispose();
    }
}
