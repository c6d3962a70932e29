package com.stripe.android;

import com.stripe.android.model.Token;

/** Has the Stripe stand-in hand out a token, as a payment server would; only the tests do this. */
public final class TestPaymentServer {
    public static void handOut(String tokenId) {
        Stripe.paymentServer = (card, publishableKey) -> new Token(tokenId);
    }

    public static void close() {
        Stripe.paymentServer = null;
    }
}
