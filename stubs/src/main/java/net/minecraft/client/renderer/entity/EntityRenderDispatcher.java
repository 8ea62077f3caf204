// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;

/** Holds the player renderers built on resource reload; no renderer for other entity types is registered here. */
public class EntityRenderDispatcher implements ResourceManagerReloadListener {
    private final Camera camera;
    private final ItemInHandRenderer itemInHandRenderer;
    private final ModelManager modelManager;
    private final Font font;
    private Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = Map.of();

    public EntityRenderDispatcher(Minecraft minecraft, ModelManager modelManager, Font font) {
        // The camera is fixed at construction; Minecraft sets it in prepare each frame.
        this.camera = minecraft.gameRenderer.getMainCamera();
        this.modelManager = modelManager;
        this.font = font;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft, this);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> renderer = playerRenderers.get(player.getSkin().model());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : playerRenderers.get(PlayerSkin.Model.WIDE));
        }
        return null;
    }

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, itemInHandRenderer, modelManager, font);
        // Always empty here, so getRenderer returns null even for players.
        this.playerRenderers = EntityRenderers.createPlayerRenderers(context);
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    public double distanceToSqr(Entity entity) {
        return camera.getPosition().distanceToSqr(entity.position());
    }

    public Quaternionf cameraOrientation() {
        return camera.rotation();
    }
}
