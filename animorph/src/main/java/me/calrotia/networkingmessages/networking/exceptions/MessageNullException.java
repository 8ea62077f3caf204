package me.calrotia.networkingmessages.networking.exceptions;

/**
 * Exception thrown when a message is null.
 */
public class MessageNullException extends RuntimeException {
    /**
     * Unchecked like the other exceptions here; keeps only the text message.
     */
    public MessageNullException(String message) {
        super(message);
    }
}
