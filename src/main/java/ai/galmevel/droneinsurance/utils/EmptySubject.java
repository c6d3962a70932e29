/*
 * Single-constant enum, usable wherever a value carrying no data is needed.
 */
package ai.galmevel.droneinsurance.utils;

public enum EmptySubject {
    INSTANCE;
}
