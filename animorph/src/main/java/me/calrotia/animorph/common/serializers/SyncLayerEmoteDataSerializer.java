/*
 * Encodes a SyncLayerEmoteData as layer id, emote id and animation tick (a double), and decodes
 * them in the same order into SyncLayerEmoteData.of. Swapping the two string reads would still
 * parse but would mix up layer and emote ids.
 */
package me.calrotia.animorph.common.serializers;

import me.calrotia.animorph.common.models.SyncLayerEmoteData;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

public class SyncLayerEmoteDataSerializer implements ICustomSerializer<SyncLayerEmoteData> {
    @Override
    public void write(FriendlyByteBuf buf, SyncLayerEmoteData object) {
        buf.writeUtf(object.layerId());
        buf.writeUtf(object.emoteId());
        buf.writeDouble(object.animationTick());
    }

    @Override
    public SyncLayerEmoteData read(FriendlyByteBuf buf) {
        final String layerId = buf.readUtf();
        final String emoteId = buf.readUtf();
        final double animationTick = buf.readDouble();
        return SyncLayerEmoteData.of(layerId, emoteId, animationTick);
    }
}
