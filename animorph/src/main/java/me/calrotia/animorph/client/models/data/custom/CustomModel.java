/*
 * Stores an id and three typed identifiers for a model, its animation and its texture, and exposes
 * them through getters. Subclasses fill them in.
 */
package me.calrotia.animorph.client.models.data.custom;

import me.calrotia.animorph.client.interfaces.data.ICustomModel;

public abstract class CustomModel<T> implements ICustomModel<T> {
    /**
     * This class has no getter for the id.
     */
    protected String id;
    protected T modelId;
    protected T animationId;
    protected T textureId;

    @Override
    public T getModelId() {
        return modelId;
    }

    @Override
    public T getAnimationId() {
        return animationId;
    }

    @Override
    public T getTextureId() {
        return textureId;
    }
}
