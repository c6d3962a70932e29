/*
 * A pair of calls that start and end a progress indication.
 */
package ai.galmevel.droneinsurance.common;

public interface ProgressViewCallback {

    void showProgressView();

    void hideProgressView();
}
