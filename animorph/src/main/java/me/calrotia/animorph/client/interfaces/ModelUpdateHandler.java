package me.calrotia.animorph.client.interfaces;

import com.google.gson.JsonObject;

/**
 * Interface for handling updates of model resources.
 */
public interface ModelUpdateHandler {
    
    /**
     * Updates the geometry model with new content.
     * @param modelId The model ID
     * @param geometryData The parsed geometry JSON
     */
    void updateGeometry(String modelId, JsonObject geometryData);

    /**
     * Updates the texture with new content.
     * @param modelId The model ID
     * @param textureData The raw texture bytes
     * @param textureWidth The texture width
     * @param textureHeight The texture height
     */
    void updateTexture(String modelId, byte[] textureData, int textureWidth, int textureHeight);

    /**
     * Updates the animations with new content.
     * @param modelId The model ID
     * @param animationData The parsed animation JSON
     */
    void updateAnimation(String modelId, JsonObject animationData);

    /**
     * Updates a config file with new content.
     * @param category The config category
     * @param configId The config ID
     * @param jsonContent The raw JSON content
     */
    void saveConfig(String category, String configId, String jsonContent);
}
