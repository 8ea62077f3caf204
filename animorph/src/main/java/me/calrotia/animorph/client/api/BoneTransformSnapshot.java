/*
 * Carries one bone's world position, rotation in radians and scale, plus whether it was captured
 * in first person and a frame id.
 */
package me.calrotia.animorph.client.api;

import org.joml.Vector3d;

public record BoneTransformSnapshot(Vector3d worldPosition,
                                    Vector3d rotationRadians,
                                    Vector3d scale,
                                    boolean firstPerson,
                                    long frameId) {
}
