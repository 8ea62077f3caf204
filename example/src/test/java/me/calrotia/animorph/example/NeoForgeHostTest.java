package me.calrotia.animorph.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NeoForge constructs the @Mod class with its mod bus; payloads go through its payload registration. */
class NeoForgeHostTest {
    @TempDir
    Path dir;

    @Test
    void neoForgeStartsTheModAndItsClientFollowsOtherPlayersMorphs() throws Exception {
        try (HostSession session = new HostSession(NeoForgeHost::new, dir)) {
            session.run("join Steve", "client plays as Steve");
            session.run("join Alex", "Alex joined");
            session.run("track Steve Alex", "Steve now sees Alex");
            String out = session.run("animorph model Alex fox", "client event: Alex model null -> fox");
            assertTrue(out.contains("client registered model fox, textures [scarf_layer, fox], animations [idle, walk]"), out);
            session.run("animorph emote model Alex \"dance:spin\"", "client event: Alex plays emote dance:spin");
            session.run("animorph text Alex name_tag hi", "text={name_tag=hi}");
            session.run("leave Alex", "Alex left");
            session.run("join Alex", "[server -> Alex] animorph:update_model {playerId=Alex, modelId=\"fox\"}");
        }
    }
}
