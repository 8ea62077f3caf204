/*
 * Checks that Services.load picks the NeoForge platform helper once a mod with id "animorph" is in
 * the mod list.
 */
package me.calrotia.animorph.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.calrotia.animorph.platform.services.IPlatformHelper;

import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;

class ServicesTest {
    @Test
    void theHelperOfTheLoaderThatLoadedTheModIsUsed() {
        ModList.get().addMod(() -> "animorph", () -> null);

        IPlatformHelper helper = Services.load(IPlatformHelper.class);

        assertEquals("NeoForge", helper.getPlatformName());
        assertEquals(NeoForgePlatformHelper.class, helper.getClass());
    }
}
