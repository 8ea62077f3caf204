/*
 * Builds a minimal model definition the way another mod would and converts it to ModelData. It
 * then writes the result into a FriendlyByteBuf and reads it back. The round trip must keep the
 * content hash and the layer's group, and the empty standing hitbox must leave no custom hitboxes.
 */
package me.calrotia.animorph.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;

import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.constants.EquipmentType;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class AnimorphModelDefinitionConverterTest {

    /**
     * A model another mod registers with only what it needs: no slim geometry, no texture
     * animation, and a standing hitbox whose geometry list is empty, which is skipped.
     */
    private static AnimorphModelDefinition bear() {
        // Every optional part is null or empty, to show conversion and sending cope with a
        // definition that gives only the required content.
        return new AnimorphModelDefinition() {
            public String getModelId() { return "bear"; }
            public String getDisplayName() { return "Bear"; }
            public String getModelContent() { return "{\"minecraft:geometry\": []}"; }
            public String getSlimModelContent() { return null; }
            public String getAnimationContent() { return "{\"animations\": {}}"; }
            public byte[] getTextureBytes() { return new byte[]{1, 2}; }
            public String getTextureAnimation() { return null; }
            public Iterable<AnimorphLayerDefinition> getLayers() {
                // The last argument, "coat", is the group the test reads back for layer "fur".
                return List.of(new AnimorphLayerDefinition(LayerType.TEXTURE, "fur", null, new byte[]{3}, null, false, true, List.of(), -1, null, "coat"));
            }
            public Map<EquipmentType, String> getEquipmentContents() { return Map.of(); }
            public Map<String, Map<EquipmentType, String>> getItemEquipmentContents() { return Map.of(); }
            public List<AnimorphControllerDefinition> getAnimationControllers() { return List.of(); }
            public List<AnimorphControllerDefinition> getFpAnimationControllers() { return List.of(); }
            public IFirstPersonProperty getFirstPersonProperty() { return null; }
            // STANDING is the only hitbox pose given, and its geometry list is empty.
            public Map<HitboxPoseType, String> getHitboxContents() { return Map.of(HitboxPoseType.STANDING, "{\"minecraft:geometry\": []}"); }
            public boolean isLayer() { return false; }
            public String getRenderType() { return "entity_cutout_no_cull"; }
            public Map<String, String> getTextPlaceholders() { return Map.of(); }
            public boolean isHideNametag() { return false; }
        };
    }

    @Test
    void aModelRegisteredByAnotherModCanBeSentToPlayers() {
        // Runs before any custom-object write, so the buffer has serializers for ModelData and its
        // parts.
        AnimorphCommon.registerSerializers();
        ModelData model = AnimorphModelDefinitionConverter.convert(bear());

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Write and read use the same unpooled buffer, so the read starts at index 0 and sees
        // exactly what was written.
        buf.writeCustomObject(model);
        ModelData received = buf.readCustomObject(ModelData.class);

        // Comparing content hashes covers the whole model without needing ModelData equality.
        assertEquals(model.contentHash(), received.contentHash());
        assertEquals("coat", received.getTextureLayer("fur").group());
        // The empty standing geometry is the only hitbox, so after the trip none count as custom.
        assertFalse(received.modelProperty().getHitboxes().hasCustomHitboxes());
    }
}
