package me.calrotia.animorph.client.models.controllers;

import java.util.Set;

/**
 * initialState names one of the states by its id.
 */
public record AnimatorController(String id, Set<AnimatorState> states, String initialState) {
    /**
     * Get an {@link AnimatorState} from the specified state name.
     * @param id name of the {@link AnimatorState}
     * @return null if nothing was found or the {@link AnimatorState} associated to this key.
     */
    public AnimatorState getState(String id) {
        // Linear search; with duplicate ids the match depends on the Set's iteration order.
        return this.states.stream().filter(animatorState -> animatorState.id().equals(id)).findFirst().orElse(null);
    }
}
