/*
 * The calls the manager and module use on the credit card fragment: four callback setters that
 * route its events outward, starting a token save, and supplying the saved card's last four digits
 * and expiry.
 */
package ai.galmevel.droneinsurance.credit_card;

import ai.galmevel.droneinsurance.common.ModalViewCallback;
import ai.galmevel.droneinsurance.common.ProgressViewCallback;

public interface CreditCardFragmentProtocol {
    void setCreditCardTokenCallback(CreditCardTokenCallback callback);
    void setProgressViewCallback(ProgressViewCallback callback);
    void setModalViewCallback(ModalViewCallback callback);

    void setSaveButtonIsEnabledCallback(SaveCreditCardIsEnabledCallback saveCreditCardIsEnabledCallback);

    void saveCurrentCreditCard();
    void setExistingCreditCard(String lastFourDigits, String expirationDate);
}
