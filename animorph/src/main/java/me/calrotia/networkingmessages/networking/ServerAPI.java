package me.calrotia.networkingmessages.networking;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.calrotia.networkingmessages.networking.common.MessagePayload;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.common.MessageTypesManager;
import me.calrotia.networkingmessages.networking.common.NetworkAPI;
import me.calrotia.networkingmessages.networking.common.ServerMessagesManager;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.EventNetworkChannel;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;

/**
 * The server's network API. Messages go to clients as custom payloads, one channel per message
 * type. How received payloads reach their handlers depends on the loader: on Fabric the API is
 * built with its server and registers each type with Fabric as it is registered; on Forge and
 * NeoForge it is built with a name alone during mod construction (on both physical sides), the
 * server is attached when it starts, and the types are registered through the Forge channels or
 * NeoForge's payload event. A received message is decoded by its registered prototype and
 * handled on the receiving side's main thread.
 */
public class ServerAPI implements NetworkAPI<ServerPlayer, AbstractMessage<?>> {
    private static final Map<String, ServerAPI> BY_NAME = new ConcurrentHashMap<>();

    private final String name;
    private final boolean fabric;
    private final MessageTypesManager typesManager;
    private final Messages messagesManager = new Messages();
    private MinecraftServer server;

    public ServerAPI(MinecraftServer server, String name) {
        this(name, true);
        this.server = server;
    }

    public ServerAPI(String name) {
        this(name, false);
    }

    private ServerAPI(String name, boolean fabric) {
        this.name = name;
        this.fabric = fabric;
        this.typesManager = new MessageTypesManager(name);
        BY_NAME.put(name, this);
    }

    /**
     * The API built under this name, whose messages a client API without registrations uses.
     */
    public static ServerAPI get(String name) {
        return BY_NAME.get(name);
    }

    public void setServer(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public void setCompressionEnabled(boolean enabled) {
        messagesManager.setCompressionEnabled(enabled);
    }

    @Override
    public MessageTypesManager getTypesManager() {
        return typesManager;
    }

    @Override
    public Messages getMessagesManager() {
        return messagesManager;
    }

    /**
     * NeoForge: every type goes to clients, and a serverbound type also to the server.
     */
    public void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        for (MessageType type : messagesManager.getMessages().keySet()) {
            if (type.isServerbound()) {
                registrar.playBidirectional(MessagePayload.type(type), MessagePayload.codec(type), this::receive);
            } else {
                registrar.playToClient(MessagePayload.type(type), MessagePayload.codec(type), this::receive);
            }
        }
    }

    /**
     * NeoForge: nothing runs in the configuration phase. The message types are fixed when they
     * are registered, and each payload says itself whether it is compressed.
     */
    public void onRegisterConfigTasks(RegisterConfigurationTasksEvent event) {
    }

    private void receive(MessagePayload payload, IPayloadContext context) {
        Player player = context.player();
        context.enqueueWork(() -> handle(payload.type(), payload.data(), player instanceof ServerPlayer sender ? sender : null));
    }

    /**
     * Decodes with the prototype of the payload's type; a sender means the server side.
     */
    private void handle(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> payloadType, byte[] data, ServerPlayer sender) {
        MessageType type = typesManager.getMessageType(payloadType.id().getPath());
        AbstractMessage<?> message = messagesManager.decode(type, data);
        if (sender != null) {
            message.handleOnServer(sender);
        } else {
            message.handleOnClient();
        }
    }

    public class Messages extends ServerMessagesManager<ServerPlayer, AbstractMessage<?>> {
        private Map<MessageType, EventNetworkChannel> channels;

        @Override
        public void registerMessage(MessageType type, AbstractMessage<?> prototype) {
            super.registerMessage(type, prototype);
            if (!fabric) return;
            MessagePayload.registerFabric(type);
            if (type.isServerbound()) {
                ServerPlayNetworking.registerGlobalReceiver(MessagePayload.type(type),
                        (payload, context) -> context.server().execute(() -> handle(payload.type(), payload.data(), context.player())));
            }
        }

        @Override
        public void sendMessageToClient(ServerPlayer player, AbstractMessage<?> message) {
            player.connection.send(new ClientboundCustomPayloadPacket(payload(message)));
        }

        /**
         * To everyone tracking the player, not the player itself.
         */
        @Override
        public void sendMessageTrackerToClient(ServerPlayer player, AbstractMessage<?> message) {
            player.serverLevel().getChunkSource().broadcast(player, new ClientboundCustomPayloadPacket(payload(message)));
        }

        /**
         * Forge: the network channels, one per message type, created on the first call.
         */
        public Map<MessageType, EventNetworkChannel> getChannel() {
            if (channels != null) return channels;
            channels = new LinkedHashMap<>();
            for (MessageType type : getMessages().keySet()) {
                EventNetworkChannel channel = ChannelBuilder.named(ResourceLocation.parse(type.getChannel())).eventNetworkChannel();
                channel.addListener(event -> {
                    byte[] data = event.getPayload().readByteArray();
                    ServerPlayer sender = event.getSource().getSender();
                    event.getSource().enqueueWork(() -> handle(MessagePayload.type(type), data, sender));
                    event.getSource().setPacketHandled(true);
                });
                channels.put(type, channel);
            }
            return channels;
        }

        private MessagePayload payload(AbstractMessage<?> message) {
            return new MessagePayload(MessagePayload.type(getMessageType(message)), encode(message));
        }
    }
}
