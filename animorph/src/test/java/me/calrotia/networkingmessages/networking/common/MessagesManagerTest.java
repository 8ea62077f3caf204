/*
 * Round-trips messages through MessagesManager.encode and decode with the manager's compression on
 * and off and, inside NoteMessage, string compression on and off. Two tests feed decode payloads
 * it must refuse: one that inflates past a size limit and one whose deflate stream needs a preset
 * dictionary. The last test checks the library's exceptions for a duplicate type name, a second
 * registration and an unregistered serializer.
 */
package me.calrotia.networkingmessages.networking.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.Deflater;

import me.calrotia.animorph.messages.RequestDebugInfoMessage;
import me.calrotia.networkingmessages.networking.exceptions.CustomSerializerException;
import me.calrotia.networkingmessages.networking.exceptions.RegistryMessageException;
import me.calrotia.networkingmessages.networking.exceptions.RegistryMessageTypeException;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class MessagesManagerTest {

    /** A message with every kind of field; its buffer compresses strings unless told not to. */
    static class NoteMessage extends AbstractMessage<NoteMessage> {
        final UUID id;
        final String text;
        final int count;
        final double tick;
        final boolean plain;

        /**
         * Prototype passed to registerMessage: it binds the type through super and leaves every
         * field at null, zero or false.
         */
        NoteMessage(MessageType type) {
            super(type);
            this.id = null;
            this.text = null;
            this.count = 0;
            this.tick = 0;
            this.plain = false;
        }

        /**
         * Builds a message to send or a decoded one; no type is passed here.
         */
        NoteMessage(UUID id, String text, int count, double tick, boolean plain) {
            this.id = id;
            this.text = text;
            this.count = count;
            this.tick = tick;
            this.plain = plain;
        }

        @Override
        public NoteMessage decode(ByteBuf buf) {
            // The flag is read raw, before wrapping, so decode knows whether to switch string
            // compression off before the first string; encode writes it in the same leading place.
            boolean plain = buf.readBoolean();
            FriendlyByteBuf friendly = new FriendlyByteBuf(buf);
            if (plain) friendly.disableCompression();
            // Arguments are evaluated left to right, which keeps encode's order: UUID, string,
            // var-int, double.
            return new NoteMessage(friendly.readUUID(), friendly.readUtf(), friendly.readVarInt(), friendly.readDouble(), plain);
        }

        @Override
        public void encode(ByteBuf buf, NoteMessage value) {
            buf.writeBoolean(value.plain);
            FriendlyByteBuf friendly = new FriendlyByteBuf(buf);
            if (value.plain) friendly.disableCompression();
            friendly.writeUUID(value.id);
            friendly.writeUtf(value.text);
            friendly.writeVarInt(value.count);
            friendly.writeDouble(value.tick);
        }
    }

    @Test
    void fieldsSurviveEncodeThenDecodeWithAndWithoutCompression() {
        MessageType type = new MessageTypesManager("animorph").registerMessageType("note");
        MessagesManager<NoteMessage> manager = new MessagesManager<>();
        manager.registerMessage(type, new NoteMessage(type));
        // About 2,500 characters of repeated text plus non-ASCII letters, so compression has
        // something to shrink and multi-byte UTF-8 must come back intact.
        String text = "{\"geometry\": \"" + "bone ".repeat(500) + "\", \"ü\": \"é\"}";

        for (boolean apiCompression : new boolean[]{true, false}) {
            manager.setCompressionEnabled(apiCompression);
            for (boolean plain : new boolean[]{true, false}) {
                // 300,000 takes several var-int bytes, and 12.5 is exact as a double so it
                // compares without a tolerance.
                NoteMessage sent = new NoteMessage(UUID.randomUUID(), text, 300_000, 12.5, plain);
                NoteMessage received = manager.decode(type, manager.encode(sent));
                assertEquals(sent.id, received.id);
                assertEquals(text, received.text);
                assertEquals(300_000, received.count);
                assertEquals(12.5, received.tick);
            }
        }
    }

    @Test
    void aMessageWithoutFieldsSurvivesCompression() {
        MessageType type = new MessageTypesManager("animorph").registerMessageType("request_debug_info");
        MessagesManager<RequestDebugInfoMessage> manager = new MessagesManager<>();
        manager.registerMessage(type, new RequestDebugInfoMessage(type));
        manager.setCompressionEnabled(true);
        // Even a message without fields must pass through compression and decode back to its own
        // class.
        assertEquals(RequestDebugInfoMessage.class, manager.decode(type, manager.encode(new RequestDebugInfoMessage())).getClass());
    }

    @Test
    void aCompressedStringOrPayloadThatInflatesPastTheLimitIsRefused() {
        MessageType type = new MessageTypesManager("animorph").registerMessageType("note");
        MessagesManager<NoteMessage> manager = new MessagesManager<>();
        manager.registerMessage(type, new NoteMessage(type));
        // 9 MiB of one letter deflates small but inflates past the limit decode enforces.
        String text = "a".repeat(9 * 1024 * 1024);

        for (boolean apiCompression : new boolean[]{true, false}) {
            manager.setCompressionEnabled(apiCompression);
            // One or the other inflation carries the long string: the whole payload or the string alone.
            byte[] payload = manager.encode(new NoteMessage(UUID.randomUUID(), text, 1, 0, apiCompression));
            assertThrows(IllegalArgumentException.class, () -> manager.decode(type, payload));
        }
    }

    @Test
    void aCompressedPayloadAskingForAPresetDictionaryIsRefused() {
        MessageType type = new MessageTypesManager("animorph").registerMessageType("request_debug_info");
        MessagesManager<RequestDebugInfoMessage> manager = new MessagesManager<>();
        manager.registerMessage(type, new RequestDebugInfoMessage(type));
        // A preset dictionary sets the dictionary flag in the zlib header, so inflating the stream
        // asks for that dictionary.
        Deflater deflater = new Deflater();
        deflater.setDictionary("preset".getBytes());
        deflater.setInput("text".getBytes());
        deflater.finish();
        byte[] payload = new byte[64];
        payload[0] = 1;
        // Byte 0 is set to 1 and the deflate output fills from byte 1; the copy keeps that
        // output's length plus the leading byte.
        byte[] asksForDictionary = Arrays.copyOf(payload, deflater.deflate(payload, 1, 63) + 1);

        // The timeout turns an inflate that never finishes into a failure instead of a hang.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertThrows(IllegalArgumentException.class, () -> manager.decode(type, asksForDictionary)));
    }

    @Test
    void registryErrorsRaiseTheLibrarysExceptions() {
        MessageTypesManager types = new MessageTypesManager("animorph");
        // The channel is the namespace and the type name joined by a colon.
        MessageType type = types.registerMessageType("note", true);
        assertEquals("animorph:note", type.getChannel());
        // The same name registered twice is refused.
        assertThrows(RegistryMessageTypeException.class, () -> types.registerMessageType("note"));

        MessagesManager<NoteMessage> manager = new MessagesManager<>();
        manager.registerMessage(type, new NoteMessage(type));
        MessageType other = types.registerMessageType("other");
        // The manager already holds a NoteMessage, and registering it again under another type is
        // refused.
        assertThrows(RegistryMessageException.class, () -> manager.registerMessage(other, new NoteMessage(other)));

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // StringBuilder has no registered serializer, so writing it as a custom object fails.
        assertThrows(CustomSerializerException.class, () -> buf.writeCustomObject(new StringBuilder("unregistered")));
    }
}
