/*
 * Sends a SyncEmoteData as the emote id string followed by the animation tick as an eight-byte
 * double, and rebuilds it through SyncEmoteData.of. read takes the two values in the same order
 * write puts them.
 */
package me.calrotia.animorph.common.serializers;

import me.calrotia.animorph.common.models.SyncEmoteData;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

public class SyncEmoteDataSerializer implements ICustomSerializer<SyncEmoteData> {
    @Override
    public void write(FriendlyByteBuf buf, SyncEmoteData object) {
        buf.writeUtf(object.emoteId());
        buf.writeDouble(object.animationTick());
    }

    @Override
    public SyncEmoteData read(FriendlyByteBuf buf) {
        final String emoteId = buf.readUtf();
        final double animationTick = buf.readDouble();
        return SyncEmoteData.of(emoteId, animationTick);
    }
}
