/*
 * Holds an animation's playback flags for freezing and for stopping on death or hurt, plus a set
 * of controller names listed as exceptions.
 */
package me.calrotia.animorph.common.models;

import java.util.Set;

public record AnimationProperty(String animationId, boolean freeze, boolean stopOnDeath, boolean stopOnHurt, Set<String> controllersExceptions) {

    /**
     * Prints braces and quotes the id in single quotes, unlike the record's default square-bracket
     * format.
     */
    @Override
    public String toString() {
        return "AnimationProperty{" +
                "animationId='" + animationId + '\'' +
                ", freeze=" + freeze +
                ", stopOnDeath=" + stopOnDeath +
                ", stopOnHurt=" + stopOnHurt +
                ", controllersExceptions=" + controllersExceptions +
                '}';
    }
}
