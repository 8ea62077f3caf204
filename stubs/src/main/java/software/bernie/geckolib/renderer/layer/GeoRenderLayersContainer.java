// Stand-in for GeckoLib's software.bernie.geckolib.renderer.layer.GeoRenderLayersContainer.
package software.bernie.geckolib.renderer.layer;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * A renderer's layers, in the order added; the renderer's compile-layers event fires on first read.
 */
public class GeoRenderLayersContainer<T extends GeoAnimatable> {
    private final GeoRenderer<T> renderer;
    private final List<GeoRenderLayer<T>> layers = new ArrayList<>();
    private boolean compiledLayers = false;

    public GeoRenderLayersContainer(GeoRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public List<GeoRenderLayer<T>> getRenderLayers() {
        if (!this.compiledLayers) {
            this.compiledLayers = true;
            this.renderer.fireCompileRenderLayersEvent();
        }
        return this.layers;
    }

    public void addLayer(GeoRenderLayer<T> layer) {
        this.layers.add(layer);
    }
}
