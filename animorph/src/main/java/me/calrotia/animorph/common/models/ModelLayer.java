/*
 * Describes a model layer as an immutable record: its id, the id of the model it belongs to,
 * visibility flags, hidden bones, controller and texture-layer references, sync exclusions,
 * first-person controllers, color, render type and group. The shorter constructors chain into the
 * eleven-argument one, which passes a null group.
 */
package me.calrotia.animorph.common.models;

import java.util.List;
import java.util.Set;

import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.api.LayerType;

/**
 * Model layer to store multiple textures with an own animation controller.
 */
public record ModelLayer(String id, String modelId, boolean showFirstPerson, boolean defaultEnabled, List<String> hideBones, Set<String> controllers, List<String> textureLayers, Set<String> syncExclusions, Set<String> fpControllers, int color, String renderType, String group) implements ILayer {

    /**
     * Supplies null for group. Every shorter constructor below reaches the canonical constructor
     * through this one, so none of them can set a group.
     */
    public ModelLayer(String id, String modelId, boolean showFirstPerson, boolean defaultEnabled, List<String> hideBones, Set<String> controllers, List<String> textureLayers, Set<String> syncExclusions, Set<String> fpControllers, int color, String renderType) {
        this(id, modelId, showFirstPerson, defaultEnabled, hideBones, controllers, textureLayers, syncExclusions, fpControllers, color, renderType, null);
    }

    /**
     * These are the defaults used by the short forms: defaultEnabled false, immutable empty lists
     * and sets from List.of and Set.of, color -1 and an empty render type.
     */
    public ModelLayer(String id, String modelId, boolean showFirstPerson) {
        this(id, modelId, showFirstPerson, false, List.of(), Set.of(), List.of(), Set.of(), Set.of(), -1, "");
    }

    public ModelLayer(String id, String modelId, boolean showFirstPerson, Set<String> controllers) {
        this(id, modelId, showFirstPerson, false, List.of(), controllers, List.of(), Set.of(), Set.of(), -1, "");
    }

    public ModelLayer(String id, String modelId, boolean showFirstPerson, boolean defaultEnabled, Set<String> controllers) {
        this(id, modelId, showFirstPerson, defaultEnabled, List.of(), controllers, List.of(), Set.of(), Set.of(), -1, "");
    }

    public ModelLayer(String id, String modelId, boolean showFirstPerson, boolean defaultEnabled, List<String> hideBones, Set<String> controllers, List<String> textureLayers, Set<String> syncExclusions) {
        this(id, modelId, showFirstPerson, defaultEnabled, hideBones, controllers, textureLayers, syncExclusions, Set.of(), -1, "");
    }

    public ModelLayer(String id, String modelId, boolean showFirstPerson, boolean defaultEnabled, List<String> hideBones, Set<String> controllers, List<String> textureLayers, Set<String> syncExclusions, Set<String> fpControllers) {
        this(id, modelId, showFirstPerson, defaultEnabled, hideBones, controllers, textureLayers, syncExclusions, fpControllers, -1, "");
    }

    public ModelLayer(String id, String modelId, boolean showFirstPerson, boolean defaultEnabled, List<String> hideBones, Set<String> controllers, List<String> textureLayers, Set<String> syncExclusions, Set<String> fpControllers, int color) {
        this(id, modelId, showFirstPerson, defaultEnabled, hideBones, controllers, textureLayers, syncExclusions, fpControllers, color, "");
    }

    /**
     * Copies every component of the given layer except controllers, which is replaced by the
     * argument. The collections are shared with the source layer, not copied.
     */
    public ModelLayer(ModelLayer layer, Set<String> controllers) {
        this(layer.id, layer.modelId, layer.showFirstPerson, layer.defaultEnabled, layer.hideBones, controllers, layer.textureLayers, layer.syncExclusions, layer.fpControllers, layer.color, layer.renderType, layer.group);
    }

    /**
     * Reports MODEL, so a caller holding an ILayer from ModelData.getLayer can tell it apart from
     * a texture layer.
     */
    @Override
    public LayerType type() {
        return LayerType.MODEL;
    }
}
