/*
 * Checked exception holding a description, which getDescription returns as the message.
 */
package com.minobex.blepenlib.exception;

public class BleException extends Exception {
    public BleException(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }
}
