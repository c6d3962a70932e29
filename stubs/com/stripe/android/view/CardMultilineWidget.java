// Stand-in for Stripe's CardMultilineWidget (billing, not rebuilt): a plain form with card number,
// expiry (MM/YY) and CVC fields. It holds a card when the number passes the Luhn check, the expiry
// is a month not yet past, and the CVC has 3 or 4 digits.
package com.stripe.android.view;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

import java.util.Calendar;

public class CardMultilineWidget extends LinearLayout {
    private final EditText mNumber;
    private final EditText mExpiry;
    private final EditText mCvc;

    public CardMultilineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mNumber = addField("Card number");
        mExpiry = addField("MM/YY");
        mCvc = addField("CVC");
    }

    private EditText addField(String hint) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        addView(field);
        return field;
    }

    public void setCardNumberTextWatcher(TextWatcher watcher) {
        mNumber.addTextChangedListener(watcher);
    }

    public void setExpiryDateTextWatcher(TextWatcher watcher) {
        mExpiry.addTextChangedListener(watcher);
    }

    public void setCvcNumberTextWatcher(TextWatcher watcher) {
        mCvc.addTextChangedListener(watcher);
    }

    public boolean validateAllFields() {
        return getCard() != null;
    }

    /** The card the fields hold, or null when one of them is not valid. */
    public Card getCard() {
        String number = mNumber.getText().toString().replace(" ", "");
        String cvc = mCvc.getText().toString();
        String[] expiry = mExpiry.getText().toString().split("/");
        if (!number.matches("\\d{12,19}") || !luhnValid(number) || !cvc.matches("\\d{3,4}")
                || expiry.length != 2 || !expiry[0].matches("\\d{1,2}") || !expiry[1].matches("\\d{2}")) {
            return null;
        }
        int month = Integer.parseInt(expiry[0]);
        int year = 2000 + Integer.parseInt(expiry[1]);
        Calendar now = Calendar.getInstance();
        if (month < 1 || month > 12
                || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            return null;
        }
        return new Card(number, month, year, cvc);
    }

    private static boolean luhnValid(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public void clear() {
        mNumber.setText("");
        mExpiry.setText("");
        mCvc.setText("");
    }
}
