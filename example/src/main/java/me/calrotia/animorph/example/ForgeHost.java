/*
 * Plays the Forge side of the example host. start sets Forge's config path and a client
 * distribution, reads the mod id from META-INF/mods.toml, lists the mod file, and installs a
 * loading context around a private mod bus before constructing the @Mod class, so that context
 * exists during the constructor. Setup events then go on the mod bus and game events on Forge's
 * global bus, and payloads are delivered by posting them on the event channel registered for their
 * id.
 */
package me.calrotia.animorph.example;

import io.netty.buffer.Unpooled;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Optional;

import me.calrotia.networkingmessages.networking.common.MessagePayload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.network.EventNetworkChannel;

/**
 * Forge's part: the loader constructs the mod's {@code @Mod} class on a client distribution with
 * its mod event bus, then fires the mod bus and game bus events.
 */
public class ForgeHost extends Host {
    /**
     * Private mod event bus given to the loading context; setup events are posted here rather than
     * on MinecraftForge.EVENT_BUS.
     */
    private final IEventBus modBus = new EventBus();

    public ForgeHost(Path configDir, PrintStream out) {
        super(configDir, out);
    }

    public static void main(String[] args) throws Exception {
        main(new ForgeHost(configDir(args), System.out));
    }

    @Override
    protected void start() throws Exception {
        FMLPaths.CONFIGDIR.set(configDir);
        FMLEnvironment.dist = Dist.CLIENT;
        String modId = modIdOf("META-INF/mods.toml");
        Path root = modRoot();
        // The mod file reports modRoot as its root path.
        ModFile modFile = new ModFile(() -> root);
        ModList.get().addMod(() -> modId, () -> modFile);
        // Set before the @Mod class is constructed so the context is in place during its
        // constructor.
        FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(modBus));

        // Finds the class annotated with @Mod for this id and builds it through its no-argument
        // constructor.
        findModClass(Mod.class, modId).getConstructor().newInstance();

        modBus.post(new FMLClientSetupEvent());
        // The shader provider finds no resource for any location.
        modBus.post(new RegisterShadersEvent(location -> Optional.empty()));
        out.println("(The player renderers that EntityRenderersEvent.AddLayers sets up need the client mixins applied to the game; not run here.)");
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }

    @Override
    protected void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    @Override
    protected void joined(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    protected void left(ServerPlayer player, boolean clientPlayer) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // The client's logout event fires only when the leaving player is this client's own.
        if (clientPlayer) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    @Override
    protected void startedTracking(ServerPlayer viewer, ServerPlayer target) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(viewer, target));
    }

    @Override
    protected boolean toClient(MessagePayload payload) {
        // A null sender marks delivery to the client.
        return post(payload, null);
    }

    @Override
    protected boolean toServer(ServerPlayer sender, MessagePayload payload) {
        return post(payload, sender);
    }

    /** A payload arrives on the Forge channel of its id; the sender is null on the client. */
    private boolean post(MessagePayload payload, ServerPlayer sender) {
        // No Forge channel under the payload's id means nothing is posted and false is returned.
        EventNetworkChannel channel = EventNetworkChannel.get(payload.type().id());
        if (channel == null) return false;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The payload bytes go into a fresh buffer preceded by their var-int length, as
        // writeByteArray writes them.
        buf.writeByteArray(payload.data());
        // On the server the context gets the sender and the server as executor; on the client a
        // null sender and the client's execute method.
        channel.post(new CustomPayloadEvent(buf, new CustomPayloadEvent.Context(sender, sender != null ? server : client::execute)));
        // true only means an event was posted; whether any listener handled it is not checked.
        return true;
    }

    @Override
    protected void stop() {
    }
}
