/*
 * Network message wrapping a single EmoteData; encoding writes only that object, through
 * FriendlyByteBuf's custom-object writer, and no other field.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import me.calrotia.animorph.common.models.EmoteData;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.server.level.ServerPlayer;

/**
 * Animation trigger carrying an {@link EmoteData}.
 */
public class AnimationMessage extends AbstractMessage<AnimationMessage> {

    private EmoteData emoteData;

    public AnimationMessage(MessageType type) {
        super(type);
    }

    /**
     * The EmoteData is kept as given and read back only in encode.
     */
    public AnimationMessage(EmoteData emoteData) {
        this.emoteData = emoteData;
    }

    public void handleOnServer(ServerPlayer sender) {

    }

    @Override
    public AnimationMessage decode(ByteBuf buf) {
        return null;
    }

    @Override
    public void encode(ByteBuf buf, AnimationMessage value) {
        // Compression is left at the FriendlyByteBuf default here, unlike ConnectSocketMessage and
        // EmoteMessage, which disable it.
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);

        friendlyByteBuf.writeCustomObject(value.emoteData);
    }

}
