/*
 * Prints a debug log received from the server into the local player's chat: an aqua header naming
 * the target player, then each line in white, in list order.
 */
package me.calrotia.animorph.client.messages;

import me.calrotia.animorph.messages.ShowDebugLogMessage;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class ClientShowDebugLogMessage {

    private final ShowDebugLogMessage report;

    public ClientShowDebugLogMessage(ShowDebugLogMessage report) {
        this.report = report;
    }

    public void handleOnClient() {
        LocalPlayer player = Minecraft.getInstance().player;

        if (player == null) return;

        player.displayClientMessage(Component.literal("--- Animorph debug log for " + report.targetPlayerName() + " ---")
                .withStyle(ChatFormatting.AQUA), false);

        // An empty log still shows the header and a gray hint, so the requester can tell the reply
        // arrived but held nothing.
        if (report.lines().isEmpty()) {
            player.displayClientMessage(Component.literal("(empty — enable debug mode and trigger some changes first)")
                    .withStyle(ChatFormatting.GRAY), false);
            return;
        }

        for (String line : report.lines()) {
            player.displayClientMessage(Component.literal(line).withStyle(ChatFormatting.WHITE), false);
        }
    }
}
