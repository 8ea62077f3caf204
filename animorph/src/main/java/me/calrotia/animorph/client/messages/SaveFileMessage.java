/*
 * Serializes three strings: a type, an asset path and file content. encode writes them in that
 * order and decode reads them back in the same order, so the fields match one for one. handler
 * takes no action when the message is received.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import me.calrotia.networking.client.models.AbstractMessage;
import me.calrotia.networking.models.MessageType;
import me.calrotia.networking.serialization.FriendlyByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class SaveFileMessage extends AbstractMessage<SaveFileMessage> {

    private String type;
    private String assetPath;
    private String content;

    public SaveFileMessage(MessageType messageType) {
        super(messageType);
    }

    public SaveFileMessage(String type, String assetPath, String content) {
        this.type = type;
        this.assetPath = assetPath;
        this.content = content;
    }

    public void handler(ClientPlayNetworking.Context context) {
    }

    @Override
    public SaveFileMessage decode(ByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the three reads line up with the
        // write order in encode.
        FriendlyByteBuf b = new FriendlyByteBuf(buf);
        return new SaveFileMessage(
                b.readUtf(),
                b.readUtf(),
                b.readUtf()
        );
    }

    @Override
    public void encode(ByteBuf buf, SaveFileMessage value) {
        FriendlyByteBuf b = new FriendlyByteBuf(buf);
        b.writeUtf(value.type);
        b.writeUtf(value.assetPath);
        b.writeUtf(value.content);
    }
}
