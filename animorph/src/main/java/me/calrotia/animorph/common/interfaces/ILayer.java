/*
 * Describes a layer by its id, its kind and its first-person visibility.
 */
package me.calrotia.animorph.common.interfaces;

import me.calrotia.animorph.common.constants.LayerType;

public interface ILayer {

    String id();

    LayerType type();

    boolean showFirstPerson();


}
