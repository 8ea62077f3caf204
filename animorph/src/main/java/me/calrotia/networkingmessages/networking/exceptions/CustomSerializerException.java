package me.calrotia.networkingmessages.networking.exceptions;

/**
 * Exception for errors related to a custom serializer.
 */
public class CustomSerializerException extends RuntimeException {
    /**
     * Unchecked, so callers need no throws clause; holds only a message, no cause.
     */
    public CustomSerializerException(String message) {
        super(message);
    }
}
