// Stand-in for GeckoLib's software.bernie.geckolib.model.GeoModel.
package software.bernie.geckolib.model;

import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.constant.dataticket.DataTicket;
import software.bernie.geckolib.loading.math.MolangQueries;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * Resolves an animatable's model, texture and animations, and advances its animations. This
 * stand-in loads no resource packs: baked models and animations come only from what subclasses
 * supply.
 */
public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>(this);
    private BakedGeoModel currentModel = null;
    private double animTime;
    private double lastGameTickTime;

    public abstract ResourceLocation getModelResource(T animatable);

    public ResourceLocation getModelResource(T animatable, GeoRenderer<T> renderer) {
        return getModelResource(animatable);
    }

    public abstract ResourceLocation getTextureResource(T animatable);

    public ResourceLocation getTextureResource(T animatable, GeoRenderer<T> renderer) {
        return getTextureResource(animatable);
    }

    public abstract ResourceLocation getAnimationResource(T animatable);

    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.entityCutoutNoCull(texture);
    }

    /** With no resource cache to look the location up in, this is the current model. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        return this.currentModel;
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(this.processor.getBone(name));
    }

    /** With no resource cache, there is no animation unless a subclass supplies one. */
    public Animation getAnimation(T animatable, String name) {
        return null;
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return this.processor;
    }

    public <D> void addAdditionalStateData(T animatable, long instanceId, BiConsumer<DataTicket<D>, D> dataConsumer) {}

    /**
     * Advances the animation time by the ticks passed since the last call (the state's TICK data,
     * else the animatable's tick), applies the Molang queries and ticks the processor.
     */
    @SuppressWarnings("unchecked")
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState, float partialTick) {
        AnimatableManager<T> animatableManager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        Double tick = animationState.getData(DataTickets.TICK);
        double currentTick = tick != null ? tick : animatable.getTick(animatable);

        this.animTime += currentTick - this.lastGameTickTime;
        this.lastGameTickTime = currentTick;

        MolangQueries.updateActor(new MolangQueries.Actor<>(animatable));
        applyMolangQueries(animationState, this.animTime);

        if (!this.processor.getRegisteredBones().isEmpty())
            this.processor.tickAnimation(animatable, this, animatableManager, this.animTime, animationState, false);
    }

    public void applyMolangQueries(AnimationState<T> animationState, double animTime) {}
}
