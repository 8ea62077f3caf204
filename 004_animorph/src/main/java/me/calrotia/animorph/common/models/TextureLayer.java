/*
 * Pairs a layer id with raw texture bytes and reports its layer type as TEXTURE.
 */
package me.calrotia.animorph.common.models;

import me.calrotia.animorph.common.constants.LayerType;
import me.calrotia.animorph.common.interfaces.ILayer;

public record TextureLayer(String id, byte[] texture) implements ILayer {
    @Override
    public LayerType type() {
        return LayerType.TEXTURE;
    }
}
