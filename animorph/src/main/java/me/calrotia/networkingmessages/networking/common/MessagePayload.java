package me.calrotia.networkingmessages.networking.common;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * An encoded message on its own channel (one payload type per message type, id
 * {@code <api name>:<type name>}), as the loaders send and receive it.
 */
public record MessagePayload(CustomPacketPayload.Type<MessagePayload> type, byte[] data) implements CustomPacketPayload {
    private static final Map<String, CustomPacketPayload.Type<MessagePayload>> TYPES = new ConcurrentHashMap<>();
    private static final Set<String> FABRIC_REGISTERED = ConcurrentHashMap.newKeySet();

    public static CustomPacketPayload.Type<MessagePayload> type(MessageType messageType) {
        return TYPES.computeIfAbsent(messageType.getChannel(), channel -> new CustomPacketPayload.Type<>(ResourceLocation.parse(channel)));
    }

    public static StreamCodec<RegistryFriendlyByteBuf, MessagePayload> codec(MessageType messageType) {
        CustomPacketPayload.Type<MessagePayload> type = type(messageType);
        return StreamCodec.of((buf, payload) -> buf.writeByteArray(payload.data()), buf -> new MessagePayload(type, buf.readByteArray()));
    }

    /**
     * Registers the type with Fabric's payload registry: to clients, and also to the server for a
     * serverbound type. The client's and the server's APIs both register in singleplayer, so a
     * type is registered once per process.
     */
    public static void registerFabric(MessageType messageType) {
        if (!FABRIC_REGISTERED.add(messageType.getChannel())) return;
        PayloadTypeRegistry.playS2C().register(type(messageType), codec(messageType));
        if (messageType.isServerbound()) {
            PayloadTypeRegistry.playC2S().register(type(messageType), codec(messageType));
        }
    }
}
