// Stand-in for Stripe's Token (billing, not rebuilt): the id a payment server gives a card.
package com.stripe.android.model;

public class Token {
    private final String mId;

    public Token(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
