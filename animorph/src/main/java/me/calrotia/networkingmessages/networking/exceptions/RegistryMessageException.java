package me.calrotia.networkingmessages.networking.exceptions;

/**
 * Exception for errors related to the message registry.
 */
public class RegistryMessageException extends RuntimeException {
    /**
     * Extends RuntimeException, so methods throwing it need not declare it.
     */
    public RegistryMessageException(String message) {
        super(message);
    }
}
