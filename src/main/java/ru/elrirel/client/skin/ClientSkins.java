/*
 * Keeps the client-side state for custom player skins sent by the server: the skin each player
 * currently wears, the library of skins offered to the local player, and caches of decoded
 * textures. Outgoing actions go through send, which tags each one with a rolling request number.
 * Incoming library and update payloads are handed to the client thread and decoded through
 * install, which caches results by id and model shape. Joining or leaving a server clears every
 * map, releases the registered textures and resets the library while raising its revision, so
 * screens polling library() notice the change.
 */
package ru.elrirel.client.skin;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.slf4j.LoggerFactory;

import ru.elrirel.network.SkinActionPayload;
import ru.elrirel.network.SkinLibraryPayload;
import ru.elrirel.network.SkinUpdatePayload;

public final class ClientSkins {
    private static final AtomicInteger REQUESTS = new AtomicInteger();

    private static final Map<UUID, PlayerSkin> ACTIVE = new HashMap<>();
    /**
     * WIDE and SLIM hold finished skins per id for each model shape, while TEXTURES maps an id to
     * its registered texture, shared by both shapes, so an image is decoded and registered at most
     * once per id.
     */
    private static final Map<String, PlayerSkin> WIDE = new HashMap<>();
    private static final Map<String, PlayerSkin> SLIM = new HashMap<>();
    private static final Map<String, Identifier> TEXTURES = new HashMap<>();
    /**
     * The revision starts at 0 and only grows: every new snapshot, including the reset in clear,
     * is one higher than the last.
     */
    private static Library library = new Library(0, SkinLibraryPayload.Status.READY, "", "", List.of(), 0L);

    private ClientSkins() {
    }

    public static void initialize() {
        // Clearing on both join and disconnect keeps skins from one server from leaking into the
        // next session.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(() -> clear(client)));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> clear(client)));
        ClientPlayNetworking.registerGlobalReceiver(SkinLibraryPayload.TYPE, (payload, context) ->
                context.client().execute(() -> acceptLibrary(context.client(), payload)));
        ClientPlayNetworking.registerGlobalReceiver(SkinUpdatePayload.TYPE, (payload, context) ->
                context.client().execute(() -> acceptUpdate(context.client(), payload)));
    }

    public static int open() {
        return send(SkinActionPayload.Action.OPEN, "", false);
    }

    public static int importSkin(String url) {
        return send(SkinActionPayload.Action.IMPORT, url, false);
    }

    public static int apply(String id) {
        return send(SkinActionPayload.Action.APPLY, id, !id.isEmpty());
    }

    public static int contact(UUID player) {
        return send(SkinActionPayload.Action.CONTACT, player.toString(), false);
    }

    private static int send(SkinActionPayload.Action action, String value, boolean slim) {
        // The counter wraps from Integer.MAX_VALUE back to 1, so a sent request number stays
        // positive and -1 can mean "not sent"; the number is consumed even when sending turns out
        // to be impossible.
        int request = REQUESTS.updateAndGet(current -> current == Integer.MAX_VALUE ? 1 : current + 1);
        if (!ClientPlayNetworking.canSend(SkinActionPayload.TYPE)) return -1;
        ClientPlayNetworking.send(new SkinActionPayload(request, action, value, slim));
        return request;
    }

    private static void acceptLibrary(Minecraft client, SkinLibraryPayload payload) {
        ArrayList<Entry> entries = new ArrayList<>(payload.entries().size());
        for (SkinLibraryPayload.Entry entry : payload.entries()) {
            // Entries whose image fails to decode come back null and are left out of the snapshot.
            PlayerSkin skin = install(client, entry.id(), entry.slim(), entry.image());
            if (skin != null) entries.add(new Entry(entry.id(), entry.slim(), skin));
        }
        // A selected or focus id that names a dropped entry falls back to "", so the snapshot
        // never points at a missing entry.
        String selected = present(entries, payload.selectedId()) ? payload.selectedId() : "";
        String focus = present(entries, payload.focusId()) ? payload.focusId() : "";
        library = new Library(payload.requestId(), payload.status(), selected, focus, List.copyOf(entries), library.revision() + 1L);
    }

    private static void acceptUpdate(Minecraft client, SkinUpdatePayload payload) {
        // An inactive update removes the player's override, after which active returns null for
        // that player.
        if (!payload.active()) {
            ACTIVE.remove(payload.player());
            return;
        }
        PlayerSkin skin = install(client, payload.id(), payload.slim(), payload.image());
        if (skin != null) ACTIVE.put(payload.player(), skin);
    }

    /**
     * Returns the cached skin when one exists, so later bytes for a known id are ignored;
     * otherwise it decodes and registers the texture if needed and returns null after logging on
     * any decode or size failure.
     */
    private static PlayerSkin install(Minecraft client, String id, boolean slim, byte[] bytes) {
        Map<String, PlayerSkin> cache = slim ? SLIM : WIDE;
        PlayerSkin existing = cache.get(id);
        if (existing != null) return existing;

        Identifier texture = TEXTURES.get(id);
        if (texture == null) {
            try {
                NativeImage pixels = NativeImage.read(bytes);
                // Only 64x64 images are accepted; a 64x32 image, for example, is closed first to
                // free its native memory and then rejected through the catch below.
                if (pixels.getWidth() != 64 || pixels.getHeight() != 64) {
                    pixels.close();
                    throw new IOException("Skin texture is not 64x64");
                }
                texture = Identifier.fromNamespaceAndPath("elrirel", "player_skin/" + id);
                client.getTextureManager().register(texture, new DynamicTexture(() -> "SECTOLCRAFT player skin " + id.substring(0, 8), pixels));
                TEXTURES.put(id, texture);
            } catch (IOException | RuntimeException error) {
                LoggerFactory.getLogger("elrirel").warn("Cannot decode server-approved player skin", error);
                return null;
            }
        }

        // The same identifier serves as both the asset id and the texture path.
        Texture asset = new Texture(texture, texture);
        PlayerSkin created = PlayerSkin.insecure(asset, null, null, slim ? PlayerModelType.SLIM : PlayerModelType.WIDE);
        cache.put(id, created);
        return created;
    }

    public static PlayerSkin active(UUID player) {
        return ACTIVE.get(player);
    }

    public static Library library() {
        return library;
    }

    public static int count() {
        return library.entries().size();
    }

    /**
     * An empty or null id, or an id cached in neither shape, yields the profile's default skin; an
     * id cached only in the other shape reuses that body texture with the requested model, and the
     * result is not cached.
     */
    public static PlayerSkin preview(Minecraft client, String id, boolean slim) {
        if (id == null || id.isEmpty()) return DefaultPlayerSkin.get(client.getGameProfile());
        PlayerSkin source = (slim ? SLIM : WIDE).get(id);
        if (source != null) return source;
        source = (slim ? WIDE : SLIM).get(id);
        return source == null
                ? DefaultPlayerSkin.get(client.getGameProfile())
                : PlayerSkin.insecure(source.body(), null, null, slim
                ? PlayerModelType.SLIM
                : PlayerModelType.WIDE);
    }

    private static boolean present(List<Entry> entries, String id) {
        // An empty id always counts as present, so "" passes through acceptLibrary unchanged.
        return id.isEmpty() || entries.stream().anyMatch(entry -> entry.id().equals(id));
    }

    private static void clear(Minecraft client) {
        ACTIVE.clear();
        WIDE.clear();
        SLIM.clear();
        // The identifiers are copied before the map is cleared so each one can still be released
        // afterwards.
        Set<Identifier> unique = new HashSet<>(TEXTURES.values());
        TEXTURES.clear();
        for (Identifier texture : unique) client.getTextureManager().release(texture);
        library = new Library(0, SkinLibraryPayload.Status.READY, "", "", List.of(), library.revision() + 1L);
    }

    public record Entry(String id, boolean slim, PlayerSkin skin) {
    }

    public record Library(
            int requestId,
            SkinLibraryPayload.Status status,
            String selectedId,
            String focusId,
            List<Entry> entries,
            long revision
    ) {
    }

    private record Texture(Identifier id, Identifier texturePath) implements ClientAsset.Texture {
    }
}
