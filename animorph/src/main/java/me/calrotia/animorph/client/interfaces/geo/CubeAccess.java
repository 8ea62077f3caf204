package me.calrotia.animorph.client.interfaces.geo;

import me.calrotia.animorph.client.models.geo.TextCubeProperty;

/**
 * Interface for accessing and manipulating cube properties in the geometric model.
 * <p>
 * CubeAccess provides methods to get and set text rendering properties for cubes
 * in the geometric model.
 */
public interface CubeAccess {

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
}
