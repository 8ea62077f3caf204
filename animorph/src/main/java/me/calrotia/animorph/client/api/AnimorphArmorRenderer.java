/*
 * Declares a single-method callback, usable as a lambda, that draws one armor stack for an
 * equipment slot onto a morphed player's model, given the pose stack, buffers, light and player
 * data.
 */
package me.calrotia.animorph.client.api;

import com.mojang.blaze3d.vertex.PoseStack;

import me.calrotia.animorph.client.interfaces.IPlayerData;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Simple interface to render armors on bones when changing the player's model.
 */
@FunctionalInterface
public interface AnimorphArmorRenderer {
    void renderOnMorph(PoseStack matrices, MultiBufferSource vertexConsumers, ItemStack stack, LivingEntity entity, EquipmentSlot armorSlot, int light, IPlayerData iPlayerData);
}
