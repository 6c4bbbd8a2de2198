/*
 * Checked exception that carries only a caller-supplied message and adds no fields.
 */
package com.drataza.android.exceptions;

public class EscPosParserException extends Exception {
    public EscPosParserException(String errorMessage) {
        super(errorMessage);
    }
}
