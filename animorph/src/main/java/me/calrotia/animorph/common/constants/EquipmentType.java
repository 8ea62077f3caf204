/*
 * Maps equipment slots to armor layer names. fromId looks a slot up by its declaration position.
 */
package me.calrotia.animorph.common.constants;

public enum EquipmentType {

    HEAD("head_armor"),
    CHEST("chest_armor"),
    LEGS("legs_armor"),
    FEET("feet_armor"),
    CAPE("cape_armor"),
    ELYTRA("elytra_armor"),
    OTHER("layer");

    final String armorName;

    EquipmentType(String armorName) {
        this.armorName = armorName;
    }

    public String getArmorName() {
        return armorName;
    }

    public static EquipmentType fromId(int id) {
        // Relies on constant order: 0 is HEAD and 6 is OTHER. Any id outside 0 to 6 throws
        // ArrayIndexOutOfBoundsException.
        return values()[id];
    }

}
