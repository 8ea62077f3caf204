/*
 * Stores a vertex as position x, y, z, normal nx, ny, nz and texture u, v, all as floats.
 */
package me.calrotia.animorph.client.models.geo;

public record BakedVertex(float x, float y, float z, float nx, float ny, float nz, float u, float v) {
}
