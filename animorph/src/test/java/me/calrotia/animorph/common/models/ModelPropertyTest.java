/*
 * Checks ModelProperty.copy against a property built with every setting filled, including ragdoll
 * weights set after construction, and pins AnimationTuning's hashCode to a fixed formula. The copy
 * must equal the original while holding its own first-person model options rather than sharing
 * them.
 */
package me.calrotia.animorph.common.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ModelPropertyTest {

    @Test
    void aPlayersCopyKeepsEverySettingOfTheModel() {
        FirstPersonProperty firstPerson = new FirstPersonProperty.Builder()
                .showModel(true)
                .modelOptions(new FirstPersonProperty.ModelOptions(new ModelHitbox.Vector3(0.5, -1, 2), Set.of("head", "hat")))
                .customArms(new CustomArms(true, true, false))
                .showEquipment(true)
                .build();
        ModelProperty property = new ModelProperty(firstPerson, Set.of(), Set.of(), false, new Hitboxes(), "entity_cutout", Map.of("name_tag", "fox"), true);
        // Weights are set apart from the constructor, so copy has to carry them over on its own.
        property.setRagdollBoneWeights(Map.of("tail", 0.25f));

        ModelProperty copy = property.copy();

        assertEquals(property, copy);
        assertEquals(firstPerson, copy.getFirstPersonProperty());
        // Equal but not the same instance: the options are copied, not shared.
        assertNotSame(firstPerson.modelOptions(), copy.getFirstPersonProperty().modelOptions());
        assertEquals(Map.of("tail", 0.25f), copy.getRagdollBoneWeights());
    }

    @Test
    void animationTuningHashesItsModeByName() {
        // Enum hashes differ from JVM to JVM; the client's content hash must match the server's.
        assertEquals(Objects.hash(3, true, "SEQUENTIAL"), new AnimationTuning(3, true, VariantMode.SEQUENTIAL).hashCode());
    }
}
