// Stand-in for GeckoLib's software.bernie.geckolib.util.ClientUtil.
package software.bernie.geckolib.util;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class ClientUtil {
    private ClientUtil() {}

    public static Player getClientPlayer() {
        return Minecraft.getInstance().player;
    }
}
