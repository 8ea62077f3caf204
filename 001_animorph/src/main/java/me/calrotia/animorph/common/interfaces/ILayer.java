/*
 * Contract for a layer identified by an id and classified by a LayerType.
 */
package me.calrotia.animorph.common.interfaces;

import me.calrotia.animorph.common.constants.LayerType;

public interface ILayer {

    String id();

    LayerType type();

}
