/*
 * Hooks GeckoLib's built-in model baking so that text-display data attached to raw JSON cubes is
 * carried into the baked model. After each cube is built, its text property and the name of the
 * bone it belongs to are copied onto the new GeoCube. After the whole model is built, every bone
 * tree is walked, and each cube carrying a text property is registered on the model, either as a
 * placeholder or as a plain text cube. The model-level walk relies on the cube hook having already
 * run for the cubes it visits.
 */
package me.calrotia.animorph.client.mixin.geo;

import me.calrotia.animorph.client.interfaces.geo.BakedGeoModelAccess;
import me.calrotia.animorph.client.interfaces.geo.CubeAccess;
import me.calrotia.animorph.client.interfaces.geo.GeoCubeAccess;
import me.calrotia.animorph.client.models.geo.TextCubeProperty;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.loading.json.raw.Cube;
import software.bernie.geckolib.loading.json.raw.ModelProperties;
import software.bernie.geckolib.loading.object.BakedModelFactory;
import software.bernie.geckolib.loading.object.GeometryTree;

@Mixin(value = BakedModelFactory.Builtin.class, remap = false)
public abstract class BakedModelFactoryBuiltinMixin {

    /**
     * Runs after constructCube returns. The raw Cube carries a property only if CubeMixin's
     * wrapped deserializer found a text_display entry, so cubes without one are left untouched.
     */
    @Inject(method = "constructCube", at = @At("RETURN"))
    private void animorph$injectGeoTextCube(Cube cube, ModelProperties modelProperties, GeoBone bone, CallbackInfoReturnable<GeoCube> cir) {

        GeoCube geoCube = cir.getReturnValue();

        // Both values come from the raw cube and the bone passed to constructCube. The cast
        // assumes GeoCubeMixin is applied to the returned GeoCube.
        if (cube instanceof CubeAccess cubeAccess && cubeAccess.animorph$getTextCubeProperty() != null) {
            ((GeoCubeAccess) geoCube).animorph$setTextCubeProperty(cubeAccess.animorph$getTextCubeProperty());
            ((GeoCubeAccess) geoCube).animorph$setBoneName(bone.getName());
        }
    }

    @Inject(method = "constructGeoModel", at = @At("RETURN"))
    private void animorph$injectGeoModel(GeometryTree geometryTree, CallbackInfoReturnable<BakedGeoModel> cir) {
        BakedGeoModel bakedGeoModel = cir.getReturnValue();

        // Only models implementing BakedGeoModelAccess are scanned. The walk starts at the
        // top-level bones and descends recursively.
        if (bakedGeoModel instanceof BakedGeoModelAccess bakedGeoModelAccess) {
            bakedGeoModel.topLevelBones().forEach((geoBone) -> collectSpecialCubes(geoBone, bakedGeoModelAccess));
        }
    }

    /**
     * Depth-first walk: a bone's own cubes are registered before its child bones are visited.
     * Cubes without a text property are skipped.
     */
    @Unique
    private void collectSpecialCubes(GeoBone bone, BakedGeoModelAccess bakedGeoModelAccess) {

        bone.getCubes().forEach(cube -> {
            if (cube instanceof GeoCubeAccess cubeAccess) {
                TextCubeProperty textCubeProperty = (cubeAccess).animorph$getTextCubeProperty();

                if (textCubeProperty != null) {
                    // Text with a placeholder goes through putPlaceholder, and other text goes
                    // through putTextCube. Both are keyed by whatever text().placeholder()
                    // returns.
                    if (textCubeProperty.text().hasPlaceholder()) {
                        bakedGeoModelAccess.animorph$putPlaceholder(textCubeProperty.text().placeholder(), cubeAccess);
                    } else {
                        bakedGeoModelAccess.animorph$putTextCube(textCubeProperty.text().placeholder(), cubeAccess);
                    }
                }
            }
        });

        bone.getChildBones().forEach(cBone -> {
            this.collectSpecialCubes(cBone, bakedGeoModelAccess);
        });
    }
}
