/*
 * Encodes a ModelProperty to a FriendlyByteBuf and decodes it back, field by field in one fixed
 * order: first-person property, third-person and first-person controller sets, layer flag,
 * optional hitbox table, render type, text placeholders, nametag flag and ragdoll bone weights.
 * Nothing on the wire marks where one field ends, so write and read must list the same fields in
 * the same order with the same encodings. Every collection goes as a varint count followed by its
 * entries. Controllers go through a writer/reader pair, and the two static nullable-string helpers
 * are also used by TextureLayerSerializer.
 */
package me.calrotia.animorph.common.serializers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.AnimationControllerData;
import me.calrotia.animorph.common.models.AnimationTuning;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.animorph.common.models.ModelProperty;
import me.calrotia.animorph.common.models.VariantMode;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;
import me.calrotia.networkingmessages.networking.serialization.serializers.ICustomSerializer;

public class ModelPropertyDataSerializer implements ICustomSerializer<ModelProperty> {
    @Override
    public void write(FriendlyByteBuf buf, ModelProperty object) {
        // The first-person property goes through the buffer's custom-object call, and read takes
        // it back with readCustomObject for the same class.
        buf.writeCustomObject(object.getFirstPersonProperty());

        buf.writeVarInt(object.getAnimationControllers().size());
        object.getAnimationControllers().forEach(animationControllerData -> writeControllerData(buf, animationControllerData));

        buf.writeVarInt(object.getFpAnimationControllers().size());
        object.getFpAnimationControllers().forEach(animationControllerData -> writeControllerData(buf, animationControllerData));

        buf.writeBoolean(object.isLayer());

        // A null Hitboxes and one without custom hitboxes are encoded the same way, as a single
        // false with nothing after it. For that case read returns a fresh empty Hitboxes, not
        // null.
        final boolean hasCustomHitboxes = object.getHitboxes() != null && object.getHitboxes().hasCustomHitboxes();
        buf.writeBoolean(hasCustomHitboxes);
        if (hasCustomHitboxes) {
            buf.writeVarInt(object.getHitboxes().getHitboxMap().size());
            object.getHitboxes().getHitboxMap().forEach((type, modelHitbox) -> {
                // The pose type is sent as its ordinal in one byte and mapped back with
                // HitboxPoseType.getByOrdinal, so reordering that enum changes what existing data
                // means.
                buf.writeByte(type.ordinal());
                buf.writeCustomObject(modelHitbox.position());
                buf.writeCustomObject(modelHitbox.size());
                buf.writeFloat(modelHitbox.eyeHeight());
            });
        }

        buf.writeUtf(object.getRenderType());

        buf.writeVarInt(object.getTextPlaceholders().size());
        object.getTextPlaceholders().forEach((placeholder, text) -> {
            buf.writeUtf(placeholder);
            buf.writeUtf(text);
        });

        buf.writeBoolean(object.isHideNametag());

        buf.writeVarInt(object.getRagdollBoneWeights().size());
        object.getRagdollBoneWeights().forEach((bone, weight) -> {
            buf.writeUtf(bone);
            buf.writeFloat(weight);
        });
    }

    /**
     * Writes one controller as id, id flag, content, transition time, the transition map, override
     * flag, nullable linked controller and reroll ticks. The map is a count, then key, time,
     * nullable override and mode ordinal for each entry. readControllerData and
     * readAnimationTransitions consume exactly this sequence.
     */
    private void writeControllerData(FriendlyByteBuf buf, AnimationControllerData animationControllerData) {
        buf.writeUtf(animationControllerData.id());
        buf.writeBoolean(animationControllerData.isId());
        buf.writeUtf(animationControllerData.content());
        buf.writeVarInt(animationControllerData.transitionTime());
        buf.writeVarInt(animationControllerData.animationTransitions().size());
        animationControllerData.animationTransitions().forEach((key, tuning) -> {
            buf.writeUtf(key);
            buf.writeVarInt(tuning.transitionTime());
            // Override is a nullable Boolean, so it gets a presence flag before the value: null is
            // written as one false, and TRUE as true then true.
            writeNullableBoolean(buf, tuning.override());
            buf.writeVarInt(tuning.mode().ordinal());
        });
        buf.writeBoolean(animationControllerData.override());
        writeNullableUtf(buf, animationControllerData.linkedController());
        buf.writeVarInt(animationControllerData.variantRerollTicks());
    }

    @Override
    public ModelProperty read(FriendlyByteBuf buf) {
        FirstPersonProperty firstPersonProperty = buf.readCustomObject(FirstPersonProperty.class);
        Set<AnimationControllerData> controllerData = new HashSet<>();
        final int controllers = buf.readVarInt();
        for (int i = 0; i < controllers; i++) {
            controllerData.add(readControllerData(buf));
        }

        Set<AnimationControllerData> fpControllerData = new HashSet<>();
        final int fpControllers = buf.readVarInt();
        for (int i = 0; i < fpControllers; i++) {
            fpControllerData.add(readControllerData(buf));
        }

        final boolean isLayer = buf.readBoolean();
        final Hitboxes hitboxes = new Hitboxes();
        final boolean hasCustomHitboxes = buf.readBoolean();
        if (hasCustomHitboxes) {
            final int hitboxesSize = buf.readVarInt();
            for (int i = 0; i < hitboxesSize; i++) {
                final HitboxPoseType type = HitboxPoseType.getByOrdinal(buf.readByte());
                final ModelHitbox.Vector3 pos = buf.readCustomObject(ModelHitbox.Vector3.class);
                final ModelHitbox.Vector2 size = buf.readCustomObject(ModelHitbox.Vector2.class);
                final float eyeHeight = buf.readFloat();
                hitboxes.addHitbox(type, new ModelHitbox(pos, size, eyeHeight));
            }
        }

        final String renderType = buf.readUtf();

        Map<String, String> textPlaceholders = new HashMap<>();
        final int textPlaceholdersSize = buf.readVarInt();
        for (int i = 0; i < textPlaceholdersSize; i++) {
            final String placeholder = buf.readUtf();
            final String text = buf.readUtf();
            textPlaceholders.put(placeholder, text);
        }

        final boolean hideNametag = buf.readBoolean();

        Map<String, Float> ragdollBoneWeights = new HashMap<>();
        final int ragdollBonesSize = buf.readVarInt();
        for (int i = 0; i < ragdollBonesSize; i++) {
            // The key is read before the value because Java evaluates arguments left to right,
            // which matches the writer's bone-then-weight order.
            ragdollBoneWeights.put(buf.readUtf(), buf.readFloat());
        }

        // The constructor takes no ragdoll weights, so they are set on the built object
        // afterwards.
        ModelProperty modelProperty = new ModelProperty(firstPersonProperty, controllerData, fpControllerData, isLayer, hitboxes, renderType, textPlaceholders, hideNametag);
        modelProperty.setRagdollBoneWeights(ragdollBoneWeights);
        return modelProperty;
    }

    private AnimationControllerData readControllerData(FriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, so their order is the wire order. Moving
        // one argument shifts every field read after it.
        return new AnimationControllerData(
                buf.readUtf(),
                buf.readBoolean(),
                buf.readUtf(),
                buf.readVarInt(),
                readAnimationTransitions(buf),
                buf.readBoolean(),
                readNullableUtf(buf),
                buf.readVarInt());
    }

    /**
     * Package-visible so TextureLayerSerializer can reuse it. A null string becomes one false; a
     * non-null string becomes true followed by the string.
     */
    static void writeNullableUtf(FriendlyByteBuf buf, String value) {
        buf.writeBoolean(value != null);
        if (value != null) buf.writeUtf(value);
    }

    static String readNullableUtf(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readUtf() : null;
    }

    private void writeNullableBoolean(FriendlyByteBuf buf, Boolean value) {
        buf.writeBoolean(value != null);
        if (value != null) buf.writeBoolean(value);
    }

    private Boolean readNullableBoolean(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readBoolean() : null;
    }

    private Map<String, AnimationTuning> readAnimationTransitions(FriendlyByteBuf buf) {
        final int size = buf.readVarInt();
        // An empty map comes back as the immutable Map.of(), while non-empty input yields a
        // mutable HashMap.
        if (size == 0) return Map.of();
        final Map<String, AnimationTuning> transitions = new HashMap<>();
        for (int i = 0; i < size; i++) {
            final String key = buf.readUtf();
            final int transitionTime = buf.readVarInt();
            final Boolean override = readNullableBoolean(buf);
            final int modeOrdinal = buf.readVarInt();
            final VariantMode[] modes = VariantMode.values();
            // The ordinal is checked against VariantMode.values(). With, say, three constants, a
            // value of 3 or -1 throws IllegalArgumentException here instead of an array index
            // error.
            if (modeOrdinal < 0 || modeOrdinal >= modes.length) {
                throw new IllegalArgumentException("Invalid variant mode ordinal: " + modeOrdinal);
            }
            final VariantMode mode = modes[modeOrdinal];
            transitions.put(key, new AnimationTuning(transitionTime, override, mode));
        }
        return transitions;
    }
}
