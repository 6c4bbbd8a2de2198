/*
 * Checked exception that carries only a caller-supplied message and adds no fields.
 */
package com.drataza.android.exceptions;

public class EscPosBarcodeException extends Exception {
    public EscPosBarcodeException(String errorMessage) {
        super(errorMessage);
    }
}
