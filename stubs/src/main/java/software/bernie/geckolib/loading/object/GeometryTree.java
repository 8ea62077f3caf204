// Stand-in for GeckoLib's software.bernie.geckolib.loading.object.GeometryTree.
package software.bernie.geckolib.loading.object;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.loading.json.raw.Bone;
import software.bernie.geckolib.loading.json.raw.MinecraftGeometry;
import software.bernie.geckolib.loading.json.raw.Model;
import software.bernie.geckolib.loading.json.raw.ModelProperties;

/**
 * The bones of a geometry file arranged as a tree, with the geometry's properties.
 */
public record GeometryTree(Map<String, BoneStructure> topLevelBones, ModelProperties properties) {
    /**
     * Uses the first geometry of the file. A bone whose parent is missing is kept at the top level.
     */
    public static GeometryTree fromModel(Model model) {
        Map<String, BoneStructure> topLevelBones = new LinkedHashMap<>();
        if (model.minecraftGeometry() == null || model.minecraftGeometry().length == 0)
            return new GeometryTree(topLevelBones, null);

        MinecraftGeometry geometry = model.minecraftGeometry()[0];
        Map<String, BoneStructure> all = new LinkedHashMap<>();
        for (Bone bone : geometry.bones())
            all.put(bone.name(), new BoneStructure(bone));

        for (BoneStructure structure : all.values()) {
            String parent = structure.self().parent();
            BoneStructure parentStructure = parent == null ? null : all.get(parent);
            if (parentStructure == null || parentStructure == structure)
                topLevelBones.put(structure.self().name(), structure);
            else
                parentStructure.children().put(structure.self().name(), structure);
        }
        return new GeometryTree(topLevelBones, geometry.modelProperties());
    }
}
