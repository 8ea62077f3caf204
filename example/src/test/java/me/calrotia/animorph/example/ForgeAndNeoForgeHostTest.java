/*
 * Runs the same short user session on Forge and on NeoForge, once per loader, each with a fresh
 * host and its own temp folder. The run covers joining, Steve's client tracking Alex, morphing,
 * emotes, text and rejoining.
 */
package me.calrotia.animorph.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.junit.jupiter.api.Named;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Forge constructs the @Mod class and fires its buses, payloads going over its channels; NeoForge
 * constructs it with its mod bus, payloads going through its payload registration.
 */
class ForgeAndNeoForgeHostTest {
    /**
     * An instance field, so each parameterized run gets a new folder and does not share config
     * with the other loader.
     */
    @TempDir
    Path dir;

    /**
     * Named gives each run its loader's name in the report; both host constructors fit the
     * (folder, output) factory HostSession expects.
     */
    static Stream<Named<BiFunction<Path, PrintStream, Host>>> loaders() {
        return Stream.of(Named.of("Forge", ForgeHost::new), Named.of("NeoForge", NeoForgeHost::new));
    }

    @ParameterizedTest
    @MethodSource("loaders")
    void theLoaderStartsTheModAndItsClientFollowsOtherPlayersMorphs(BiFunction<Path, PrintStream, Host> loader) throws Exception {
        // try-with-resources closes the session, stopping this loader's host before the next run
        // starts.
        try (HostSession session = new HostSession(loader, dir)) {
            session.run("join Steve", "client plays as Steve");
            session.run("join Alex", "Alex joined");
            // Tracking comes before the morph, so Alex's change reaches Steve's client as a client
            // event.
            session.run("track Steve Alex", "Steve now sees Alex");
            String out = session.run("animorph model Alex fox", "client event: Alex model null -> fox");
            assertTrue(out.contains("client registered model fox, textures [scarf_layer, fox], animations [idle, walk]"), out);
            session.run("animorph emote model Alex \"dance:spin\"", "client event: Alex plays emote dance:spin");
            session.run("animorph text Alex name_tag hi", "text={name_tag=hi}");
            session.run("leave Alex", "Alex left");
            // Rejoining sends Alex the fox morph again, so the state lasted through the leave.
            session.run("join Alex", "[server -> Alex] animorph:update_model {playerId=Alex, modelId=\"fox\"}");
        }
    }
}
