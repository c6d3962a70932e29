/*
 * Checked exception raised when polygon longitude and latitude arrays differ in length.
 */
package com.brivirex.geospatiallibrary;

public class BadPolygonCoordinatesException extends Exception {
    public BadPolygonCoordinatesException(String message) {
        super(message);
    }
}
