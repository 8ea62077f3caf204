package me.calrotia.animorph.scanner;

import me.calrotia.animorph.common.models.ModelData;

/**
 * Minimal registry-sink interface used by the bundle scanner.
 */
public interface ModelRegistrySink {

    /**
     * Returns an already-registered model with the given ID, or {@code null} if absent.
     */
    ModelData getExistingModel(String modelId);

    /**
     * Registers the model.
     *
     * @return {@code true} if registered successfully; {@code false} if skipped
     */
    boolean register(ModelData model);
}
