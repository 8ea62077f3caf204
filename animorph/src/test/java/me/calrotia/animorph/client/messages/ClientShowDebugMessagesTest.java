/*
 * Runs the client handlers of the two debug messages and reads back, as plain strings, what lands
 * in the local player's chat. Each test puts a new player on the Minecraft singleton before it
 * runs and removes it afterwards, so the handlers write into a chat list that starts empty. The
 * report tests compare line order: a header, a summary, then one line per check. The log test
 * checks that each message prints its own header.
 */
package me.calrotia.animorph.client.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.messages.ShowDebugLogMessage;
import me.calrotia.animorph.messages.ShowDebugReportMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server's debug report and log, as the player who asked for them reads them in chat. */
class ClientShowDebugMessagesTest {
    private LocalPlayer player;

    @BeforeEach
    void join() {
        // A new player per test keeps earlier tests' chat out of the comparisons.
        player = new LocalPlayer(new ClientLevel(), new GameProfile(UUID.randomUUID(), "Steve"), new ClientPacketListener());
        Minecraft.getInstance().player = player;
    }

    @AfterEach
    void leave() {
        // Clearing the shared singleton stops a later test from seeing this player.
        Minecraft.getInstance().player = null;
    }

    private List<String> chat() {
        // getString flattens each Component to its text, so styling, hover and click data are not
        // compared.
        return player.getChatMessages().stream().map(Component::getString).toList();
    }

    @Test
    void aClientInSyncIsReportedSo() {
        new ShowDebugReportMessage("Alex", "owl", 42, false, false, Map.of("a", 1L), "owl", 42, false, Map.of(),
                Set.of(), Set.of(), Set.of(), "entity_cutout", false, Map.of("a", 1L)).handleOnClient();

        assertEquals(List.of("--- Animorph debug report for Alex ---", "Everything is in sync", "Model in sync (owl)",
                "Model content is up to date", "Hitbox sync not checked (this server doesn't track hitboxes server-side)",
                "Additional info available (hover for details)", "[Click to copy full technical report]"), chat());
    }

    @Test
    void eachFailedCheckCountsAsOneIssue() {
        // Compared with the in-sync report, the second model id and number change, the two flags
        // after the first number are true, two layers are named and the last map differs, and the
        // chat reports exactly four issues.
        new ShowDebugReportMessage("Alex", "owl", 42, true, true, Map.of("a", 1L), "fox", 7, false, Map.of(),
                Set.of("hat", "cape"), Set.of("hat", "cape"), Set.of(), "", false, Map.of("a", 2L)).handleOnClient();

        List<String> chat = chat();
        assertEquals("Found 4 issue(s) — details below", chat.get(1));
        assertEquals("Model mismatch — server and client disagree on which model is active", chat.get(2));
        assertEquals("Client model is stale — ask the player to reconnect or reload", chat.get(3));
        assertEquals("Hitbox mismatch between server and client", chat.get(4));
        // Only the prefix is fixed, because Set.of gives no iteration order and the names after
        // the colon may come in either order.
        assertTrue(chat.get(5).startsWith("2 configured layer(s) not found on client: "), chat.get(5));
    }

    @Test
    void theDebugLogIsShownLineByLineOrAHintWhenEmpty() {
        new ShowDebugLogMessage("Alex", List.of("MODEL_UPDATE fox", "LAYER scarf")).handleOnClient();
        // Each message prints its own header, and an empty list prints a hint line in place of
        // entries.
        new ShowDebugLogMessage("Alex", List.of()).handleOnClient();

        assertEquals(List.of("--- Animorph debug log for Alex ---", "MODEL_UPDATE fox", "LAYER scarf",
                "--- Animorph debug log for Alex ---", "(empty — enable debug mode and trigger some changes first)"), chat());
    }
}
