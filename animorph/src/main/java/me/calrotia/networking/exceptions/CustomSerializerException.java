/*
 * Unchecked exception with only a message, so callers need not declare it.
 */
package me.calrotia.networking.exceptions;

public class CustomSerializerException extends UnsupportedOperationException {

    public CustomSerializerException(String message) {
        super(message);
    }

}
