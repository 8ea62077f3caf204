/*
 * Model data contract: an id plus layer lookup by id.
 */
package me.calrotia.animorph.api;

public interface IModelData {
    String modelId();
    ILayer getLayer(String layerId);
}
