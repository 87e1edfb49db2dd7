// Stand-in for Simple Voice Chat's server side: when the game server starts it loads the plugins of the
// "voicechat" entrypoint and lets them register handlers; voice connections, microphone packets, the sounds
// they become for each listener, and voice groups then pass through those handlers, which may cancel them.
// No audio is decoded: a packet's bytes are delivered as they are.
package de.maxhenkel.voicechat.server;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.CreateGroupEvent;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.GroupEvent;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PacketEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.Packet;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

public final class VoiceServer {
    /** How far a voice or a placed sound carries, in blocks (half of it when whispering). */
    public static final double DISTANCE = 48.0;
    private static final Map<MinecraftServer, VoiceServer> SERVERS = Collections.synchronizedMap(new IdentityHashMap<>());

    private final MinecraftServer server;
    private final List<Handler<?>> handlers = new ArrayList<>();
    private final Map<UUID, Connection> connections = new LinkedHashMap<>();
    private final Map<UUID, VoiceGroup> groups = new LinkedHashMap<>();

    private record Handler<T extends Event>(String plugin, Class<T> type, Consumer<T> action) {
    }

    /** Something a listener's client got: "entity", "locational" or "static", from whom, and the bytes. */
    public record Delivered(String kind, UUID sender, byte[] data) {
    }

    private record Data(UUID getSender, UUID getEntityUuid, Vec3 getPosition, boolean isWhispering, byte[] getOpusEncodedData)
            implements MicrophonePacket, EntitySoundPacket, LocationalSoundPacket, StaticSoundPacket {
    }

    private record VoiceGroup(UUID getId, String getName) implements Group {
    }

    private final class Connection implements VoicechatConnection {
        private final UUID player;
        private Group group;
        /**
         * Deliveries pile up here until takeReceived drains them, whereas the real mod sends voice
         * to each client over its own UDP connection.
         */
        private final List<Delivered> received = new ArrayList<>();

        private Connection(UUID player) {
            this.player = player;
        }

        @Override
        public de.maxhenkel.voicechat.api.ServerPlayer getPlayer() {
            ServerPlayer online = server.getPlayerList().getPlayer(player);
            if (online == null) return null;
            return new de.maxhenkel.voicechat.api.ServerPlayer() {
                @Override
                public Object getPlayer() {
                    return online;
                }

                @Override
                public UUID getUuid() {
                    return player;
                }
            };
        }

        @Override
        public Group getGroup() {
            return group;
        }
    }

    private VoiceServer(MinecraftServer server) {
        this.server = server;
        for (VoicechatPlugin plugin : FabricLoader.getInstance().getEntrypoints("voicechat", VoicechatPlugin.class)) {
            plugin.registerEvents(new de.maxhenkel.voicechat.api.events.EventRegistration() {
                @Override
                public <T extends Event> void registerEvent(Class<T> type, Consumer<T> action) {
                    handlers.add(new Handler<>(plugin.getPluginId(), type, action));
                }
            });
            LoggerFactory.getLogger("voicechat").info("Loaded voice chat plugin {}", plugin.getPluginId());
        }
    }

    public static void initialize() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> SERVERS.put(server, new VoiceServer(server)));
        ServerLifecycleEvents.SERVER_STOPPED.register(SERVERS::remove);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            VoiceServer voice = SERVERS.get(server);
            if (voice != null) voice.disconnect(handler.player);
        });
    }

    /** The voice server of a running game server, or null. */
    public static VoiceServer get(MinecraftServer server) {
        return SERVERS.get(server);
    }

    /** The player's voice client connected. */
    public synchronized VoicechatConnection connect(ServerPlayer player) {
        return connections.computeIfAbsent(player.getUUID(), Connection::new);
    }

    public synchronized VoicechatConnection connection(ServerPlayer player) {
        return connections.get(player.getUUID());
    }

    public synchronized void disconnect(ServerPlayer player) {
        connections.remove(player.getUUID());
    }

    /** What reached this player's voice client so far (oldest first), then forgotten. */
    public synchronized List<Delivered> takeReceived(ServerPlayer player) {
        Connection connection = connections.get(player.getUUID());
        if (connection == null) return List.of();
        List<Delivered> result = List.copyOf(connection.received);
        connection.received.clear();
        return result;
    }

    /**
     * A microphone packet from the player. False if the player has no voice connection or a plugin cancelled it;
     * otherwise each listener (the other members of the player's group, or else connected players nearby in the
     * same level) gets it unless a plugin cancels that delivery.
     */
    public synchronized boolean microphone(ServerPlayer sender, byte[] opus, boolean whispering) {
        Connection from = connections.get(sender.getUUID());
        if (from == null) return false;
        Data packet = new Data(sender.getUUID(), sender.getUUID(), sender.position(), whispering, opus.clone());
        if (fire(MicrophonePacketEvent.class, new Mic(packet, from))) return false;
        double range = whispering ? DISTANCE / 2 : DISTANCE;
        for (Connection to : List.copyOf(connections.values())) {
            if (to == from) continue;
            if (from.group != null) {
                if (from.group.equals(to.group) && !fire(StaticSoundPacketEvent.class, new Static(packet, from, to)))
                    to.received.add(new Delivered("static", sender.getUUID(), packet.getOpusEncodedData()));
            } else {
                ServerPlayer listener = server.getPlayerList().getPlayer(to.player);
                if (listener == null || listener.level() != sender.level()
                        || listener.position().distanceToSqr(sender.position()) > range * range)
                    continue;
                if (!fire(EntitySoundPacketEvent.class, new EntitySound(packet, from, to)))
                    to.received.add(new Delivered("entity", sender.getUUID(), packet.getOpusEncodedData()));
            }
        }
        return true;
    }

    /** A sound the server plays at a place (no sending player); returns how many listeners got it. */
    public synchronized int playLocational(ServerLevel level, Vec3 position, UUID source, byte[] opus) {
        Data packet = new Data(source, null, position, false, opus.clone());
        int delivered = 0;
        for (Connection to : List.copyOf(connections.values())) {
            ServerPlayer listener = server.getPlayerList().getPlayer(to.player);
            if (listener == null || listener.level() != level
                    || listener.position().distanceToSqr(position) > DISTANCE * DISTANCE) continue;
            if (fire(LocationalSoundPacketEvent.class, new Locational(packet, null, to))) continue;
            to.received.add(new Delivered("locational", source, packet.getOpusEncodedData()));
            delivered++;
        }
        return delivered;
    }

    /** The player creates a group and is in it; null if not connected or a plugin cancelled it. */
    public synchronized Group createGroup(ServerPlayer creator, String name) {
        Connection connection = connections.get(creator.getUUID());
        if (connection == null) return null;
        VoiceGroup group = new VoiceGroup(UUID.randomUUID(), name);
        if (fire(CreateGroupEvent.class, new Create(group, connection))) return null;
        groups.put(group.getId(), group);
        connection.group = group;
        return group;
    }

    /** The player joins an existing group; false if not connected, unknown group, or a plugin cancelled it. */
    public synchronized boolean joinGroup(ServerPlayer player, UUID groupId) {
        Connection connection = connections.get(player.getUUID());
        VoiceGroup group = groups.get(groupId);
        if (connection == null || group == null || fire(JoinGroupEvent.class, new Join(group, connection))) return false;
        connection.group = group;
        return true;
    }

    /**
     * Fires no event in this stub, so plugins can neither see nor cancel a leave, whereas the real
     * mod fires a LeaveGroupEvent.
     */
    public synchronized void leaveGroup(ServerPlayer player) {
        Connection connection = connections.get(player.getUUID());
        if (connection != null) connection.group = null;
    }

    // Runs every handler registered for the event's type (or a supertype); true if the event ended up cancelled.
    @SuppressWarnings("unchecked")
    private <T extends Event> boolean fire(Class<T> type, T event) {
        for (Handler<?> handler : List.copyOf(handlers)) {
            if (!handler.type().isAssignableFrom(type)) continue;
            try {
                ((Consumer<T>) handler.action()).accept(event);
            } catch (RuntimeException error) {
                LoggerFactory.getLogger("voicechat").error("Voice chat plugin {} failed on {}",
                        handler.plugin(), type.getSimpleName(), error);
            }
        }
        return event.isCancelled();
    }

    private abstract static class Cancellable implements Event {
        private boolean cancelled;

        @Override
        public boolean isCancellable() {
            return true;
        }

        @Override
        public boolean cancel() {
            cancelled = true;
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private abstract static class Packets<T extends Packet> extends Cancellable implements PacketEvent<T> {
        private final T packet;
        private final VoicechatConnection sender;
        private final VoicechatConnection receiver;

        Packets(T packet, VoicechatConnection sender, VoicechatConnection receiver) {
            this.packet = packet;
            this.sender = sender;
            this.receiver = receiver;
        }

        @Override
        public T getPacket() {
            return packet;
        }

        @Override
        public VoicechatConnection getSenderConnection() {
            return sender;
        }

        @Override
        public VoicechatConnection getReceiverConnection() {
            return receiver;
        }
    }

    private static final class Mic extends Packets<MicrophonePacket> implements MicrophonePacketEvent {
        Mic(Data packet, VoicechatConnection sender) {
            super(packet, sender, null);
        }
    }

    private static final class EntitySound extends Packets<EntitySoundPacket> implements EntitySoundPacketEvent {
        EntitySound(Data packet, VoicechatConnection sender, VoicechatConnection receiver) {
            super(packet, sender, receiver);
        }
    }

    private static final class Locational extends Packets<LocationalSoundPacket> implements LocationalSoundPacketEvent {
        Locational(Data packet, VoicechatConnection sender, VoicechatConnection receiver) {
            super(packet, sender, receiver);
        }
    }

    private static final class Static extends Packets<StaticSoundPacket> implements StaticSoundPacketEvent {
        Static(Data packet, VoicechatConnection sender, VoicechatConnection receiver) {
            super(packet, sender, receiver);
        }
    }

    private abstract static class Groups extends Cancellable implements GroupEvent {
        private final Group group;
        private final VoicechatConnection connection;

        Groups(Group group, VoicechatConnection connection) {
            this.group = group;
            this.connection = connection;
        }

        @Override
        public Group getGroup() {
            return group;
        }

        @Override
        public VoicechatConnection getConnection() {
            return connection;
        }
    }

    private static final class Create extends Groups implements CreateGroupEvent {
        Create(Group group, VoicechatConnection connection) {
            super(group, connection);
        }
    }

    private static final class Join extends Groups implements JoinGroupEvent {
        Join(Group group, VoicechatConnection connection) {
            super(group, connection);
        }
    }
}
