/*
 * Carries a player name and a list of text lines to a client, where ClientShowDebugLogMessage
 * receives the whole message and reads it through the accessors; the server handler does nothing.
 * On the wire the name comes first, then the line count as a VarInt, then each line as a UTF
 * string, and decode reads them back in that same order.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import me.calrotia.animorph.client.messages.ClientShowDebugLogMessage;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.server.level.ServerPlayer;

public class ShowDebugLogMessage extends AbstractMessage<ShowDebugLogMessage> {
    private String targetPlayerName;
    private List<String> lines;

    public ShowDebugLogMessage(MessageType type) {
        super(type);
    }

    public ShowDebugLogMessage(String targetPlayerName, List<String> lines) {
        this.targetPlayerName = targetPlayerName;
        this.lines = lines;
    }

    public String targetPlayerName() { return targetPlayerName; }
    public List<String> lines()       { return lines; }

    public void handleOnServer(ServerPlayer sender) {
    }

    public void handleOnClient() {
        new ClientShowDebugLogMessage(this).handleOnClient();
    }

    @Override
    public ShowDebugLogMessage decode(ByteBuf buf) {
        var b = new FriendlyByteBuf(buf);
        String targetPlayerName = b.readUtf();
        int count = b.readVarInt();
        // The count sizes the list up front. An empty list is encoded as a count of zero and
        // decodes to an empty list.
        List<String> lines = new ArrayList<>(count);
        for (int i = 0; i < count; i++) lines.add(b.readUtf());
        return new ShowDebugLogMessage(targetPlayerName, lines);
    }

    @Override
    public void encode(ByteBuf buf, ShowDebugLogMessage value) {
        var b = new FriendlyByteBuf(buf);
        b.writeUtf(value.targetPlayerName);
        b.writeVarInt(value.lines.size());
        value.lines.forEach(b::writeUtf);
    }
}
