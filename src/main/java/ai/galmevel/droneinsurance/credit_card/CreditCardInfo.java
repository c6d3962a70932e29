/*
 * Holds a last-four and expiry pair; null digits mean there is no card to show.
 */
package ai.galmevel.droneinsurance.credit_card;

public class CreditCardInfo {
    public String lastFourDigits;
    public String expirationDate;
    public CreditCardInfo(String last4, String expDate) {
        lastFourDigits = last4;
        expirationDate = expDate;
    }
}
