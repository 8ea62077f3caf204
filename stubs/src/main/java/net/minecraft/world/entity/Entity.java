// Stand-in for Minecraft's net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

import org.jetbrains.annotations.Nullable;

// Holds identity, level, position, rotation, pose and size. Flags and counters that only the
// simulation would change (riding, fire, air, sneaking...) keep their resting values.
public abstract class Entity implements ScoreHolder, AttachmentTarget {

    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final Level level;
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private float yRot;
    private float xRot;

    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    public int tickCount;
    public double xo;
    public double zo;
    public float yRotO;
    public float xRotO;
    public float fallDistance;
    public int invulnerableTime;
    public boolean noPhysics;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.bb = makeBoundingBox();
    }

    // One tick of a plain host: remember last tick's position and rotation, then count the tick.
    public void tick() {
        // Minecraft's tick runs the full base tick (fire, water, portals and more) and also keeps
        // the old y; here only x, z and the rotations are copied.
        xo = getX();
        zo = getZ();
        xRotO = xRot;
        yRotO = yRot;
        tickCount++;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <A> A getAttached(AttachmentType<A> type) {
        return (A) attachments.get(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <A> A setAttached(AttachmentType<A> type, A value) {
        return (A) (value == null ? attachments.remove(type) : attachments.put(type, value));
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level.getServer();
    }

    public Component getName() {
        // A literal of the UUID; Minecraft uses the custom name or the type's description.
        return Component.literal(getScoreboardName());
    }

    public Component getDisplayName() {
        // No team formatting or hover text, unlike Minecraft.
        return getName();
    }

    @Override
    public String getScoreboardName() {
        return uuid.toString();
    }

    public Scoreboard getScoreboard() {
        return level.getScoreboard();
    }

    @Nullable
    public PlayerTeam getTeam() {
        return getScoreboard().getPlayersTeam(getScoreboardName());
    }

    protected int getPermissionLevel() {
        return 0;
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox();
    }

    public final void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    // No collisions in this host: the entity moves by the full offset.
    public void move(MoverType type, Vec3 movement) {
        setPos(position.add(movement));
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public Vec3 getDeltaMovement() {
        // Always zero, so nothing moves by velocity; Minecraft returns the stored motion.
        return Vec3.ZERO;
    }

    public float distanceTo(Entity other) {
        return (float) position.distanceTo(other.position);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        // Any value is kept; Minecraft ignores a non-finite rotation.
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        // Likewise kept even when not finite.
        this.xRot = xRot;
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot);
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot);
    }

    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    // Takes the dimensions of the current pose and rebuilds the box around the position.
    public void refreshDimensions() {
        this.dimensions = getDimensions(getPose());
        this.bb = makeBoundingBox();
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public float getEyeHeight(Pose pose) {
        return getDimensions(pose).eyeHeight();
    }

    public boolean onGround() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return false;
    }

    public boolean isDiscrete() {
        return isShiftKeyDown();
    }

    public boolean isCrouching() {
        return hasPose(Pose.CROUCHING);
    }

    public boolean isSprinting() {
        return false;
    }

    public boolean isSwimming() {
        return false;
    }

    public boolean isVisuallySwimming() {
        return hasPose(Pose.SWIMMING);
    }

    public boolean isInvisible() {
        return false;
    }

    // Spectators see everyone; teammates see each other when the team allows it.
    public boolean isInvisibleTo(Player player) {
        if (player.isSpectator()) {
            return false;
        }
        PlayerTeam team = getTeam();
        if (team != null && player.getTeam() == team && team.canSeeFriendlyInvisibles()) {
            return false;
        }
        return isInvisible();
    }

    public boolean isNoGravity() {
        return false;
    }

    public int getAirSupply() {
        return getMaxAirSupply();
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public boolean fireImmune() {
        return false;
    }

    public boolean isOnFire() {
        return false;
    }

    public boolean isFullyFrozen() {
        return false;
    }

    public boolean isInWater() {
        return false;
    }

    public boolean isInWaterRainOrBubble() {
        return false;
    }

    public boolean isUnderWater() {
        return false;
    }

    public boolean isInLava() {
        return false;
    }

    public boolean isAlive() {
        // Always true here; Minecraft answers false once the entity is removed.
        return true;
    }

    public boolean hasCustomName() {
        return false;
    }

    public boolean shouldShowName() {
        return false;
    }

    public boolean isAlwaysTicking() {
        return false;
    }

    public boolean canCollideWith(Entity entity) {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    @Nullable
    public Entity getVehicle() {
        return null;
    }

    public boolean isPassenger() {
        return getVehicle() != null;
    }

    public boolean isVehicle() {
        return getFirstPassenger() != null;
    }

    @Nullable
    public Entity getFirstPassenger() {
        return null;
    }

    public boolean hasPassenger(Predicate<Entity> predicate) {
        return false;
    }

    // Sounds are not played by this host.
    public void makeSound(SoundEvent sound) {
    }

    // A passenger is saved with its vehicle, so it writes nothing itself.
    public boolean save(CompoundTag tag) {
        if (isPassenger()) {
            return false;
        }
        // Only the UUID is written; Minecraft also writes the type id, position, motion, rotation
        // and the other saved state.
        tag.putUUID("UUID", uuid);
        return true;
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
