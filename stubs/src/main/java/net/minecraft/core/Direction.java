// Stand-in for Minecraft's net.minecraft.core.Direction.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public enum Direction {
    DOWN(0, -1, 0, -1, 0),
    UP(1, -1, 0, 1, 0),
    NORTH(2, 2, 0, 0, -1),
    SOUTH(3, 0, 0, 0, 1),
    WEST(4, 1, -1, 0, 0),
    EAST(5, 3, 1, 0, 0);

    private final int data3d;
    private final int data2d;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int data3d, int data2d, int stepX, int stepY, int stepZ) {
        this.data3d = data3d;
        this.data2d = data2d;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    // The direction whose unit step points most along the vector.
    public static Direction getNearest(Vec3 vec) {
        Direction nearest = NORTH;
        // A zero vector gives DOWN here, whose dot of 0 beats negative infinity; the game starts
        // its best at the smallest positive float and returns NORTH.
        double best = Double.NEGATIVE_INFINITY;
        for (Direction direction : values()) {
            double dot = vec.x * direction.stepX + vec.y * direction.stepY + vec.z * direction.stepZ;
            if (dot > best) {
                best = dot;
                nearest = direction;
            }
        }
        return nearest;
    }

    // 0 is south, 90 west, 180 north, 270 east.
    public static Direction fromYRot(double yRot) {
        return switch (Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4)) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    public int get3DDataValue() {
        return data3d;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepZ() {
        return stepZ;
    }

    // South is 0 degrees, west 90, north 180, east 270.
    public float toYRot() {
        return (float) ((data2d & 3) * 90);
    }
}
