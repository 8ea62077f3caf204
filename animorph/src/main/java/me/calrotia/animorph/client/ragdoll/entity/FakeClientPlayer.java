/*
 * Builds a client-side player entity that copies another morphed player's look. It takes a game
 * profile from the caller, keeps the original's UUID to find that player's list entry, and reuses
 * the original's PlayerMorphModel for rendering. It does nothing on tick and moves without
 * collision, so its position changes only through setPos or move. Hitbox changes are written into
 * the model's morph info and then the entity's dimensions are refreshed, while most other morph
 * setters do nothing and the getters return fixed values.
 */
package me.calrotia.animorph.client.ragdoll.entity;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.client.interfaces.FakePlayerAccessor;
import me.calrotia.animorph.client.interfaces.IPlayerArm;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.interfaces.geo.IAnimatableInstanceCache;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.utils.BoxUtils;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.animorph.common.models.Hitboxes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Unique;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

public class FakeClientPlayer extends AbstractClientPlayer implements IPlayerMorph {
    /**
     * UUID of the player this copy was made from; getPlayerInfo uses it to look up that player's
     * list entry instead of this entity's own.
     */
    private final UUID originalUuid;

    @Unique
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The same model object the original returned, so the hitbox writes below go into that model's
     * data rather than into data owned by this entity alone.
     */
    private PlayerMorphModel model;

    public FakeClientPlayer(ClientLevel world, GameProfile profile, IPlayerMorph original) {
        super(world, profile);
        this.originalUuid = original.animorph$getPlayer().getUUID();
        this.model = original.animorph$getModel();
    }

    @Override
    public boolean isSpectator() {
        return false;
    }

    @Override
    public boolean isCreative() {
        return false;
    }

    @Override
    public void tick() {
    }

    @Override
    public boolean canCollideWith(Entity entity) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return true;
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    /**
     * Moves by the given offset without any collision checks.
     */
    @Override
    public void move(MoverType type, Vec3 vec3d) {
        // The MoverType is ignored, so a push of (0.1, 0, 0) shifts the position by exactly that
        // amount, even into blocks.
        setPos(this.position().add(vec3d));
    }

    @Nullable
    @Override
    protected PlayerInfo getPlayerInfo() {
        // The class does not declare FakePlayerAccessor, so this cast works only when that
        // interface is added to the class at runtime.
        FakePlayerAccessor accessor = (FakePlayerAccessor) this;

        // The entry is looked up once from the connection and then stored; if the lookup gives
        // null, the next call tries again.
        if (accessor.animorph$getOriginalPlayerListEntry() == null) {
            accessor.animorph$setPlayerListEntry(
                Minecraft.getInstance().getConnection().getPlayerInfo(this.originalUuid));
        }

        return accessor.animorph$getOriginalPlayerListEntry();
    }

    @Override
    public PlayerMorphModel animorph$getModel() {
        return this.model;
    }

    @Override
    public AbstractClientPlayer animorph$getPlayer() {
        return this;
    }

    @Override
    public PlayerInfo animorph$getPlayerListEntry() {
        return getPlayerInfo();
    }

    @Override
    public boolean animorph$isReplaceDefaultModel() {
        return this.model.getData().getPlayerMorphInfo().isReplaceDefaultModel();
    }

    @Override
    public void animorph$setReplaceDefaultModel(boolean replaceDefaultModel) {
    }

    @Override
    public FirstPersonProperty animorph$getFirstPersonProperty() {
        return null;
    }

    @Override
    public void animorph$setFirstPersonProperty(
        FirstPersonProperty firstPersonProperty) {
    }

    @Override
    public void animorph$setAnimatorControllers(Set<String> controllers) {
    }

    @Override
    public Set<String> animorph$getAnimatorControllers() {
        return Set.of();
    }

    @Override
    public void animorph$setHitboxes(Hitboxes hitboxes) {
        // The hitboxes are stored first because updateHitboxDimensions reads them back through
        // animorph$getHitboxes.
        this.model.getData().getPlayerMorphInfo().setHitboxes(hitboxes);
        this.updateHitboxDimensions();
    }

    @Override
    public Hitboxes animorph$getHitboxes() {
        return this.model.getData().getPlayerMorphInfo().getHitboxes();
    }

    @Unique
    private void updateHitboxDimensions() {
        // Adjust hitboxes
        if (this.animorph$getHitboxes() != null
            && this.animorph$getHitboxes().hasCustomHitboxes()) {
            this.model.getData().getPlayerMorphInfo()
                .setHitboxDimensions(BoxUtils.toEntityDimensions(this.animorph$getHitboxes()));
        } else {
            this.model.getData().getPlayerMorphInfo().setHitboxDimensions(null);
        }

        // refreshDimensions picks up the new size, and setting the position to itself rebuilds the
        // bounding box around the current spot.
        this.refreshDimensions();
        this.setPos(position());
    }

    @Override
    public Map<HitboxPoseType, EntityDimensions> animorph$getHitboxDimensions() {
        return this.model.getData().getPlayerMorphInfo().getHitboxDimensions();
    }

    @Override
    public EntityDimensions animorph$getHitboxDimension(HitboxPoseType pose) {
        // Returns a fixed 0.1 by 0.1 size for every pose, whatever dimensions are stored in the
        // model.
        return EntityDimensions.fixed(0.1F, 0.1F);
    }

    @Override
    public IAnimatableInstanceCache animorph$getExtraAnimatable() {
        // Returns the same instance as getAnimatableInstanceCache, cast to the project's cache
        // interface.
        return (IAnimatableInstanceCache) this.cache;
    }

    @Override
    public void animorph$setRenderFirstPerson(boolean renderFirstPerson) {

    }

    @Override
    public boolean animorph$isRenderFirstPerson() {
        return false;
    }

    @Override
    public IPlayerArm animorph$getPlayerArm() {
        return null;
    }

    @Nullable
    @Override
    public EntityType<?> getReplacingEntityType() {
        return EntityType.PLAYER;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

}
