/*
 * Runs ModelConfigParser over YAML configs whose referenced files are all served from in-memory
 * maps, then checks the ModelData it registers and the warnings it logs. The parse helper turns
 * YAML into a config with the SnakeYAML text parser. It passes the model, animation and texture
 * maps as loaders, together with a sink that stores registrations in a map, and returns whatever
 * was stored under the id. A proxy Logger formats each warn call into the warnings list that
 * assertWarned searches. The tests cover bundle against disk mode, layer sorting and validation,
 * hitbox geometry per pose, and animation controller entries.
 */
package me.calrotia.animorph.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import me.calrotia.animorph.client.utils.BoxUtils;
import me.calrotia.animorph.common.constants.HitboxPoseType;
import me.calrotia.animorph.common.models.AnimationControllerData;
import me.calrotia.animorph.common.models.AnimationTuning;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.animorph.common.models.VariantMode;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

/** A model's YAML config read the way the disk loader and the bundle scanners read it. */
class ModelConfigParserTest {
    /**
     * A geometry with a "hitbox" bone 8×12×8 at origin (-4, 0, -4) and an "eye_height" bone at y
     * 10. At 16 units per block this gives width 8/16 = 0.5, height 12/16 = 0.75, eye height 10/16
     * = 0.625 and offset -4/16 = -0.25, the values the hitbox test asserts.
     */
    private static final String HITBOX = "{\"minecraft:geometry\": [{\"bones\": [{\"name\": \"hitbox\", \"cubes\": [{\"origin\": [-4, 0, -4], \"size\": [8, 12, 8]}]}, "
            + "{\"name\": \"eye_height\", \"cubes\": [{\"origin\": [0, 10, 0], \"size\": [1, 1, 1]}]}]}]}";
    /**
     * Mutable because the layer test adds YAML files to it. "low" is 4 tall with the eye at 2,
     * "eyeless" renames the eye bone, and "broken" is not valid JSON.
     */
    private final Map<String, String> models = new HashMap<>(Map.of("fox.geo.json", "{\"geo\": 1}", "hitbox.geo.json", HITBOX,
            "low.geo.json", HITBOX.replace("[8, 12, 8]", "[8, 4, 8]").replace("[0, 10, 0]", "[0, 2, 0]"),
            "eyeless.geo.json", HITBOX.replace("eye_height", "eyes"), "broken.geo.json", "{"));
    private final Map<String, String> animations = Map.of("fox.animation.json", "{\"animations\": {}}", "walk.controller.json", "{\"walk\": 1}");
    private final Map<String, String> textures = Map.of("fox.png", "png", "stripes.png", "stripes");
    /**
     * Registrations by model id. getExistingModel reads the same map, so a model parsed earlier is
     * visible to later parses, which the layer references rely on.
     */
    private final Map<String, ModelData> registered = new HashMap<>();
    private final ModelRegistrySink sink = new ModelRegistrySink() {
        public ModelData getExistingModel(String id) { return registered.get(id); }
        public boolean register(ModelData model) { registered.put(model.modelId(), model); return true; }
    };
    private final List<String> warnings = new ArrayList<>();
    /**
     * Only warn calls are recorded. Any method returning boolean answers true, so checks such as
     * isWarnEnabled pass, and all others return null.
     */
    private final Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class}, (proxy, method, args) -> {
        if (method.getName().equals("warn")) {
            List<Object> values = new ArrayList<>();
            // args[0] is the format. The rest are flattened, with a varargs Object[] unpacked, so
            // MessageFormatter fills every {} placeholder.
            for (int i = 1; i < args.length; i++) values.addAll(args[i] instanceof Object[] array ? Arrays.asList(array) : Arrays.asList(args[i]));
            warnings.add(MessageFormatter.arrayFormat((String) args[0], values.toArray()).getMessage());
        }
        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
    });

    private static ResourceLoader files(Map<String, String> files) {
        return path -> {
            // A missing key throws NoSuchFileException, as reading an absent file does; present
            // entries are served as UTF-8 bytes.
            if (!files.containsKey(path)) throw new NoSuchFileException(path);
            return new ByteArrayInputStream(files.get(path).getBytes(StandardCharsets.UTF_8));
        };
    }

    private ModelData parse(String id, String yaml, boolean bundle) throws Exception {
        // The same three maps serve every parse in a test, and the result is null when nothing was
        // registered under the id.
        ModelConfigParser.parse(id, "test", ModelConfigParser.snakeYamlTextParser().parse(yaml), files(models), files(animations), files(textures), sink, bundle, logger);
        return registered.get(id);
    }

    private void assertWarned(String... reasons) {
        // Each reason has to appear as a substring of some warning; the failure message lists
        // everything logged.
        for (String reason : reasons) assertTrue(warnings.stream().anyMatch(w -> w.contains(reason)), reason + " in " + warnings);
    }

    @Test
    void bundleModeSkipsAModelWithoutItsGeometryOrAnimation() throws Exception {
        // Without a model key, the default ghost.geo.json is looked up and not found, and the
        // model is skipped with two warnings.
        assertNull(parse("ghost", "animation: fox.animation.json\ntexture: fox.png\n", true));
        assertWarned("[test/ghost] Model file not found: ghost.geo.json", "[bundle:test/ghost] Missing required default geometry");

        // mute names a .yml animation and lost a .json file absent from the map. Both are skipped
        // for missing their required animation, and lost also logs the failed load.
        assertNull(parse("mute", "model:\n  default: fox.geo.json\nanimation: fox.animation.yml\ntexture: fox.png\n", true));
        assertNull(parse("lost", "model:\n  default: fox.geo.json\nanimation: lost.animation.json\ntexture: fox.png\n", true));
        assertWarned("[bundle:test/mute] Missing required animation", "[test/lost] Error loading animation file lost.animation.json", "[bundle:test/lost] Missing required animation");

        // A geometry path not ending in .json falls back to <id>.geo.json; the missing slim
        // geometry and .mcmeta are optional and silent in bundle mode.
        warnings.clear();
        // Warnings were cleared just before, so the empty list below means this parse logged
        // nothing.
        ModelData fox = parse("fox", "model:\n  default: fox.obj\nanimation: fox.animation.json\ntexture: fox.png\n", true);
        assertEquals("{\"geo\": 1}", fox.modelContent());
        assertEquals("", fox.slimModelContent());
        assertEquals(List.of(), warnings);
    }

    @Test
    void diskModeRegistersAModelWithMissingFilesAndWarnsAboutThem() throws Exception {
        // Disk mode registers the model even with no geometry, animation or texture, filling in
        // empty strings and an empty byte array.
        ModelData ghost = parse("ghost", "display_name: Ghost\ntexture: ghost.png\n", false);
        assertEquals("", ghost.modelContent());
        assertEquals("", ghost.animationContent());
        assertEquals(0, ghost.texture().length);
        // The slim geometry is looked up as <id>_slim.geo.json and the texture animation as the
        // texture path plus .mcmeta, and each is warned about here.
        assertWarned("Model file not found: ghost.geo.json", "Model file not found: ghost_slim.geo.json", "Error loading texture file ghost.png", "Error loading texture animation file ghost.png.mcmeta");
    }

    @Test
    void layersAreLayerModelsFirstAndBadLayersAreDroppedWithTheirReason() throws Exception {
        // hat refers to a layer model, wing to an unknown one, and plain to fox, which is not a
        // layer. stripes has an ARGB colour without #, spots has a missing file and an unreadable
        // colour, and odd has an unknown type.
        models.put("cat.yml", "model:\n  default: fox.geo.json\nlayers:\n"
                + "  hat: {type: model, model: hat, texture_layers: [stripes], color: \"#FF0000\", group: head}\n"
                + "  wing: {type: model, model: nobody}\n"
                + "  plain: {type: model, model: fox}\n"
                + "  stripes: {type: texture, texture: stripes.png, color: \"80FF0000\"}\n"
                + "  spots: {type: texture, texture: spots.png, color: zz}\n"
                + "  odd: {type: sparkle}\n");
        // The id comes from the file name alone, taken after the backslash and without .yml, which
        // is why it sorts as "hat".
        models.put("sub\\hat.yml", "model:\n  default: fox.geo.json\nproperties:\n  is_layer: true\n");
        // Unparsable YAML stays in the sorted list with a null config.
        models.put("broken.yml", "model: [\n");
        // fox is registered first, and not as a layer, for the "plain" check.
        parse("fox", "model:\n  default: fox.geo.json\n", false);

        // The input order is cat, broken, hat; the output puts the layer model hat before cat, and
        // broken last.
        List<ModelConfigParser.ParsedMorph> sorted = ModelConfigParser.loadAndSort(List.of("cat.yml", "broken.yml", "sub\\hat.yml"),
                "test", files(models), ModelConfigParser.snakeYamlTextParser(), logger);
        assertEquals(List.of("hat", "cat", "broken"), sorted.stream().map(ModelConfigParser.ParsedMorph::modelId).toList());
        assertNull(sorted.get(2).config());
        assertWarned("[bundle:test/broken] Failed to parse broken.yml");
        // Parsing in sorted order registers hat before cat looks it up.
        sorted.forEach(m -> ModelConfigParser.parse(m.modelId(), "test", m.config(), files(models), files(animations), files(textures), sink, false, logger));

        ModelData cat = registered.get("cat");
        // wing is dropped; plain is kept in spite of its warning.
        assertEquals(List.of("hat", "plain"), Arrays.stream(cat.modelLayers()).map(l -> l.id()).toList());
        // #FF0000 gets opaque alpha.
        assertEquals(0xFFFF0000, cat.getModelLayer("hat").color());
        assertEquals("head", cat.getModelLayer("hat").group());
        assertEquals(List.of("stripes"), cat.getModelLayer("hat").textureLayers());
        // 80FF0000 is taken as written, alpha first.
        assertEquals(0x80FF0000, cat.getTextureLayer("stripes").color());
        // An unreadable colour falls back to opaque white, and a texture layer whose file is
        // missing is still kept, with an empty texture.
        assertEquals(0xFFFFFFFF, cat.getTextureLayer("spots").color());
        assertEquals(0, cat.getTextureLayer("spots").texture().length);
        // A layer of unknown type is not added at all.
        assertNull(cat.getLayer("odd"));
        assertWarned("Layer 'odd' has invalid or missing type 'sparkle'", "Layer 'wing' references unknown model 'nobody'",
                "Layer 'plain': referenced model 'fox' is not marked as a layer", "Texture layer 'spots' not found: spots.png", "Invalid layer color 'zz'");
    }

    @Test
    void hitboxGeometriesGiveThePlayersDimensionsPerPose() throws Exception {
        // Pose keys holding an i are read the same on a server whose default locale is Turkish.
        Locale locale = Locale.getDefault();
        // Turkish casing maps i to a dotted capital İ, so upper-casing "Swimming" with the default
        // locale would not give SWIMMING.
        Locale.setDefault(Locale.forLanguageTag("tr"));
        Hitboxes hitboxes;
        try {
            // standing and the mixed-case Swimming load. crouching's file lacks the eye bone,
            // flying is not a pose type, and sleeping's file does not parse.
            hitboxes = parse("fox", "model:\n  default: fox.geo.json\nhitboxes:\n  standing: hitbox.geo.json\n  Swimming: low.geo.json\n"
                    + "  crouching: eyeless.geo.json\n  flying: hitbox.geo.json\n  sleeping: broken.geo.json\nproperties: {}\n", false).modelProperty().getHitboxes();
        } finally {
            // Restored in finally, so a failure does not leave later tests on the Turkish locale.
            Locale.setDefault(locale);
        }
        assertEquals(Set.of(HitboxPoseType.STANDING, HitboxPoseType.SWIMMING), hitboxes.getHitboxMap().keySet());
        assertEquals(new ModelHitbox(new ModelHitbox.Vector3(-0.25, 0, -0.25), new ModelHitbox.Vector2(0.5, 0.75), 0.625f), hitboxes.getHitbox(HitboxPoseType.STANDING));
        assertWarned("Hitbox model for pose 'CROUCHING' not found or invalid: eyeless.geo.json", "Hitbox pose type 'FLYING' not found",
                "Hitbox model for pose 'SLEEPING' not found or invalid: broken.geo.json");

        // What the player mixins do with them: a pose without its own box, or one the model
        // cannot name, uses the standing box.
        Function<Pose, List<Float>> dimensions = pose -> {
            EntityDimensions size = BoxUtils.toEntityDimensions(hitboxes.getHitbox(BoxUtils.toHitboxType(pose)));
            return List.of(size.width(), size.height(), size.eyeHeight());
        };
        // From low.geo.json: width 8/16 = 0.5, height 4/16 = 0.25, eye height 2/16 = 0.125.
        assertEquals(List.of(0.5f, 0.25f, 0.125f), dimensions.apply(Pose.SWIMMING));
        // CROUCHING lost its box to the missing eye bone, so it shares the standing values.
        for (Pose pose : List.of(Pose.STANDING, Pose.CROUCHING, Pose.SITTING)) assertEquals(List.of(0.5f, 0.75f, 0.625f), dimensions.apply(pose), pose.name());
        // The standing box runs from -0.25 to 0.25 on x and z and from y 0, and its offset comes
        // back as zero on every axis.
        var offset = BoxUtils.offset(hitboxes.getHitbox(HitboxPoseType.STANDING));
        assertEquals(List.of(0.0, 0.0, 0.0), List.of(offset.x, offset.y, offset.z));
    }

    @Test
    void controllersAreFilesReferencesOrDroppedAndTuningsFillTheirGaps() throws Exception {
        // Four entries: a file key, a file key missing from the map, a bare id with tunings, and a
        // named entry whose file field points at a file.
        ModelData fox = parse("fox", "model:\n  default: fox.geo.json\nproperties:\n  animation_controllers:\n"
                + "    walk.controller.json: {}\n"
                + "    missing.controller.json: {}\n"
                + "    idle: {variant_reroll_ticks: 0, animation_transitions: {walk: 5, run: {time: 3, mode: sequential}, jump: {mode: bogus}}}\n"
                + "    named: {file: walk.controller.json, variant_reroll_ticks: 40}\n", false);
        Map<String, AnimationControllerData> controllers = fox.modelProperty().getAnimationControllers().stream()
                .collect(Collectors.toMap(AnimationControllerData::id, c -> c));
        // The missing file's entry is dropped with a warning.
        assertEquals(Set.of("walk.controller.json", "idle", "named"), controllers.keySet());
        assertWarned("Error loading animation controller file missing.controller.json");
        assertFalse(controllers.get("walk.controller.json").isId());
        // named is loaded from its file: its content is the file text, and its reroll ticks are
        // kept.
        assertEquals(List.of(false, "{\"walk\": 1}", 40), List.of(controllers.get("named").isId(), controllers.get("named").content(), controllers.get("named").variantRerollTicks()));
        AnimationControllerData idle = controllers.get("idle");
        // idle is not a file, so it is an id reference whose content is the id itself, and its
        // configured reroll of 0 comes back as -1.
        assertEquals(List.of(true, "idle", -1), List.of(idle.isId(), idle.content(), idle.variantRerollTicks()));
        // A bare number sets only the time, while a map may also set the mode; an unknown mode
        // with no time gives -1 and RANDOM.
        assertEquals(Map.of("walk", new AnimationTuning(5), "run", new AnimationTuning(3, null, VariantMode.SEQUENTIAL),
                "jump", new AnimationTuning(-1, null, VariantMode.RANDOM)), idle.animationTransitions());
    }
}
