package me.calrotia.networkingmessages.networking.client;

import me.calrotia.networkingmessages.networking.ServerAPI;
import me.calrotia.networkingmessages.networking.common.MessagePayload;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.common.MessageTypesManager;
import me.calrotia.networkingmessages.networking.common.MessagesManager;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

/**
 * The client's network API. Messages registered on it are received through Fabric and handled on
 * the client thread. A client API without registrations (Forge and NeoForge, where the common
 * mod constructor registers the messages on the server API of the same name) sends with that
 * API's messages.
 */
public class ClientAPI {
    private final String name;
    private final MessageTypesManager typesManager;
    private final MessagesManager<AbstractMessage<?>> messagesManager = new MessagesManager<>() {
        @Override
        public void registerMessage(MessageType type, AbstractMessage<?> prototype) {
            super.registerMessage(type, prototype);
            MessagePayload.registerFabric(type);
            ClientPlayNetworking.registerGlobalReceiver(MessagePayload.type(type),
                    (payload, context) -> context.client().execute(() -> decode(type, payload.data()).handleOnClient()));
        }
    };

    public ClientAPI(String name) {
        this.name = name;
        this.typesManager = new MessageTypesManager(name);
    }

    public void setCompressionEnabled(boolean enabled) {
        messagesManager.setCompressionEnabled(enabled);
    }

    public MessageTypesManager getTypesManager() {
        return typesManager;
    }

    public MessagesManager<AbstractMessage<?>> getMessagesManager() {
        return messagesManager;
    }

    public void sendMessageToServer(AbstractMessage<?> message) {
        MessagesManager<AbstractMessage<?>> messages = messagesManager.getMessages().isEmpty()
                ? ServerAPI.get(name).getMessagesManager()
                : messagesManager;
        MessagePayload payload = new MessagePayload(MessagePayload.type(messages.getMessageType(message)), messages.encode(message));
        Minecraft.getInstance().getConnection().send(new ServerboundCustomPayloadPacket(payload));
    }
}
