/*
 * Checks the server's precedence rules and refusals on one Fabric host: disk, bundled and API
 * models of one id; which layers may be shown; layer emotes that listeners can cancel; Blockbench
 * file saves; debug reports; and the emote parser. The session and API handle are static and
 * shared, and event listeners registered in one test stay for the rest. Setup writes extra model
 * and emote files after the host has started, then reloads before any player joins.
 */
package me.calrotia.animorph.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.api.AnimorphModelDefinition;
import me.calrotia.animorph.api.AnimorphProvider;
import me.calrotia.animorph.api.IMorphAPI;
import me.calrotia.animorph.api.event.EmotePlayEvent;
import me.calrotia.animorph.api.event.EmoteStopEvent;
import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.animorph.messages.DebugInfoResponseMessage;
import me.calrotia.animorph.messages.SaveFileMessage;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The server's rules and refusals, on Fabric, with Steve (the client's player, op) and Alex (no op level). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerRulesTest {
    @TempDir
    static Path dir;
    /**
     * Shared by all tests; started in start and closed in stop.
     */
    static HostSession session;
    /**
     * The animorph folder inside the session's config copy, where tests write configs and check
     * saved files.
     */
    static Path config;
    static IMorphAPI<ServerPlayer> api;

    private static ServerPlayer player(String name) {
        return AnimorphBase.getInstance().getServer().getPlayerList().getPlayerByName(name);
    }

    /**
     * A dynamic proxy stands in for a model definition by method name: the given id, false for the
     * two flags, empty texture bytes, and null first-person property; any other method gets "" for
     * a String return type, an empty Map for a Map, and an empty List otherwise.
     */
    private static AnimorphModelDefinition definition(String id) {
        return (AnimorphModelDefinition) Proxy.newProxyInstance(ServerRulesTest.class.getClassLoader(), new Class<?>[]{AnimorphModelDefinition.class}, (proxy, method, args) -> switch (method.getName()) {
            case "getModelId" -> id;
            case "isLayer", "isHideNametag" -> false;
            case "getTextureBytes" -> new byte[0];
            case "getFirstPersonProperty" -> null;
            default -> method.getReturnType() == String.class ? "" : method.getReturnType() == Map.class ? Map.of() : List.of();
        });
    }

    @BeforeAll
    static void start() throws Exception {
        // Another mod bundles its own "fox".
        Path sample = Path.of(ServerRulesTest.class.getResource("/run/animorph").toURI());
        Path bundle = dir.resolve("zoo/animorph");
        for (String file : List.of("models/fox.geo.json", "animations/fox.animation.json", "textures/fox.png")) {
            // createDirectories returns the parent folder it made, and the file is copied into it
            // under its own name.
            Files.copy(sample.resolve(file), Files.createDirectories(bundle.resolve(file).getParent()).resolve(Path.of(file).getFileName()));
        }
        // The bundled fox has display name Zoo fox; test 1 expects the disk fox's name to win.
        Files.writeString(bundle.resolve("models/fox.yml"), "display_name: Zoo fox\nmodel:\n  default: fox.geo.json\nanimation: fox.animation.json\ntexture: fox.png\n");
        // Registered before the session starts, so startup sees the bundle.
        FabricLoader.getInstance().addMod(new ModContainer("zoo", List.of(dir.resolve("zoo"))));

        session = new HostSession(FabricHost::new, Files.createDirectories(dir.resolve("config")));
        config = session.configDir.resolve("animorph");
        // The model, animation and texture lines shared by the hat and cat configs.
        String files = "model:\n  default: fox.geo.json\nanimation: fox.animation.json\ntexture: fox.png\n";
        // hat is marked as a layer model, so cat can use it as a model layer.
        Files.writeString(config.resolve("models/hat.yml"), files + "properties:\n  is_layer: true\n");
        // hat and cap share the head group, and hat claims the texture layer stripes, which test 2
        // then cannot show; bell is in no group.
        Files.writeString(config.resolve("models/cat.yml"), files + "layers:\n"
                + "  hat: {type: model, model: hat, texture_layers: [stripes], group: head}\n"
                + "  cap: {type: texture, texture: fox_scarf.png, group: head}\n"
                + "  stripes: {type: texture, texture: fox_scarf.png}\n"
                + "  bell: {type: texture, texture: fox_scarf.png}\n");
        // The tail emote plays dance:spin on the hat layer; test 3 sees it as
        // layerAnimations={dance:spin=...}.
        Files.writeString(config.resolve("animations/tail.yml"), "animation: dance.animation.json\nproperties:\n  layer_emotes:\n    hat: \"dance:spin\"\n");
        // A malformed animation file is skipped alone; the other emotes still load.
        Files.writeString(config.resolve("animations/broken.yml"), "animation: broken.animation.json\n");
        // A single brace is invalid JSON, so only the broken emote is skipped.
        Files.writeString(config.resolve("animations/broken.animation.json"), "{");
        // The files above were written after startup, so a reload is needed before they count.
        session.run("animorph reload", "Reloaded config");
        session.run("join Steve", "client plays as Steve");
        session.run("join Alex", "Alex joined");
        api = AnimorphProvider.getApi();
    }

    @AfterAll
    static void stop() throws Exception {
        session.close();
    }

    @Test
    @Order(1)
    void diskModelsWinOverBundledAndApiModelsOfTheSameId() throws Exception {
        // The disk fox is named Fox, not Zoo fox, so the config folder wins over the bundle.
        assertEquals("Fox", api.getModel("fox").orElseThrow().displayName());
        // An API model with the same id as a disk model is refused.
        assertFalse(api.registerModel(definition("fox")));
        assertTrue(api.registerModel(definition("bear")));
        // bear has no disk file, so a second registration of it is accepted too.
        assertTrue(api.registerModel(definition("bear")), "a bundle model may be replaced by another registration");
        session.run("animorph reload", "Reloaded config");
        assertTrue(api.getModel("bear").isPresent(), "registered models survive a reload");

        // Once a disk bear exists, the reload makes it win and the API registration below is
        // refused.
        Files.writeString(config.resolve("models/bear.yml"), "display_name: Disk bear\nmodel:\n  default: fox.geo.json\n");
        session.run("animorph reload", "Reloaded config");
        assertEquals("Disk bear", api.getModel("bear").orElseThrow().displayName());
        assertFalse(api.registerModel(definition("bear")));
        assertEquals("Disk bear", api.getModel("bear").orElseThrow().displayName());
    }

    @Test
    @Order(2)
    void onlyLayersOfTheCurrentModelThatAreNotClaimedCanBeShown() {
        ServerPlayer steve = player("Steve");
        session.run("animorph model Steve cat", "client now: Steve morph=cat");
        // All four layers of cat start hidden.
        assertEquals(Map.of("hat", false, "cap", false, "stripes", false, "bell", false), api.getLayerStates(steve));
        // Each of these three is ignored: an unknown layer, scarf of another model, and stripes,
        // which hat claims.
        api.applyLayer(steve, "nope", true);
        api.applyLayer(steve, "fox", "scarf", true);
        api.applyLayer(steve, "stripes", true);
        assertEquals(Map.of("hat", false, "cap", false, "stripes", false, "bell", false), api.getLayerStates(steve));

        api.applyLayer(steve, "hat", true);
        api.applyLayer(steve, "bell", true);
        // Making cap exclusive hides hat, which shares its head group, but leaves bell shown,
        // giving hat false, cap true, bell true.
        api.applyExclusiveLayer(steve, "cap");
        assertEquals(Map.of("hat", false, "cap", true, "stripes", false, "bell", true), api.getLayerStates(steve));
        // applyOnlyLayer hides every other layer, so only hat stays shown.
        api.applyOnlyLayer(steve, "hat");
        assertEquals(Map.of("hat", true, "cap", false, "stripes", false, "bell", false), api.getLayerStates(steve));

        session.run("animorph model Steve cat", "> animorph model Steve cat");
        // Morphing again to the same model keeps its layer states.
        assertTrue(api.isLayerActive(steve, "hat"), "the same model keeps its layers");
        session.run("animorph model Steve fox", "client now: Steve morph=fox");
        // A different model brings its own layers, all hidden.
        assertEquals(Map.of("scarf", false), api.getLayerStates(steve));
    }

    @Test
    @Order(3)
    void layerEmotesPlayOnlyOnLayersTheModelHasAndListenersMayCancelThem() {
        ServerPlayer steve = player("Steve");
        List<String> stops = new ArrayList<>();
        // Cancels any play that targets bell.
        api.getEventBus().register(EmotePlayEvent.class, e -> e.setCancelled(e.getLayerIds() != null && e.getLayerIds().contains("bell")));
        // Records each stop as emote id plus layer ids, and cancels stops that target cap.
        api.getEventBus().register(EmoteStopEvent.class, e -> {
            stops.add(e.getEmoteId() + " " + e.getLayerIds());
            e.setCancelled(e.getLayerIds() != null && e.getLayerIds().contains("cap"));
        });
        session.run("animorph model Steve cat", "client now: Steve morph=cat");

        int mark = session.output().length();
        // An unknown emote changes nothing; the model emote below stays empty.
        api.playEmote(steve, "nope", null);
        api.playEmote(steve, "tail:spin", Set.of("hat"));
        String out = session.waitFor(mark, "client event: Steve plays emote tail:spin on [hat]");
        assertTrue(out.contains("layerAnimations={dance:spin={"), out);
        // A layer emote leaves the model emote at empty.
        assertEquals("empty", api.getEmoteId(steve));
        assertEquals("tail:spin", api.getLayerEmoteId(steve, "hat"));

        // ghost is not a layer of cat and bell's play is cancelled, so both stay empty.
        api.playEmote(steve, "tail:spin", Set.of("ghost"));
        api.playEmote(steve, "tail:spin", Set.of("bell"));
        api.playEmote(steve, "tail:spin", Set.of("cap"));
        assertEquals("empty", api.getLayerEmoteId(steve, "ghost"));
        assertEquals("empty", api.getLayerEmoteId(steve, "bell"));
        out = session.waitFor(mark, "client event: Steve plays emote tail:spin on [cap]");
        // The animation content already went to this viewer with the hat play, so the cap play
        // carries null.
        assertTrue(out.contains("animationContent=null"), "the content goes to a viewer once: " + out);

        // Only hat had an emote, so the one stop event lists [hat] alone.
        api.clearEmote(steve, Set.of("hat", "stripes"));
        assertEquals("empty", api.getLayerEmoteId(steve, "hat"));
        api.clearEmote(steve, Set.of("cap"));
        // The listener cancelled cap's stop, so the emote keeps running.
        assertEquals("tail:spin", api.getLayerEmoteId(steve, "cap"));
        api.playEmote(steve, "dance:spin", null);
        api.clearEmote(steve);
        assertEquals("empty", api.getEmoteId(steve));
        // A model emote's stop reports null layer ids; the play on cap added no entry.
        assertEquals(List.of("tail:spin [hat]", "tail:spin [cap]", "dance:spin null"), stops);
    }

    @Test
    @Order(4)
    void blockbenchSavesNeedPermissionStayInTheirFoldersAndAreAudited() throws Exception {
        ServerPlayer alex = player("Alex");
        // Alex is not op, so the save is refused with a chat message and no file is written.
        new SaveFileMessage("model", "alexs/cat", "{}").handleOnServer(alex);
        assertFalse(Files.exists(config.resolve("models/alexs/cat.geo.json")));
        assertEquals("You don't have permission to save files to 'alexs'.", alex.getSystemMessages().getLast().getString());

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1};
        // Sent from Steve's client: an unknown type, a path climbing out with "..", the same
        // texture twice, a model config and an emote config; only the last four reach the log.
        for (SaveFileMessage message : List.of(new SaveFileMessage("sound", "x/hiss", "hiss"), new SaveFileMessage("model", "x/../../escape", "{}"),
                new SaveFileMessage("texture", "skins/cat", Base64.getEncoder().encodeToString(png)), new SaveFileMessage("texture", "skins/cat", Base64.getEncoder().encodeToString(png)),
                new SaveFileMessage("model_config", "kit", "display_name: Kit\n"), new SaveFileMessage("emote_config", "jump", "animation: jump.animation.json\n"))) {
            AnimorphClient.getClientAPI().sendMessageToServer(message);
        }
        Path log = config.resolve("blockbench-saves.log");
        // Saves are handled off this thread, so this polls every 20 ms for up to 5 s until the
        // last save, jump.yml, is logged.
        for (int i = 0; i < 250 && !(Files.exists(log) && Files.readString(log).contains("jump.yml")); i++) Thread.sleep(20);
        // Drops each line's prefix up to "] ", leaving only the audit text.
        List<String> lines = Files.readAllLines(log).stream().map(line -> line.substring(line.indexOf("] ") + 2)).toList();
        // The second save of the same texture is logged as overwritten, not created.
        assertEquals(List.of("Steve created texture 'skins/cat.png'", "Steve overwritten texture 'skins/cat.png'",
                "Steve created model_config 'kit.yml'", "Steve created emote_config 'jump.yml'"), lines);
        assertArrayEquals(png, Files.readAllBytes(config.resolve("textures/skins/cat.png")));
        assertEquals("display_name: Kit\n", Files.readString(config.resolve("models/kit.yml")));
        assertTrue(Files.exists(config.resolve("animations/jump.yml")));
        // Neither the sound save nor the ".." path left a file behind.
        assertFalse(Files.exists(config.resolve("escape.geo.json")) || Files.exists(config.resolve("x")));
    }

    @Test
    @Order(5)
    void aDebugReportListsWhatTheClientGotWrongAndUnrequestedAnswersAreDropped() {
        ServerPlayer steve = player("Steve");
        session.run("animorph model Steve cat", "> animorph model Steve cat");
        ModelData cat = api.getModel("cat").orElseThrow();
        // A copy of the server's field hashes with only texture changed, so the report names
        // texture as the one diverging field.
        Map<String, Long> fieldHashes = new java.util.HashMap<>(cat.debugFieldHashes());
        fieldHashes.put("texture", 0L);
        // Every value here differs from the server's cat: model fox, content hash 1, custom
        // hitboxes, and hat listed as unresolved.
        DebugInfoResponseMessage stale = new DebugInfoResponseMessage(steve.getUUID(), "fox", 1L, true,
                Map.of(HitboxPoseType.STANDING, new ModelHitbox(new ModelHitbox.Vector3(), new ModelHitbox.Vector2(0.5, 0.75), 0.625f)),
                Set.of("hat"), Set.of("hat"), Set.of(), "entity_cutout_no_cull", false, fieldHashes);

        int mark = session.output().length();
        AnimorphClient.getClientAPI().sendMessageToServer(stale);
        session.settle("# unrequested");
        // With no request pending, the answer yields no report.
        assertFalse(session.output().substring(mark).contains("debug report"));

        // The debug command registers a pending request, so the next answer is reported.
        session.run("animorph debug Steve", "Requested client report from Steve");
        AnimorphClient.getClientAPI().sendMessageToServer(stale);
        String report = session.waitFor(mark, "hitbox[STANDING]");
        for (String line : List.of("[Server] modelId=cat contentHash=" + cat.contentHash() + " hasCustomHitboxes=false", "[Client] modelId=fox contentHash=1 hasCustomHitboxes=true",
                "!! MISMATCH: server and client disagree on the active model", "!! MISMATCH: model content hash differs", "!! Diverging field(s): texture\n",
                "!! MISMATCH: hasCustomHitboxes differs", "!! 1 layer(s) unresolved on client (getLayer() == null): [hat]", "hitbox[STANDING] size=Vector2[x=0.5, y=0.75] eyeHeight=0.625")) {
            assertTrue(report.contains(line), line + " in " + report);
        }
        mark = session.output().length();
        AnimorphClient.getClientAPI().sendMessageToServer(stale);
        session.settle("# answered twice");
        // The request was answered once, so a second answer is dropped.
        assertFalse(session.output().substring(mark).contains("debug report"));

        // A player who asked gets the report in their client instead.
        DebugInfoResponseMessage.registerPending(steve.getUUID(), new CommandSourceStack(AnimorphBase.getInstance().getServer(), steve, 4, "Steve"));
        AnimorphClient.getClientAPI().sendMessageToServer(stale);
        session.waitFor(mark, "[server -> Steve] animorph:show_debug_report");
    }

    @Test
    @Order(6)
    void emoteParserRefusesUnknownAndEmptyEmotes() {
        assertTrue(session.run("animorph emote-parser nope", "Error").contains("Unknown animation: nope"));
        // The id empty is not an error but reports that there is no animation data.
        session.run("animorph emote-parser empty", "No animation data");
    }
}
