/*
 * Checks that the resource metadata matches the built classes. Fabric entrypoints must implement
 * the expected interfaces. Each mixin config's list must equal exactly the top-level classes
 * compiled into its package. The Forge and NeoForge TOML files must name the mod id and both mixin
 * configs, and the two shader JSON files must exist.
 */
package me.calrotia.animorph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.maxhenkel.voicechat.api.VoicechatPlugin;

import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

import org.junit.jupiter.api.Test;

class ResourcesTest {

    private static JsonObject json(String resource) {
        // Resources are read from the classpath root; a missing one gives a null stream and the
        // test fails.
        return JsonParser.parseReader(new InputStreamReader(ResourcesTest.class.getResourceAsStream("/" + resource), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Class<?> entrypoint(JsonObject entrypoints, String name) throws ClassNotFoundException {
        // Only the first class listed for each entrypoint kind is checked.
        return Class.forName(entrypoints.getAsJsonArray(name).get(0).getAsString());
    }

    /** The mixin classes compiled into a package, as a config names them (sub-packages dotted). */
    private static Set<String> compiledMixins(String packageName) throws URISyntaxException, java.io.IOException {
        // Path.of on the resource URI needs the package to be a directory on disk; a URI inside a
        // jar would need its file system opened first.
        Path root = Path.of(ResourcesTest.class.getResource("/" + packageName.replace('.', '/')).toURI());
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(root::relativize).map(Path::toString)
                    .filter(name -> name.endsWith(".class") && !name.contains("$"))
                    .map(name -> name.substring(0, name.length() - 6).replace('/', '.'))
                    .collect(TreeSet::new, Set::add, Set::addAll);
        }
    }

    private static Set<String> listed(JsonObject config, String section) {
        Set<String> names = new TreeSet<>();
        config.getAsJsonArray(section).forEach(element -> names.add(element.getAsString()));
        return names;
    }

    @Test
    void fabricEntrypointsAndMixinConfigsNameBuiltClasses() throws Exception {
        JsonObject mod = json("fabric.mod.json");
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        assertTrue(ModInitializer.class.isAssignableFrom(entrypoint(entrypoints, "main")));
        assertTrue(ClientModInitializer.class.isAssignableFrom(entrypoint(entrypoints, "client")));
        assertTrue(VoicechatPlugin.class.isAssignableFrom(entrypoint(entrypoints, "voicechat")));

        JsonObject common = json("animorph.mixins.json");
        JsonObject client = json("animorph.client.mixins.json");
        // Set equality fails both ways: a listed class that was not compiled fails, and so does a
        // compiled class that is not listed.
        assertEquals(compiledMixins(common.get("package").getAsString()), listed(common, "mixins"));
        // The client config lists its classes under "client", not "mixins".
        assertEquals(compiledMixins(client.get("package").getAsString()), listed(client, "client"));
    }

    @Test
    void forgeAndNeoForgeMetadataNameTheMixinConfigs() throws Exception {
        for (String toml : new String[]{"META-INF/mods.toml", "META-INF/neoforge.mods.toml"}) {
            String text = new String(ResourcesTest.class.getResourceAsStream("/" + toml).readAllBytes(), StandardCharsets.UTF_8);
            // These are plain substring checks, so the TOML must write the pair exactly as
            // modId="animorph", with no spaces around '='.
            assertTrue(text.contains("modId=\"animorph\""), toml);
            assertTrue(text.contains("config=\"animorph.mixins.json\"") && text.contains("config=\"animorph.client.mixins.json\""), toml);
        }
        assertTrue(ResourcesTest.class.getResource("/assets/animorph/shaders/core/entity_poly_mesh.json") != null);
        assertTrue(ResourcesTest.class.getResource("/assets/animorph/shaders/core/entity_skinned_poly_mesh.json") != null);
    }
}
