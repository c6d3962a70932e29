// Stand-in for Stripe's Card (billing, not rebuilt): the card details that the form holds.
package com.stripe.android.model;

public class Card {
    public final String number;
    public final int expMonth;
    public final int expYear;
    public final String cvc;

    public Card(String number, int expMonth, int expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }
}
