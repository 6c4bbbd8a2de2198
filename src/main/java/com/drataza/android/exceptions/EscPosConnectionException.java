/*
 * Checked exception that carries only a caller-supplied message and adds no fields.
 */
package com.drataza.android.exceptions;

public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String errorMessage) {
        super(errorMessage);
    }
}
