// Stand-in for Minecraft's com.mojang.blaze3d.platform.GlStateManager.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum SourceFactor {
        ONE(1),
        SRC_ALPHA(0x0302);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        ZERO(0),
        ONE_MINUS_SRC_ALPHA(0x0303);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
