/*
 * Pairs a layer id with the id of a model and reports its layer type as MODEL.
 */
package me.calrotia.animorph.common.models;

import me.calrotia.animorph.common.constants.LayerType;
import me.calrotia.animorph.common.interfaces.ILayer;

public record ModelLayer(String id, String modelId) implements ILayer {
    @Override
    public LayerType type() {
        return LayerType.MODEL;
    }
}
