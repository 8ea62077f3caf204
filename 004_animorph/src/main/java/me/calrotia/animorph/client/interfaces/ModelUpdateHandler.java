package me.calrotia.animorph.client.interfaces;

import com.google.gson.JsonObject;

/**
 * Handler interface for model updates
 */
public interface ModelUpdateHandler {
    /**
     * Update geometry model
     *
     * @param name Model name
     * @param geoJson Geometry JSON data
     */
    void updateGeometry(String name, JsonObject geoJson);

    /**
     * Update model texture
     *
     * @param name Texture name
     * @param textureData Texture data
     * @param imageWidth Texture width
     * @param imageHeight Texture height
     */
    void updateTexture(String name, byte[] textureData, int imageWidth, int imageHeight);

    /**
     * Update animation model
     *
     * @param name  Model name
     * @param animationJson Animation JSON data
     */
    void updateAnimation(String name, JsonObject animationJson);
}
