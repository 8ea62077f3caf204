/*
 * During GeckoLib model baking, copies the text cube property from each raw Cube onto the built
 * GeoCube together with its owning bone name. When constructGeoModel returns, its cubes are
 * already built, so the hook walks the bone tree from the top-level bones. It files each cube
 * carrying that property into the model's placeholder map or text-cube map. The bone name stored
 * in the first step is what the model's by-bone lookups filter on.
 */
package me.calrotia.animorph.client.mixins.geo;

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
    @Inject(method = "constructCube", at = @At("RETURN"))
    private void animorph$injectGeoTextCube(Cube cube, ModelProperties properties, GeoBone bone, CallbackInfoReturnable<GeoCube> cir) {
        GeoCube geoCube = cir.getReturnValue();
        // Cubes without a text property get nothing set, and collectSpecialCubes later ignores
        // them.
        if (cube instanceof CubeAccess cubeAccess && cubeAccess.animorph$getTextCubeProperty() != null) {
            GeoCubeAccess geoCubeAccess = (GeoCubeAccess) geoCube;
            geoCubeAccess.animorph$setTextCubeProperty(cubeAccess.animorph$getTextCubeProperty());
            geoCubeAccess.animorph$setBoneName(bone.getName());
        }
    }

    @Inject(method = "constructGeoModel", at = @At("RETURN"))
    private void animorph$injectGeoModel(GeometryTree geometryTree, CallbackInfoReturnable<BakedGeoModel> cir) {
        BakedGeoModel bakedGeoModel = cir.getReturnValue();
        // Only models carrying the access interface are scanned.
        if (bakedGeoModel instanceof BakedGeoModelAccess bakedGeoModelAccess) {
            bakedGeoModel.topLevelBones().forEach(geoBone -> {
                this.collectSpecialCubes(geoBone, bakedGeoModelAccess);
            });
        }
    }

    /**
     * Depth-first: a bone's own cubes are filed before its children are visited recursively.
     */
    @Unique
    private void collectSpecialCubes(GeoBone geoBone, BakedGeoModelAccess bakedGeoModelAccess) {
        geoBone.getCubes().forEach(geoCube -> {
            if (geoCube instanceof GeoCubeAccess cubeAccess) {
                TextCubeProperty textCubeProperty = cubeAccess.animorph$getTextCubeProperty();
                if (textCubeProperty != null) {
                    // Cubes with a placeholder go to the placeholder map and the rest to the
                    // text-cube map, both keyed by placeholder(), so a repeated key keeps the cube
                    // filed last.
                    if (textCubeProperty.text().hasPlaceholder()) {
                        bakedGeoModelAccess.animorph$putPlaceholder(textCubeProperty.text().placeholder(), cubeAccess);
                    } else {
                        bakedGeoModelAccess.animorph$putTextCube(textCubeProperty.text().placeholder(), cubeAccess);
                    }
                }
            }
        });

        // Recursing into child bones reaches cubes at any depth, not only those on top-level
        // bones.
        geoBone.getChildBones().forEach(childBone -> this.collectSpecialCubes(childBone, bakedGeoModelAccess));
    }
}
