package me.calrotia.animorph.common.models;

import java.util.Objects;

import me.calrotia.animorph.common.constants.EquipmentType;

/**
 * A single equipment entry: the slot it occupies and the content of its model.
 */
public record EquipmentModel(EquipmentType type, String modelContent) {

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EquipmentModel that)) return false;
        return type == that.type && Objects.equals(modelContent, that.modelContent);
    }

    @Override
    public int hashCode() {
        // The type is hashed by name so the hash is stable across JVM runs; a null type is
        // allowed.
        return Objects.hash(type != null ? type.name() : null, modelContent);
    }
}
