/*
 * Unchecked exception with only a message, so callers need not declare it.
 */
package me.calrotia.networking.exceptions;

public class RegistryMessageException extends UnsupportedOperationException {

    public RegistryMessageException(String message) {
        super(message);
    }

}
