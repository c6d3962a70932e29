// Stand-in for Stripe's PaymentConfiguration (billing, not rebuilt): holds the publishable key.
package com.stripe.android;

/**
 * Keeps the key from the latest init; getInstance gives null before any init, where Stripe's
 * PaymentConfiguration throws IllegalStateException.
 */
public class PaymentConfiguration {
    private static PaymentConfiguration sInstance;
    private final String mPublishableKey;

    private PaymentConfiguration(String publishableKey) {
        mPublishableKey = publishableKey;
    }

    public static void init(String publishableKey) {
        sInstance = new PaymentConfiguration(publishableKey);
    }

    public static PaymentConfiguration getInstance() {
        return sInstance;
    }

    public String getPublishableKey() {
        return mPublishableKey;
    }
}
