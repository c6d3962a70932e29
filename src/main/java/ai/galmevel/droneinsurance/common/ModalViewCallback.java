/*
 * Receives a message to show to the user, such as error text.
 */
package ai.galmevel.droneinsurance.common;

public interface ModalViewCallback {
    void showModalView(String message);
}
