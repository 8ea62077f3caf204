/*
 * Exposes the shared AnimorphCommon logger under a shorter static name.
 */
package me.calrotia.animorph;

import me.calrotia.animorph.common.AnimorphCommon;

import org.slf4j.Logger;

public class Constants {
    public static final Logger LOG = AnimorphCommon.LOGGER;
}
