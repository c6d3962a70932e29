/*
 * Declares a one-method callback that receives a boxed enabled flag, which may be null.
 */
package ai.galmevel.droneinsurance.credit_card;

public interface SaveCreditCardIsEnabledCallback {
    public void setCreditCardIsEnabled(Boolean isEnabled);
}
