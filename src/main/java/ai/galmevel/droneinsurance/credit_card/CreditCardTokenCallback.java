/*
 * Receives the id of the Stripe token made from the entered card.
 */
package ai.galmevel.droneinsurance.credit_card;

public interface CreditCardTokenCallback {
    void saveCreditCardToken(String creditCardToken);
}
