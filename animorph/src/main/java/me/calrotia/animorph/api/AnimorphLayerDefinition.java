package me.calrotia.animorph.api;

import java.util.List;

/**
 * A layer of an {@link AnimorphModelDefinition}: a texture layer carries its texture bytes, any
 * other type is a model layer naming its model.
 */
public record AnimorphLayerDefinition(LayerType type, String layerId, String modelId, byte[] textureBytes,
                                      String textureAnimation, boolean showFirstPerson, boolean defaultEnabled,
                                      List<String> hideBones, int color, String renderType, String group) {
}
