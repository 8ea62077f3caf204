/*
 * Ties one equipment slot to a model id; ArmorData builds one per EquipmentType value.
 */
package me.calrotia.animorph.client.models.data;

import me.calrotia.animorph.common.constants.EquipmentType;

public record ArmorPieceData(String modelId, EquipmentType type) {
}
