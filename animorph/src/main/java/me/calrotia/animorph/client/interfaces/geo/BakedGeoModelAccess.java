package me.calrotia.animorph.client.interfaces.geo;

import java.util.Map;
import java.util.Set;

/**
 * Interface for accessing and manipulating baked geometric models.
 * <p>
 * BakedGeoModelAccess provides methods to manage placeholder and text cubes within
 * baked geometric models. These cubes are used for attaching markers or displaying
 * text at specific locations in the model's geometry.
 */
public interface BakedGeoModelAccess {

    /**
     * Gets all placeholders in the model.
     *
     * @return A map of placeholder IDs to their associated cubes
     */
    Map<String, GeoCubeAccess> animorph$getPlaceholders();

    /**
     * Gets a specific placeholder by ID.
     *
     * @param id The placeholder ID
     * @return The cube associated with the given ID, or null if not found
     */
    GeoCubeAccess animorph$getPlaceholder(String id);

    /**
     * Adds or updates a placeholder in the model.
     *
     * @param id   The placeholder ID
     * @param cube The cube to associate with the ID
     */
    void animorph$putPlaceholder(String id, GeoCubeAccess cube);

    /**
     * Gets all text placeholders in the model.
     *
     * @return A map of text placeholder IDs to their associated cubes
     */
    Map<String, GeoCubeAccess> getAnimorph$textPlaceholders();

    /**
     * Gets all placeholders associated with a specific bone.
     *
     * @param boneName The name of the bone
     * @return A set of cubes associated with the bone
     */
    Set<GeoCubeAccess> animorph$getPlaceholdersByGeoBone(String boneName);

    /**
     * Gets all text cubes in the model.
     *
     * @return A map of text cube IDs to their associated cubes
     */
    Map<String, GeoCubeAccess> getAnimorph$textCubes();

    /**
     * Adds or updates a text cube in the model.
     *
     * @param id   The text cube ID
     * @param cube The cube to associate with the ID
     */
    void animorph$putTextCube(String id, GeoCubeAccess cube);

    /**
     * Gets all text cubes associated with a specific bone.
     *
     * @param boneName The name of the bone
     * @return A set of cubes associated with the bone
     */
    Set<GeoCubeAccess> animorph$getTextCubesByGeoBone(String boneName);
}
