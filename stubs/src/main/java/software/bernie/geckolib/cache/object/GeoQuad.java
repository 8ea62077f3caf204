// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoQuad.
package software.bernie.geckolib.cache.object;

/**
 * One face of a baked cube: its side name and texture rectangle in texture pixels.
 */
public record GeoQuad(String face, float u, float v, float uSize, float vSize) {}
