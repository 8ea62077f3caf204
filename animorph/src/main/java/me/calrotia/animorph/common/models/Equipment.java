/*
 * Record gathering six per-slot equipment models plus per-item equipment, keyed by item string and
 * then by EquipmentType. equals compares all seven components. hashCode combines the slot models
 * with itemEquipmentHash, which hashes enum keys by name(), so the result does not depend on an
 * enum's identity-based hashCode and is the same in every JVM.
 */
package me.calrotia.animorph.common.models;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import me.calrotia.animorph.common.constants.EquipmentType;

/**
 * Aggregated equipment models, one per slot, plus per-item equipment.
 */
public record Equipment(
        EquipmentModel head,
        EquipmentModel chest,
        EquipmentModel legs,
        EquipmentModel feet,
        EquipmentModel cape,
        EquipmentModel elytra,
        Map<String, Map<EquipmentType, EquipmentModel>> itemEquipment
) {

    public Set<EquipmentModel> getModels() {
        // Set.of rejects null elements and duplicates, so this throws unless all six slots are
        // non-null and no two are equal.
        return Set.of(head, chest, legs, feet, cape, elytra);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Equipment that)) return false;
        return Objects.equals(head, that.head)
                && Objects.equals(chest, that.chest)
                && Objects.equals(legs, that.legs)
                && Objects.equals(feet, that.feet)
                && Objects.equals(cape, that.cape)
                && Objects.equals(elytra, that.elytra)
                && Objects.equals(itemEquipment, that.itemEquipment);
    }

    @Override
    public int hashCode() {
        // The six slot models go through EquipmentModel.hashCode, which also hashes its type by
        // name.
        return 31 * Objects.hash(head, chest, legs, feet, cape, elytra) + itemEquipmentHash();
    }

    /**
     * Sums key-hash XOR value-hash over all entries, so the result does not depend on map order.
     * For {"sword" -> {T -> m}}: "sword".hashCode() ^ (T.name().hashCode() ^ m.hashCode()). A null
     * itemEquipment map throws NullPointerException.
     */
    public int itemEquipmentHash() {
        int itemHash = 0;
        for (var entry : itemEquipment.entrySet()) {
            int innerHash = 0;
            for (var inner : entry.getValue().entrySet()) {
                innerHash += inner.getKey().name().hashCode() ^ Objects.hashCode(inner.getValue());
            }
            itemHash += Objects.hashCode(entry.getKey()) ^ innerHash;
        }
        return itemHash;
    }
}
