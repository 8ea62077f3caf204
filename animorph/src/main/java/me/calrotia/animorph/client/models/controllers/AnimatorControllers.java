package me.calrotia.animorph.client.models.controllers;

import java.util.Map;

/**
 * Controllers are keyed by id; the multiple flag is stored as given.
 */
public record AnimatorControllers(Map<String, AnimatorController> controllers, boolean multiple) {

    /**
     * Get an {@link AnimatorController} from an id.
     * @param id id of the controller
     * @return the controller
     */
    public AnimatorController getController(String id) {
        // Returns null when no controller has this id.
        return this.controllers.get(id);
    }
}
