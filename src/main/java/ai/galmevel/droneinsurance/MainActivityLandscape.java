/*
 * Subclass of MainActivity that adds nothing, so it behaves the same.
 */
package ai.galmevel.droneinsurance;

public class MainActivityLandscape extends MainActivity {}
