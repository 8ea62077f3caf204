// Stand-in for GeckoLib's software.bernie.geckolib.loading.object.BakedModelFactory.
package software.bernie.geckolib.loading.object;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.loading.json.raw.Bone;
import software.bernie.geckolib.loading.json.raw.Cube;
import software.bernie.geckolib.loading.json.raw.ModelProperties;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Bakes a {@link GeometryTree} into a {@link BakedGeoModel}.
 */
public interface BakedModelFactory {
    BakedModelFactory DEFAULT_FACTORY = new Builtin();

    BakedGeoModel constructGeoModel(GeometryTree geometryTree);

    GeoBone constructBone(BoneStructure boneStructure, ModelProperties properties, GeoBone parent);

    GeoCube constructCube(Cube cube, ModelProperties properties, GeoBone bone);

    /**
     * Bones get their pivot with X negated and their rotation in radians with X and Y negated;
     * cubes get their origin mirrored on X and converted to blocks, their size and pivot in pixels.
     */
    final class Builtin implements BakedModelFactory {
        @Override
        public BakedGeoModel constructGeoModel(GeometryTree geometryTree) {
            List<GeoBone> bones = new ArrayList<>();
            for (BoneStructure boneStructure : geometryTree.topLevelBones().values())
                bones.add(constructBone(boneStructure, geometryTree.properties(), null));
            return new BakedGeoModel(bones, geometryTree.properties());
        }

        @Override
        public GeoBone constructBone(BoneStructure boneStructure, ModelProperties properties, GeoBone parent) {
            Bone bone = boneStructure.self();
            GeoBone newBone = new GeoBone(parent, bone.name(), bone.mirror(), bone.inflate(), bone.neverRender(), bone.reset());
            Vec3 rotation = RenderUtil.arrayToVec(bone.rotation());
            Vec3 pivot = RenderUtil.arrayToVec(bone.pivot());

            newBone.updateRotation((float) Math.toRadians(-rotation.x), (float) Math.toRadians(-rotation.y), (float) Math.toRadians(rotation.z));
            newBone.updatePivot((float) -pivot.x, (float) pivot.y, (float) pivot.z);
            newBone.resetStateChanges();

            for (Cube cube : bone.cubes())
                newBone.getCubes().add(constructCube(cube, properties, newBone));
            for (BoneStructure child : boneStructure.children().values())
                newBone.getChildBones().add(constructBone(child, properties, newBone));
            return newBone;
        }

        @Override
        public GeoCube constructCube(Cube cube, ModelProperties properties, GeoBone bone) {
            boolean mirror = cube.mirror() != null ? cube.mirror() : Boolean.TRUE.equals(bone.getMirror());
            double inflate = cube.inflate() != null ? cube.inflate() / 16 : bone.getInflate() != null ? bone.getInflate() / 16 : 0;
            Vec3 size = RenderUtil.arrayToVec(cube.size());
            Vec3 origin = RenderUtil.arrayToVec(cube.origin());
            Vec3 rotation = RenderUtil.arrayToVec(cube.rotation());
            Vec3 pivot = RenderUtil.arrayToVec(cube.pivot());

            origin = new Vec3(-(origin.x + size.x) / 16d, origin.y / 16d, origin.z / 16d);
            pivot = new Vec3(-pivot.x, pivot.y, pivot.z);
            rotation = new Vec3(Math.toRadians(-rotation.x), Math.toRadians(-rotation.y), Math.toRadians(rotation.z));

            // Each quad gets only a face name and pixel UVs, and properties goes unused. GeckoLib
            // builds every quad's vertices from the converted origin and the size in blocks, and
            // divides the UVs by the model's texture width and height.
            return new GeoCube(buildQuads(cube, size), pivot, rotation, size, inflate, mirror);
        }

        /** One quad per textured face, from the box UV layout or from the per-face UVs. */
        private static GeoQuad[] buildQuads(Cube cube, Vec3 size) {
            List<GeoQuad> quads = new ArrayList<>();
            if (cube.boxUv() != null && cube.boxUv().length >= 2) {
                float u = (float) cube.boxUv()[0];
                float v = (float) cube.boxUv()[1];
                float w = (float) Math.floor(size.x);
                float h = (float) Math.floor(size.y);
                float d = (float) Math.floor(size.z);
                quads.add(new GeoQuad("east", u, v + d, d, h));
                quads.add(new GeoQuad("north", u + d, v + d, w, h));
                quads.add(new GeoQuad("west", u + d + w, v + d, d, h));
                quads.add(new GeoQuad("south", u + d + w + d, v + d, w, h));
                quads.add(new GeoQuad("up", u + d, v, w, d));
                quads.add(new GeoQuad("down", u + d + w, v, w, d));
            } else if (cube.faceUv() != null) {
                for (Map.Entry<String, Cube.FaceUv> face : cube.faceUv().entrySet()) {
                    double[] uv = face.getValue().uv();
                    double[] uvSize = face.getValue().uvSize();
                    quads.add(new GeoQuad(face.getKey(), (float) uv[0], (float) uv[1], (float) uvSize[0], (float) uvSize[1]));
                }
            }
            return quads.toArray(new GeoQuad[0]);
        }
    }
}
