package me.calrotia.animorph.scanner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Scans for model bundles (models + their associated animations and textures)
 * and registers them with a model manager.
 */
public interface IBundleScanner<M> {

    /**
     * Performs one full scan cycle and registers any found model bundles.
     *
     * @param manager the model manager to register results into
     */
    void scan(M manager);

    /**
     * Partitions a list such that all elements satisfying {@code isLayerCheck} appear
     * before those that do not, preserving relative order within each partition.
     */
    static <T> List<T> sortLayerFirst(List<T> items, Predicate<T> isLayerCheck) {
        // Filling two separate lists keeps the order stable and leaves the input unchanged. For
        // example, [a, B, c, D] with uppercase items as layers gives [B, D, a, c].
        List<T> layerTrue = new ArrayList<>();
        List<T> layerOther = new ArrayList<>();
        for (T item : items) {
            if (isLayerCheck.test(item)) layerTrue.add(item);
            else layerOther.add(item);
        }
        List<T> sorted = new ArrayList<>(layerTrue);
        sorted.addAll(layerOther);
        return sorted;
    }
}
