package me.calrotia.networkingmessages.networking.exceptions;

/**
 * Exception for errors related to a registered message type.
 */
public class RegistryMessageTypeException extends RuntimeException {
    /**
     * Unchecked; the message string is the only detail it carries.
     */
    public RegistryMessageTypeException(String message) {
        super(message);
    }
}
