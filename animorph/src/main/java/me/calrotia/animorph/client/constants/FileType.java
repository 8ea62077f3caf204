/*
 * Lists three file categories: models, animations and textures.
 */
package me.calrotia.animorph.client.constants;

public enum FileType {
    MODELS,
    ANIMATIONS,
    TEXTURES
}
