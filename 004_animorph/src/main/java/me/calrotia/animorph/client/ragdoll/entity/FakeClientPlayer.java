/*
 * Client-side player entity that copies another morphed player: the constructor takes the
 * original's UUID and PlayerMorphModel, and hitbox state is then read from and written to that
 * model's player morph info. The player list entry is looked up lazily by the stored UUID and
 * cached through FakePlayerAccessor. method_5784 does not call super and only offsets the
 * position. Many IPlayerMorph members are empty or return fixed values (false, null, an empty set,
 * a 0.1 size), and the GeckoLib cache is created per instance during construction.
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

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1313;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4048;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Unique;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

public class FakeClientPlayer extends class_742 implements IPlayerMorph {

    /**
     * UUID of the original player, used only to look up its player list entry in method_3123.
     */
    private final UUID originalUuid;

    /**
     * The field initializer runs after super(world, profile) returns, so the cache exists before
     * the constructor body; it is handed out both as is and cast to IAnimatableInstanceCache.
     */
    @Unique
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Model taken from the original at construction; the hitbox getters and setters below, apart
     * from animorph$getHitboxDimension, dereference it, so a null model makes them throw
     * NullPointerException.
     */
    private PlayerMorphModel model;

    public FakeClientPlayer(class_638 world, GameProfile profile, IPlayerMorph original) {
        super(world, profile);

        this.originalUuid = original.animorph$getPlayer().method_5667();
        this.model = original.animorph$getModel();
    }

    @Override
    public boolean method_7325() {
        return false;
    }

    @Override
    public boolean method_7337() {
        return false;
    }

    @Override
    public void method_5773() {
    }

    @Override
    public boolean method_30949(class_1297 other) {
        return false;
    }


    @Override
    public boolean method_5810() {
        return true;
    }

    @Override
    public boolean method_30948() {
        return true;
    }


    /**
     * Ignores movementType and adds the whole movement vector to the current position; no part of
     * the vector is changed before it is applied.
     */
    @Override
    public void method_5784(class_1313 movementType, class_243 movement) {
        this.method_33574(method_19538().method_1019(movement));
    }

    /**
     * While the accessor holds no entry, each call looks one up by originalUuid and stores the
     * result; a lookup that finds nothing stores null, so the next call tries again. The cast
     * needs FakePlayerAccessor applied to this class at runtime, or it throws ClassCastException.
     */
    @Nullable
    @Override
    protected class_640 method_3123() {
        var accessor = (FakePlayerAccessor) this;
        if (accessor.animorph$getOriginalPlayerListEntry() == null) {
            // Look up the list entry by the original player's UUID.
            accessor.animorph$setPlayerListEntry(class_310.method_1551().method_1562().method_2871(originalUuid));
        }
        return accessor.animorph$getOriginalPlayerListEntry();
    }

    @Override
    public PlayerMorphModel animorph$getModel() {
        return model;
    }

    /**
     * Returns this copy, not the original, so callers acting on the player act on the copy.
     */
    @Override
    public class_742 animorph$getPlayer() {
        return this;
    }

    /**
     * Delegates to method_3123, so it shares the lazy lookup and its cached entry.
     */
    @Override
    public class_640 animorph$getPlayerListEntry() {
        return method_3123();
    }

    /**
     * Read from the model data; the setter below is empty, so only the model decides this value.
     */
    @Override
    public boolean animorph$isReplaceDefaultModel() {
        return model.getData().getPlayerMorphInfo().isReplaceDefaultModel();
    }

    @Override
    public void animorph$setReplaceDefaultModel(boolean replaceDefaultModel) {

    }

    @Override
    public FirstPersonProperty animorph$getFirstPersonProperty() {
        return null;
    }

    @Override
    public void animorph$setFirstPersonProperty(FirstPersonProperty firstPersonProperty) {

    }

    @Override
    public void animorph$setAnimatorControllers(Set<String> animatorControllers) {

    }

    @Override
    public Set<String> animorph$getAnimatorControllers() {
        return Set.of();
    }

    /**
     * Stores the hitboxes first and then recomputes dimensions from them, keeping both in step in
     * the model data.
     */
    @Override
    public void animorph$setHitboxes(Hitboxes hitboxes) {
        model.getData().getPlayerMorphInfo().setHitboxes(hitboxes);
        this.updateHitboxDimensions();
    }

    @Override
    public Hitboxes animorph$getHitboxes() {
        return model.getData().getPlayerMorphInfo().getHitboxes();
    }

    /**
     * Called only from animorph$setHitboxes and reads animorph$getHitboxes, so the new hitboxes
     * must already be stored when it runs.
     */
    @Unique
    private void updateHitboxDimensions() {
        // No hitboxes, or an empty map, clears the dimensions. One or more entries
        // are converted by BoxUtils.
        if (animorph$getHitboxes() == null || animorph$getHitboxes().getHitboxMap().size() == 0) {
            model.getData().getPlayerMorphInfo().setHitboxDimensions(null);
        } else {
            model.getData().getPlayerMorphInfo().setHitboxDimensions(BoxUtils.toEntityDimensions(animorph$getHitboxes()));
        }
        method_18382(); // Recalculate dimensions
        this.method_33574(this.method_19538()); // Sync
    }

    @Override
    public Map<HitboxPoseType, class_4048> animorph$getHitboxDimensions() {
        return model.getData().getPlayerMorphInfo().getHitboxDimensions();
    }

    /**
     * Ignores pose and the map from animorph$getHitboxDimensions, returning a new size built from
     * 0.1f and 0.1f on every call.
     */
    @Override
    public class_4048 animorph$getHitboxDimension(HitboxPoseType pose) {
        return class_4048.method_18385(0.1f, 0.1f);
    }

    /**
     * The cast relies on the GeckoLib cache object also implementing IAnimatableInstanceCache;
     * otherwise it throws ClassCastException.
     */
    @Override
    public IAnimatableInstanceCache animorph$getExtraAnimatable() {
        return (IAnimatableInstanceCache) cache;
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

    /**
     * Returns a fixed entity type constant; this method is not an override.
     */
    public class_1299<?> getReplacingEntityType() {
        return class_1299.field_6097;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
