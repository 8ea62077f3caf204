/*
 * Maps string ids to functions that build a class_1921 from a texture and an outline flag, so a
 * layer can be chosen by name. register fills the map and must run before get, and get falls back
 * to the "entity_cutout_no_cull" entry for any id it doesn't know. Most entries ignore the outline
 * flag, and some also ignore the texture.
 */
package me.calrotia.animorph.client.render_layers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.class_1921;
import net.minecraft.class_2960;

public class RenderLayerRegistry {
    /**
     * A per-instance map despite the constant-style name; it stays empty until register runs, and
     * each id holds one builder because put replaces earlier values.
     */
    private final Map<String, BiFunction<class_2960, Boolean, class_1921>> LAYERS = new HashMap<>();

    /**
     * Calling this again replaces each entry with a new builder of the same behavior.
     */
    public void register() {
        LAYERS.put("entity_cutout", (texture, outline) -> class_1921.method_23576(texture));

        // Method-reference entries like this one pass both texture and outline on; the cast gives
        // the reference its BiFunction target type, and the Boolean is unboxed into the
        // two-argument call.
        LAYERS.put("entity_cutout_no_cull", (BiFunction<class_2960, Boolean, class_1921>) class_1921::method_24293);

        LAYERS.put("entity_cutout_no_cull_z_offset",
                (BiFunction<class_2960, Boolean, class_1921>) class_1921::method_28115);

        LAYERS.put("entity_solid", (texture, outline) -> class_1921.method_23572(texture));

        LAYERS.put("entity_translucent", (BiFunction<class_2960, Boolean, class_1921>) class_1921::method_24294);

        LAYERS.put("entity_translucent_emissive", (BiFunction<class_2960, Boolean, class_1921>) class_1921::method_42599);

        LAYERS.put("entity_smooth_cutout", (texture, outline) -> class_1921.method_23584(texture));

        LAYERS.put("entity_decal", (texture, outline) -> class_1921.method_23586(texture));

        LAYERS.put("entity_no_outline", (texture, outline) -> class_1921.method_23588(texture));

        LAYERS.put("entity_shadow", (texture, outline) -> class_1921.method_24469(texture));

        LAYERS.put("entity_alpha", (texture, outline) -> class_1921.method_23573(texture));

        LAYERS.put("armor_cutout_no_cull", (texture, outline) -> class_1921.method_25448(texture));

        LAYERS.put("armor_decal_cutout_no_cull", (texture, outline) -> class_1921.method_53491(texture));

        // Entries like this one ignore both arguments and build the same kind of layer for any
        // texture.
        LAYERS.put("armor_entity_glint", (texture, outline) -> class_1921.method_27949());

        // Despite the explicit cast, this lambda drops the Boolean, so only the identifier
        // matters.
        LAYERS.put("eyes", (BiFunction<class_2960, Boolean, class_1921>) (identifier, aBoolean) -> class_1921.method_23026(identifier));

        LAYERS.put("glint", (texture, outline) -> class_1921.method_23590());

        LAYERS.put("glint_translucent", (texture, outline) -> class_1921.method_30676());

        LAYERS.put("entity_glint", (texture, outline) -> class_1921.method_23591());

        LAYERS.put("direct_entity_glint", (texture, outline) -> class_1921.method_29707());

        LAYERS.put("item_entity_translucent_cull", (texture, outline) -> class_1921.method_29379(texture));

        // The extra arguments here and in the debug_line_strip, breeze_wind and energy_swirl
        // entries are fixed constants, so callers cannot vary them.
        LAYERS.put("beacon_beam", (texture, outline) -> class_1921.method_23592(texture, true));

        LAYERS.put("block_breaking", (texture, outline) -> class_1921.method_23570(texture));

        LAYERS.put("water_mask", (texture, outline) -> class_1921.method_23589());

        LAYERS.put("text", (texture, outline) -> class_1921.method_23028(texture));

        LAYERS.put("text_background", (texture, outline) -> class_1921.method_49045());

        LAYERS.put("text_intensity", (texture, outline) -> class_1921.method_36434(texture));

        LAYERS.put("text_polygon_offset", (texture, outline) -> class_1921.method_37345(texture));

        LAYERS.put("text_intensity_polygon_offset", (texture, outline) -> class_1921.method_37346(texture));

        LAYERS.put("text_see_through", (texture, outline) -> class_1921.method_23030(texture));

        LAYERS.put("text_background_see_through", (texture, outline) -> class_1921.method_49046());

        LAYERS.put("text_intensity_see_through", (texture, outline) -> class_1921.method_36435(texture));

        LAYERS.put("fast_clouds", (texture, outline) -> class_1921.method_56849());

        LAYERS.put("fancy_clouds", (texture, outline) -> class_1921.method_56850());

        LAYERS.put("lines", (texture, outline) -> class_1921.method_23594());

        LAYERS.put("line_strip", (texture, outline) -> class_1921.method_34572());

        LAYERS.put("debug_line_strip", (texture, outline) -> class_1921.method_49043(1.0));

        LAYERS.put("debug_filled_box", (texture, outline) -> class_1921.method_49047());

        LAYERS.put("debug_quads", (texture, outline) -> class_1921.method_49042());

        LAYERS.put("debug_structure_quads", (texture, outline) -> class_1921.method_61045());

        LAYERS.put("debug_section_quads", (texture, outline) -> class_1921.method_51456());

        LAYERS.put("breeze_wind", (texture, outline) -> class_1921.method_55251(texture, 0.0F, 0.0F));

        LAYERS.put("energy_swirl", (texture, outline) -> class_1921.method_23018(texture, 0.0F, 0.0F));

        LAYERS.put("leash", (texture, outline) -> class_1921.method_23587());

        LAYERS.put("lightning", (texture, outline) -> class_1921.method_23593());

        LAYERS.put("dragon_rays", (texture, outline) -> class_1921.method_61046());

        LAYERS.put("dragon_rays_depth", (texture, outline) -> class_1921.method_61157());

        LAYERS.put("tripwire", (texture, outline) -> class_1921.method_29997());

        LAYERS.put("end_portal", (texture, outline) -> class_1921.method_23574());

        LAYERS.put("end_gateway", (texture, outline) -> class_1921.method_34571());

        LAYERS.put("gui", (texture, outline) -> class_1921.method_51784());

        LAYERS.put("gui_overlay", (texture, outline) -> class_1921.method_51785());

        LAYERS.put("gui_text_highlight", (texture, outline) -> class_1921.method_51786());

        LAYERS.put("gui_ghost_recipe_overlay", (texture, outline) -> class_1921.method_51787());

        LAYERS.put("outline", (texture, outline) -> class_1921.method_23287(texture));

        // Delegates to CustomRenderLayers.FLAT with the texture only; the outline flag is dropped.
        LAYERS.put("flat", (texture, outline) -> CustomRenderLayers.FLAT.apply(texture));
    }

    /**
     * Unknown ids, including null, which HashMap accepts in a lookup, go to the default entry with
     * the same texture and outline. Example: get("missing", tex, false) returns the
     * entity_cutout_no_cull layer for tex with outline false. If register has not run, the default
     * lookup returns null and apply throws NullPointerException.
     */
    public class_1921 get(String id, class_2960 texture, boolean outline) {
        // Try get the render type function
        var func = LAYERS.get(id);

        if (func != null)
            return func.apply(texture, outline);

        // Get default render type ("entity_cutout_no_cull") as fall back
        return LAYERS.get("entity_cutout_no_cull").apply(texture, outline);
    }

    /**
     * Defaults outline to true; this only changes the result for the four method-reference
     * entries, since every other builder ignores outline.
     */
    public class_1921 get(String id, class_2960 texture) {
        return get(id, texture, true);
    }
}
