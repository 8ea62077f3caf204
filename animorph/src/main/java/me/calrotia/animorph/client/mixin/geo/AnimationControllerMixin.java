/*
 * Extends GeckoLib's AnimationController with per-controller state for layered playback, variant
 * selection, start offsets and loop-start handling. At the head of processCurrentAnimation,
 * captureTickAndResetFlags records the adjusted tick and wall-clock time, restores a transition
 * length primed for an instant resume, and restarts a dormant linked controller.
 * addStartOffsetToTick then shifts the incoming tick by any start offset, pinning or wrapping it
 * at the animation's end. applyLoopStart intercepts adjustTick so loops resume from their loop
 * start, and sets a flag that makes conditionalResetKeyframes skip the event keyframe reset.
 * resolveVariant times its re-rolls against the last captured tick.
 */
package me.calrotia.animorph.client.mixin.geo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import me.calrotia.animorph.client.interfaces.HeldItemRendererAccessor;
import me.calrotia.animorph.client.interfaces.IPlayerArm;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.interfaces.geo.IAnimation;
import me.calrotia.animorph.client.interfaces.geo.IAnimationController;
import me.calrotia.animorph.client.models.CustomRawAnimation;
import me.calrotia.animorph.common.models.VariantMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemInHandRenderer;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.EasingType;

@Mixin(value = {AnimationController.class}, remap = false)
public abstract class AnimationControllerMixin<T extends GeoAnimatable> implements IAnimationController<T> {

    // The shadowed fields are AnimationController's own, so writes below to transitionLength,
    // tickOffset and shouldResetTick change GeckoLib's playback directly.
    @Shadow
    protected Function<T, EasingType> overrideEasingTypeFunction;
    @Shadow
    protected boolean isJustStarting;
    @Shadow
    protected AnimationController.State animationState;
    @Shadow
    @Final
    protected T animatable;
    @Shadow
    protected boolean shouldResetTick;
    @Shadow
    protected AnimationProcessor.QueuedAnimation currentAnimation;
    @Shadow
    protected double tickOffset;
    @Shadow
    protected double transitionLength;
    @Shadow
    @Final
    protected Function<T, Double> animationSpeedModifier;

    @Shadow
    public abstract AnimationController.State getAnimationState();

    @Shadow
    protected abstract void resetEventKeyFrames();

    // ===== Layer override state =====
    @Unique
    private boolean animorph$override = false;

    @Override
    public boolean animorph$isOverride() {
        return animorph$override;
    }

    @Override
    public void animorph$setOverride(boolean override) {
        this.animorph$override = override;
    }

    // ===== Layer state machine: active override toggle and linked controller =====
    @Unique
    private Boolean animorph$currentOverride = null;

    // Null means no value has been set, so this is a boxed Boolean rather than a primitive.
    @Override
    public @Nullable Boolean animorph$getCurrentOverride() {
        return animorph$currentOverride;
    }

    @Override
    public void animorph$setCurrentOverride(@Nullable Boolean override) {
        this.animorph$currentOverride = override;
    }

    // Id looked up by animorph$resolveLinkedController; while it is null,
    // animorph$propagateLinkedTick does nothing.
    @Unique
    private @Nullable String animorph$linkedControllerId = null;

    @Override
    public @Nullable String animorph$getLinkedControllerId() {
        return animorph$linkedControllerId;
    }

    @Override
    public void animorph$setLinkedControllerId(@Nullable String linkedControllerId) {
        this.animorph$linkedControllerId = linkedControllerId;
    }

    // Holds the real transitionLength while a zero-length transition is primed; -1 means nothing
    // is saved.
    @Unique
    private double animorph$savedTransitionLengthForResume = -1.0;

    // The length is saved only when nothing is pending, so priming twice before a frame keeps the
    // original value instead of saving the 0 set by the first call. The head of the next
    // processCurrentAnimation restores it, so the zero length lasts one frame.
    @Override
    public void animorph$primeInstantResume() {
        if (animorph$savedTransitionLengthForResume < 0.0) {
            animorph$savedTransitionLengthForResume = transitionLength;
        }
        transitionLength = 0.0;
    }

    // Wall-clock time of the last processCurrentAnimation call; 0 means this controller has never
    // processed.
    @Unique
    private long animorph$lastRealTickNanos = 0L;

    // 250 ms expressed in nanoseconds.
    @Unique
    private static final long ANIMORPH_DORMANT_THRESHOLD_NANOS = 250_000_000L;

    // A controller that has never processed is not dormant; otherwise, e.g. last processed at t
    // and asked at t + 0.3 s, it is dormant because more than 250 ms have passed.
    @Override
    public boolean animorph$isDormant() {
        if (animorph$lastRealTickNanos == 0L) return false;
        return System.nanoTime() - animorph$lastRealTickNanos > ANIMORPH_DORMANT_THRESHOLD_NANOS;
    }

    // ===== Variant re-roll state per controller =====
    @Unique
    private int animorph$variantRerollTicks = -1;
    // Base name of the last resolve; a different name forces a new pick.
    @Unique
    private String animorph$lastVariantBaseName = null;
    // Name returned by resolveVariant until the next re-roll; null forces a pick.
    @Unique
    private String animorph$chosenVariantName = null;
    // Tick at which the current pick expires, or -1 when interval re-rolls are off because the
    // reroll ticks are zero or less.
    @Unique
    private double animorph$nextVariantRerollTick = -1.0;
    @Unique
    private VariantMode animorph$currentVariantMode = VariantMode.RANDOM;
    // Index of the last sequential pick for each base name; entries are kept when the base name
    // changes, so returning to an animation continues its cycle.
    @Unique
    private final Map<String, Integer> animorph$variantIndices = new HashMap<>();

    @Override
    public int animorph$getVariantRerollTicks() { return animorph$variantRerollTicks; }

    @Override
    public void animorph$setVariantRerollTicks(int ticks) { this.animorph$variantRerollTicks = ticks; }

    // Null falls back to RANDOM.
    @Override
    public void animorph$setCurrentVariantMode(@Nullable VariantMode mode) {
        this.animorph$currentVariantMode = mode != null ? mode : VariantMode.RANDOM;
    }

    // Only animatables implementing IPlayerData get variants; others get the base name unchanged.
    // A new pick happens on a base name change, once the interval has elapsed, or when nothing is
    // picked yet. Example: reroll ticks 40 and a pick at tick 100 set the expiry to 140, so the
    // same name is returned until lastAdjustedTick reaches 140.
    @Override
    public CustomRawAnimation animorph$resolveVariant(String baseAnimationName) {
        if (this.animatable instanceof IPlayerData entity) {
            boolean isNewEntry = !baseAnimationName.equals(animorph$lastVariantBaseName);
            // The check uses the tick captured by the last processCurrentAnimation; if the tick
            // drops below the stored expiry, such as after a restart, the pick stays until the
            // tick climbs past it again.
            boolean intervalElapsed = animorph$variantRerollTicks > 0
                    && animorph$nextVariantRerollTick >= 0
                    && animorph$lastAdjustedTick >= animorph$nextVariantRerollTick;

            if (isNewEntry || intervalElapsed || animorph$chosenVariantName == null) {
                List<String> variants = animorph$discoverVariants(entity, baseAnimationName);
                animorph$chosenVariantName = animorph$pickVariant(baseAnimationName, variants);
                animorph$lastVariantBaseName = baseAnimationName;
                animorph$nextVariantRerollTick = animorph$variantRerollTicks > 0
                        ? animorph$lastAdjustedTick + animorph$variantRerollTicks
                        : -1.0;
            }

            // When no variants exist, pickVariant returns the base name itself, so this is then
            // the plain animation.
            return new CustomRawAnimation(animorph$chosenVariantName);
        }
        return new CustomRawAnimation(baseAnimationName);
    }

    // In SEQUENTIAL mode a new base starts at index 0, so [walk, walk.2, walk.3] yields walk,
    // walk.2, walk.3, walk on successive picks. Any other mode draws a uniform random entry, which
    // may repeat the previous pick.
    @Unique
    private String animorph$pickVariant(String baseAnimationName, List<String> variants) {
        if (variants.isEmpty()) return baseAnimationName;

        if (animorph$currentVariantMode == VariantMode.SEQUENTIAL) {
            int currentIndex = animorph$variantIndices.getOrDefault(baseAnimationName, -1);
            // The modulo also keeps a stored index in range when the list has since shrunk, e.g. a
            // stored 5 with three variants gives index 0.
            int newIndex = (currentIndex + 1) % variants.size();
            animorph$variantIndices.put(baseAnimationName, newIndex);
            return variants.get(newIndex);
        }

        // Default: RANDOM
        int randomIndex = ThreadLocalRandom.current().nextInt(variants.size());
        return variants.get(randomIndex);
    }

    // Adds the base name if the model has it, then base.2, base.3 and so on up to the first
    // missing number, so a gap stops the search: without base.2, base.3 is never found. A missing
    // base does not block numbered ones. A single result counts as no variants and comes back
    // empty.
    @Unique
    private List<String> animorph$discoverVariants(IPlayerData entity, String baseAnimationName) {
        List<String> variants = new ArrayList<>();
        // With no model the list is empty, so the caller falls back to the base name.
        if (entity.animorph$getModel() == null) return variants;

        if (entity.animorph$getModel().existAnimation(baseAnimationName)) {
            variants.add(baseAnimationName);
        }

        int i = 2;
        while (true) {
            String candidate = baseAnimationName + "." + i;
            if (!entity.animorph$getModel().existAnimation(candidate)) break;
            variants.add(candidate);
            i++;
        }

        return variants.size() > 1 ? variants : List.of();
    }

    // When this controller processes while its linked one has not processed for over 250 ms, the
    // linked one is restarted in step. Its start offset becomes this controller's current tick,
    // its animation is reset, and its next transition is made instant, so it appears already in
    // sync instead of blending in.
    @Unique
    private void animorph$propagateLinkedTick() {
        if (animorph$linkedControllerId == null) return;

        IAnimationController<?> linked = animorph$resolveLinkedController();
        if (linked != null && linked.animorph$isDormant()) {
            linked.animorph$setAnimationStartTick(animorph$lastAdjustedTick);
            ((AnimationController) linked).forceAnimationReset();
            linked.animorph$primeInstantResume();
        }
    }

    // For a morph on the local player, the link is looked up on the animatable of the first-person
    // arm renderer reached through the held-item renderer; a morph on any other player has no
    // link. For an arm whose player is a morph, the link is looked up on that morph.
    @Unique
    private @Nullable IAnimationController<?> animorph$resolveLinkedController() {
        if (this.animatable instanceof IPlayerMorph playerMorph) {
            if (!playerMorph.animorph$getPlayer().isLocalPlayer()) return null;
            ItemInHandRenderer itemRenderer = Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer();
            if (itemRenderer instanceof HeldItemRendererAccessor accessor) {
                return (IAnimationController<?>) accessor.animorph$getPlayerArmRenderer().getAnimatable()
                        .getController(animorph$linkedControllerId);
            }
            return null;
        }

        if (this.animatable instanceof IPlayerArm arm && arm.animorph$getPlayer() instanceof IPlayerMorph morphPlayer) {
            return (IAnimationController<?>) morphPlayer.getController(animorph$linkedControllerId);
        }

        return null;
    }

    // Ticks added to the incoming adjusted tick; -1 means no offset. It stays in effect every
    // frame until the animation's end is crossed, then resets to -1.
    @Unique
    private double animorph$activeStartOffset = -1.0;

    // Tick held while a play-once or hold-on-last-frame animation is pinned at its end; -1 means
    // not saturating.
    @Unique
    private double animorph$saturateAt = -1.0;

    // Name of the pinned animation; once the current animation has another name, the pin is
    // discarded.
    @Unique
    private String animorph$saturatingAnimationName = null;

    // Adjusted tick captured at the head of processCurrentAnimation; the variant re-roll timing
    // and the linked start-tick sync both read it.
    @Unique
    private double animorph$lastAdjustedTick = 0.0;



    @Override
    public Function<T, EasingType> animorph$getOverrideEasingTypeFunction() {
        return this.overrideEasingTypeFunction;
    }

    @Override
    public void animorph$setIsJustStarting(boolean isJustStarting) {
        this.isJustStarting = isJustStarting;
    }

    @Override
    public void animorph$resetSaturation() {
        this.animorph$saturateAt = -1.0;
        this.animorph$saturatingAnimationName = null;
    }

    // Clears any pin so the held tick cannot override the new offset.
    @Override
    public void animorph$setAnimationStartTick(double tick) {
        this.animorph$activeStartOffset = tick;
        this.animorph$resetSaturation();
    }

    @Override
    public double animorph$getCurrentAnimationTick() {
        return this.animorph$lastAdjustedTick;
    }

    @Override
    public boolean animorph$isSaturating() {
        return this.animorph$saturateAt >= 0;
    }

    // Every processCurrentAnimation call starts with this bookkeeping.
    @Inject(
            method = "processCurrentAnimation",
            at = @At("HEAD")
    )
    private void captureTickAndResetFlags(double adjustedTick, double seekTime, boolean crashWhenCantFindBone, CallbackInfo ci) {
        this.animorph$lastAdjustedTick = adjustedTick;
        this.animorph$lastRealTickNanos = System.nanoTime();
        // Cleared on each call so a skip requested by applyLoopStart never carries into later
        // frames.
        this.animorph$skipKeyframeReset = false; // reset at beginning of each frame

        // Layer state machine: one-frame instant transition resume restoration
        if (animorph$savedTransitionLengthForResume >= 0.0) {
            // Ends the one-frame zero transition set by animorph$primeInstantResume.
            this.transitionLength = animorph$savedTransitionLengthForResume;
            animorph$savedTransitionLengthForResume = -1.0;
        }

        // Layer state machine: propagate dormancy state to the linked controller (e.g. item<->arm).
        animorph$propagateLinkedTick();
    }

    // Replaces processCurrentAnimation's adjustedTick argument, so GeckoLib samples the animation
    // at the returned tick.
    @ModifyVariable(
            method = "processCurrentAnimation",
            at = @At("HEAD"),
            ordinal = 0,
            argsOnly = true
    )
    private double addStartOffsetToTick(double adjustedTick) {
        // While saturating the same animation, hold the saturation tick
        if (this.animorph$saturateAt >= 0.0) {
            AnimationProcessor.QueuedAnimation anim = this.currentAnimation;
            Animation currentAnim = anim != null ? anim.animation() : null;
            // Same animation still running, so the frame stays pinned regardless of the real tick.
            if (currentAnim != null && currentAnim.name().equals(this.animorph$saturatingAnimationName)) {
                return this.animorph$saturateAt;
            }
            // Animation changed while saturating, discard stale state
            this.animorph$saturateAt = -1.0;
            this.animorph$saturatingAnimationName = null;
        }

        // Normal startOffset logic
        if (this.animorph$activeStartOffset < 0.0) {
            return adjustedTick;
        }

        // Example: offset 30 and incoming tick 5 give 35.
        double modifiedTick = adjustedTick + this.animorph$activeStartOffset;

        AnimationProcessor.QueuedAnimation anim = this.currentAnimation;
        Animation currentAnim = anim != null ? anim.animation() : null;
        if (currentAnim == null) {
            return modifiedTick;
        }

        double duration = currentAnim.length();
        Animation.LoopType loopType = currentAnim.loopType();

        // Reaching or passing the end consumes the offset: play-once and hold animations get
        // pinned, while looping ones are wrapped.
        if (modifiedTick >= duration) {
            if (loopType == Animation.LoopType.PLAY_ONCE || loopType == Animation.LoopType.HOLD_ON_LAST_FRAME) {
                // Pins the tick 0.001 below the length; the offset is dropped because the held
                // tick replaces it from now on.
                this.animorph$saturateAt = duration - 0.001;
                this.animorph$saturatingAnimationName = currentAnim.name();
                this.animorph$activeStartOffset = -1.0;
                return this.animorph$saturateAt;
            }
            else if (loopType == Animation.LoopType.LOOP) {
                double loopStart = ((IAnimation) currentAnim).animorph$getLoopStart();
                double loopDuration = duration - loopStart;
                double overflow = modifiedTick - duration;
                // Example: length 40, loop start 10, modified tick 75 give loop length 30,
                // overflow 35, 35 % 30 = 5, so 15.
                double loopedTick = loopStart + (overflow % loopDuration);

                // Shifts tickOffset so the raw tick on later frames continues from loopedTick.
                double speedMod = this.animationSpeedModifier.apply(this.animatable);
                // Raw adjusted ticks are speed × (tick − tickOffset), so lowering tickOffset by
                // (loopedTick − adjustedTick) / speed raises later raw ticks by the same gap.
                // Example at speed 1: adjusted 5 and looped 15 lower tickOffset by 10, so the next
                // frame continues near 15 without the offset.
                this.tickOffset -= (loopedTick - adjustedTick) / speedMod;
                this.animorph$activeStartOffset = -1.0;
                return loopedTick;
            }
        }

        return modifiedTick;
    }

    // Acts only when a reset is pending for a running animation that has a positive loop start. If
    // the tick the animation has reached is at or past its length, it returns loop start plus the
    // overshoot instead of letting adjustTick restart from zero. Otherwise the original adjustTick
    // runs.
    @Inject(
            method = "adjustTick",
            at = @At("HEAD"),
            cancellable = true
    )
    private void applyLoopStart(double tick, CallbackInfoReturnable<Double> cir) {
        if (!this.shouldResetTick) {
            return;
        }

        if (this.animationState == AnimationController.State.RUNNING && this.currentAnimation != null) {
            IAnimation animation = (IAnimation) this.currentAnimation.animation();

            if (animation.animorph$hasLoopStart()) {
                double loopStart = animation.animorph$getLoopStart();
                double speedMod = this.animationSpeedModifier.apply(this.animatable);
                // The tick the animation would be at without a reset; elapsed time below zero
                // counts as 0.
                double previousAdjustedTick = speedMod * Math.max(tick - this.tickOffset, 0.0D);
                double overflow = previousAdjustedTick - this.currentAnimation.animation().length();

                if (overflow >= 0.0) {
                    // Rebases tickOffset so later frames continue from the returned tick. Example:
                    // speed 2, tick 100, loop start 10, overflow 4 give 100 − 14 / 2 = 93, and the
                    // next tick 100 maps back to 2 × 7 = 14.
                    this.tickOffset = tick - (loopStart + overflow) / speedMod;
                    this.shouldResetTick = false;
                    // The animation resumes mid-loop rather than starting over, so the event
                    // keyframe reset is skipped.
                    animorph$skipKeyframeReset = true;

                    double result = loopStart + overflow;

                    cir.setReturnValue(result);
                }
            }
        }
    }

    // Set by applyLoopStart and cleared at the head of every processCurrentAnimation.
    @Unique
    private boolean animorph$skipKeyframeReset = false;

    // Only the first resetEventKeyFrames call in processCurrentAnimation passes through here;
    // other calls still reset unconditionally.
    @Redirect(
            method = "processCurrentAnimation",
            at = @At(
                    value = "INVOKE",
                    target = "Lsoftware/bernie/geckolib/animation/AnimationController;resetEventKeyFrames()V",
                    ordinal = 0
            )
    )
    private void conditionalResetKeyframes(AnimationController<?> instance) {
        if (!animorph$skipKeyframeReset) resetEventKeyFrames();
    }
}
