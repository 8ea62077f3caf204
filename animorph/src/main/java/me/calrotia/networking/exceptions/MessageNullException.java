/*
 * Unchecked exception with only a message, so callers need not declare it.
 */
package me.calrotia.networking.exceptions;

public class MessageNullException extends UnsupportedOperationException {

    public MessageNullException(String message) {
        super(message);
    }

}
