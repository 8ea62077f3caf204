// Stand-in for GeckoLib's software.bernie.geckolib.loading.json.typeadapter.KeyFramesAdapter.
package software.bernie.geckolib.loading.json.typeadapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import software.bernie.geckolib.loading.json.raw.Bone;
import software.bernie.geckolib.loading.json.raw.Cube;
import software.bernie.geckolib.loading.json.raw.MinecraftGeometry;
import software.bernie.geckolib.loading.json.raw.Model;
import software.bernie.geckolib.loading.json.raw.ModelProperties;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Registers fewer adapters than GeckoLib's GEO_GSON, which also reads locators, poly meshes and
 * texture meshes.
 */
public final class KeyFramesAdapter {
    /** Reads geometry files into {@link Model} and "animations" objects into {@link BakedAnimations}. */
    public static final Gson GEO_GSON = new GsonBuilder().setLenient()
            .registerTypeAdapter(Model.class, Model.deserializer())
            .registerTypeAdapter(MinecraftGeometry.class, MinecraftGeometry.deserializer())
            .registerTypeAdapter(ModelProperties.class, ModelProperties.deserializer())
            .registerTypeAdapter(Bone.class, Bone.deserializer())
            .registerTypeAdapter(Cube.class, Cube.deserializer())
            .registerTypeAdapter(BakedAnimations.class, new BakedAnimationsAdapter())
            .create();

    private KeyFramesAdapter() {}
}
