package me.calrotia.animorph.common.models;

/**
 * Defines how one layer is selected from a list of variants.
 */
public enum VariantMode {
    /** Selects a random layer. */
    RANDOM,
    /** Cycles through layers in order. */
    SEQUENTIAL
}
