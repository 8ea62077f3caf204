package me.calrotia.networkingmessages.networking.serialization;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Wraps a Netty buffer with VarInts, UTF-8 strings, UUIDs and custom objects. Strings are
 * compressed unless disableCompression() is called: a compressed string is a flag (deflated or
 * not, whichever is shorter), a VarInt length and the bytes; an uncompressed one is a VarInt
 * length and the UTF-8 bytes. Both ends of a message must make the same choice.
 */
public class FriendlyByteBuf {
    private final ByteBuf buf;
    private boolean compression = true;

    public FriendlyByteBuf(ByteBuf buf) {
        this.buf = buf;
    }

    public void disableCompression() {
        this.compression = false;
    }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt is longer than 5 bytes");
    }

    public void writeUtf(String value) {
        writeUtf(value, compression);
    }

    /**
     * @param compress compress this string whatever the buffer's setting
     */
    public void writeUtf(String value, boolean compress) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (compress) {
            byte[] deflated = Deflate.deflate(bytes);
            boolean useDeflated = deflated.length < bytes.length;
            buf.writeBoolean(useDeflated);
            if (useDeflated) {
                bytes = deflated;
            }
        }
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
    }

    public String readUtf() {
        return readUtf(compression);
    }

    public String readUtf(boolean compress) {
        boolean deflated = compress && buf.readBoolean();
        int length = readVarInt();
        if (length < 0 || length > buf.readableBytes()) {
            throw new IllegalStateException("String length " + length + " exceeds readable bytes");
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(deflated ? Deflate.inflate(bytes) : bytes, StandardCharsets.UTF_8);
    }

    public void writeBoolean(boolean value) {
        buf.writeBoolean(value);
    }

    public boolean readBoolean() {
        return buf.readBoolean();
    }

    public void writeByte(int value) {
        buf.writeByte(value);
    }

    public byte readByte() {
        return buf.readByte();
    }

    public void writeInt(int value) {
        buf.writeInt(value);
    }

    public int readInt() {
        return buf.readInt();
    }

    public void writeLong(long value) {
        buf.writeLong(value);
    }

    public long readLong() {
        return buf.readLong();
    }

    public void writeFloat(float value) {
        buf.writeFloat(value);
    }

    public float readFloat() {
        return buf.readFloat();
    }

    public void writeDouble(double value) {
        buf.writeDouble(value);
    }

    public double readDouble() {
        return buf.readDouble();
    }

    public void writeUUID(UUID uuid) {
        buf.writeLong(uuid.getMostSignificantBits());
        buf.writeLong(uuid.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(buf.readLong(), buf.readLong());
    }

    public void writeBytes(byte[] bytes) {
        buf.writeBytes(bytes);
    }

    public void readBytes(byte[] destination) {
        buf.readBytes(destination);
    }

    /**
     * Writes the object with the serializer registered for its class.
     */
    @SuppressWarnings("unchecked")
    public void writeCustomObject(Object object) {
        SerializerRegistry.INSTANCE.get((Class<Object>) object.getClass()).write(this, object);
    }

    public <T> T readCustomObject(Class<T> type) {
        return SerializerRegistry.INSTANCE.get(type).read(this);
    }
}
