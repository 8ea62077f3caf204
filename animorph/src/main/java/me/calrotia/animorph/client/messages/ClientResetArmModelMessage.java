/*
 * Reloads the first-person arm model's animations and clears its animatable's cache, but only when
 * the item-in-hand renderer implements HeldItemRendererAccessor; otherwise handleOnClient does
 * nothing.
 */
package me.calrotia.animorph.client.messages;

import me.calrotia.animorph.client.interfaces.HeldItemRendererAccessor;
import me.calrotia.animorph.client.models.layers.PlayerArmImpl;

import net.minecraft.client.Minecraft;

public class ClientResetArmModelMessage {
    public void handleOnClient() {
        Minecraft minecraft = Minecraft.getInstance();

        if (minecraft.getEntityRenderDispatcher().getItemInHandRenderer() instanceof HeldItemRendererAccessor heldItemRendererAccessor) {
            heldItemRendererAccessor.animorph$getPlayerArmRenderer().getModel().reloadAnimations();
            ((PlayerArmImpl)heldItemRendererAccessor.animorph$getPlayerArmRenderer().getAnimatable()).resetCache();
        }
    }
}
