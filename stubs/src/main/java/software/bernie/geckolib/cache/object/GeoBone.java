// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoBone.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

import software.bernie.geckolib.animation.state.BoneSnapshot;

/**
 * A baked bone: its tree links, cubes, pivot, current rotation (radians), position and scale,
 * hidden flag, change markers and the snapshot of its initial pose.
 */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private final Boolean mirror;
    private final Double inflate;
    private final Boolean dontRender;
    private final Boolean reset;

    private BoneSnapshot initialSnapshot;
    private boolean hidden;

    private float scaleX = 1;
    private float scaleY = 1;
    private float scaleZ = 1;
    private float positionX;
    private float positionY;
    private float positionZ;
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    private float rotX;
    private float rotY;
    private float rotZ;

    private boolean positionChanged = false;
    private boolean rotationChanged = false;
    private boolean scaleChanged = false;

    public GeoBone(GeoBone parent, String name, Boolean mirror, Double inflate, Boolean dontRender, Boolean reset) {
        this.parent = parent;
        this.name = name;
        this.mirror = mirror;
        this.inflate = inflate;
        this.dontRender = dontRender;
        this.reset = reset;
    }

    public String getName() {
        return this.name;
    }

    public GeoBone getParent() {
        return this.parent;
    }

    public List<GeoBone> getChildBones() {
        return this.children;
    }

    public List<GeoCube> getCubes() {
        return this.cubes;
    }

    public Boolean getMirror() {
        return this.mirror;
    }

    public Double getInflate() {
        return this.inflate;
    }

    public Boolean shouldNeverRender() {
        return this.dontRender;
    }

    public Boolean getReset() {
        return this.reset;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setHidden(boolean hidden) {
        // Only this bone's flag changes here; GeckoLib's setHidden also marks the bone's children
        // as hidden.
        this.hidden = hidden;
    }

    public float getRotX() {
        return this.rotX;
    }

    public float getRotY() {
        return this.rotY;
    }

    public float getRotZ() {
        return this.rotZ;
    }

    public float getPosX() {
        return this.positionX;
    }

    public float getPosY() {
        return this.positionY;
    }

    public float getPosZ() {
        return this.positionZ;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public float getScaleZ() {
        return this.scaleZ;
    }

    public float getPivotX() {
        return this.pivotX;
    }

    public float getPivotY() {
        return this.pivotY;
    }

    public float getPivotZ() {
        return this.pivotZ;
    }

    // Setters of rotation, position and scale mark that channel as changed for this tick.
    public void setRotX(float rotX) {
        this.rotX = rotX;
        markRotationAsChanged();
    }

    public void setRotY(float rotY) {
        this.rotY = rotY;
        markRotationAsChanged();
    }

    public void setRotZ(float rotZ) {
        this.rotZ = rotZ;
        markRotationAsChanged();
    }

    public void setPosX(float posX) {
        this.positionX = posX;
        markPositionAsChanged();
    }

    public void setPosY(float posY) {
        this.positionY = posY;
        markPositionAsChanged();
    }

    public void setPosZ(float posZ) {
        this.positionZ = posZ;
        markPositionAsChanged();
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
        markScaleAsChanged();
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
        markScaleAsChanged();
    }

    public void setScaleZ(float scaleZ) {
        this.scaleZ = scaleZ;
        markScaleAsChanged();
    }

    public void updateRotation(float xRot, float yRot, float zRot) {
        setRotX(xRot);
        setRotY(yRot);
        setRotZ(zRot);
    }

    public void updatePosition(float posX, float posY, float posZ) {
        setPosX(posX);
        setPosY(posY);
        setPosZ(posZ);
    }

    public void updateScale(float scaleX, float scaleY, float scaleZ) {
        setScaleX(scaleX);
        setScaleY(scaleY);
        setScaleZ(scaleZ);
    }

    public void updatePivot(float pivotX, float pivotY, float pivotZ) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
    }

    public void markRotationAsChanged() {
        this.rotationChanged = true;
    }

    public void markPositionAsChanged() {
        this.positionChanged = true;
    }

    public void markScaleAsChanged() {
        this.scaleChanged = true;
    }

    public boolean hasRotationChanged() {
        return this.rotationChanged;
    }

    public boolean hasPositionChanged() {
        return this.positionChanged;
    }

    public boolean hasScaleChanged() {
        return this.scaleChanged;
    }

    public void resetStateChanges() {
        this.rotationChanged = false;
        this.positionChanged = false;
        this.scaleChanged = false;
    }

    public BoneSnapshot getInitialSnapshot() {
        return this.initialSnapshot;
    }

    /** Records the current pose as the initial one; only the first call takes effect. */
    public void saveInitialSnapshot() {
        if (this.initialSnapshot == null)
            this.initialSnapshot = new BoneSnapshot(this);
    }

    // World-space matrices are only tracked while a model is drawn, which this stand-in never
    // does, so the position is the origin.
    public Vector3d getWorldPosition() {
        return new Vector3d();
    }
}
