/*
 * A single string sets the id and all three identifiers, so model, animation and texture share one
 * key.
 */
package me.calrotia.animorph.client.models.data.custom;

public class ServerCustomModel extends CustomModel<String> {
    @Override
    public void update(String modelId) {
        this.id = modelId;

        this.modelId = modelId;
        this.animationId = modelId;
        this.textureId = modelId;
    }
}
