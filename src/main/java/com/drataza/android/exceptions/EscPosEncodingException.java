/*
 * Checked exception that carries only a caller-supplied message and adds no fields.
 */
package com.drataza.android.exceptions;

public class EscPosEncodingException extends Exception {
    public EscPosEncodingException(String errorMessage) {
        super(errorMessage);
    }
}
