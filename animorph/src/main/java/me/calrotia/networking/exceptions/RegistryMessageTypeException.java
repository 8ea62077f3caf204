/*
 * Unchecked exception with only a message, so callers need not declare it.
 */
package me.calrotia.networking.exceptions;

public class RegistryMessageTypeException extends UnsupportedOperationException {

    public RegistryMessageTypeException(String message) {
        super(message);
    }

}
