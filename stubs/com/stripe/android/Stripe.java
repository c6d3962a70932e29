// Stand-in for Stripe's client (billing, not rebuilt): there is no payment server, so tokenising a
// card is refused. Only code among the tests may set paymentServer to hand out tokens.
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.io.IOException;

public class Stripe {
    interface PaymentServer {
        Token createToken(Card card, String publishableKey);
    }

    static PaymentServer paymentServer;

    public Stripe(Context context) {
    }

    public Token createTokenSynchronous(Card card, String publishableKey) throws IOException {
        if (paymentServer == null) {
            throw new IOException("No payment server: the card can't be saved");
        }
        return paymentServer.createToken(card, publishableKey);
    }
}
