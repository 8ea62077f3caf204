package me.calrotia.networkingmessages.networking.interfaces;

import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;

/**
 * Interface for a message that can be sent over the network.
 */
public interface IModMessage<T extends AbstractMessage<T>> {
    /**
     * The bound T extends AbstractMessage<T> ties each implementation to one concrete message
     * class.
     */
    byte[] sendMessage(T message);
    MessageType getMessageType();
}
