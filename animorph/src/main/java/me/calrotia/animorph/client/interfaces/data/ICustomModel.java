package me.calrotia.animorph.client.interfaces.data;

/**
 * Interface for managing custom model data with string-based identifiers.
 * <p>
 * ICustomModel defines the contract for objects that represent custom character models
 * with associated identifiers for assets and transformations. This interface is used
 * internally to link server-side operations with client-side rendering components.
 * <p>
 * The interface supports synchronization between server and client by providing methods
 * to get identifiers and update properties.
 *
 * @param <T> The type of property value stored in this model
 */
public interface ICustomModel<T> {

    /**
     * Gets the identifier of the model (.geo.json file).
     *
     * @return The model ID
     */
    T getModelId();

    /**
     * Gets the identifier of the animation (.animation.json file).
     *
     * @return The animation ID
     */
    T getAnimationId();

    /**
     * Gets the identifier of the texture (.png file).
     *
     * @return The texture ID
     */
    T getTextureId();

    /**
     * Updates a property with the given value.
     * <p>
     * This method is used to modify various properties of the model after initialization.
     *
     * @param value The new value for the property
     */
    void update(String value);
}
