/*
 * Attaches to each class_742 a PlayerMorphModel, a GeckoLib animation cache and a first-person
 * flag, all set up as the object is built. Most IPlayerMorph accessors read or write the
 * PlayerMorphInfo inside the model's data. Changing the hitboxes recomputes the per-pose
 * dimensions and refreshes the entity's size. method_55694 then answers pose size queries from
 * those dimensions. The model is assigned only by init, so no accessor may run before construction
 * finishes.
 */
package me.calrotia.animorph.client.mixins;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerArm;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.interfaces.geo.IAnimatableInstanceCache;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.utils.BoxUtils;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.animorph.common.models.Hitboxes;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * All morph state lives in the model's data, so setData swaps flags, hitboxes and the first-person
 * property at once. Only isFirstPerson is kept on the entity.
 */
@Mixin(class_742.class)
public abstract class AbstractClientPlayerMixin extends class_1657 implements IPlayerMorph, IPlayerArm {

  /**
   * Nullable, so animorph$getPlayerListEntry can return null as well.
   */
  @Shadow
  @Nullable
  protected abstract class_640 method_3123();

  /**
   * Set once in init; every morph accessor dereferences it through getData().getPlayerMorphInfo().
   */
  @Unique
  private PlayerMorphModel model;

  /**
   * Built in the field initializer from this entity; getAnimatableInstanceCache and
   * animorph$getExtraAnimatable both return this same instance.
   */
  @Unique
  private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

  /**
   * Per entity, not in the morph data, so it survives data swaps.
   */
  @Unique
  private boolean isFirstPerson = false;

  /**
   * Passes the world's method_43126 and method_43127 results as the position and yaw arguments of
   * the four-argument class_1657 constructor.
   */
  public AbstractClientPlayerMixin(class_638 world, GameProfile profile) {
    super(world, world.method_43126(), world.method_43127(), profile);
  }

  public AbstractClientPlayerMixin(class_1937 world, class_2338 pos, float yaw, GameProfile gameProfile) {
    super(world, pos, yaw, gameProfile);
  }

  @Inject(method = "<init>", at = @At("TAIL"))
  private void init(class_638 world, GameProfile profile, CallbackInfo ci) {
    // Runs at the end of construction, so model is null before that. A player without an entry
    // gets a fresh CustomMorphData and no update call.
    final CustomMorphData data = AnimorphClient.getPlayersManager().getPlayerModel(this.method_5667());
    this.model = new PlayerMorphModel(data != null ? data : new CustomMorphData());
    if (data != null) {
      this.model.update(data, this);
    }
  }

  @Override
  public class_4048 method_55694(class_4050 pose) {
    var hitboxDimensions = this.animorph$getHitboxDimensions();
    if (hitboxDimensions != null) {
      // Unknown poses fall back to STANDING; if STANDING is missing too, null is returned.
      return hitboxDimensions.getOrDefault(BoxUtils.toHitboxType(pose), hitboxDimensions.get(HitboxPoseType.STANDING));
    }
    // No morph dimensions means vanilla sizes.
    return super.method_55694(pose);
  }

  @Override
  public boolean method_5662(class_2487 nbt) {
    // Pure delegation to the superclass; no morph data is written to or read from the tag here.
    return super.method_5662(nbt);
  }

  @Override
  public AnimatableInstanceCache getAnimatableInstanceCache() {
    return this.cache;
  }

  @Override
  public IAnimatableInstanceCache animorph$getExtraAnimatable() {
    return (IAnimatableInstanceCache) this.cache;
  }

  @Override
  public double getTick(Object entity) {
    return IPlayerMorph.super.getTick(entity);
  }

  @Override
  public class_742 animorph$getPlayer() {
    return (class_742) (Object) this;
  }

  @Override
  public class_640 animorph$getPlayerListEntry() {
    return this.method_3123();
  }

  @Override
  public PlayerMorphModel animorph$getModel() {
    return this.model;
  }

  @Override
  public boolean animorph$isReplaceDefaultModel() {
    // Both this getter and its setter act on the current data object, so a data swap also swaps
    // this flag.
    return this.model.getData().getPlayerMorphInfo().isReplaceDefaultModel();
  }

  @Override
  public void animorph$setReplaceDefaultModel(boolean replaceDefaultModel) {
    this.model.getData().getPlayerMorphInfo().setReplaceDefaultModel(replaceDefaultModel);
  }

  @Override
  public FirstPersonProperty animorph$getFirstPersonProperty() {
    return this.model.getData().getPlayerMorphInfo().getFirstPersonProperty();
  }

  @Override
  public void animorph$setFirstPersonProperty(FirstPersonProperty firstPersonProperty) {
    this.model.getData().getPlayerMorphInfo().setFirstPersonProperty(firstPersonProperty);
  }

  @Override
  public void animorph$setAnimatorControllers(Set<String> animatorControllers) {
    this.model.getData().getPlayerMorphInfo().setAnimatorControllers(animatorControllers);
  }

  @Override
  public Set<String> animorph$getAnimatorControllers() {
    return this.model.getData().getPlayerMorphInfo().getAnimatorControllers();
  }

  @Override
  public void animorph$setHitboxes(Hitboxes hitboxes) {
    // Goes through updateHitboxDimensions so the stored dimensions and the entity's size follow
    // the new hitboxes at once. Writing hitboxes straight to PlayerMorphInfo would leave the old
    // dimensions in use.
    this.model.getData().getPlayerMorphInfo().setHitboxes(hitboxes);
    this.updateHitboxDimensions();
  }

  @Override
  public Hitboxes animorph$getHitboxes() {
    return this.model.getData().getPlayerMorphInfo().getHitboxes();
  }

  @Unique
  private void updateHitboxDimensions() {
    // Null hitboxes or an empty hitbox map clear the dimensions, so vanilla sizes apply.
    if (this.animorph$getHitboxes() != null && this.animorph$getHitboxes().getHitboxMap().size() > 0) {
      this.model.getData().getPlayerMorphInfo().setHitboxDimensions(BoxUtils.toEntityDimensions(this.animorph$getHitboxes()));
    } else {
      this.model.getData().getPlayerMorphInfo().setHitboxDimensions(null);
    }
    // These run after the new dimensions are stored, so method_55694 reads the updated map.
    this.method_18382();
    // Passes the current position back to method_33574, so the position-based state is
    // recalculated with the sizes just stored.
    this.method_33574(this.method_19538());
  }

  @Override
  public Map<HitboxPoseType, class_4048> animorph$getHitboxDimensions() {
    // Null when no usable hitboxes were set, which method_55694 reads as "use vanilla sizes".
    return this.model.getData().getPlayerMorphInfo().getHitboxDimensions();
  }

  @Override
  public class_4048 animorph$getHitboxDimension(HitboxPoseType type) {
    // Only valid while animorph$getHitboxDimensions() is non-null; unlike method_55694 there is no
    // null check.
    return this.animorph$getHitboxDimensions().getOrDefault(type, this.animorph$getHitboxDimensions().get(HitboxPoseType.STANDING));
  }

  @Override
  public void animorph$setRenderFirstPerson(boolean renderFirstPerson) {
    // LevelRendererMixin sets this to true just before the level is drawn in first person and to
    // false when renderLevel returns. The flag therefore holds only during that one draw.
    this.isFirstPerson = renderFirstPerson;
  }

  @Override
  public boolean animorph$isRenderFirstPerson() {
    return this.isFirstPerson;
  }

  @Override
  public void registerControllers(AnimatableManager.ControllerRegistrar controller) {
    IPlayerMorph.super.registerControllers(controller);
  }

  @Override
  public IPlayerArm animorph$getPlayerArm() {
    // Returns this object because the class also implements IPlayerArm, so no separate arm object
    // is created.
    return this;
  }

}
