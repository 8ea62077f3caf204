/*
 * Turns a layer's render-type key string into a RenderType for a texture, and orders layers and
 * measures camera distance for translucent drawing. resolve falls back to entityCutout when the
 * key is null, empty or unknown. orderForRender puts non-translucent layers first, then sorts
 * translucent ones from farthest to nearest using squared distances such as those from
 * cameraDistanceSq. The four custom translucent types are memoized per texture, disable face
 * culling, and write colour only, leaving the depth buffer unwritten.
 */
package me.calrotia.animorph.client.renderer.layers;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public final class LayerRenderTypes
{
    // map a layer render-type key to the matching render type

    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_NO_DEPTH_WRITE = Util.memoize(texture -> RenderType.create("animorph_layer_entity_translucent", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, true, RenderType.CompositeState.builder().setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER).setTextureState(new RenderStateShard.TextureStateShard(texture, false, false)).setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY).setCullState(RenderStateShard.NO_CULL).setLightmapState(RenderStateShard.LIGHTMAP).setOverlayState(RenderStateShard.OVERLAY).setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(true)));
    /**
     * Unlike the plain translucent type, this one sets no lightmap state.
     */
    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_EMISSIVE_NO_DEPTH_WRITE = Util.memoize(texture -> RenderType.create("animorph_layer_entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, true, RenderType.CompositeState.builder().setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER).setTextureState(new RenderStateShard.TextureStateShard(texture, false, false)).setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY).setCullState(RenderStateShard.NO_CULL).setOverlayState(RenderStateShard.OVERLAY).setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(true)));
    /**
     * Same state as the plain translucent type but built under its own name, so it is a separate
     * render type object for every texture.
     */
    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_DEFERRED = Util.memoize(texture -> RenderType.create("animorph_layer_entity_translucent_deferred", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, true, RenderType.CompositeState.builder().setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER).setTextureState(new RenderStateShard.TextureStateShard(texture, false, false)).setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY).setCullState(RenderStateShard.NO_CULL).setLightmapState(RenderStateShard.LIGHTMAP).setOverlayState(RenderStateShard.OVERLAY).setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(true)));
    /**
     * The deferred counterpart of the emissive type, with the same state and likewise no lightmap
     * state.
     */
    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_DEFERRED_EMISSIVE = Util.memoize(texture -> RenderType.create("animorph_layer_entity_translucent_deferred_emissive", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, true, RenderType.CompositeState.builder().setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER).setTextureState(new RenderStateShard.TextureStateShard(texture, false, false)).setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY).setCullState(RenderStateShard.NO_CULL).setOverlayState(RenderStateShard.OVERLAY).setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(true)));

    /**
     * Map.of rejects null lookups, which is why resolve checks for null before calling
     * getOrDefault.
     */
    private static final Map<String, Function<ResourceLocation, RenderType>> TYPES = Map.of("entity_solid", RenderType::entitySolid, "entity_cutout", RenderType::entityCutout, "entity_cutout_no_cull", RenderType::entityCutoutNoCull, "entity_translucent", ENTITY_TRANSLUCENT_NO_DEPTH_WRITE, "entity_translucent_emissive", ENTITY_TRANSLUCENT_EMISSIVE_NO_DEPTH_WRITE, "entity_translucent_deferred", ENTITY_TRANSLUCENT_DEFERRED, "entity_translucent_deferred_emissive", ENTITY_TRANSLUCENT_DEFERRED_EMISSIVE);

    private LayerRenderTypes() {}

    /**
     * A key absent from TYPES also falls back, for example "entity_glow" gives
     * entityCutout(texture); the memoized entries return the same object for repeated calls with
     * an equal texture.
     */
    public static RenderType resolve(String renderTypeKey, ResourceLocation texture)
    {
        if (renderTypeKey == null || renderTypeKey.isEmpty())
        {
            return RenderType.entityCutout(texture);
        }

        return TYPES.getOrDefault(renderTypeKey, RenderType::entityCutout).apply(texture);
    }

    /**
     * The deferred keys give false here, so orderForRender places them with the non-translucent
     * layers.
     */
    public static boolean isTranslucent(String renderTypeKey)
    {
        return "entity_translucent".equals(renderTypeKey) || "entity_translucent_emissive".equals(renderTypeKey);
    }

    public static boolean isDeferred(String renderTypeKey)
    {
        return "entity_translucent_deferred".equals(renderTypeKey) || "entity_translucent_deferred_emissive".equals(renderTypeKey);
    }

    /**
     * Non-translucent ids keep the set's iteration order and come first; for example a (cutout), b
     * (translucent, 9) and c (translucent, 16) give [a, c, b]. renderTypeKeyOf may return null,
     * which counts as not translucent.
     */
    public static List<String> orderForRender(Set<String> layerIds, Function<String, String> renderTypeKeyOf, ToDoubleFunction<String> distanceSquaredOf)
    {
        List<String> ordered = new ArrayList<>(layerIds.size());
        List<String> translucent = new ArrayList<>();

        for (String id : layerIds)
        {
            if (isTranslucent(renderTypeKeyOf.apply(id)))
            {
                translucent.add(id);
            }
            else
            {
                ordered.add(id);
            }
        }

        // reversed() gives descending order, so the largest squared distance is drawn first.
        translucent.sort(Comparator.comparingDouble(distanceSquaredOf).reversed());
        ordered.addAll(translucent);
        return ordered;
    }

    public static double cameraDistanceSq(GeoBone bone)
    {
        // A null bone gives 0, which sorts as the nearest possible.
        return bone == null ? 0.0D : cameraDistanceSq(bone.getWorldPosition());
    }

    public static double cameraDistanceSq(BakedGeoModel model)
    {
        // The first top-level bone's world position stands for the whole model; a null model or
        // one with no top-level bones gives 0.
        return model == null || model.topLevelBones().isEmpty() ? 0.0D : cameraDistanceSq(model.topLevelBones().get(0).getWorldPosition());
    }

    private static double cameraDistanceSq(Vector3d worldPosition)
    {
        // The squared distance skips the square root but orders positions the same way; a point at
        // (3, 4, 0) with the camera at the origin gives 25.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double dx = worldPosition.x - cam.x;
        double dy = worldPosition.y - cam.y;
        double dz = worldPosition.z - cam.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
