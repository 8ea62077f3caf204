/*
 * Gives every client player a morph model, a GeckoLib animation cache and a first-person render
 * flag, and serves them through the mod's player interfaces. The model is built at the end of
 * construction from data the players manager holds for the player's UUID. Most accessors read or
 * write the player morph info in the model's data, so the model must exist before they are used.
 * Setting hitboxes turns them into per-pose dimensions, which getDefaultDimensions then returns in
 * place of vanilla sizes and which the entity mixin scales and offsets.
 */
package me.calrotia.animorph.client.mixin;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.IPlayerArm;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.interfaces.geo.IAnimatableInstanceCache;
import me.calrotia.animorph.client.interfaces.geo.IAnimationController;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.utils.BoxUtils;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.animorph.common.models.Hitboxes;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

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

@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin extends Player implements IPlayerMorph, IPlayerArm {

    /**
     * Assigned only at the end of the constructor, so it is null during earlier construction; the
     * hitbox getters check for that and return null.
     */
    @Unique
    private PlayerMorphModel animorph$model;

    /**
     * One cache per player, created with this player as its owner; all GeckoLib animation state
     * for the player lives here.
     */
    @Unique
    private final AnimatableInstanceCache animorph$cache = GeckoLibUtil.createInstanceCache(this);

    @Unique
    private boolean animorph$isFirstPerson = false;

    @Shadow
    protected abstract @Nullable PlayerInfo getPlayerInfo();

    /**
     * Both constructors exist so the class can extend Player, and they pass straight to its
     * constructor.
     */
    public AbstractClientPlayerMixin(ClientLevel world, GameProfile profile) {
        super(world, world.getSharedSpawnPos(), world.getSharedSpawnAngle(), profile);
    }

    public AbstractClientPlayerMixin(Level world, BlockPos pos, float yaw, GameProfile gameProfile) {
        super(world, pos, yaw, gameProfile);
    }

    /**
     * Runs after the client-level constructor. When the manager has no data for this UUID, the
     * model gets fresh empty data and update is skipped.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void init(ClientLevel world, GameProfile profile, CallbackInfo ci) {
        CustomMorphData data = AnimorphClient.getPlayersManager().getPlayerModel(getUUID());

        animorph$model = new PlayerMorphModel(data != null ? data : new CustomMorphData());
        if (data != null) animorph$model.update(data, this);
    }

    /**
     * With custom dimensions present, the pose is mapped to a hitbox pose type and looked up,
     * falling back to the standing entry when that pose has none; for example, a crouching pose
     * with only standing defined gets the standing size. Without custom dimensions, or before the
     * model exists, the vanilla size is used.
     */
    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        Map<HitboxPoseType, EntityDimensions> hitboxDimensions = animorph$getHitboxDimensions();

        if (hitboxDimensions != null) {
            return hitboxDimensions.getOrDefault(
                BoxUtils.toHitboxType(pose),
                hitboxDimensions.get(HitboxPoseType.STANDING)
            );
        }

        return super.getDefaultDimensions(pose);
    }

    @Override
    public boolean save(CompoundTag nbt) {
        return super.save(nbt);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animorph$cache;
    }

    @Override
    public IAnimatableInstanceCache animorph$getExtraAnimatable() {
        return (IAnimatableInstanceCache) this.animorph$cache;
    }

    /**
     * Animation time is the tick count of the entity passed in as the object being animated.
     */
    @Override
    public double getTick(Object object) {
        return ((Entity) object).tickCount;
    }

    /**
     * The cast goes through Object because the compiler sees this class as a Player subclass, not
     * as the AbstractClientPlayer it is mixed into.
     */
    @Override
    public AbstractClientPlayer animorph$getPlayer() {
        return (AbstractClientPlayer) (Object) this;
    }

    @Override
    public PlayerInfo animorph$getPlayerListEntry() {
        return getPlayerInfo();
    }


    @Override
    public PlayerMorphModel animorph$getModel() {
        return this.animorph$model;
    }

    @Override
    public boolean animorph$isReplaceDefaultModel() {
        return this.animorph$model.getData().getPlayerMorphInfo().isReplaceDefaultModel();
    }

    @Override
    public void animorph$setReplaceDefaultModel(boolean replaceDefaultModel) {
        this.animorph$model.getData().getPlayerMorphInfo().setReplaceDefaultModel(replaceDefaultModel);
    }

    @Override
    public FirstPersonProperty animorph$getFirstPersonProperty() {
        return this.animorph$model.getData().getPlayerMorphInfo().getFirstPersonProperty();
    }

    @Override
    public void animorph$setFirstPersonProperty(FirstPersonProperty firstPersonProperty) {
        this.animorph$model.getData().getPlayerMorphInfo().setFirstPersonProperty(firstPersonProperty);
    }

    @Override
    public void animorph$setAnimatorControllers(Set<String> animatorControllers) {
        this.animorph$model.getData().getPlayerMorphInfo().setAnimatorControllers(animatorControllers);
    }

    @Override
    public Set<String> animorph$getAnimatorControllers() {
        return this.animorph$model.getData().getPlayerMorphInfo().getAnimatorControllers();
    }

    /**
     * The dimensions are recomputed right after the hitboxes are stored, so the entity size
     * follows the new hitboxes at once.
     */
    @Override
    public void animorph$setHitboxes(Hitboxes hitboxes) {
        this.animorph$model.getData().getPlayerMorphInfo().setHitboxes(hitboxes);
        this.animorph$updateHitboxDimensions();
    }

    @Override
    public Hitboxes animorph$getHitboxes() {
        if (this.animorph$model == null) return null;
        return this.animorph$model.getData().getPlayerMorphInfo().getHitboxes();
    }

    @Unique
    private void animorph$updateHitboxDimensions() {
        // Null dimensions mean there are no custom hitboxes, which makes getDefaultDimensions and
        // the entity mixin fall back to vanilla sizes.
        if (this.animorph$getHitboxes() != null && this.animorph$getHitboxes().hasCustomHitboxes()) {
            this.animorph$model.getData().getPlayerMorphInfo().setHitboxDimensions(
                BoxUtils.toEntityDimensions(this.animorph$getHitboxes())
            );
        } else {
            this.animorph$model.getData().getPlayerMorphInfo().setHitboxDimensions(null);
        }

        // Recomputes the entity size from the new dimensions; the entity mixin's redirect applies
        // the player scale during this call.
        this.refreshDimensions();
        // Setting the same position rebuilds the bounding box through makeBoundingBox, so the
        // custom per-pose offset is applied as well.
        this.setPos(this.position());
    }

    @Override
    public Map<HitboxPoseType, EntityDimensions> animorph$getHitboxDimensions() {
        if (this.animorph$model == null) return null;
        return this.animorph$model.getData().getPlayerMorphInfo().getHitboxDimensions();
    }

    /**
     * A pose type missing from the map gets the standing dimensions.
     */
    @Override
    public EntityDimensions animorph$getHitboxDimension(HitboxPoseType type) {
        return this.animorph$getHitboxDimensions().getOrDefault(
            type, this.animorph$getHitboxDimensions().get(HitboxPoseType.STANDING)
        );
    }

    @Override
    public void animorph$setRenderFirstPerson(boolean renderFirstPerson) {
        // The flag is only stored here; it holds whatever the caller last set and starts as false.
        this.animorph$isFirstPerson = renderFirstPerson;
    }

    @Override
    public boolean animorph$isRenderFirstPerson() {
        return this.animorph$isFirstPerson;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controller) {

    }

    /**
     * The player itself serves as its arm data.
     */
    @Override
    public IPlayerArm animorph$getPlayerArm() {
        return this;
    }

    @Override
    public IAnimationController<IPlayerData> getController(String controllerId) {
        return IPlayerMorph.super.getController(controllerId);
    }
}
