/*
 * Drives one Fabric host through the morph features in a fixed order. It types console lines and
 * checks both the printed server-to-client traffic and the in-process client's state. A single
 * static HostSession is created in start and shared by every test, so each test inherits the
 * players, morphs, defaults and event listeners left by the ones before it; the @Order values are
 * what make that sequence repeatable. run waits for text the line must print. settle returns
 * everything printed up to a trailing comment line. waitFor with a mark taken from output() looks
 * only at text printed after that mark.
 */
package me.calrotia.animorph.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.api.AnimorphProvider;
import me.calrotia.animorph.api.IMorphAPI;
import me.calrotia.animorph.api.event.ModelUpdateEvent;
import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.animorph.common.models.SyncEmoteData;
import me.calrotia.animorph.messages.DebugInfoResponseMessage;
import me.calrotia.animorph.messages.SyncEmoteMessage;
import me.calrotia.animorph.messages.SyncModelMessage;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The server and client jobs, run on Fabric from the console as a user does, in this order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricHostTest {
    /**
     * Static so that the one session, the extra mod bundle and the copied config all live in one
     * folder for the whole class.
     */
    @TempDir
    static Path dir;
    /**
     * Created once in start and closed in stop, so every test talks to the same running host.
     */
    static HostSession session;

    /**
     * Resolves a player who is online on the session's server, so it is only called after the join
     * lines in start have run.
     */
    private static UUID uuid(String name) {
        return AnimorphBase.getInstance().getServer().getPlayerList().getPlayerByName(name).getUUID();
    }

    @BeforeAll
    static void start() throws Exception {
        // Another mod bundling one complete model and one without its texture.
        Path sample = Path.of(FabricHostTest.class.getResource("/run/animorph").toURI());
        // The bundle mirrors the sample layout, an animorph folder holding models, animations and
        // textures, under a mod root named zoo.
        Path bundle = dir.resolve("zoo/animorph");
        for (String folder : List.of("models", "animations", "textures")) Files.createDirectories(bundle.resolve(folder));
        // The owl reuses the fox geometry, animation and texture under new file names, so the
        // bundled owl is a complete model.
        Files.copy(sample.resolve("models/fox.geo.json"), bundle.resolve("models/owl.geo.json"));
        Files.copy(sample.resolve("animations/fox.animation.json"), bundle.resolve("animations/owl.animation.json"));
        Files.copy(sample.resolve("textures/fox.png"), bundle.resolve("textures/owl.png"));
        // The owl config names all three files; the ghost config below leaves out the texture
        // line, and test 1 expects ghost not to load.
        Files.writeString(bundle.resolve("models/owl.yml"), "model:\n  default: owl.geo.json\nanimation: owl.animation.json\ntexture: owl.png\n");
        Files.writeString(bundle.resolve("models/ghost.yml"), "model:\n  default: owl.geo.json\nanimation: owl.animation.json\n");
        // Registered before the HostSession is built, so the host sees the zoo bundle when it
        // starts up.
        FabricLoader.getInstance().addMod(new ModContainer("zoo", List.of(dir.resolve("zoo"))));

        // The client's own files, read from config/animorph in the game's working folder.
        Files.createDirectories(Path.of("config/animorph/models"));
        // The path is relative to the working folder, so the file can be left over from an earlier
        // run; REPLACE_EXISTING avoids a failure then, and stop deletes it again.
        Files.copy(sample.resolve("models/fox.geo.json"), Path.of("config/animorph/models/local_fox.geo.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        // The constructor copies the sample /run tree into dir/config and returns only once the
        // host has printed "Ready.".
        session = new HostSession(FabricHost::new, Files.createDirectories(dir.resolve("config")));
        // Steve joins first and is the player the in-process client plays as; Alex is a second
        // player that later tests morph and have Steve's client track.
        session.run("join Steve", "client plays as Steve");
        session.run("join Alex", "Alex joined");
    }

    @AfterAll
    static void stop() throws Exception {
        // Closing the console ends the host's input, and close waits up to 15 s for the host
        // thread to finish.
        session.close();
        // Removes the client file this class put into the shared working folder.
        Files.deleteIfExists(Path.of("config/animorph/models/local_fox.geo.json"));
    }

    @Test
    @Order(1)
    void startUpLoadsTheModelsEmotesBundledModelsAndTheClientsOwnFiles() {
        AnimorphBase mod = AnimorphBase.getInstance();
        // fox comes from the sample config, owl from the zoo bundle; ghost is absent because its
        // config has no texture.
        assertTrue(mod.getModelsManager().getModelById("fox").isPresent());
        assertTrue(mod.getModelsManager().getModelById("owl").isPresent());
        assertFalse(mod.getModelsManager().getModelById("ghost").isPresent());
        assertTrue(mod.getEmotesManager().getEmoteById("dance:spin").isPresent());
        assertTrue(mod.getEmotesManager().getEmoteById("wave").isPresent());
        // The client's models manager holds local_fox, read from config/animorph/models, for the
        // WIDE skin model.
        assertTrue(AnimorphClient.getModelsManager().getModel("local_fox", PlayerSkin.Model.WIDE) != null, "the client's own model file");
    }

    @Test
    @Order(2)
    void morphSendsTheModelToThePlayersClientAndEmptyClearsIt() {
        var steve = AnimorphBase.getInstance().getServer().getPlayerList().getPlayerByName("Steve");
        // Steve is set flying before the morph so the client state line awaited below ends in
        // "flying"; both flags are reset right after so later tests don't inherit them.
        steve.getAbilities().mayfly = true;
        steve.getAbilities().flying = true;
        String out = session.run("animorph model Steve fox", "client now: Steve morph=fox");
        // Steve's client has not seen fox yet, so the server sends the full ModelData in a
        // load_model message rather than just an id.
        assertTrue(out.contains("[server -> Steve] animorph:load_model {modelData=ModelData{modelId=\"fox\""));
        assertTrue(out.contains("client registered model fox, textures [scarf_layer, fox], animations [idle, walk]"));
        assertEquals(Optional.of("fox"), ClientMorphAPI.getPlayerModelId(uuid("Steve")));
        // Loading the model also loads the first-person controller file arms.controller.json on
        // the client.
        assertTrue(AnimorphClient.getAnimationsManager().getAnimatorControllers("arms.controller.json") != null, "first-person controller file");
        // Mark 0 searches everything printed since the session began, since the client's state
        // line may have been printed before this call.
        session.waitFor(0, "Steve morph=fox text={name_tag=fox} flying");
        steve.getAbilities().flying = false;
        steve.getAbilities().mayfly = false;

        // Clearing the default first makes the empty morph below go to null instead of falling
        // back to a default.
        session.run("animorph model-default Steve empty", "> animorph model-default");
        session.run("animorph model Steve empty", "client event: Steve model fox -> null");
    }

    @Test
    @Order(3)
    void theDefaultModelReturnsWhenTheModelIsCleared() {
        session.run("animorph model Steve owl", "client now: Steve morph=owl");
        session.run("animorph model-default Steve fox", "> animorph model-default");
        // With default fox set, clearing the owl morph moves the client from owl to fox; the
        // default is then emptied again so later tests start without one.
        session.run("animorph model Steve empty", "client event: Steve model owl -> fox");
        session.run("animorph model-default Steve empty", "> animorph model-default");
    }

    @Test
    @Order(4)
    void layersAreShownAndHidden() {
        session.run("animorph model Steve fox", "morph=fox");
        session.run("animorph layer Steve fox scarf true", "client event: Steve layer scarf shown");
        assertTrue(AnimorphClient.getPlayersManager().getPlayerModel(uuid("Steve")).getPlayerMorphInfo().getModelProperty().getLayers().containsKey("scarf"));
        session.run("animorph layer Steve fox scarf false", "client event: Steve layer scarf hidden");
        // hat is not a layer of fox, so the command prints an Error whose text names the unknown
        // layer.
        String out = session.run("animorph layer Steve fox hat true", "Error");
        assertTrue(out.contains("Unknown layer"), out);
    }

    @Test
    @Order(5)
    void emotesPlayOnTheModelOrALayerAndEmptyStopsThem() {
        session.run("animorph model Steve fox", "morph=fox");
        String out = session.run("animorph emote model Steve \"dance:spin\"", "client event: Steve plays emote dance:spin");
        // Playing an emote sends its animation JSON to the client inside animationContent.
        assertTrue(out.contains("animationContent=\"{ \"format_version\": \"1.8.0\""), out);
        session.run("animorph emote layer Steve fox scarf \"dance:spin\"", "plays emote dance:spin on [scarf]");
        // The id empty stops the emote, and the client reports that the server stopped it.
        session.run("animorph emote model Steve empty", "client event: Steve stops emote (SERVER)");
    }

    @Test
    @Order(6)
    void emoteParserConvertsAnEmotecraftEmoteToAnAnimationFile() throws Exception {
        session.run("animorph emote-parser wave", "Successfully parsed animation");
        // The parser writes its output under animorph/animations/parser, named after the emote id.
        String animation = Files.readString(session.configDir.resolve("animorph/animations/parser/wave.animation.json"));
        assertTrue(animation.contains("\"right_arm\"") && animation.contains("\"loop\": true"), animation);
    }

    @Test
    @Order(7)
    void textPlaceholdersAreFilledByThePlaceholderApiAndSentToClients() {
        session.run("animorph model Steve fox", "morph=fox");
        // Mark 0 accepts the name_tag update whenever it was printed, including during test 2.
        session.waitFor(0, "animorph:update_text_placeholder {playerId=Steve, placeholder=\"name_tag\", value=\"fox\"}");
        session.run("animorph layer Steve fox scarf true", "client event: Steve layer scarf shown");
        // The text is filled in for the client: %animorph:model% becomes fox and %animorph:layers%
        // becomes scarf, the only layer shown.
        session.run("animorph text Steve name_tag \"Hello %animorph:model% in %animorph:layers%\"", "text={name_tag=Hello fox in scarf}");
        // Hiding scarf fills the text again, and the layer list is now empty, giving "Hello fox in
        // ".
        session.run("animorph layer Steve fox scarf false", "text={name_tag=Hello fox in }");
    }

    @Test
    @Order(8)
    void aPlayerComingIntoViewGetsTheOthersMorphLayersEmotesTextNametagAndFlyState() {
        // Alex's morph, layer, layer emote, text and hidden nametag are all set before Steve's
        // client tracks him.
        session.run("animorph model Alex fox", "[server -> Alex] animorph:update_model {playerId=Alex, modelId=\"fox\"}");
        session.run("animorph layer Alex fox scarf true", "layerId=\"scarf\", layerType=TEXTURE, show=true");
        session.run("animorph emote layer Alex fox scarf \"dance:spin\"", "[server -> Alex] animorph:emote");
        session.run("animorph text Alex name_tag Hi", "value=\"Hi\"");
        IMorphAPI<ServerPlayer> api = AnimorphProvider.getApi();
        api.setHideNametag(AnimorphBase.getInstance().getServer().getPlayerList().getPlayerByName("Alex"), true);

        // settle collects everything the track line caused, so each piece of Alex's state can be
        // checked in one output.
        String out = session.settle("track Steve Alex");
        assertTrue(out.contains("client event: Alex model null -> fox"), out);
        assertTrue(out.contains("[server -> Steve] animorph:update_nametag {playerId=Alex, hide=true}"), out);
        // Beyond the message, the client's own copy of Alex's model property has the nametag
        // hidden.
        assertTrue(AnimorphClient.getPlayersManager().getPlayerModel(uuid("Alex")).getPlayerMorphInfo().getModelProperty().isHideNametag(), out);
        assertTrue(out.contains("[server -> Steve] animorph:update_text_placeholder {playerId=Alex, placeholder=\"name_tag\", value=\"Hi\"}"), out);
        assertTrue(out.contains("client event: Alex layer scarf shown"), out);
        assertTrue(out.contains("client event: Alex plays emote dance:spin on [scarf]"), out);
        assertTrue(out.contains("[server -> Steve] animorph:fly_state {playerId=Alex"), out);
        // The server API still returns the text placeholder the command set.
        assertEquals("Hi", api.getTextPlaceholders(AnimorphBase.getInstance().getServer().getPlayerList().getPlayerByName("Alex")).get("name_tag"));
    }

    @Test
    @Order(9)
    void aPlayersStateIsKeptWhenTheyLeaveAndComeBack() {
        session.run("animorph model Alex owl", "[server -> Alex] animorph:update_model {playerId=Alex, modelId=\"owl\"}");
        session.run("leave Alex", "Alex left");
        // On rejoining, Alex is sent owl again, so the morph outlived the leave.
        session.run("join Alex", "[server -> Alex] animorph:update_model {playerId=Alex, modelId=\"owl\"}");
    }

    @Test
    @Order(10)
    void debugModeLogsChangesAndDebugShowsTheServerSnapshot() {
        session.run("animorph debug-mode Steve on", "Debug mode enabled for Steve");
        session.run("animorph model Steve owl", "morph=owl");
        // The debug log is expected to hold a MODEL_UPDATE entry for the owl morph made after
        // debug mode was turned on.
        String log = session.run("animorph debug-log Steve", "MODEL_UPDATE");
        assertTrue(log.contains("--- Animorph debug log for Steve ---"), log);
        String snapshot = session.run("animorph debug Steve", "Requested client report from Steve");
        assertTrue(snapshot.contains("[Server] modelId=owl"), snapshot);
        // The snapshot shows the server's view and also sends request_debug_info to Steve's
        // client.
        assertTrue(snapshot.contains("animorph:request_debug_info"), snapshot);

        // The client's answer needs the game's mixins; the answer it sends is the one a client in sync gives.
        ModelData owl = AnimorphBase.getInstance().getModelsManager().getModelById("owl").orElseThrow();
        // Output from before this point is ignored, so only the report produced by the answer
        // below is searched.
        int mark = session.output().length();
        // The answer carries the server's own owl content hash and field hashes, with no layers,
        // so every value it compares equals the server's.
        AnimorphClient.getClientAPI().sendMessageToServer(new DebugInfoResponseMessage(uuid("Steve"), "owl", owl.contentHash(), false,
                Map.of(), Set.of(), Set.of(), Set.of(), "entity_cutout_no_cull", false, owl.debugFieldHashes()));
        // This client line comes at the end of the report, so once it appears the whole report is
        // in the output.
        String report = session.waitFor(mark, "[Client] activeLayers=[]");
        assertTrue(report.contains("--- Animorph debug report for Steve ---"), report);
        assertTrue(report.contains("[Client] modelId=owl contentHash=" + owl.contentHash()), report);
        // Because the hashes sent match, no line of the report is flagged MISMATCH.
        assertFalse(report.contains("MISMATCH"), report);
    }

    @Test
    @Order(11)
    void fixarmsSendsTheArmReset() {
        // fixarms sends Steve's client a reset_arm_model message.
        session.run("animorph fixarms Steve", "[server -> Steve] animorph:reset_arm_model");
    }

    @Test
    @Order(12)
    void commandErrorsAreReported() {
        assertTrue(session.run("animorph model Nobody fox", "Error").contains("No player was found"));
        // wolf has no config yet; test 17 adds one and then morphs to it.
        assertTrue(session.run("animorph model Steve wolf", "Error").contains("Unknown model: wolf"));
    }

    @Test
    @Order(13)
    void otherModsCanCancelAMorphThroughTheApiEvents() {
        // Waits only for the echoed command line, since the later settle gathers the output that
        // matters.
        session.run("animorph model Steve fox", "> animorph model Steve fox");
        // The listener stays on the shared event bus for the rest of the session and cancels any
        // morph to owl; later tests use fox and wolf instead.
        AnimorphProvider.getApi().getEventBus().register(ModelUpdateEvent.class, event -> event.setCancelled("owl".equals(event.getModelId())));
        // A cancelled morph prints nothing to wait for, so settle takes all output up to the
        // trailing comment.
        String out = session.settle("animorph model Steve owl");
        assertFalse(out.contains("modelId=\"owl\""), out);
        // The cancelled morph leaves Steve on fox.
        assertEquals("fox", AnimorphProvider.getApi().getModelId(AnimorphBase.getInstance().getServer().getPlayerList().getPlayerByName("Steve")));
    }

    @Test
    @Order(14)
    void otherModsSetFirstPersonSettingsAndHitboxesThroughTheApi() {
        IMorphAPI<ServerPlayer> api = AnimorphProvider.getApi();
        ServerPlayer steve = AnimorphBase.getInstance().getServer().getPlayerList().getPlayerByName("Steve");
        // One mark serves both waits, since each awaited event line comes after it.
        int mark = session.output().length();
        api.updateFirstPersonProperty(steve, new FirstPersonProperty.Builder().showModel(true).build());
        session.waitFor(mark, "client event: Steve first-person property updated");
        Hitboxes hitboxes = new Hitboxes();
        // The third argument is the eye height and the Vector2 is the size; the debug report in
        // ServerRulesTest prints them as eyeHeight and size.
        hitboxes.addHitbox(HitboxPoseType.STANDING, new ModelHitbox(new ModelHitbox.Vector3(), new ModelHitbox.Vector2(0.4, 0.8), 0.6f));
        api.updateHitboxes(steve, hitboxes);
        session.waitFor(mark, "client event: Steve hitboxes [STANDING]");
    }

    @Test
    @Order(15)
    void emoteTicksFromAClientAreRelayedToThePlayerTheyAreAboutAndStartItThere() {
        session.run("animorph model Alex fox", "> animorph model Alex fox");
        // send takes the mark without waiting, so the client message below is checked from this
        // point on.
        int mark = session.send("animorph model Steve fox");
        // Steve's client reports Alex at tick 12; the server relays it to Alex with Steve as
        // targetId, as the next two checks expect.
        AnimorphClient.getClientAPI().sendMessageToServer(new SyncEmoteMessage(uuid("Alex"), SyncEmoteData.of("dance:spin", 12), Set.of()));
        String out = session.waitFor(mark, "[server -> Alex] animorph:sync_emote");
        assertTrue(out.contains("[Steve -> server] animorph:sync_emote {data=SyncEmoteData{emoteId=\"dance:spin\", animationTick=12.0}, targetId=Alex"), out);
        assertTrue(out.contains("[server -> Alex] animorph:sync_emote {data=SyncEmoteData{emoteId=\"dance:spin\", animationTick=12.0}, targetId=Steve"), out);

        // Alex's client tells the server about Steve; Steve's client starts Alex's emote at that tick.
        new SyncEmoteMessage(uuid("Steve"), SyncEmoteData.of("dance:spin", 7), Set.of()).handleOnServer(AnimorphBase.getInstance().getServer().getPlayerList().getPlayerByName("Alex"));
        // The trailing comment lets the relay reach Steve's client before its emote state is read.
        session.settle("# relayed");
        // The relayed tick 7 becomes the start time of Alex's emote on Steve's client.
        assertEquals(7, AnimorphClient.getPlayersManager().getPlayerModel(uuid("Alex")).getEmoteState().getStartTime());
    }

    @Test
    @Order(16)
    void aModelSyncRequestIsForwardedToThePlayerItNames() {
        // The comment line is sent only to take a mark before the client message.
        int mark = session.send("# sync");
        AnimorphClient.getClientAPI().sendMessageToServer(new SyncModelMessage(uuid("Alex")));
        // Asking about Alex is forwarded to Alex as sync_model naming Steve, the player who asked.
        session.waitFor(mark, "[server -> Alex] animorph:sync_model {playerId=Steve}");
    }

    @Test
    @Order(17)
    void reloadReadsNewAndEditedFiles() throws Exception {
        Path models = session.configDir.resolve("animorph/models");
        // wolf.yml is fox.yml with Fox replaced by Wolf, a model that did not exist before the
        // reload.
        Files.writeString(models.resolve("wolf.yml"), Files.readString(models.resolve("fox.yml")).replace("Fox", "Wolf"));
        Path dance = session.configDir.resolve("animorph/animations/dance.animation.json");
        // The spin animation length is raised from 1 to 2 on disk, so the reload must pick up an
        // edited file too.
        Files.writeString(dance, Files.readString(dance).replace("\"animation_length\": 1", "\"animation_length\": 2"));
        session.run("animorph reload", "Reloaded config");
        session.run("animorph model Steve wolf", "client now: Steve morph=wolf");
        session.run("animorph emote model Steve \"dance:spin\"", "client event: Steve plays emote dance:spin");
        // The edited length of 2 comes back as 40, so the client scales the file's lengths by 20.
        assertEquals(40, AnimorphClient.getAnimationsManager().getAnimation("dance:spin", "spin").length());
        // The emote controller looks the animation up by the emote id alone.
        assertEquals(40, AnimorphClient.getAnimationsManager().getAnimation("dance:spin").length());
    }

    @Test
    @Order(18)
    void otherModsStartARagdollThroughTheClientApi() {
        session.run("animorph model Steve fox", "> animorph model Steve fox");
        // The second argument is passed as null, and the ragdoll still starts.
        ClientMorphAPI.startRagdoll(uuid("Steve"), null);
        assertTrue(ClientMorphAPI.isRagdolled(uuid("Steve")));
        ClientMorphAPI.stopRagdoll(uuid("Steve"));
        assertFalse(ClientMorphAPI.isRagdolled(uuid("Steve")));
    }
}
