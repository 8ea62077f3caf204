// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector (player names and @a/@p/@r/@s, no [options]).
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {

    /** Set for a plain player name, null for an @-selector. */
    private final String playerName;
    /** The letter after '@' ('a', 'p', 'r' or 's'); unused for a name. */
    private final char type;

    public EntitySelector(String playerName, char type) {
        this.playerName = playerName;
        this.type = type;
    }

    /** Resolved now against the server's online players. */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        if (this.playerName != null) {
            ServerPlayer named = source.getServer().getPlayerList().getPlayerByName(this.playerName);
            return named == null ? List.of() : List.of(named);
        }
        ServerPlayer self = source.getPlayer();
        if (this.type == 's') {
            return self == null ? List.of() : List.of(self);
        }
        List<ServerPlayer> online = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        if (online.isEmpty() || this.type == 'a') {
            return online;
        }
        if (this.type == 'r') {
            return List.of(online.get(ThreadLocalRandom.current().nextInt(online.size())));
        }
        // @p: nearest to the source; the console stands at the overworld's spawn point.
        Vec3 origin = self != null ? self.position() : atSpawn(source.getServer().overworld().getSharedSpawnPos());
        return List.of(online.stream().min(Comparator.comparingDouble(p -> p.position().distanceTo(origin))).get());
    }

    private static Vec3 atSpawn(BlockPos pos) {
        return new Vec3(pos.getX(), pos.getY(), pos.getZ());
    }
}
