// Stand-in for GeckoLib's software.bernie.geckolib.loading.object.BoneStructure.
package software.bernie.geckolib.loading.object;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.loading.json.raw.Bone;

/**
 * A raw bone with its child bones by name.
 */
public record BoneStructure(Bone self, Map<String, BoneStructure> children) {
    public BoneStructure(Bone self) {
        this(self, new LinkedHashMap<>());
    }
}
