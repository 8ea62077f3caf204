package me.calrotia.animorph.client.models.data;

import java.util.HashMap;
import java.util.Map;

import me.calrotia.animorph.common.constants.EquipmentType;

/**
 * Holds one ArmorPieceData per EquipmentType, all rebuilt whenever the model id changes.
 */
public class ArmorData {
    private String modelId;
    private final Map<EquipmentType, ArmorPieceData> armorPieces;

    public ArmorData() {
        this(null);
    }

    public ArmorData(String modelId) {
        // A null id becomes "player" only here, not in update.
        this.modelId = modelId == null ? "player" : modelId;
        this.armorPieces = new HashMap<>();
        this.setup();
    }

    /**
     * Initialize the armor pieces data with the current {@link #modelId}.
     */
    private void setup() {
        // Every slot is replaced so no piece keeps the old model id.
        this.armorPieces.clear();

        for (EquipmentType slot : EquipmentType.values()) {
            this.armorPieces.put(slot, new ArmorPieceData(this.modelId, slot));
        }
    }

    /**
     * Update the model id used to create the {@link ArmorPieceData}.
     * @param modelId model id
     */
    public void update(String modelId) {
        // Stored as given; a null id is not replaced with "player" here.
        this.modelId = modelId;
        this.setup();
    }

    public String getModelId() {
        return modelId;
    }

    public Map<EquipmentType, ArmorPieceData> getArmorPieces() {
        return armorPieces;
    }

    public ArmorPieceData getArmorPiece(EquipmentType id) {
        return armorPieces.get(id);
    }
}
