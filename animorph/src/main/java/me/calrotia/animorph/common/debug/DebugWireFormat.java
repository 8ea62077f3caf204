/*
 * Static helpers that write and read debug packet payloads on a FriendlyByteBuf: maps of field
 * name to hash, sets of strings, and hitboxes keyed by pose type. Each structure is a VarInt count
 * followed by that many entries, with no marker at the end, so each read must happen at the same
 * position in the stream as its matching write. diffFieldHashes compares two field-hash maps and
 * names the fields whose hashes differ.
 */
package me.calrotia.animorph.common.debug;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

/**
 * Encoder/decoder helpers for the debug packets.
 */
public class DebugWireFormat {

    /**
     * Only static helpers; the private constructor stops instances from being made.
     */
    private DebugWireFormat() {
    }

    public static void writeFieldHashes(FriendlyByteBuf buf, Map<String, Long> fieldHashes) {
        // The count goes first so readFieldHashes knows how many name/hash pairs follow.
        buf.writeVarInt(fieldHashes.size());
        fieldHashes.forEach((field, hash) -> {
            buf.writeUtf(field);
            buf.writeLong(hash);
        });
    }

    public static Map<String, Long> readFieldHashes(FriendlyByteBuf buf) {
        // Entry order from the wire is not kept; if a name appears twice, the later hash wins.
        Map<String, Long> hashes = new HashMap<>();
        int size = buf.readVarInt();
        for (int i = 0; i < size; i++) {
            hashes.put(buf.readUtf(), buf.readLong());
        }
        return hashes;
    }

    public static void writeStringSet(FriendlyByteBuf buf, Set<String> strings) {
        buf.writeVarInt(strings.size());
        strings.forEach(buf::writeUtf);
    }

    public static Set<String> readStringSet(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // Duplicate strings collapse, so the result can hold fewer than size entries.
        Set<String> strings = new HashSet<>();
        for (int i = 0; i < size; i++) {
            strings.add(buf.readUtf());
        }
        return strings;
    }

    public static void writeHitboxes(FriendlyByteBuf buf, Map<HitboxPoseType, ModelHitbox> hitboxes) {
        buf.writeVarInt(hitboxes.size());
        hitboxes.forEach((poseType, hitbox) -> {
            // The pose type travels as its ordinal in one byte, so both sides need the same
            // constant order in HitboxPoseType.
            buf.writeByte(poseType.ordinal());
            buf.writeCustomObject(hitbox.position());
            buf.writeCustomObject(hitbox.size());
            buf.writeFloat(hitbox.eyeHeight());
        });
    }

    public static Map<HitboxPoseType, ModelHitbox> readHitboxes(FriendlyByteBuf buf) {
        Map<HitboxPoseType, ModelHitbox> hitboxes = new HashMap<>();
        int size = buf.readVarInt();
        for (int i = 0; i < size; i++) {
            // Fields are read in the write order: pose byte, position, size, eye height.
            HitboxPoseType poseType = HitboxPoseType.getByOrdinal(buf.readByte());
            ModelHitbox.Vector3 position = (ModelHitbox.Vector3) buf.readCustomObject(ModelHitbox.Vector3.class);
            ModelHitbox.Vector2 size2 = (ModelHitbox.Vector2) buf.readCustomObject(ModelHitbox.Vector2.class);
            float eyeHeight = buf.readFloat();
            hitboxes.put(poseType, new ModelHitbox(position, size2, eyeHeight));
        }
        return hitboxes;
    }

    /**
     * Lists the fields whose hash differs between the server's view and the client's view.
     */
    public static String diffFieldHashes(Map<String, Long> serverFieldHashes,
                                         Map<String, Long> clientFieldHashes) {
        // LinkedHashSet keeps server fields first, in the server map's iteration order, followed
        // by fields only the client has.
        Set<String> diverging = new LinkedHashSet<>();
        Set<String> fields = new LinkedHashSet<>(serverFieldHashes.keySet());
        fields.addAll(clientFieldHashes.keySet());

        for (String field : fields) {
            // A field missing on one side gives null, which never equals a hash. Example: server
            // {a=1, b=2}, client {b=3, c=4} yields "a, b, c".
            if (!Objects.equals(serverFieldHashes.get(field), clientFieldHashes.get(field))) {
                diverging.add(field);
            }
        }
        // Returns an empty string when no field differs.
        return String.join(", ", diverging);
    }
}
