/*
 * Starts the client once with real managers and the API handler. It then checks what another mod
 * sees through ClientMorphAPI: controller registration, model and emote queries, layer bone
 * tracking and snapshots, and render layer order. Registries and caches are static and shared by
 * all tests, so each test uses its own ids or cleans up what it adds.
 */
package me.calrotia.animorph.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.cache.BoneContextCache;
import me.calrotia.animorph.client.controllers.CustomAnimationController;
import me.calrotia.animorph.client.managers.AnimationsManager;
import me.calrotia.animorph.client.managers.ModelsManager;
import me.calrotia.animorph.client.managers.PlayersManager;
import me.calrotia.animorph.client.managers.TexturesManager;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.molang.MolangQueriesRegistry;
import me.calrotia.animorph.common.models.AnimationControllerData;

import net.neoforged.fml.ModList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.bernie.geckolib.cache.object.GeoBone;

/** What another mod can do through the client API. */
class ClientMorphAPITest {
    private static final UUID steve = UUID.randomUUID();

    @BeforeAll
    static void startTheClient() {
        // The mod list must hold "animorph" before the client and the API are set up.
        ModList.get().addMod(() -> "animorph", () -> null);
        ClientMorphAPI.register(new ClientMorphAPIHandlerImpl());
        // Setup runs once for the class, so every test shares these managers.
        AnimorphClient.init(new MolangQueriesRegistry(), null, new AnimationsManager(), new ModelsManager(),
                new TexturesManager(), null, new PlayersManager(), null);
    }

    @Test
    void aRegisteredControllerIsTheOneAModelListingItsIdGets() {
        AnimorphController wings = new CustomAnimationController("wings", 3);
        assertFalse(ClientMorphAPI.hasController("mymod:wings"));
        // The id is namespaced as another mod would register it; hasController is false before
        // this call and true after.
        ClientMorphAPI.registerController("mymod:wings", wings);
        assertTrue(ClientMorphAPI.hasController("mymod:wings"));
        // A model whose controller data names "mymod:wings" gets the very instance that was
        // registered, not a new controller.
        assertSame(wings, AnimorphClient.getAnimationsManager().createNativeAnimationController(new AnimationControllerData("mymod:wings", true, null)));
    }

    @Test
    void emoteQueriesFollowThePlayersEmote() {
        assertFalse(ClientMorphAPI.hasModel(steve));
        assertFalse(ClientMorphAPI.isEmoting(steve));
        CustomMorphData morph = new CustomMorphData();
        // Setting a morph is all hasModel needs; the morph has no emote until one is set.
        AnimorphClient.getPlayersManager().setPlayerModel(steve, morph);
        assertTrue(ClientMorphAPI.hasModel(steve));
        assertEquals(Optional.empty(), ClientMorphAPI.getEmoteId(steve));
        // The morph's model property is not set until its model arrives.
        assertEquals(Optional.empty(), ClientMorphAPI.getFirstPersonProperty(steve));

        // Setting the id on the morph's emote state is enough for both queries to see it.
        morph.getEmoteState().setEmoteId("wave");
        assertTrue(ClientMorphAPI.isEmoting(steve));
        assertEquals(Optional.of("wave"), ClientMorphAPI.getEmoteId(steve));
        // This removes the model so no other test finds steve with a morph.
        AnimorphClient.getPlayersManager().removePlayerModel(steve);
    }

    @Test
    void askingForALayerBoneHasItTrackedAndItsSnapshotIsTheLastRenderedOne() {
        UUID alex = UUID.randomUUID();
        // Asking before any render returns empty but still registers the bone for tracking.
        assertEquals(Optional.empty(), ClientMorphAPI.getPlayerLayerBoneSnapshot(alex, "scarf", "tip", false));
        assertEquals(Optional.empty(), ClientMorphAPI.getPlayerLayerBone(alex, "scarf", "knot", true));
        // The blank bone name " " is not tracked, so the set holds only "tip".
        assertEquals(Optional.empty(), ClientMorphAPI.getPlayerLayerBone(alex, "scarf", " ", false));
        assertEquals(Set.of("tip"), BoneContextCache.getTrackedBones(alex, "scarf", false));
        // The boolean keeps two tracked sets per player and layer: "tip" sits under false and
        // "knot" under true.
        assertEquals(Set.of("knot"), BoneContextCache.getTrackedBones(alex, "scarf", true));

        // What the layer renderer stores for each tracked bone while it draws the layer.
        GeoBone tip = new GeoBone(null, "tip", false, 0d, false, false);
        tip.setRotX(0.5f);
        BoneContextCache.put(alex, "scarf", "tip", false, tip);
        // The snapshot records the rotation as it is now, 0.5, with frame id 7.
        BoneContextCache.putSnapshot(alex, "scarf", "tip", false, tip, 7);
        // After the snapshot, the live bone moves to 1. The live lookup still returns the same
        // object, while the snapshot keeps 0.5.
        tip.setRotX(1f);

        // The three-argument lookup finds the bone stored under false here.
        assertSame(tip, ClientMorphAPI.getPlayerLayerBone(alex, "scarf", "tip").orElseThrow());
        BoneTransformSnapshot snapshot = ClientMorphAPI.getPlayerLayerBoneSnapshot(alex, "scarf", "tip", false).orElseThrow();
        assertEquals(0.5, snapshot.rotationRadians().x);
        assertEquals(7, snapshot.frameId());
        // No snapshot was stored under true, so that side stays empty.
        assertEquals(Optional.empty(), ClientMorphAPI.getPlayerLayerBoneSnapshot(alex, "scarf", "tip", true));
    }

    @Test
    void renderLayersRunForEveryModelFirstThenForTheirOwnModel() {
        List<String> ran = new ArrayList<>();
        ClientMorphAPI.registerRenderLayer("fox", context -> ran.add("fox"));
        ClientMorphAPI.registerRenderLayer(context -> ran.add("all"));
        // The layers here never read the context, so nulls and zeros are enough.
        AnimorphRenderContext context = new AnimorphRenderContext(null, null, null, null, null, 0, 0, 0);

        RenderLayerRegistry.dispatch("fox", context);
        RenderLayerRegistry.dispatch("owl", context);

        // "fox" runs the all-models layer first and then its own, even though its own was
        // registered first. "owl" has no layer of its own and runs only the shared one.
        assertEquals(List.of("all", "fox", "all"), ran);
    }
}
