/*
 * Maps string ids to factories that build a vanilla RenderType, or the FLAT type from
 * CustomRenderLayers, from a texture and an outline flag. register fills the map and must run
 * before get, because get's fallback reads an entry that register adds. Each factory passes on
 * only the arguments its RenderType method takes, so many ids ignore the texture, the outline
 * flag, or both.
 */
package me.calrotia.animorph.client.render_layers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class RenderLayerRegistry {

    /**
     * An instance field despite its constant-style name, so each registry has its own map, filled
     * only by register; calling register again puts equal entries under the same keys.
     */
    private final Map<String, BiFunction<ResourceLocation, Boolean, RenderType>> LAYERS = new HashMap<>();

    public void register() {
        // Entity layers
        this.LAYERS.put("entity_cutout", (ResourceLocation texture, Boolean outline) -> RenderType.entityCutout(texture));
        this.LAYERS.put("entity_cutout_no_cull", (ResourceLocation texture, Boolean outline) -> RenderType.entityCutoutNoCull(texture, outline));
        this.LAYERS.put("entity_cutout_no_cull_z_offset", (ResourceLocation texture, Boolean outline) -> RenderType.entityCutoutNoCullZOffset(texture, outline));
        this.LAYERS.put("entity_solid", (ResourceLocation texture, Boolean outline) -> RenderType.entitySolid(texture));
        this.LAYERS.put("entity_translucent", (ResourceLocation texture, Boolean outline) -> RenderType.entityTranslucent(texture, outline));
        this.LAYERS.put("entity_translucent_emissive", (ResourceLocation texture, Boolean outline) -> RenderType.entityTranslucentEmissive(texture, outline));
        this.LAYERS.put("entity_smooth_cutout", (ResourceLocation texture, Boolean outline) -> RenderType.entitySmoothCutout(texture));
        this.LAYERS.put("entity_decal", (ResourceLocation texture, Boolean outline) -> RenderType.entityDecal(texture));
        this.LAYERS.put("entity_no_outline", (ResourceLocation texture, Boolean outline) -> RenderType.entityNoOutline(texture));
        this.LAYERS.put("entity_shadow", (ResourceLocation texture, Boolean outline) -> RenderType.entityShadow(texture));
        // The id entity_alpha builds the dragon explosion alpha type, so an id does not always
        // share the name of the method it calls.
        this.LAYERS.put("entity_alpha", (ResourceLocation texture, Boolean outline) -> RenderType.dragonExplosionAlpha(texture));

        // Armor
        this.LAYERS.put("armor_cutout_no_cull", (ResourceLocation texture, Boolean outline) -> RenderType.armorCutoutNoCull(texture));
        this.LAYERS.put("armor_decal_cutout_no_cull", (ResourceLocation texture, Boolean outline) -> RenderType.createArmorDecalCutoutNoCull(texture));
        // Glint, line, GUI, cloud and similar entries call methods that take no texture, so they
        // return the same type whatever texture is given.
        this.LAYERS.put("armor_entity_glint", (ResourceLocation texture, Boolean outline) -> RenderType.armorEntityGlint());

        // Glint/Effects
        this.LAYERS.put("eyes", (ResourceLocation texture, Boolean outline) -> RenderType.eyes(texture));
        this.LAYERS.put("glint", (ResourceLocation texture, Boolean outline) -> RenderType.glint());
        this.LAYERS.put("glint_translucent", (ResourceLocation texture, Boolean outline) -> RenderType.glintTranslucent());
        this.LAYERS.put("entity_glint", (ResourceLocation texture, Boolean outline) -> RenderType.entityGlint());
        this.LAYERS.put("direct_entity_glint", (ResourceLocation texture, Boolean outline) -> RenderType.entityGlintDirect());
        this.LAYERS.put("item_entity_translucent_cull", (ResourceLocation texture, Boolean outline) -> RenderType.itemEntityTranslucentCull(texture));
        // The beacon beam always gets true as its second argument, whatever outline flag the
        // caller gives.
        this.LAYERS.put("beacon_beam", (ResourceLocation texture, Boolean outline) -> RenderType.beaconBeam(texture, true));

        // Breaking/Mask
        this.LAYERS.put("block_breaking", (ResourceLocation texture, Boolean outline) -> RenderType.crumbling(texture));
        this.LAYERS.put("water_mask", (ResourceLocation texture, Boolean outline) -> RenderType.waterMask());

        // Text
        this.LAYERS.put("text", (ResourceLocation texture, Boolean outline) -> RenderType.text(texture));
        this.LAYERS.put("text_background", (ResourceLocation texture, Boolean outline) -> RenderType.textBackground());
        this.LAYERS.put("text_intensity", (ResourceLocation texture, Boolean outline) -> RenderType.textIntensity(texture));
        this.LAYERS.put("text_polygon_offset", (ResourceLocation texture, Boolean outline) -> RenderType.textPolygonOffset(texture));
        this.LAYERS.put("text_intensity_polygon_offset", (ResourceLocation texture, Boolean outline) -> RenderType.textIntensityPolygonOffset(texture));
        this.LAYERS.put("text_see_through", (ResourceLocation texture, Boolean outline) -> RenderType.textSeeThrough(texture));
        this.LAYERS.put("text_background_see_through", (ResourceLocation texture, Boolean outline) -> RenderType.textBackgroundSeeThrough());
        this.LAYERS.put("text_intensity_see_through", (ResourceLocation texture, Boolean outline) -> RenderType.textIntensitySeeThrough(texture));

        // World/Clouds
        this.LAYERS.put("fast_clouds", (ResourceLocation texture, Boolean outline) -> RenderType.clouds());
        this.LAYERS.put("fancy_clouds", (ResourceLocation texture, Boolean outline) -> RenderType.cloudsDepthOnly());

        // Debug/Lines
        this.LAYERS.put("lines", (ResourceLocation texture, Boolean outline) -> RenderType.lines());
        this.LAYERS.put("line_strip", (ResourceLocation texture, Boolean outline) -> RenderType.lineStrip());
        // The line strip width is fixed at 1.0.
        this.LAYERS.put("debug_line_strip", (ResourceLocation texture, Boolean outline) -> RenderType.debugLineStrip(1.0));
        this.LAYERS.put("debug_filled_box", (ResourceLocation texture, Boolean outline) -> RenderType.debugFilledBox());
        this.LAYERS.put("debug_quads", (ResourceLocation texture, Boolean outline) -> RenderType.debugQuads());
        this.LAYERS.put("debug_structure_quads", (ResourceLocation texture, Boolean outline) -> RenderType.debugStructureQuads());
        this.LAYERS.put("debug_section_quads", (ResourceLocation texture, Boolean outline) -> RenderType.debugSectionQuads());

        // Special Effects
        this.LAYERS.put("breeze_wind", (ResourceLocation texture, Boolean outline) -> RenderType.breezeWind(texture, 0, 0));
        this.LAYERS.put("energy_swirl", (ResourceLocation texture, Boolean outline) -> RenderType.energySwirl(texture, 0, 0));
        this.LAYERS.put("leash", (ResourceLocation texture, Boolean outline) -> RenderType.leash());
        this.LAYERS.put("lightning", (ResourceLocation texture, Boolean outline) -> RenderType.lightning());
        this.LAYERS.put("dragon_rays", (ResourceLocation texture, Boolean outline) -> RenderType.dragonRays());
        this.LAYERS.put("dragon_rays_depth", (ResourceLocation texture, Boolean outline) -> RenderType.dragonRaysDepth());
        this.LAYERS.put("tripwire", (ResourceLocation texture, Boolean outline) -> RenderType.tripwire());
        this.LAYERS.put("end_portal", (ResourceLocation texture, Boolean outline) -> RenderType.endPortal());
        this.LAYERS.put("end_gateway", (ResourceLocation texture, Boolean outline) -> RenderType.endGateway());

        // GUI
        this.LAYERS.put("gui", (ResourceLocation texture, Boolean outline) -> RenderType.gui());
        this.LAYERS.put("gui_overlay", (ResourceLocation texture, Boolean outline) -> RenderType.guiOverlay());
        this.LAYERS.put("gui_text_highlight", (ResourceLocation texture, Boolean outline) -> RenderType.guiTextHighlight());
        this.LAYERS.put("gui_ghost_recipe_overlay", (ResourceLocation texture, Boolean outline) -> RenderType.guiGhostRecipeOverlay());

        // Other
        this.LAYERS.put("outline", (ResourceLocation texture, Boolean outline) -> RenderType.outline(texture));
        // Delegates to the memoized FLAT function, so each texture yields one shared RenderType.
        this.LAYERS.put("flat", (ResourceLocation texture, Boolean outline) -> CustomRenderLayers.FLAT.apply(texture));
    }

    public RenderType get(String id, ResourceLocation texture, boolean outline) {
        // A null id is allowed, since HashMap accepts a null key, and it simply finds no builder.
        BiFunction<ResourceLocation, Boolean, RenderType> builder = this.LAYERS.get(id);

        if (builder != null) {
            return builder.apply(texture, outline);
        }

        // Unknown ids fall back to entity_cutout_no_cull with the caller's texture and flag, so
        // get("missing", tex, false) returns RenderType.entityCutoutNoCull(tex, false). register
        // must have run first; otherwise this lookup returns null and calling apply throws a
        // NullPointerException.
        return this.LAYERS.get("entity_cutout_no_cull").apply(texture, outline);
    }

    /**
     * Passes true as the outline flag, which matters only for ids whose factory passes it on.
     */
    public RenderType get(String id, ResourceLocation texture) {
        return this.get(id, texture, true);
    }
}
