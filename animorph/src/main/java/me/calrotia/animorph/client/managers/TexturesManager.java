package me.calrotia.animorph.client.managers;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import me.calrotia.animorph.client.models.textures.AnimationMetadataGsonAdapter;
import me.calrotia.animorph.client.models.textures.CustomNativeImageBackedTexture;
import me.calrotia.animorph.common.AnimorphCommon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.resources.ResourceLocation;

/**
 * Manages textures.
 */
public class TexturesManager {
    /**
     * Maps a texture id to its registered location. registerTexturePath also reads entries keyed
     * by a path string, so several ids can share one location.
     */
    private final Map<String, ResourceLocation> textures = new HashMap<>();

    /**
     * Registers a server texture.
     *
     * @param textureId Texture Id used as texture ResourceLocation key
     * @param texturePath External texture URI/path
     * @param textureBytes Texture bytes forwarded by server
     * @param textureAnimation Texture animation metadata JSON
     * @param layer True if the texture is a layer
     */
    public void registerServerTextures(String textureId, String texturePath, byte[] textureBytes, String textureAnimation, boolean layer) {
        // Layers get a "_layer" suffix so they never overwrite the base texture with the same id.
        // For example, "wolf" becomes "wolf_layer", the same key getTextureLayer builds.
        String texture = textureId + (layer ? "_layer" : "");

        // With no bytes, the id is aliased to an already registered path instead of reading an
        // image. If the path is also null or empty, nothing is registered.
        if (textureBytes == null || textureBytes.length == 0) {
            if (texturePath != null && !texturePath.isEmpty()) {
                this.registerTexturePath(texture, texturePath);
            }
            return;
        }

        try {
            // Gives a location such as animorph:server_textures/wolf_layer.
            ResourceLocation identifier = ResourceLocation.fromNamespaceAndPath(
                    "animorph",
                    "server_textures/" + texture
            );

            NativeImage nativeImage = NativeImage.read(new ByteArrayInputStream(textureBytes));
            // Metadata is parsed only from a non-empty string. When present, the animated texture
            // class is used; otherwise a plain DynamicTexture is used.
            AnimationMetadataSection animationMetadata =(textureAnimation != null && !textureAnimation.isEmpty()) ?
                    AnimationMetadataGsonAdapter.fromMcmeta(textureAnimation)
                    : null;

            DynamicTexture nativeImageBackedTexture = (animationMetadata != null) ?
            new CustomNativeImageBackedTexture(identifier, animationMetadata, nativeImage)
            : new DynamicTexture(nativeImage);

            registerMinecraftTexture(texture, identifier, nativeImageBackedTexture);

            AnimorphCommon.sendOptionalLogger(e -> e.info("Registered server texture: {} with size: {}x{} | bytes: {}", texture, nativeImage.getWidth(), nativeImage.getHeight(), textureBytes.length));
        } catch (IOException e) {
            // A read failure is only logged. Any earlier registration under this id stays in
            // place.
            AnimorphCommon.LOGGER.error("Error loading textureId {}", texture);
        }
    }

    public void registerServerTextures(String textureId, String texturePath, byte[] textureBytes, boolean layer) {
        this.registerServerTextures(textureId, texturePath, textureBytes, null, layer);
    }

    /**
     * Registers a client texture.
     *
     * @param textureId Texture Id used as texture ResourceLocation key
     * @param texturePath Client texture path
     * @param textureAnimationPath Client texture animation metadata path
     */
    public void registerClientTextures(String textureId, Path texturePath, Path textureAnimationPath) {
        try {
            ResourceLocation identifier = ResourceLocation.fromNamespaceAndPath(
                    "animorph",
                    "client_textures/" + textureId
            );

            NativeImage nativeImage;
            try (InputStream inputStream = Files.newInputStream(texturePath)) {
                nativeImage = NativeImage.read(inputStream);
            }
            // A missing or null metadata path gives a static texture, not an error.
            AnimationMetadataSection animationMetadata = (textureAnimationPath != null && Files.exists(textureAnimationPath)) ?
                    AnimationMetadataGsonAdapter.fromMcmeta(
                        Files.readString(textureAnimationPath)
                    )
                    : null;

            DynamicTexture nativeImageBackedTexture = (animationMetadata != null) ?
                    new CustomNativeImageBackedTexture(identifier, animationMetadata, nativeImage)
                    : new DynamicTexture(nativeImage);

            // Client textures take the id as given, with no layer suffix.
            registerMinecraftTexture(textureId, identifier, nativeImageBackedTexture);
        } catch (IOException e) {
            AnimorphCommon.LOGGER.error("Error loading texture texturePath {} with animation {}",
                    textureId,
                    (textureAnimationPath != null) ? textureAnimationPath.toString() : "null"
            );
        }
    }

    public void registerClientTextures(String textureId, Path texturePath) {
        this.registerClientTextures(textureId, texturePath, null);
    }


    /**
     * Registers a texture given a texture identifier and a texture path string.
     *
     * @param textureId Texture Id used as texture ResourceLocation key
     * @param texturePath External texture URI/path
     */
    private void registerTexturePath(String textureId, String texturePath) {
        // Only paths already present as keys can be aliased. An unknown path just logs a warning
        // and leaves the map unchanged.
        if (!this.textures.containsKey(texturePath)) {
            AnimorphCommon.sendOptionalLogger(e -> e.warn("Texture path not found: {}", texturePath));
            return;
        }

        ResourceLocation identifier = this.textures.get(texturePath);
        this.textures.put(textureId, identifier);

        AnimorphCommon.LOGGER.info("Registered texture path: {} with id: {}", texturePath, textureId);
        AnimorphCommon.sendOptionalLogger(e -> e.info("Registered texture path: {}", texturePath));
    }

    private void registerMinecraftTexture(String textureId, ResourceLocation identifier, DynamicTexture texture) {
        // The texture is registered with the game before the id is recorded, so every stored
        // location has been registered.
        Minecraft.getInstance().getTextureManager().register(identifier, texture);
        this.textures.put(textureId, identifier);

        if (texture instanceof CustomNativeImageBackedTexture)
            AnimorphCommon.LOGGER.info("Registered minecraft Animation texture with id: {}", textureId);
        else
            AnimorphCommon.LOGGER.info("Registered minecraft Texture with id: {}", textureId);
    }

    /**
     * Clear the server's textures for show on the client.
     */
    public void cleanTextures() {
        Minecraft client = Minecraft.getInstance();
        // The server's textures are released; the client's own files stay, as they are read only
        // at start. An id aliased to a client file is dropped without releasing the file.
        textures.entrySet().removeIf(entry -> {
            if (entry.getValue().getPath().equals("client_textures/" + entry.getKey())) return false;
            if (entry.getValue().getPath().startsWith("server_textures/")) client.getTextureManager().release(entry.getValue());
            return true;
        });
    }

    /**
     * Gets the map of all textures.
     *
     * @return Map of textures
     */
    public Map<String, ResourceLocation> getTextures() {
        return this.textures;
    }

    /**
     * Gets a texture by its name.
     *
     * @param textureId Name of the texture
     * @return ResourceLocation of the texture or null if not found
     */
    public ResourceLocation getTexture(String textureId) {
        return this.textures.get(textureId);
    }

    /**
     * Gets a layer texture by its name.
     *
     * @param textureId Name of the layer texture
     * @return ResourceLocation of the layer texture or null if not found
     */
    public ResourceLocation getTextureLayer(String textureId) {
        // Uses the same "_layer" suffix that registerServerTextures adds when layer is true.
        return this.getTexture(textureId + "_layer");
    }
}
