/*
 * Saves an asset file into the mod's config directory from a message carrying a type, an asset
 * path and the content as text. On the server the type picks the file extension and the subfolder,
 * the path is checked for ".." segments, then save permission is checked, plus overwrite
 * permission when the file already exists, each keyed on the first path segment. Only after all of
 * these pass is the file written and an audit line appended. Textures arrive Base64-encoded and
 * are written as bytes, and every other type is written as text.
 */
package me.calrotia.animorph.messages;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.common.AnimorphCommon;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class SaveFileMessage extends AbstractMessage<SaveFileMessage> {
    private SaveFileMessageData data;

    public SaveFileMessage(MessageType type) {
        super(type);
    }

    public SaveFileMessage(SaveFileMessageData data) {
        this.data = data;
    }

    public SaveFileMessage(String type, String assetPath, String content) {
        this.data = new SaveFileMessageData(type, assetPath, content);
    }

    /**
     * For example "animation" with "npc/idle" gives "npc/idle.animation.json". An unknown type
     * returns the path unchanged, but handleOnServer stops on such types before writing.
     */
    private String getFileName(String type, String assetPath) {
        return switch (type) {
            case "model", "hitbox" -> assetPath + ".geo.json";
            case "animation" -> assetPath + ".animation.json";
            case "texture" -> assetPath + ".png";
            case "model_config", "emote_config" -> assetPath + ".yml";
            default -> assetPath;
        };
    }

    public void handleOnServer(ServerPlayer player) {
        String type = data.type();
        String assetPath = data.assetPath();
        String content = data.content();

        AnimorphBase modInstance = AnimorphBase.getInstance();
        String fileName = getFileName(type, assetPath);

        // These cases must agree with getFileName: "model", "hitbox" and "model_config" go under
        // models, and "animation" and "emote_config" go under animations.
        File targetFile = switch (type) {
            case "model", "hitbox" -> new File(modInstance.getConfigDir(), "models/" + fileName);
            case "animation" -> new File(modInstance.getConfigDir(), "animations/" + fileName);
            case "texture" -> new File(modInstance.getConfigDir(), "textures/" + fileName);
            case "model_config" -> new File(modInstance.getConfigDir(), "models/" + fileName);
            case "emote_config" -> new File(modInstance.getConfigDir(), "animations/" + fileName);
            default -> {
                AnimorphCommon.LOGGER.warn("SaveFileMessage: unknown type '{}' from {}", type, player.getName().getString());
                yield null;
            }
        };
        if (targetFile == null) return;

        // reject asset paths that climb out of the asset folder
        for (String segment : assetPath.split("[/\\\\]")) {
            if (segment.equals("..")) {
                AnimorphCommon.LOGGER.warn("SaveFileMessage: invalid path '{}' from {}", assetPath, player.getName().getString());
                return;
            }
        }

        // For example "npc/idle" is checked as "npc", while a path without a slash such as "idle"
        // is checked as the whole path "idle".
        String subFolder = assetPath.contains("/") ? assetPath.substring(0, assetPath.indexOf('/')) : assetPath;

        // Either the wildcard node or the node for this subfolder is enough, and the overwrite
        // check below uses the same pair.
        if (!modInstance.hasPermission(player, "animorph.blockbench.save.*", 4)
                && !modInstance.hasPermission(player, "animorph.blockbench.save." + subFolder, 4)) {
            player.sendSystemMessage(Component.literal("You don't have permission to save files to '" + subFolder + "'."));
            return;
        }

        // Overwrite permission is needed only when the target already exists, so creating a new
        // file needs the save permission alone.
        if (targetFile.exists()
                && !modInstance.hasPermission(player, "animorph.blockbench.overwrite.*", 4)
                && !modInstance.hasPermission(player, "animorph.blockbench.overwrite." + subFolder, 4)) {
            player.sendSystemMessage(Component.literal("You don't have permission to overwrite files in '" + subFolder + "'."));
            return;
        }

        try {
            // Read before writing, because afterwards the file always exists and the audit line
            // would always say overwritten.
            boolean overwritten = targetFile.exists();
            // Creates missing folders such as models/npc so that a nested asset path can be
            // written.
            targetFile.getParentFile().mkdirs();
            if (type.equals("texture")) {
                // Invalid Base64 throws IllegalArgumentException, which is not an IOException and
                // so is not caught below.
                byte[] bytes = Base64.getDecoder().decode(content);
                Files.write(targetFile.toPath(), bytes);
            } else {
                Files.writeString(targetFile.toPath(), content);
            }
            AnimorphCommon.LOGGER.info("Saved {} '{}' (by {})", type, fileName, player.getName().getString());
            appendAuditLog(modInstance.getConfigDir(), player.getName().getString(), type, fileName, overwritten);
        } catch (IOException e) {
            // A failed write is only logged: the player gets no message and no audit line is
            // written.
            AnimorphCommon.LOGGER.error("Failed to save {} file '{}': {}", type, fileName, e.getMessage());
        }
    }

    private void appendAuditLog(File configDir, String playerName, String type, String fileName, boolean overwritten) {
        File logFile = new File(configDir, "blockbench-saves.log");
        // Append mode keeps earlier entries. A failure here only warns, because the asset has
        // already been saved.
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            String action = overwritten ? "overwritten" : "created";
            writer.println("[" + timestamp + "] " + playerName + " " + action + " " + type + " '" + fileName + "'");
        } catch (IOException e) {
            AnimorphCommon.LOGGER.warn("Failed to write audit log: {}", e.getMessage());
        }
    }

    @Override
    public SaveFileMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        String type = friendlyByteBuf.readUtf();
        String assetPath = friendlyByteBuf.readUtf();
        String content = friendlyByteBuf.readUtf();
        return new SaveFileMessage(new SaveFileMessageData(type, assetPath, content));
    }

    @Override
    public void encode(ByteBuf buf, SaveFileMessage value) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        friendlyByteBuf.writeUtf(value.data.type());
        friendlyByteBuf.writeUtf(value.data.assetPath());
        friendlyByteBuf.writeUtf(value.data.content());
    }

    public record SaveFileMessageData(String type, String assetPath, String content) {}
}
