/*
 * Builds textures from server-sent bytes or local files, optionally animated from mcmeta text, and
 * records each one's class_2960 identifier under a string id. Server textures get a "_layer"
 * suffix when marked as layers, and a server entry with no bytes can instead reuse the identifier
 * of an existing entry named by its path. Registration goes through registerMinecraftTexture,
 * lookups go through the textures map, and cleanTextures releases every stored identifier and
 * empties the map.
 */
package me.calrotia.animorph.client.managers;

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

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1079;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public class TexturesManager {

    /**
     * Maps texture ids, including "_layer" ids and path aliases, to the identifiers textures were
     * registered under; several ids may share one identifier.
     */
    private final Map<String, class_2960> textures;

    public TexturesManager() {
        textures = new HashMap<>();
    }

    //==================
    // Register
    //==================
    public void registerServerTextures(String textureId, String texturePath, byte[] textureBytes, String textureAnimation, boolean layer) {
        // For id "fox" with layer true the key is "fox_layer", which getTextureLayer rebuilds from
        // "fox".
        String texture = textureId + (layer ? "_layer" : "");

        // With no bytes the entry can only alias an already registered texture; a null or empty
        // path means nothing is registered.
        if (textureBytes == null || textureBytes.length == 0) {
            if (texturePath != null && !texturePath.isEmpty()) {
                registerTexturePath(texture, texturePath);
            }
            return;
        }

        try {
            // The identifier path includes the suffixed key, so "fox" as a layer becomes
            // animorph:server_textures/fox_layer.
            class_2960 identifier = class_2960.method_60655("animorph", "server_textures/" + texture);

            // Cargar la imagen
            class_1011 nativeImage = class_1011.method_4309(new ByteArrayInputStream(textureBytes));

            // Null or empty animation text yields a static texture; otherwise the mcmeta text is
            // parsed for animation metadata.
            class_1079 animationMetadata = (textureAnimation != null && !textureAnimation.isEmpty())
                    ? AnimationMetadataGsonAdapter.fromMcmeta(textureAnimation)
                    : null;

            // Animated textures use CustomNativeImageBackedTexture, which also receives the
            // identifier; static ones use a plain class_1043.
            class_1043 nativeImageBackedTexture = animationMetadata != null
                    ? new CustomNativeImageBackedTexture(identifier, animationMetadata, nativeImage)
                    : new class_1043(nativeImage);

            registerMinecraftTexture(texture, identifier, nativeImageBackedTexture);
            AnimorphCommon.sendOptionalLogger(logger -> logger.info("Registered server texture: {} with size: {}x{} | bytes: {}", texture, nativeImage.method_4307(), nativeImage.method_4323(), textureBytes.length));
        } catch (IOException e) {
            AnimorphCommon.LOGGER.error("Error loading textureId {}", texture);
        }
    }

    public void registerServerTextures(String textureId, String texturePath, byte[] textureBytes, boolean layer) {
        registerServerTextures(textureId, texturePath, textureBytes, null, layer);
    }

    public void registerClientTextures(String textureId, Path texturePath, Path textureAnimationPath) {
        try {
            // Client textures use a separate "client_textures/" path and never receive the
            // "_layer" suffix.
            class_2960 identifier = class_2960.method_60655("animorph", "client_textures/" + textureId);

            class_1011 nativeImage;
            // The stream is closed as soon as the image is read, before any animation handling.
            try (InputStream inputStream = Files.newInputStream(texturePath)) {
                nativeImage = class_1011.method_4309(inputStream);
            }

            // A null animation path or a file that does not exist both give a static texture.
            class_1079 animationMetadata = textureAnimationPath != null && Files.exists(textureAnimationPath)
                    ? AnimationMetadataGsonAdapter.fromMcmeta(Files.readString(textureAnimationPath))
                    : null;

            class_1043 nativeImageBackedTexture = animationMetadata != null
                    ? new CustomNativeImageBackedTexture(identifier, animationMetadata, nativeImage)
                    : new class_1043(nativeImage);

            registerMinecraftTexture(textureId, identifier, nativeImageBackedTexture);
        } catch (IOException e) {
            AnimorphCommon.LOGGER.error("Error loading texture texturePath {} with animation {}", textureId, textureAnimationPath != null ? textureAnimationPath.toString() : "null");
        }
    }

    public void registerClientTextures(String textureId, Path texturePath) {
        registerClientTextures(textureId, texturePath, null);
    }

    private void registerTexturePath(String textureId, String texturePath) {
        // texturePath is treated as an existing key of this map, not a file path; an unknown key
        // only produces an optional warning.
        if (!textures.containsKey(texturePath)) {
            AnimorphCommon.sendOptionalLogger(logger -> logger.warn("Texture path not found: {}", texturePath));
            return;
        }

        class_2960 identifier = textures.get(texturePath);
        textures.put(textureId, identifier);

        AnimorphCommon.LOGGER.info("Registered texture path: {} with id: {}", texturePath, textureId);
        AnimorphCommon.sendOptionalLogger(logger -> logger.info("Registered texture path: {}", texturePath));
    }

    private void registerMinecraftTexture(String textureId, class_2960 identifier, class_1043 texture) {
        // The texture object is passed to method_4616 under its identifier before the id is
        // recorded, so getters only return identifiers that were handed over.
        class_310.method_1551().method_1531().method_4616(identifier, texture);
        textures.put(textureId, identifier);

        if (texture instanceof CustomNativeImageBackedTexture) {
            AnimorphCommon.LOGGER.info("Registered minecraft Animation texture with id: {}", textureId);
        } else {
            AnimorphCommon.LOGGER.info("Registered minecraft Texture with id: {}", textureId);
        }
    }

    public void cleanTextures() {
        class_310 client = class_310.method_1551();

        // Every stored identifier goes through method_4615 before the map is emptied, so all
        // lookups return null afterwards.
        textures.values().forEach(client.method_1531()::method_4615);
        textures.clear();
    }

    //==================
    // Getters
    //==================
    public Map<String, class_2960> getTextures() {
        return textures;
    }

    public class_2960 getTexture(String textureId) {
        return textures.get(textureId);
    }

    public class_2960 getTextureLayer(String textureId) {
        // Mirrors the "_layer" suffix added in registerServerTextures when layer is true.
        return getTexture(textureId + "_layer");
    }
}
