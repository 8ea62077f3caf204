/*
 * Encodes a ModelProperty as four arm flags, the animation controllers, the layer flag, optional
 * hitboxes, the render type and the text placeholders, and decodes them back in the same order.
 * The model id and the layer map are not encoded. As a result, read returns a property with a null
 * id and an empty layer map, and ModelDataSerializer sets the id afterwards.
 */
package me.calrotia.animorph.common.serializers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.AnimationControllerData;
import me.calrotia.animorph.common.models.CustomArms;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.animorph.common.models.ModelProperty;
import me.calrotia.networking.serialization.FriendlyByteBuf;
import me.calrotia.networking.serialization.serializers.ICustomSerializer;

public class ModelPropertyDataSerializer implements ICustomSerializer<ModelProperty> {

    @Override
    public void write(FriendlyByteBuf buf, ModelProperty object) {
        buf.writeBoolean(object.getCustomArms().show());
        buf.writeBoolean(object.getCustomArms().bothHands());
        buf.writeBoolean(object.getCustomArms().customRenderItems());
        buf.writeBoolean(object.getCustomArms().showLayers());
        // Writes a count, then an id, an isId flag and the content for each controller.
        buf.writeVarInt(object.getAnimationControllers().size());
        object.getAnimationControllers().forEach((animationControllerData) -> {
            buf.writeUtf(animationControllerData.id());
            buf.writeBoolean(animationControllerData.isId());
            buf.writeUtf(animationControllerData.content());
        });
        buf.writeBoolean(object.isLayer());
        // A presence flag lets a null hitboxes object be written; the reader checks this flag
        // before reading any hitbox fields.
        buf.writeBoolean(object.getHitboxes() != null);
        if (object.getHitboxes() != null) {
            buf.writeVarInt(object.getHitboxes().getHitboxMap().size());
            object.getHitboxes().getHitboxMap().forEach((type, modelHitbox) -> {
                // Pose type is sent as its ordinal in one byte and decoded with getByOrdinal, so
                // the enum order must agree on both ends.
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
    }

    @Override
    public ModelProperty read(FriendlyByteBuf buf) {
        // Java evaluates the chained arguments left to right, so the four readBoolean calls
        // consume the flags in the order write emitted them.
        final CustomArms customArms = new CustomArms.Builder()
                .show(buf.readBoolean())
                .bothHands(buf.readBoolean())
                .customRenderItems(buf.readBoolean())
                .showLayers(buf.readBoolean())
                .build();
        final Set<AnimationControllerData> controllerData = new HashSet<>();
        int controllers = buf.readVarInt();
        for (int i = 0; i < controllers; i++) {
            // Constructor arguments are also evaluated left to right, which matches the id, flag,
            // content order from write.
            controllerData.add(new AnimationControllerData(
                    buf.readUtf(),
                    buf.readBoolean(),
                    buf.readUtf()
            ));
        }
        final boolean isLayer = buf.readBoolean();
        // Created even when the presence flag is false, so the returned property always has a
        // non-null hitboxes object, which may be empty.
        final Hitboxes hitboxes = new Hitboxes();

        if (buf.readBoolean()) {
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

        // If a placeholder key appears twice in the stream, the text read last is kept.
        final Map<String, String> textPlaceholders = new HashMap<>();

        final int textPlaceholdersSize = buf.readVarInt();
        for (int i = 0; i < textPlaceholdersSize; i++) {
            String placeholder = buf.readUtf();
            String text = buf.readUtf();
            textPlaceholders.put(placeholder, text);
        }

        return new ModelProperty(customArms, controllerData, isLayer, hitboxes, renderType, textPlaceholders);
    }
}
