/*
 * Round-trips the mod's network data types through their registered FriendlyByteBuf serializers
 * and checks that what is read back matches what was written. registerSerializers runs once before
 * the tests. roundTrip writes an object into a fresh Netty heap buffer and reads a new one of the
 * requested type from the same buffer. The model test fills ModelData through its builder with
 * nested properties, equipment, layers and a large texture and compares per-field hashes; the
 * emote test compares whole objects with equals.
 */
package me.calrotia.animorph.common.serializers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.animorph.common.constants.EquipmentType;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.AnimationControllerData;
import me.calrotia.animorph.common.models.AnimationTuning;
import me.calrotia.animorph.common.models.CustomArms;
import me.calrotia.animorph.common.models.EmoteData;
import me.calrotia.animorph.common.models.EmoteProperty;
import me.calrotia.animorph.common.models.Equipment;
import me.calrotia.animorph.common.models.EquipmentModel;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.ModelProperty;
import me.calrotia.animorph.common.models.SyncEmoteData;
import me.calrotia.animorph.common.models.SyncLayerEmoteData;
import me.calrotia.animorph.common.models.TextureLayer;
import me.calrotia.animorph.common.models.VariantMode;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SerializersTest {

    @BeforeAll
    static void register() {
        AnimorphCommon.registerSerializers();
    }

    /**
     * Writing and reading share one buffer, so the reader starts at the first byte written, and
     * any field that writer and reader order differently shows up in the assertions.
     */
    private static <T> T roundTrip(T object, Class<T> type) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeCustomObject(object);
        return buf.readCustomObject(type);
    }

    private static EquipmentModel slot(EquipmentType type) {
        // Each slot's JSON names its own type, so two slots swapped by the serializer would read
        // back different content.
        return new EquipmentModel(type, "{\"" + type.name() + "\": 1}");
    }

    @Test
    void modelDataSurvivesItsSerializer() {
        Hitboxes hitboxes = new Hitboxes();
        // The two poses differ in offset, size and eye height; crouching uses the no-argument
        // Vector3.
        hitboxes.addHitbox(HitboxPoseType.STANDING, new ModelHitbox(new ModelHitbox.Vector3(-0.25, 0, 0.1), new ModelHitbox.Vector2(0.5, 1.5), 1.2f));
        hitboxes.addHitbox(HitboxPoseType.CROUCHING, new ModelHitbox(new ModelHitbox.Vector3(), new ModelHitbox.Vector2(0.5, 1.0), 0.9f));
        FirstPersonProperty firstPerson = new FirstPersonProperty.Builder()
                .showModel(true)
                .modelOptions(new FirstPersonProperty.ModelOptions(new ModelHitbox.Vector3(1, 2, 3), Set.of("head", "hat")))
                .customArms(new CustomArms(true, false, true))
                .showEquipment(true)
                .build();
        // The tunings use both AnimationTuning constructors, one of them with a null value.
        AnimationControllerData controller = new AnimationControllerData("walk", false, "{\"states\": {}}", 5,
                Map.of("run", new AnimationTuning(3, true, VariantMode.SEQUENTIAL), "idle", new AnimationTuning(2, null)), true, "fp_walk", 40);
        ModelProperty property = new ModelProperty(firstPerson, Set.of(controller, new AnimationControllerData("idle", true, "idle")),
                Set.of(new AnimationControllerData("fp_walk", true, "fp_walk")), false, hitboxes, "entity_translucent",
                Map.of("name_tag", "%player:name%"), true);
        property.setRagdollBoneWeights(Map.of("body", 0.5f, "head", 1.0f));

        // Six slot models plus a per-item map keyed by item id, then by slot type.
        Equipment equipment = new Equipment(slot(EquipmentType.HEAD), slot(EquipmentType.CHEST), slot(EquipmentType.LEGS),
                slot(EquipmentType.FEET), slot(EquipmentType.CAPE), slot(EquipmentType.ELYTRA),
                Map.of("minecraft:diamond_helmet", Map.of(EquipmentType.HEAD, slot(EquipmentType.HEAD))));
        // Built with a 20,000-byte texture, compared byte by byte below, and with one model layer
        // and one texture layer.
        ModelData model = new ModelData.ModelDataBuilder()
                .modelId("fox")
                .displayName("Fox")
                .modelContent("{\"geo\": true}")
                .slimModelContent("{\"slim\": true}")
                .animationContent("{\"animations\": {}}")
                .texturePath("fox.png")
                .texture(new byte[20_000])
                .textureAnimation("{\"animation\": {\"frametime\": 2}}")
                .equipment(equipment)
                .modelProperty(property)
                .modelLayer(new ModelLayer("hat", "fox_hat", false, true, List.of("head"), Set.of("hat_controller"),
                        List.of("hat_red"), Set.of("head"), Set.of("fp_hat"), 0xFFFF0000, "entity_cutout", "headwear"))
                .textureLayer(new TextureLayer("hat_red", "fox_hat_red.png", new byte[]{1, 2, 3}, "", true, false,
                        List.of("body"), Set.of(), -1, "", "colours"))
                .build();

        ModelData read = roundTrip(model, ModelData.class);

        // Per-field hashes narrow a failure to the field that changed; contentHash then covers the
        // whole model.
        assertEquals(model.debugFieldHashes(), read.debugFieldHashes());
        assertEquals(model.contentHash(), read.contentHash());
        assertEquals("Fox", read.displayName());
        assertArrayEquals(model.texture(), read.texture());
        // Ragdoll weights are set outside the constructor and still have to come back.
        assertEquals(Map.of("body", 0.5f, "head", 1.0f), read.modelProperty().getRagdollBoneWeights());
    }

    @Test
    void emoteAndSyncDataSurviveTheirSerializers() {
        // waveOnly is nested inside property's map, so the round trip covers one EmoteProperty
        // inside another.
        EmoteProperty waveOnly = new EmoteProperty("dance:wave", true, false, true, Set.of("idle"), Map.of("hat", "dance:tip"), true);
        EmoteProperty property = new EmoteProperty("dance:spin", false, true, false, Set.of("walk", "arms"),
                Map.of("dance:wave", waveOnly), Map.of("hat", "dance:spin_hat"), false);
        EmoteData emote = new EmoteData("dance:spin", property, "{\"animations\": {\"spin\": {}}}");

        assertEquals(emote, roundTrip(emote, EmoteData.class));
        // An emote with null animation content round-trips with that null intact.
        assertEquals(new EmoteData("dance:wave", waveOnly, null), roundTrip(new EmoteData("dance:wave", waveOnly, null), EmoteData.class));
        // The fractional time 42.5 must survive unchanged.
        assertEquals(SyncEmoteData.of("dance:spin", 42.5), roundTrip(SyncEmoteData.of("dance:spin", 42.5), SyncEmoteData.class));
        SyncLayerEmoteData layer = new SyncLayerEmoteData("hat", "dance:spin_hat", 7);
        assertEquals(layer, roundTrip(layer, SyncLayerEmoteData.class));
    }
}
