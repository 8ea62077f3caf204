package me.calrotia.networkingmessages.networking.common;

/**
 * A registered message type. Its channel id is {@code <api name>:<type name>}, one channel per
 * type (for example animorph:emote). A serverbound type is also received from clients.
 */
public final class MessageType {
    private final String apiName;
    private final String name;
    private final boolean serverbound;

    MessageType(String apiName, String name, boolean serverbound) {
        this.apiName = apiName;
        this.name = name;
        this.serverbound = serverbound;
    }

    public String getName() {
        return name;
    }

    public boolean isServerbound() {
        return serverbound;
    }

    public String getChannel() {
        return apiName + ":" + name;
    }
}
