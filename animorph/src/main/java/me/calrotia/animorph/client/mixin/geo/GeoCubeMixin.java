/*
 * Gives GeckoLib's baked GeoCube a text-display property, the name of the bone it was built in,
 * and a way to duplicate the cube. Shadowed final fields expose the original constructor
 * arguments, so animorph$copy can build a new GeoCube from them and carry the added state across.
 * BakedModelFactoryBuiltinMixin sets the property and bone name right after cube construction.
 */
package me.calrotia.animorph.client.mixin.geo;

import me.calrotia.animorph.client.interfaces.geo.GeoCubeAccess;
import me.calrotia.animorph.client.models.geo.TextCubeProperty;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;

@Mixin(value = GeoCube.class, remap = false)
public abstract class GeoCubeMixin implements GeoCubeAccess {

    @Shadow @Final private GeoQuad[] quads;
    @Shadow @Final private Vec3 pivot;
    @Shadow @Final private Vec3 rotation;
    @Shadow @Final private Vec3 size;
    @Shadow @Final private double inflate;
    @Shadow @Final private boolean mirror;
    /**
     * Null unless set. BakedModelFactoryBuiltinMixin sets it only for cubes that have a text
     * property.
     */
    @Unique private String boneName;

    @Unique
    private TextCubeProperty animorph$textCubeProperty = null;

    @Override
    public void animorph$setTextCubeProperty(TextCubeProperty textCubeProperty) {
        this.animorph$textCubeProperty = textCubeProperty;
    }

    @Override
    public TextCubeProperty animorph$getTextCubeProperty() {
        return this.animorph$textCubeProperty;
    }

    @Override
    public String animorph$getBoneName() {
        return boneName;
    }

    @Override
    public void animorph$setBoneName(String boneName) {
        this.boneName = boneName;
    }

    @Override
    public GeoCubeAccess animorph$copy() {
        // The new cube receives the same quads array and vector references as this one. Only the
        // text property is duplicated, through its own copy(), and a null property stays null.
        GeoCube cube = new GeoCube(this.quads, this.pivot, this.rotation, this.size, this.inflate, this.mirror);

        if (cube instanceof GeoCubeAccess cubeAccess) {
            cubeAccess.animorph$setTextCubeProperty(this.animorph$getTextCubeProperty() != null ? this.animorph$getTextCubeProperty().copy() : null);
            cubeAccess.animorph$setBoneName(this.animorph$getBoneName());

            return cubeAccess;
        }

        return null;
    }

    @Override
    public GeoCube animorph$toGeoCube() {
        // The cast goes through Object because the compiler does not treat the mixin class as a
        // GeoCube. At runtime this instance is the GeoCube itself.
        return (GeoCube) (Object) this;
    }
}
