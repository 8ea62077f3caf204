/*
 * Serializes an emote as its animation id, its nested EmoteProperty through the buffer's custom
 * object support, and optional animation content. The read side takes these fields in the same
 * order the write side puts them.
 */
package me.calrotia.animorph.common.serializers;

import me.calrotia.animorph.common.models.EmoteData;
import me.calrotia.animorph.common.models.EmoteProperty;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

/** A serializer for {@link EmoteData} */
public class EmoteDataSerializer implements ICustomSerializer<EmoteData> {

    @Override
    public void write(FriendlyByteBuf buf, EmoteData object) {
        buf.writeUtf(object.animationId());
        buf.writeCustomObject(object.emoteProperty());

        // A presence flag goes before the content so that a null survives the round trip. When the
        // flag is false nothing more is written, and read leaves the content null.
        var hasContent = object.animationContent() != null;
        buf.writeBoolean(hasContent);
        if(hasContent){
            buf.writeUtf(object.animationContent(), true);
        }
    }

    @Override
    public EmoteData read(FriendlyByteBuf buf) {
        String animationId = buf.readUtf();
        EmoteProperty emoteProperty = (EmoteProperty) buf.readCustomObject(EmoteProperty.class);

        var hasContent = buf.readBoolean();
        String animationContent = null;
        if(hasContent){
            // Passes true just as write does, so the string is decoded the same way it was
            // encoded.
            animationContent = buf.readUtf(true);
        }

        return new EmoteData(animationId, emoteProperty, animationContent);
    }

}
