/*
 * Single-method render callback, invoked by RenderLayerRegistry.dispatch with a context.
 */
package me.calrotia.animorph.client.api;

@FunctionalInterface
public interface AnimorphRenderLayer {
    void render(AnimorphRenderContext context);
}
