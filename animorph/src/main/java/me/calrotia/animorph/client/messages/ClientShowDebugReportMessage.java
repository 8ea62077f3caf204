/*
 * Turns a server-built report comparing server and client morph state into chat lines for the
 * local player. handleOnClient first computes the comparisons and a mismatch count. It then shows
 * a header, a summary, one colored line per check with the raw values in its hover, an info line,
 * and a clickable line that copies a plain-text report. The copied text comes from
 * buildRawTechnicalReport, which reads the same report fields plus the diverging-field string
 * computed once in handleOnClient.
 */
package me.calrotia.animorph.client.messages;

import java.util.ArrayList;
import java.util.List;

import me.calrotia.animorph.common.debug.DebugWireFormat;
import me.calrotia.animorph.messages.ShowDebugReportMessage;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

public class ClientShowDebugReportMessage {

    private final ShowDebugReportMessage report;

    public ClientShowDebugReportMessage(ShowDebugReportMessage report) {
        this.report = report;
    }

    public void handleOnClient() {
        LocalPlayer player = Minecraft.getInstance().player;

        if (player == null) return;

        // Each flag feeds both the mismatch count and the color of its own line below.
        boolean modelMatches = report.serverModelId().equals(report.clientModelId());
        boolean hashMatches = report.serverContentHash() == report.clientContentHash();
        boolean hitboxesMatch = report.serverHasCustomHitboxes() == report.clientHasCustomHitboxes();
        boolean hasUnresolvedLayers = !report.unresolvedLayerIds().isEmpty();

        int mismatches = 0;
        if (!modelMatches) mismatches++;
        if (!hashMatches) mismatches++;
        // A hitbox disagreement counts only when the server tracks hitboxes; for example, a
        // differing model id plus unresolved layers on a server that does not track hitboxes gives
        // mismatches = 2, whatever the hitbox flags say.
        if (report.serverTracksHitboxes() && !hitboxesMatch) mismatches++;
        // Any number of unresolved layers adds exactly one to the count.
        if (hasUnresolvedLayers) mismatches++;

        // Field hashes are diffed only when the content hashes differ; with equal hashes the
        // string stays empty, which both the hover text and the raw report treat as having no
        // diverging fields.
        String diverging = hashMatches
                ? ""
                : DebugWireFormat.diffFieldHashes(report.serverFieldHashes(), report.clientFieldHashes());

        // Built before any chat output so the click event at the end can carry the whole report as
        // one newline-joined string.
        String rawReport = String.join("\n", buildRawTechnicalReport(diverging));

        display(player, Component.literal("--- Animorph debug report for " + report.targetPlayerName() + " ---"));

        // The summary is green only when every counted check passes.
        if (mismatches == 0) {
            display(player, Component.literal("Everything is in sync").withStyle(ChatFormatting.GREEN));
        } else {
            display(player, Component.literal("Found " + mismatches + " issue(s) — details below")
                    .withStyle(ChatFormatting.RED));
        }

        display(player, withHoverLine(
                modelMatches
                        ? "Model in sync (" + report.clientModelId() + ")"
                        : "Model mismatch — server and client disagree on which model is active",
                modelMatches ? ChatFormatting.GREEN : ChatFormatting.RED,
                "Server: " + report.serverModelId() + " | Client: " + report.clientModelId()
        ));

        display(player, withHoverLine(
                hashMatches
                        ? "Model content is up to date"
                        : "Client model is stale — ask the player to reconnect or reload",
                hashMatches ? ChatFormatting.GREEN : ChatFormatting.RED,
                "Server hash: " + report.serverContentHash() + " | Client hash: " + report.clientContentHash()
                        + (diverging.isEmpty() ? "" : "\nDiverging field(s): " + diverging)
        ));

        // When the server does not track hitboxes the line is gray and informational, matching its
        // exclusion from the count.
        if (report.serverTracksHitboxes()) {
            display(player, withHoverLine(
                    hitboxesMatch ? "Hitboxes in sync" : "Hitbox mismatch between server and client",
                    hitboxesMatch ? ChatFormatting.GREEN : ChatFormatting.RED,
                    "Server: " + report.serverHasCustomHitboxes() + " | Client: " + report.clientHasCustomHitboxes()
            ));
        } else {
            display(player, withHoverLine(
                    "Hitbox sync not checked (this server doesn't track hitboxes server-side)",
                    ChatFormatting.GRAY,
                    "Client: " + report.clientHasCustomHitboxes()
            ));
        }

        if (hasUnresolvedLayers) {
            display(player, withHoverLine(
                    report.unresolvedLayerIds().size() + " configured layer(s) not found on client: " + report.unresolvedLayerIds()
                            + " — check for typos in your layer/model config",
                    ChatFormatting.RED,
                    "Unresolved layer ids: " + report.unresolvedLayerIds()
            ));
        }

        // Extra client-side details go into a single hover instead of separate chat lines.
        StringBuilder infoHover = new StringBuilder();
        infoHover.append("renderType=").append(report.renderType())
                .append(" isLayer=").append(report.isLayer())
                .append(" animatorControllers=").append(report.animatorControllerIds())
                .append(" activeLayers=").append(report.activeLayerIds());
        // Per-pose entries, each with size and eye height, are added only when the client flagged
        // custom hitboxes.
        if (report.clientHasCustomHitboxes()) {
            report.clientHitboxes().forEach((pose, hitbox) -> infoHover.append("\n")
                    .append("hitbox[").append(pose).append("] size=").append(hitbox.size())
                    .append(" eyeHeight=").append(hitbox.eyeHeight()));
        }
        display(player, withHoverLine("Additional info available (hover for details)",
                ChatFormatting.GRAY, infoHover.toString()));

        // COPY_TO_CLIPBOARD puts rawReport on the clipboard when the line is clicked; the hover
        // only explains the action.
        display(player, Component.literal("[Click to copy full technical report]").withStyle(
                ChatFormatting.AQUA).withStyle(style -> style
                .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, rawReport))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Click to copy the full technical report to your clipboard")))));
    }

    /**
     * The false argument sends the message to chat instead of the action bar.
     */
    private static void display(LocalPlayer player, Component component) {
        player.displayClientMessage(component, false);
    }

    /**
     * Builds a line in the given color whose hover shows hoverText; every check uses it so the raw
     * server and client values are one hover away.
     */
    private static MutableComponent withHoverLine(String text, ChatFormatting color, String hoverText) {
        return Component.literal(text).withStyle(color).withStyle(style -> style
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hoverText))));
    }

    /**
     * Produces the clipboard text: header, server and client summaries, mismatch markers prefixed
     * with "!!", client render details, unresolved layers and per-pose hitboxes. A hash difference
     * shows up here only through the diverging-field line, which appears only when the diff string
     * is non-empty.
     */
    private List<String> buildRawTechnicalReport(String diverging) {
        List<String> rawLines = new ArrayList<>();

        rawLines.add("--- Animorph debug report for " + report.targetPlayerName() + " ---");

        // When the server does not track hitboxes the server line says so in place of a hitbox
        // flag.
        rawLines.add("[Server] modelId=" + report.serverModelId()
                + " contentHash=" + report.serverContentHash()
                + (report.serverTracksHitboxes()
                ? " hasCustomHitboxes=" + report.serverHasCustomHitboxes()
                : " (hitboxes not tracked server-side on this platform)"));

        rawLines.add("[Client] modelId=" + report.clientModelId()
                + " contentHash=" + report.clientContentHash()
                + " hasCustomHitboxes=" + report.clientHasCustomHitboxes());

        if (!report.serverModelId().equals(report.clientModelId())) {
            rawLines.add("  !! MISMATCH: server and client disagree on the active model");
        }
        if (!diverging.isEmpty()) {
            rawLines.add("  !! Diverging field(s): " + diverging);
        }

        rawLines.add("[Client] renderType=" + report.renderType() + " isLayer=" + report.isLayer());
        rawLines.add("[Client] animatorControllers=" + report.animatorControllerIds());
        rawLines.add("[Client] activeLayers=" + report.activeLayerIds());
        if (!report.unresolvedLayerIds().isEmpty()) {
            rawLines.add("  !! " + report.unresolvedLayerIds().size() + " layer(s) unresolved on client (getLayer() == null): "
                    + report.unresolvedLayerIds());
        }

        if (report.clientHasCustomHitboxes()) {
            report.clientHitboxes().forEach((pose, hitbox) -> rawLines.add("  hitbox[" + pose + "] size=" + hitbox.size()
                    + " eyeHeight=" + hitbox.eyeHeight()));
        }

        return rawLines;
    }
}
