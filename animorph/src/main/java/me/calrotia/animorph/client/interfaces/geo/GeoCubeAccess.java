package me.calrotia.animorph.client.interfaces.geo;

import me.calrotia.animorph.client.models.geo.TextCubeProperty;

import software.bernie.geckolib.cache.object.GeoCube;

/**
 * Interface for accessing and manipulating geometric cube properties and behaviors.
 * <p>
 * GeoCubeAccess extends the basic cube access functionality with additional methods
 * specific to geometric models, such as bone name management and cube conversion.
 * This interface is used to implement text cube capabilities in the geometric model system.
 */
public interface GeoCubeAccess {

    /**
     * Sets the text cube property for this cube.
     *
     * @param isTextCube The text cube property to set
     */
    void animorph$setTextCubeProperty(TextCubeProperty isTextCube);

    /**
     * Gets the text cube property for this cube.
     *
     * @return The text cube property, or null if not a text cube
     */
    TextCubeProperty animorph$getTextCubeProperty();

    /**
     * Gets the name of the bone this cube is attached to.
     *
     * @return The bone name
     */
    String animorph$getBoneName();

    /**
     * Sets the name of the bone this cube is attached to.
     *
     * @param boneName The bone name to set
     */
    void animorph$setBoneName(String boneName);

    /**
     * Creates a copy of this cube with all properties preserved.
     *
     * @return A new GeoCubeAccess instance with the same properties
     */
    GeoCubeAccess animorph$copy();

    /**
     * Converts this cube to a standard GeoCube instance.
     *
     * @return A new GeoCube instance with the same properties
     */
    GeoCube animorph$toGeoCube();
}
