package me.calrotia.networkingmessages.networking.common;

import me.calrotia.networkingmessages.networking.models.AbstractMessage;

/**
 * A server-side network API: its message types, and the messages it sends to players of type P.
 */
public interface NetworkAPI<P, M extends AbstractMessage<?>> {
    void setCompressionEnabled(boolean enabled);

    MessageTypesManager getTypesManager();

    ServerMessagesManager<P, M> getMessagesManager();
}
