/*
 * Runs a mod inside a simulated game for testing: a console loop feeds lines to handle, which
 * joins, removes or links players, or runs a server command, and then ticks the game several
 * times. After each step, relay drains the packets queued by every online player's connection and
 * by the client, and passes custom payloads across through the subclass's toClient and toServer
 * hooks. Only the first player to join is mirrored by the in-process client. Printing is spread
 * over several stages: decoded payloads, changes in client state, client events, console feedback
 * and chat. Counters and the set of printed payloads stop anything from being printed twice.
 */
package me.calrotia.animorph.example;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import me.calrotia.animorph.AnimorphBase;
import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.api.ClientMorphAPI;
import me.calrotia.animorph.client.api.event.ClientEmotePlayEvent;
import me.calrotia.animorph.client.api.event.ClientEmoteStopEvent;
import me.calrotia.animorph.client.api.event.ClientFirstPersonPropertyUpdateEvent;
import me.calrotia.animorph.client.api.event.ClientHitboxUpdateEvent;
import me.calrotia.animorph.client.api.event.ClientLayerUpdateEvent;
import me.calrotia.animorph.client.api.event.ClientModelUpdateEvent;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.networkingmessages.networking.common.MessagePayload;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.common.MessagesManager;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The host's part of a loader, shared by the three programs: a server with a console and players
 * who join, leave and come into each other's view, and an in-process client that follows the
 * first player who joined. Payloads go between them in memory; everything a user would see is
 * printed. Each loader program supplies how its loader starts the mod and fires its events.
 */
public abstract class Host {
    /** Ticks run after each console line, so delayed work (the ready handshake) is done by the next. */
    private static final int TICKS_PER_LINE = 10;
    /** Payloads whose client handling works only on a player entity the client mixins extend. */
    private static final Set<String> NEEDS_MIXINS = Set.of("request_debug_info", "reset_arm_model");

    protected final Path configDir;
    protected final PrintStream out;
    protected final MinecraftServer server;
    protected final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    protected final Minecraft client;
    private final CommandSourceStack console;
    /**
     * Online players, keyed by lower-cased name so that join and leave ignore case, kept in join
     * order.
     */
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    /** A player who left keeps their entity, so their stored state is there when they come back. */
    private final Map<String, ServerPlayer> knownPlayers = new HashMap<>();
    /**
     * For each player, how many system messages have already been printed, so printChat shows only
     * the new ones.
     */
    private final Map<ServerPlayer, Integer> chatSeen = new HashMap<>();
    /** The payloads printed for each player: one sent again unchanged is not printed again. */
    private final Set<String> printedPayloads = new HashSet<>();
    /**
     * The player the in-process client plays as, or null while no client player is online.
     */
    private ServerPlayer clientPlayer;
    private int clientChatSeen;
    private int consoleSeen;

    protected Host(Path configDir, PrintStream out) {
        this.configDir = configDir;
        this.out = out;
        this.server = new MinecraftServer(configDir);
        this.client = Minecraft.getInstance();
        // The console source has permission level 4, so every registered server command can run
        // from it.
        this.console = new CommandSourceStack(server, null, 4, "Server");
    }

    /** Creates the mod's entry classes the way the loader does and fires its start-up events. */
    protected abstract void start() throws Exception;

    protected abstract void tick();

    protected abstract void joined(ServerPlayer player);

    protected abstract void left(ServerPlayer player, boolean clientPlayer);

    protected abstract void startedTracking(ServerPlayer viewer, ServerPlayer target);

    protected abstract boolean toClient(MessagePayload payload);

    protected abstract boolean toServer(ServerPlayer sender, MessagePayload payload);

    protected abstract void stop();

    /** The root of the mod's jar (or classes folder), where a loader looks for bundled files. */
    protected static Path modRoot() throws IOException {
        // Resolves where AnimorphBase was loaded from. A folder is used as it is, and a jar is
        // opened as a zip file system whose "/" is the jar's root.
        Path location;
        try {
            location = Path.of(AnimorphBase.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        return Files.isDirectory(location) ? location : FileSystems.newFileSystem(location).getPath("/");
    }

    /**
     * The mod class a Forge-style loader constructs: the class of the mod's jar annotated with the
     * loader's {@code @Mod} whose value is the mod id its metadata gives.
     */
    protected static Class<?> findModClass(Class<? extends Annotation> modAnnotation, String modId) throws Exception {
        Path root = modRoot();
        List<Path> classes;
        // Every .class file is collected first, so the walk stream is closed before any class is
        // loaded.
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(file -> file.toString().endsWith(".class")).toList();
        }
        for (Path file : classes) {
            // Converts a path relative to the root into a binary name, so "me/calrotia/X.class"
            // becomes "me.calrotia.X.class". The substring below then removes the six characters
            // of ".class".
            String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
            // Passing false to forName loads each class without running its static initializers
            // while the scan goes on.
            Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, Host.class.getClassLoader());
            Annotation mod = type.getAnnotation(modAnnotation);
            // The annotation type is only known at run time, so its value() is called reflectively
            // and compared with the mod id.
            if (mod != null && modId.equals(modAnnotation.getMethod("value").invoke(mod))) return type;
        }
        throw new IllegalStateException("No class is annotated @" + modAnnotation.getName() + "(\"" + modId + "\")");
    }

    /** The id of the mod a Forge-style mods.toml declares: its first modId. */
    protected static String modIdOf(String modsToml) throws IOException {
        try (var in = Host.class.getResourceAsStream("/" + modsToml)) {
            // Takes the first quoted value after modId, so a line such as modId = "example" gives
            // example. Any later modId entries are not read.
            Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!modId.find()) throw new IOException(modsToml + " declares no mod");
            return modId.group(1);
        }
    }

    protected static Path configDir(String[] args) {
        // The config folder comes from the first argument, or is "run" under the working
        // directory, and is made absolute.
        return Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
    }

    public void run(BufferedReader in) throws Exception {
        Files.createDirectories(configDir);
        out.println("Animorph on " + getClass().getSimpleName() + ", config folder " + configDir);
        // The mod has to be started before the client event listeners are registered and before
        // the first relay, so that the packets sent at start-up are delivered.
        start();
        listenToClientEvents();
        relay();
        out.println("Ready. Type join <name>, leave <name>, track <viewer> <target> or a server command (# starts a comment).");
        out.println("(A payload already sent unchanged to the same player is delivered but not printed again.)");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // This is a distinct String object compared by identity below, so a user who types "end"
        // does not stop the loop. Only the reader thread's own sentinel does.
        String end = new String("end");
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (IOException ignored) {
                // Input closed.
            }
            lines.add(end);
        }, "Console");
        // The reader is a daemon thread, so a blocked readLine does not keep the process alive.
        reader.setDaemon(true);
        reader.start();

        while (true) {
            // The 50 ms poll means that a step runs even with no input, so work arriving from
            // other threads keeps being relayed.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == end) break;
            if (line != null && !line.isBlank()) {
                handle(line.trim());
                // After a line, ten ticks run so that delayed work started by that line is done
                // before the next line is read.
                for (int i = 0; i < TICKS_PER_LINE; i++) step();
            } else {
                step();
            }
        }
        // The loop runs over a copy because leave removes entries from players. Everyone is logged
        // out before stop, and the final relay flushes whatever logging out or stopping sent.
        for (ServerPlayer player : new ArrayList<>(players.values())) leave(player.getGameProfile().getName());
        stop();
        relay();
    }

    private void step() {
        tick();
        relay();
    }

    private void handle(String line) {
        out.println("> " + line);
        if (line.startsWith("#")) return;
        // A missing argument, as in "join" with no name, throws ArrayIndexOutOfBoundsException
        // here, and that prints the usage line.
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "leave" -> leave(words[1]);
                case "track" -> track(words[1], words[2]);
                // Anything else is a server command, and a leading slash is allowed and removed.
                default -> command(line.startsWith("/") ? line.substring(1) : line);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            out.println("Usage: join <name> | leave <name> | track <viewer> <target> | <server command>");
        }
        relay();
    }

    private void join(String name) {
        if (players.containsKey(name.toLowerCase())) {
            out.println(name + " is already online");
            return;
        }
        // A returning player gets their earlier entity back. A new one gets the offline-mode UUID
        // derived from "OfflinePlayer:" plus the name as it was typed.
        ServerPlayer player = knownPlayers.computeIfAbsent(name.toLowerCase(), key ->
                new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name)));
        server.getPlayerList().placeNewPlayer(player);
        players.put(name.toLowerCase(), player);
        // The count starts at the messages already stored, so a player who returns does not have
        // their old chat printed again.
        chatSeen.put(player, player.getSystemMessages().size());
        if (clientPlayer == null) {
            // The client's own player owns the game, as in singleplayer or a LAN world.
            clientPlayer = player;
            player.setPermissionLevel(4);
            // The client's level and LocalPlayer are created afresh for each client player and
            // share the server player's profile.
            ClientLevel level = new ClientLevel();
            client.level = level;
            client.player = new LocalPlayer(level, player.getGameProfile(), new ClientPacketListener());
            clientChatSeen = 0;
            out.println(name + " joined (the client plays as " + name + ")");
        } else {
            out.println(name + " joined");
        }
        // The loader's login event fires last, after the player is in the list and the client
        // exists, so packets sent in response have somewhere to go.
        joined(player);
    }

    private void leave(String name) {
        ServerPlayer player = players.get(name.toLowerCase());
        if (player == null) {
            out.println(name + " is not online");
            return;
        }
        // Packets still queued for the leaving player are delivered first. Otherwise they would be
        // lost once the player leaves players.
        relay();
        players.remove(name.toLowerCase());
        boolean isClient = player == clientPlayer;
        // Clears this player's printed-payload keys, so payloads sent again after a rejoin are
        // printed.
        printedPayloads.removeIf(key -> key.startsWith(player.getGameProfile().getName() + " "));
        left(player, isClient);
        server.getPlayerList().remove(player);
        // The client is torn down only after the logout hooks have run, so those hooks can still
        // reach client.player.
        if (isClient) {
            clientPlayer = null;
            client.player = null;
            client.level = null;
        }
        out.println(name + " left");
    }

    private void track(String viewerName, String targetName) {
        ServerPlayer viewer = players.get(viewerName.toLowerCase());
        ServerPlayer target = players.get(targetName.toLowerCase());
        if (viewer == null || target == null) {
            out.println("Both players must be online");
            return;
        }
        // The viewer is registered as tracking the target before the loader's start-tracking event
        // fires.
        server.overworld().getChunkSource().startTracking(target, viewer);
        out.println(viewerName + " now sees " + targetName);
        startedTracking(viewer, target);
    }

    private void command(String command) {
        try {
            dispatcher.execute(command, console);
        } catch (CommandSyntaxException e) {
            out.println("Error: " + e.getMessage());
        } catch (RuntimeException e) {
            out.println("Error: " + e);
        }
        // Console feedback is printed right after the command, even when the command failed.
        printConsole();
    }

    /** What the console was told, during a command or later (the answer to a debug request). */
    private void printConsole() {
        List<Component> feedback = console.getMessages();
        // Only messages after consoleSeen are printed. Output that comes later, such as the answer
        // to a debug request, is printed by a later call from printChat.
        for (int i = consoleSeen; i < feedback.size(); i++) out.println(feedback.get(i).getString());
        consoleSeen = feedback.size();
    }

    /** Moves every packet sent, in both directions, until nothing more is sent. */
    protected void relay() {
        // At most 20 rounds run, so two sides that keep answering each other cannot hang the host.
        // Each round runs the client's queued tasks, drains the server-to-client queues and then
        // the client-to-server queue.
        for (int round = 0; round < 20; round++) {
            boolean moved = false;
            client.runAllTasks();
            for (ServerPlayer player : new ArrayList<>(players.values())) {
                // Every online player's outgoing packets are drained, but deliverToClient hands on
                // only those addressed to the client player.
                List<Packet<?>> packets = player.connection.getSentPackets();
                while (!packets.isEmpty()) {
                    Packet<?> packet = packets.removeFirst();
                    moved = true;
                    // Only custom payloads carrying a MessagePayload are handed on. Any other
                    // packet is discarded but still counts as movement, so another round runs.
                    if (packet instanceof ClientboundCustomPayloadPacket(MessagePayload payload)) {
                        deliverToClient(player, payload);
                    }
                }
            }
            if (client.player != null) {
                List<Packet<?>> packets = client.player.connection.getSentPackets();
                while (!packets.isEmpty()) {
                    Packet<?> packet = packets.removeFirst();
                    moved = true;
                    if (packet instanceof ServerboundCustomPayloadPacket(MessagePayload payload)) {
                        // The client has a single connection, so everything it sends is attributed
                        // to clientPlayer.
                        out.println("[" + clientPlayer.getGameProfile().getName() + " -> server] " + describe(payload));
                        if (!toServer(clientPlayer, payload)) out.println("  (the server has no receiver for it)");
                    }
                }
            }
            printChat();
            // A round that moved nothing means both sides are idle.
            if (!moved) return;
        }
    }

    private void deliverToClient(ServerPlayer player, MessagePayload payload) {
        // The key is the name, the payload id and a hash of the payload bytes. Set.add returns
        // false for a key already seen, so an identical payload to the same player is printed only
        // once. It is still delivered.
        if (printedPayloads.add(player.getGameProfile().getName() + " " + payload.type().id() + " " + Arrays.hashCode(payload.data()))) {
            out.println("[server -> " + player.getGameProfile().getName() + "] " + describe(payload));
        }
        // Payloads for players other than the client player are only printed, since there is only
        // one in-process client.
        if (player != clientPlayer) return;
        if (NEEDS_MIXINS.contains(payload.type().id().getPath())) {
            out.println("  client: answering this needs the client mixins applied to the game, which this host does not do");
        }
        // Client state is captured before and after handling, and printed only when it changed.
        String before = clientState();
        try {
            if (!toClient(payload)) out.println("  (the client has no receiver for it)");
            // Runs any work the handler queued for the client, so that its effects show in the
            // state taken next.
            client.runAllTasks();
        } catch (ClassCastException e) {
            out.println("  client: this needs the client mixins applied to the game, which this host does not do (" + e.getMessage() + ")");
        } catch (RuntimeException e) {
            out.println("  client: failed: " + e);
        }
        String after = clientState();
        if (!after.equals(before)) out.println("  client now: " + after);
        try {
            AbstractMessage<?> message = decode(payload);
            if (message != null) reportLoadedModel(message);
        } catch (RuntimeException e) {
            out.println("  client: " + e);
        }
    }

    /** Decodes with the server's prototypes, as both sides register the same message classes. */
    private AbstractMessage<?> decode(MessagePayload payload) {
        AnimorphBase mod = AnimorphBase.getInstance();
        // Returns null before the mod instance exists, and callers then show only the payload id.
        if (mod == null) return null;
        MessagesManager<AbstractMessage<?>> messages = mod.getServerAPI().getMessagesManager();
        // The message type is looked up by the path of the payload's id alone, without its
        // namespace.
        MessageType type = mod.getServerAPI().getTypesManager().getMessageType(payload.type().id().getPath());
        return messages.decode(type, payload.data());
    }

    private String describe(MessagePayload payload) {
        String type = payload.type().id().toString();
        try {
            AbstractMessage<?> message = decode(payload);
            // Decoding errors are caught, so a payload that cannot be decoded is still printed
            // with its byte length.
            return message == null ? type : type + " " + describe(message, 0);
        } catch (RuntimeException e) {
            return type + " (" + payload.data().length + " bytes: " + e + ")";
        }
    }

    /** The fields of a message or a model object, long texts shortened. */
    private String describe(Object value, int depth) {
        // Depth 0 is the message itself, printed as "{...}". Depth 1 expands the mod's own nested
        // objects with their class name, for example "ModelData{...}". Anything deeper, and any
        // class outside me.calrotia, falls back to its shortened toString.
        if (value == null) return "null";
        if (value instanceof String text) return '"' + shorten(text, 48) + '"';
        if (value instanceof byte[] bytes) return "<" + bytes.length + " bytes>";
        if (value instanceof UUID uuid) {
            // A UUID is shown as the name of an online player with that UUID, or as the UUID
            // itself when none matches.
            return players.values().stream().filter(p -> p.getUUID().equals(uuid)).map(p -> p.getGameProfile().getName()).findFirst().orElse(uuid.toString());
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Enum<?>) return value.toString();
        if (value instanceof Collection<?> || value instanceof Map<?, ?> || value.getClass().isArray()) {
            // Object arrays go through Arrays.toString. A primitive array other than byte[] falls
            // to its own toString.
            return shorten(value instanceof Object[] array ? Arrays.toString(array) : value.toString(), 80);
        }
        if (depth > 1 || !value.getClass().getName().startsWith("me.calrotia")) return shorten(value.toString(), 80);
        StringBuilder text = new StringBuilder(depth == 0 ? "{" : value.getClass().getSimpleName() + "{");
        List<String> parts = new ArrayList<>();
        try {
            if (value.getClass().isRecord()) {
                for (RecordComponent component : value.getClass().getRecordComponents()) {
                    // Record components are read through their accessors, and other classes
                    // through every non-static declared field. Inherited fields are not listed.
                    parts.add(component.getName() + "=" + describe(component.getAccessor().invoke(value), depth + 1));
                }
            } else {
                for (Field field : value.getClass().getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    parts.add(field.getName() + "=" + describe(field.get(value), depth + 1));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A reflection failure ends that object's field list with the exception text and does
            // not fail the whole description.
            parts.add(e.toString());
        }
        return text.append(String.join(", ", parts)).append('}').toString();
    }

    private static String shorten(String text, int max) {
        text = text.replaceAll("\\s+", " ");
        // Whitespace runs are collapsed first. A 60-character text with max 48 keeps its first 48
        // characters and gains "…".
        return text.length() <= max ? text : text.substring(0, max) + "…";
    }

    /** What the client keeps for each player: morph, layers, emote, text, hitboxes, fly state. */
    private String clientState() {
        // Returns an empty string when the client side has no players manager, so the before and
        // after comparison sees no change.
        if (AnimorphClient.getPlayersManager() == null) return "";
        List<String> states = new ArrayList<>();
        AnimorphClient.getPlayersManager().getPlayerModels().forEach((uuid, data) -> states.add(describe(uuid, 0) + " " + describe(data)));
        return String.join("; ", states);
    }

    private String describe(CustomMorphData data) {
        var info = data.getPlayerMorphInfo();
        var property = info.getModelProperty();
        List<String> parts = new ArrayList<>();
        parts.add("morph=" + data.getModelId());
        // Layers, text, the hidden name tag, emote, hitboxes and flying are listed only when they
        // are present or set, so a plain morph prints just its id.
        if (property != null) {
            if (!property.getLayers().isEmpty()) parts.add("layers=" + property.getLayers().keySet());
            if (!property.getTextPlaceholders().isEmpty()) parts.add("text=" + property.getTextPlaceholders());
            if (property.isHideNametag()) parts.add("nametag hidden");
        }
        if (data.getEmoteState() != null && data.getEmoteState().hasEmoting()) parts.add("emote=" + data.getEmoteState().getEmoteId());
        if (info.getHitboxes() != null && info.getHitboxes().hasCustomHitboxes()) parts.add("hitboxes=" + info.getHitboxes().getHitboxMap().keySet());
        if (data.isFlyState()) parts.add("flying");
        return String.join(" ", parts);
    }

    private void reportLoadedModel(AbstractMessage<?> message) {
        // Only fields declared exactly as ModelData are checked. A null one ends the scan,
        // including for any later ModelData fields.
        for (Field field : message.getClass().getDeclaredFields()) {
            if (field.getType() != ModelData.class) continue;
            try {
                field.setAccessible(true);
                ModelData model = (ModelData) field.get(message);
                if (model == null) return;
                var animations = AnimorphClient.getAnimationsManager().getBakedAnimations(model.modelId());
                out.println("  client registered model " + model.modelId()
                        + (AnimorphClient.getModelsManager().getRegisteredModel(model.modelId()) != null ? "" : " (not stored)")
                        + ", textures " + AnimorphClient.getTexturesManager().getTextures().keySet()
                        + ", animations " + (animations == null ? "none" : animations.animations().keySet()));
            } catch (ReflectiveOperationException | RuntimeException e) {
                out.println("  client: " + e);
            }
        }
    }

    private void printChat() {
        printConsole();
        for (ServerPlayer player : players.values()) {
            // Every online player's system messages are printed, not only the client player's.
            List<Component> messages = player.getSystemMessages();
            for (int i = chatSeen.getOrDefault(player, 0); i < messages.size(); i++) {
                out.println("[chat to " + player.getGameProfile().getName() + "] " + messages.get(i).getString());
            }
            chatSeen.put(player, messages.size());
        }
        if (client.player != null) {
            // The client's own chat has a separate counter, which join resets to 0 for each new
            // client player.
            List<Component> messages = client.player.getChatMessages();
            for (int i = clientChatSeen; i < messages.size(); i++) {
                out.println("[client chat] " + messages.get(i).getString());
            }
            clientChatSeen = messages.size();
        }
    }

    private void listenToClientEvents() {
        // Without a players manager the client side is not running, and no listeners are
        // registered.
        if (AnimorphClient.getPlayersManager() == null) return;
        var bus = ClientMorphAPI.getEventBus();
        // Each listener prints the event's player through describe, so UUIDs of online players are
        // shown as names.
        bus.register(ClientModelUpdateEvent.class, e -> out.println("  client event: " + describe(e.getPlayer(), 0) + " model " + e.getPreviousModelId() + " -> " + e.getModelId()));
        bus.register(ClientLayerUpdateEvent.class, e -> out.println("  client event: " + describe(e.getPlayer(), 0) + " layer " + e.getLayerId() + (e.isShow() ? " shown" : " hidden")));
        bus.register(ClientEmotePlayEvent.class, e -> out.println("  client event: " + describe(e.getPlayer(), 0) + " plays emote " + e.getEmoteId() + (e.getLayerIds().isEmpty() ? "" : " on " + e.getLayerIds())));
        bus.register(ClientEmoteStopEvent.class, e -> out.println("  client event: " + describe(e.getPlayer(), 0) + " stops emote (" + e.getReason() + ")"));
        bus.register(ClientHitboxUpdateEvent.class, e -> out.println("  client event: " + describe(e.getPlayer(), 0) + " hitboxes " + (e.getHitboxes() != null && e.getHitboxes().hasCustomHitboxes() ? e.getHitboxes().getHitboxMap().keySet() : "default")));
        bus.register(ClientFirstPersonPropertyUpdateEvent.class, e -> out.println("  client event: " + describe(e.getPlayer(), 0) + " first-person property updated"));
    }

    protected static void main(Host host) throws Exception {
        host.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        // Exits once run returns, so the process ends even if other non-daemon threads are still
        // running.
        System.exit(0);
    }
}
