package me.calrotia.animorph.common.models;

/**
 * A hitbox in blocks: the box's offset, its width and height, and the eye height.
 */
public record ModelHitbox(Vector3 position, Vector2 size, float eyeHeight) {

    public record Vector3(double x, double y, double z) {
        public Vector3() {
            this(0, 0, 0);
        }
    }

    public record Vector2(double x, double y) {
        public Vector2 multiply(double factor) {
            return new Vector2(x * factor, y * factor);
        }
    }
}
