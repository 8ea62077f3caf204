// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity.
package net.minecraft.world.entity;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

// Equipment, item use, sleep and health are not simulated here; they keep their resting values.
public abstract class LivingEntity extends Entity {

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float attackAnim;
    public float oAttackAnim;
    public float zza;
    public int deathTime;
    public int hurtTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public abstract HumanoidArm getMainArm();

    // Also animates the limbs by the distance walked since the last tick and keeps last tick's
    // body and head rotation and swing progress.
    @Override
    public void tick() {
        double dx = getX() - xo;
        double dz = getZ() - zo;
        walkAnimation.update(Math.min((float) Math.sqrt(dx * dx + dz * dz) * 4.0F, 1.0F), 0.4F);
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        oAttackAnim = attackAnim;
    }

    public float getHealth() {
        return getMaxHealth();
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    // No scale attribute here: babies are half size, everything else full size.
    public float getScale() {
        return isBaby() ? 0.5F : 1.0F;
    }

    public boolean isBaby() {
        return false;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose).scale(getScale());
    }

    public EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public boolean isUsingItem() {
        return false;
    }

    public InteractionHand getUsedItemHand() {
        return InteractionHand.MAIN_HAND;
    }

    public ItemStack getUseItem() {
        return ItemStack.EMPTY;
    }

    public int getUseItemRemainingTicks() {
        return 0;
    }

    public int getTicksUsingItem() {
        return 0;
    }

    public boolean isBlocking() {
        return false;
    }

    // Swing progress between last tick and this one; a swing that wrapped round counts forward.
    public float getAttackAnim(float partialTick) {
        float delta = attackAnim - oAttackAnim;
        if (delta < 0.0F) {
            delta++;
        }
        return oAttackAnim + delta * partialTick;
    }

    public boolean isSleeping() {
        return false;
    }

    @Nullable
    public Direction getBedOrientation() {
        return null;
    }

    public boolean isAutoSpinAttack() {
        return false;
    }

    public boolean onClimbable() {
        return false;
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yHeadRot : Mth.lerp(partialTick, yHeadRotO, yHeadRot);
    }
}
