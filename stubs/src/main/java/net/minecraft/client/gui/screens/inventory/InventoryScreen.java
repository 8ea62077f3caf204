// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The entity preview draws nothing here. */
public class InventoryScreen {
    /**
     * Ignores mouseX and mouseY in this stub, so the entity never turns toward the cursor as it
     * does in Minecraft.
     */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int scale,
                                                           float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        float centerX = (x1 + x2) / 2.0F;
        float centerY = (y1 + y2) / 2.0F;
        Vector3f translation = new Vector3f(0.0F, entity.getBbHeight() / 2.0F + yOffset * entity.getScale(), 0.0F);
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf cameraOrientation = new Quaternionf();
        renderEntityInInventory(guiGraphics, centerX, centerY, scale / entity.getScale(), translation, pose, cameraOrientation, entity);
    }

    public static void renderEntityInInventory(GuiGraphics guiGraphics, float x, float y, float scale, Vector3f translation,
                                               Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
    }
}
