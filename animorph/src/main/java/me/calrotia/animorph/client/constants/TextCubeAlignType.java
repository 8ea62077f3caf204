/*
 * Three horizontal alignment choices for text cubes: left, center and right.
 */
package me.calrotia.animorph.client.constants;

public enum TextCubeAlignType {
    LEFT,
    CENTER,
    RIGHT
}
