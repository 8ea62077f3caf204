package me.calrotia.animorph.api;

import java.awt.Color;
import java.util.List;
import java.util.Set;

/**
 * Base interface for a layer attached to a morph definition.
 */
public interface ILayer {

    /** Identifier of the layer. */
    String id();

    /** The layer type. */
    LayerType type();

    /** Whether the layer remains visible in first-person rendering. */
    boolean showFirstPerson();

    /** Whether the layer is enabled by default. */
    boolean defaultEnabled();

    /**
     * Bone names that are hidden when this layer is active.
     *
     * @return list of bone names, may be empty
     */
    List<String> hideBones();

    /**
     * Sync exclusions of this layer. Defaults to an empty set.
     *
     * @return set of exclusions, may be empty
     */
    default Set<String> syncExclusions() {
        // This is an immutable empty set. Implementations that have exclusions must override the
        // method rather than add to it.
        return Set.of();
    }

    /**
     * First-person controller IDs of this layer. Defaults to an empty set.
     *
     * @return set of controller IDs, may be empty
     */
    default Set<String> fpControllers() {
        // As with syncExclusions, this is an immutable empty default.
        return Set.of();
    }

    /**
     * Color of the layer. Defaults to {@link Color#WHITE}.
     *
     * @return RGB color integer
     */
    default int color() {
        // getRGB includes alpha, so the default is opaque white, 0xFFFFFFFF, which is -1 as an
        // int.
        return Color.WHITE.getRGB();
    }

    /**
     * Group the layer belongs to. Defaults to {@code null}.
     *
     * @return group name or {@code null}
     */
    default String group() { return null; }
}
