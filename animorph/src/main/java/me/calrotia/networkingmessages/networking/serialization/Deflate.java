/*
 * Both methods use java.util.zip's zlib format at the default level. They pump data through an 8
 * KiB chunk into a growing stream and call end() to release the native memory each Deflater or
 * Inflater holds.
 */
package me.calrotia.networkingmessages.networking.serialization;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Deflate and inflate for compressed strings and payloads. Inflating stops past
 * MAX_INFLATED_LENGTH bytes, the game's own limit for one uncompressed packet.
 */
public final class Deflate {
    /**
     * That is 8,388,608 bytes.
     */
    private static final int MAX_INFLATED_LENGTH = 8 * 1024 * 1024;

    private Deflate() {
    }

    public static byte[] deflate(byte[] bytes) {
        Deflater deflater = new Deflater();
        deflater.setInput(bytes);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // finish() was called first, so the deflater eventually reports finished and this loop
        // ends.
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        return out.toByteArray();
    }

    public static byte[] inflate(byte[] bytes) {
        Inflater inflater = new Inflater();
        inflater.setInput(bytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                // No output while unfinished means the inflater cannot go on with the input it was
                // given, so without this check the loop would spin forever on cut-off data.
                if (n == 0 && !inflater.finished()) {
                    throw new IllegalArgumentException("Truncated compressed data");
                }
                // The limit is checked before writing, so at 8,388,000 bytes a full 8192-byte
                // chunk is refused.
                if (out.size() + n > MAX_INFLATED_LENGTH) {
                    throw new IllegalArgumentException("Compressed data inflates past " + MAX_INFLATED_LENGTH + " bytes");
                }
                out.write(chunk, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("Corrupt compressed data", e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
