/*
 * Encodes an EmoteProperty tree in this order: the id and four flags, a byte-counted set of
 * controller exception names, a VarInt-counted map of layer ids to emote ids, and a VarInt-counted
 * map of emote ids to nested EmoteProperty values. Nested values use this same format through
 * direct recursion in write and read, so the tree is written depth first and read back in the same
 * order.
 */
package me.calrotia.animorph.common.serializers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.common.models.EmoteProperty;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

/** A serializer for {@link EmoteProperty} */
public class EmotePropertySerializer implements ICustomSerializer<EmoteProperty> {

    @Override
    public void write(FriendlyByteBuf buf, EmoteProperty object) {
        buf.writeUtf(object.animationId());
        buf.writeBoolean(object.freeze());
        buf.writeBoolean(object.stopOnDeath());
        buf.writeBoolean(object.stopOnHurt());
        buf.writeBoolean(object.override());

        // Each collection is prefixed with its size so read knows how many entries follow. Order
        // within a set or map does not matter, because each key travels next to its value.
        buf.writeByte(object.controllersExceptions().size());
        for (String controller : object.controllersExceptions()){
            buf.writeUtf(controller);
        }

        buf.writeVarInt(object.layerEmotes().size());
        object.layerEmotes().forEach((layerId, emoteId) -> {
            buf.writeUtf(layerId);
            buf.writeUtf(emoteId);
        });

        buf.writeVarInt(object.singleEmotes().size());
        object.singleEmotes().forEach((emoteId, override) -> {
            buf.writeUtf(emoteId);
            // Each override is written in full, including its own nested singleEmotes, before the
            // next key of this map.
            write(buf, override);
        });
    }

    @Override
    public EmoteProperty read(FriendlyByteBuf buf) {
        String animationId = buf.readUtf();
        boolean freeze = buf.readBoolean();
        boolean stopOnDeath = buf.readBoolean();
        boolean stopOnHurt = buf.readBoolean();
        boolean override = buf.readBoolean();

        int controllersExceptionsSize = buf.readByte();
        Set<String> controllersExceptions = new HashSet<>();
        for (int i = 0; i < controllersExceptionsSize; i++) {
            controllersExceptions.add(buf.readUtf());
        }

        int layerEmotesSize = buf.readVarInt();
        Map<String, String> layerEmotes = new HashMap<>();
        for (int i = 0; i < layerEmotesSize; i++) {
            layerEmotes.put(buf.readUtf(), buf.readUtf());
        }

        int singleEmotesSize = buf.readVarInt();
        Map<String, EmoteProperty> singleEmotes = new HashMap<>();
        for (int i = 0; i < singleEmotesSize; i++){
            String emoteId = buf.readUtf();
            // The key is read into a local first because the recursive read consumes the rest of
            // the nested entry. For two entries A and B, the stream holds A, A's property, B, B's
            // property.
            singleEmotes.put(emoteId, read(buf));
        }

        // The constructor takes singleEmotes before layerEmotes, the reverse of the order they
        // appear on the wire.
        return new EmoteProperty(animationId, freeze, stopOnDeath, stopOnHurt, controllersExceptions, singleEmotes, layerEmotes, override);
    }

}
