/*
 * A Stripe card-entry fragment that turns the entered card into a token and shows a saved card's
 * last four digits and expiry. Card info enters through two BehaviorSubjects that combineLatest
 * merges. The subscriber shows or hides the saved-card row and clears the input. Text watchers on
 * the widget push field validity into a third subject, which reports distinct values to the
 * save-enabled callback. saveCurrentCreditCard requests a token off the main thread and reports
 * progress, the token id or the error through callbacks the manager sets after embedding. All
 * subscriptions live in one CompositeDisposable, which is cleared when the view is destroyed.
 */
package ai.galmevel.droneinsurance.credit_card;

import ai.galmevel.droneinsurance.R;
import ai.galmevel.droneinsurance.common.ModalViewCallback;
import ai.galmevel.droneinsurance.common.ProgressViewCallback;
import ai.galmevel.droneinsurance.utils.RemoteConfigValues;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardMultilineWidget;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.Callable;

public class CreditCardFragment extends Fragment implements CreditCardFragmentProtocol {

    // region -- Constants ----------------------------------------------------------------------
    private static final String TAG = CreditCardFragment.class.getSimpleName();
    // endregion -- Constants ----------------------------------------------------------------------

    // region -- Member variables -------------------------------------------------------------------

    private CreditCardTokenCallback mCreditCardTokenCallback = null;
    /**
     * These callbacks are set by the manager after embedding and are null before that; the token
     * path calls them inside try blocks, so a null one only logs the NullPointerException.
     */
    private ProgressViewCallback mProgressViewCallback = null;
    private ModalViewCallback mModalViewCallback = null;
    private SaveCreditCardIsEnabledCallback mSaveCreditCardIsEnabledCallback = null;

    private View mFragmentView;
    /**
     * Read from remote config in onCreate and given to PaymentConfiguration, which the token
     * request reads it back from.
     */
    private String publishableKey = null;
    CardMultilineWidget mCardMultilineWidget;

    /**
     * It is cleared rather than disposed, so it still accepts the subscriptions a recreated view
     * adds in onCreateView.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * BehaviorSubjects replay their latest value to new subscribers, so after the view is
     * recreated combineLatest receives the last card info again without another
     * setExistingCreditCard call.
     */
    private BehaviorSubject<String> mLastFourObservable = BehaviorSubject.create();
    private BehaviorSubject<String> mExpDateObservable = BehaviorSubject.create();
    /**
     * Fed the widget's validateAllFields result on every text event; the subscriber drops repeated
     * values.
     */
    private BehaviorSubject<Boolean> mSaveButtonAvailabilityObservable = BehaviorSubject.create();
    /**
     * Shared by the number, CVC and expiry fields; each of the three hooks pushes the widget's
     * current validity, so one keystroke sends three values and only changes get through
     * downstream.
     */
    private TextWatcher mCardInputChangesListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mSaveButtonAvailabilityObservable.onNext(mCardMultilineWidget.validateAllFields());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mSaveButtonAvailabilityObservable.onNext(mCardMultilineWidget.validateAllFields());
        }

        @Override
        public void afterTextChanged(Editable editable) {
            mSaveButtonAvailabilityObservable.onNext(mCardMultilineWidget.validateAllFields());
        }
    };

    // endregion -- Member variables --------------------------------------------------------------

    // region -- Lifecycle methods -------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a context, so it runs here and not at construction; it must have run before
        // saveCurrentCreditCard asks PaymentConfiguration for the key.
        publishableKey = RemoteConfigValues.Companion.getInstance(getContext()).getStripeKey();
        PaymentConfiguration.init(publishableKey);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.credit_card_fragment, container, false);
        mCardMultilineWidget = mFragmentView.findViewById(R.id.card_multiline_widget);
        // Subscriptions start only after the widget and view exist, because their consumers touch
        // mCardMultilineWidget and the card row views.
        ObserveCreditCardInformation();
        setCreditCardChangeWatchers();
        setupSaveButtonAvailabilityObservable();
        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView subscribes again when the view is recreated.
        mCompositeDisposable.clear();
    }

    // endregion -- Lifecycle methods ----------------------------------------------------------------

    // region -- Public methods of CreditCardFragmentProtocol ---------------------------------------

    @Override
    public void setCreditCardTokenCallback(CreditCardTokenCallback creditCardTokenCallback) {
        mCreditCardTokenCallback = creditCardTokenCallback;
    }

    @Override
    public void setProgressViewCallback(ProgressViewCallback progressViewCallback) {
        mProgressViewCallback = progressViewCallback;
    }

    @Override
    public void setModalViewCallback(ModalViewCallback modalViewCallback) {
        mModalViewCallback = modalViewCallback;
    }

    @Override
    public void setSaveButtonIsEnabledCallback(SaveCreditCardIsEnabledCallback saveCreditCardIsEnabledCallback) {
        mSaveCreditCardIsEnabledCallback = saveCreditCardIsEnabledCallback;
    }

    @Override
    public void saveCurrentCreditCard() {
        // getCard gives null when the widget's input doesn't form a card; then no request is made
        // and no callback fires.
        final Card card = mCardMultilineWidget.getCard();
        if (card == null) {
            return;
        }

        final Stripe stripe = new Stripe(getActivity());

        // createTokenSynchronous blocks on the network, so it is wrapped in fromCallable and run
        // on the io scheduler, and its token or error is delivered on the main thread.
        Observable observable = Observable.fromCallable(new Callable<Token>() {
            @Override
            public Token call() throws Exception {
                return stripe.createTokenSynchronous(card, PaymentConfiguration.getInstance().getPublishableKey());
            }
        });

        mCompositeDisposable.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer() {
                    @Override
                    public void accept(@NonNull Object o) {
                        try {
                            mProgressViewCallback.showProgressView();
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                })
                .subscribe(new Consumer<Token>() {
                    @Override
                    public void accept(@NonNull Token token) {
                        try {
                            mCreditCardTokenCallback.saveCreditCardToken(token.getId());
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable e) {
                        try {
                            mModalViewCallback.showModalView(e.getMessage());
                        } catch (Exception exception) {
                            Log.e(TAG, exception.getMessage(), exception);
                        }
                    }
                }));
    }

    @Override
    @UiThread
    public void setExistingCreditCard(String lastFourDigits, String expirationDate) {
        // Expiry is pushed before the last four digits, and combineLatest emits once both have a
        // value. For example, a first call ("1234", "E1") emits nothing on the expiry push and
        // then emits ("1234", "E1"). A second call ("5678", "E2") first emits ("1234", "E2") and
        // then ("5678", "E2").
        mExpDateObservable.onNext(expirationDate);
        mLastFourObservable.onNext(lastFourDigits);
    }

    // endregion -- Public methods of CreditCardFragmentProtocol --------------------------------------------

    // region -- Public methods -----------------------------------------------------------------

    @UiThread
    public void showExistingCreditCardInfo(String lastFourDigits, String expirationDate) {
        // Both this method and hideExistingCreditCardInfo look the views up on every call through
        // mFragmentView, so they work only after onCreateView.
        final LinearLayout currentCreditCardInfoLayout = mFragmentView.findViewById(R.id.card_row);
        final TextView currentCreditCardTextView = mFragmentView.findViewById(R.id.current_credit_card);
        final TextView lastFourDigitsTextView = mFragmentView.findViewById(R.id.last4);
        final TextView expirationDateTextView = mFragmentView.findViewById(R.id.exp_date);
        currentCreditCardInfoLayout.setVisibility(View.VISIBLE);
        currentCreditCardTextView.setVisibility(View.VISIBLE);
        lastFourDigitsTextView.setText(lastFourDigits);
        expirationDateTextView.setText(expirationDate);
    }

    @UiThread
    public void hideExistingCreditCardInfo() {
        final LinearLayout currentCreditCardInfoLayout = mFragmentView.findViewById(R.id.card_row);
        final TextView currentCreditCardTextView = mFragmentView.findViewById(R.id.current_credit_card);
        final TextView lastFourDigitsTextView = mFragmentView.findViewById(R.id.last4);
        final TextView expirationDateTextView = mFragmentView.findViewById(R.id.exp_date);
        // INVISIBLE keeps the row's space in the layout, whereas GONE would collapse it.
        currentCreditCardInfoLayout.setVisibility(View.INVISIBLE);
        currentCreditCardTextView.setVisibility(View.INVISIBLE);
        lastFourDigitsTextView.setText("");
        expirationDateTextView.setText("");
    }

    // endregion -- Public methods ----------------------------------------------------------------

    // region -- Private methods ------------------------------------------------------------------

    private void ObserveCreditCardInformation() {
        // combineLatest waits until both subjects have a value, then emits a pair on each new
        // value from either subject.
        mCompositeDisposable.add(Observable.combineLatest(mLastFourObservable,
                mExpDateObservable,
                new BiFunction<String, String, CreditCardInfo>() {
                    @Override
                    public CreditCardInfo apply(String lastFourDigits, String expirationDate) {
                        // Both strings non-empty give the card; otherwise a CreditCardInfo without
                        // digits, since RxJava 2 passes on no null, hides the row.
                        if (lastFourDigits != null && !lastFourDigits.isEmpty() && expirationDate != null && !expirationDate.isEmpty()) {
                            return new CreditCardInfo(lastFourDigits, expirationDate);
                        } else {
                            return new CreditCardInfo(null, null);
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Consumer<CreditCardInfo>() {
                               @Override
                               public void accept(@NonNull CreditCardInfo creditCardInfo) throws Exception {
                                   // Null digits mark the hide case that apply builds.
                                   if (creditCardInfo.lastFourDigits != null) {
                                       showExistingCreditCardInfo(creditCardInfo.lastFourDigits, creditCardInfo.expirationDate);
                                   } else {
                                       hideExistingCreditCardInfo();
                                   }
                                   // Clears whatever the user has typed each time card info
                                   // arrives, including replays after the view is recreated.
                                   mCardMultilineWidget.clear();
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(@NonNull Throwable e) throws Exception {
                                try {
                                    mModalViewCallback.showModalView(e.getMessage());
                                } catch (Exception exception) {
                                    Log.e(TAG, exception.getMessage(), exception);
                                }
                            }
                        }
                ));
    }

    private void setCreditCardChangeWatchers() {
        // The same watcher goes on all three fields, so a change in any of them revalidates the
        // whole card.
        mCardMultilineWidget.setCardNumberTextWatcher(mCardInputChangesListener);
        mCardMultilineWidget.setCvcNumberTextWatcher(mCardInputChangesListener);
        mCardMultilineWidget.setExpiryDateTextWatcher(mCardInputChangesListener);
    }

    private void setupSaveButtonAvailabilityObservable() {
        // Not wrapped in mCompositeDisposable.add; onSubscribe adds the disposable instead, so
        // onDestroyView's clear also ends this subscription.
        mSaveButtonAvailabilityObservable
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    // Before the manager sets the callback, values are dropped, and
                    // distinctUntilChanged still counts them as seen, so the same validity isn't
                    // sent again until it changes.
                    @Override
                    public void onNext(Boolean isValid) {
                        /* show or hide button */
                        if (mSaveCreditCardIsEnabledCallback != null)
                            mSaveCreditCardIsEnabledCallback.setCreditCardIsEnabled(isValid);
                    }


                    // The subject here only ever receives onNext, so errors and completion have
                    // nothing to handle.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    // endregion -- Private methods ---------------------------------------------------------------
}
