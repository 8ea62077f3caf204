// Stand-in for Minecraft's net.minecraft.client.Minecraft.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.GuiSpriteManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** One client instance holding the parts the program reads; the host sets player, level and cameraEntity. */
public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public Entity cameraEntity;

    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final GuiSpriteManager guiSprites = new GuiSpriteManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher;

    private Minecraft() {
        this.gameRenderer = new GameRenderer(this);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this, modelManager, font);
    }

    /**
     * Creates the client on first call in this stub, on whichever thread calls, and that thread
     * becomes the game thread execute checks against; Minecraft sets its instance once at startup.
     */
    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public static boolean renderNames() {
        return !getInstance().options.hideGui;
    }

    /** Runs the task now on the game thread; from other threads it waits for {@link #runAllTasks()}. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    public DeltaTracker getTimer() {
        return DeltaTracker.ZERO;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    @Nullable
    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public GuiSpriteManager getGuiSprites() {
        return guiSprites;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }
}
