package me.calrotia.animorph.client.renderer;

import java.util.Map;

/**
 * Per-element render style, applied at enqueue time so mixed-style meshes
 * are batched correctly.
 *
 * <ul>
 *   <li>{@code alphaCutoff} — fragment discard threshold; 0.0 disables discarding.</li>
 *   <li>{@code blend} — enable blending with the standard alpha blend func.</li>
 *   <li>{@code cull} — backface culling on/off.</li>
 *   <li>{@code emissive} — ignore the lightmap and render at full
 *       brightness (skips the per-mesh light sample too).</li>
 *   <li>{@code shaded} — apply directional normal shading. When false the mesh
 *       renders at uniform brightness.</li>
 * </ul>
 */
public record PolyMeshRenderStyle(float alphaCutoff, boolean blend, boolean cull,
                                  boolean emissive, boolean shaded) {

    /** Style for {@code entity_cutout_no_cull} and for unknown or missing keys. */
    public static final PolyMeshRenderStyle DEFAULT =
            new PolyMeshRenderStyle(0.1f, true, false, false, true);

    /**
     * Keys are exact and case-sensitive. Map.ofEntries rejects duplicate keys when the class
     * initializes. entity_cutout_no_cull_flat is DEFAULT with shading turned off.
     */
    private static final Map<String, PolyMeshRenderStyle> STYLES = Map.ofEntries(
            Map.entry("entity_solid",                 new PolyMeshRenderStyle(0f,   false, true,  false, true)),
            Map.entry("entity_cutout",                new PolyMeshRenderStyle(0.1f, false, true,  false, true)),
            Map.entry("entity_cutout_no_cull",        DEFAULT),
            Map.entry("entity_translucent",           new PolyMeshRenderStyle(0f,   true,  true,  false, true)),
            Map.entry("entity_translucent_emissive",  new PolyMeshRenderStyle(0f,   true,  true,  true,  true)),
            // ── *_flat variants — render at uniform brightness (not shaded) ──
            Map.entry("entity_solid_flat",                  new PolyMeshRenderStyle(0f,   false, true,  false, false)),
            Map.entry("entity_cutout_flat",                 new PolyMeshRenderStyle(0.1f, false, true,  false, false)),
            Map.entry("entity_cutout_no_cull_flat",         new PolyMeshRenderStyle(0.1f, true,  false, false, false)),
            Map.entry("entity_translucent_flat",            new PolyMeshRenderStyle(0f,   true,  true,  false, false)),
            Map.entry("entity_translucent_emissive_flat",   new PolyMeshRenderStyle(0f,   true,  true,  true,  false))
    );

    /** Returns the style for a render type key, falling back to {@link #DEFAULT}. */
    public static PolyMeshRenderStyle resolve(String renderTypeKey) {
        // The map built by Map.ofEntries throws on a null lookup key, so null is handled here
        // first.
        if (renderTypeKey == null) return DEFAULT;
        return STYLES.getOrDefault(renderTypeKey, DEFAULT);
    }
}
