package me.calrotia.networkingmessages.networking.common;

import me.calrotia.networkingmessages.networking.models.AbstractMessage;

/**
 * The server's messages manager: sends to one player, or to everyone tracking a player but not
 * the player itself.
 */
public abstract class ServerMessagesManager<P, M extends AbstractMessage<?>> extends MessagesManager<M> {
    public abstract void sendMessageToClient(P player, M message);

    public abstract void sendMessageTrackerToClient(P player, M message);
}
