// Stand-in for the EasyAuth mod: sign-in by /register and /login before playing. Its main entrypoint loads
// the admin's settings and the accounts from config/EasyAuth/ in the server folder when the server starts,
// registers the commands and hides every joining player (signed out) at worldSpawn if configured.
package xyz.nikitacartes.easyauth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

import xyz.nikitacartes.easyauth.commands.LoginCommand;
import xyz.nikitacartes.easyauth.commands.LogoutCommand;
import xyz.nikitacartes.easyauth.commands.RegisterCommand;
import xyz.nikitacartes.easyauth.config.ExtendedConfigV1;
import xyz.nikitacartes.easyauth.config.MainConfigV1;
import xyz.nikitacartes.easyauth.interfaces.PlayerAuth;
import xyz.nikitacartes.easyauth.storage.AuthDatabase;

public final class EasyAuth implements ModInitializer {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    public static MainConfigV1 config = new MainConfigV1();
    public static ExtendedConfigV1 extendedConfig = new ExtendedConfigV1();
    public static final AuthDatabase DB = new AuthDatabase();

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            RegisterCommand.register(dispatcher);
            LoginCommand.register(dispatcher);
            LogoutCommand.register(dispatcher);
        });
        ServerLifecycleEvents.SERVER_STARTING.register(EasyAuth::load);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> DB.close());
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.player;
            if (player.hasDisconnected()) return;
            hide(player);
            player.sendSystemMessage(Component.literal(((PlayerAuth) player).easyAuth$getPlayerEntryV1().password.isEmpty()
                    ? "Зарегистрируйтесь: /register <пароль> <пароль>" : "Войдите: /login <пароль>"));
        });
    }

    /** The folder of EasyAuth's files: config/EasyAuth beside the world folder. */
    public static Path configDirectory(MinecraftServer server) {
        Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        return world.getParent().resolve("config").resolve("EasyAuth");
    }

    private static void load(MinecraftServer server) {
        Path directory = configDirectory(server);
        try {
            config = read(directory.resolve("main.json"), MainConfigV1.class, new MainConfigV1());
            extendedConfig = read(directory.resolve("extended.json"), ExtendedConfigV1.class, new ExtendedConfigV1());
            DB.open(directory.resolve("users.json"));
        } catch (IOException error) {
            throw new UncheckedIOException("Cannot load EasyAuth from " + directory, error);
        }
        LoggerFactory.getLogger("easyauth").info("EasyAuth settings loaded from {}", directory);
    }

    // A missing file is written with the defaults for the admin to edit; a broken one stops the start.
    private static <T> T read(Path file, Class<T> type, T defaults) throws IOException {
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(defaults));
            return defaults;
        }
        try {
            T value = GSON.fromJson(Files.readString(file), type);
            if (value == null) throw new IOException("Empty EasyAuth settings " + file);
            return value;
        } catch (JsonParseException error) {
            throw new IOException("Corrupt EasyAuth settings " + file, error);
        }
    }

    /** With hidePlayerCoords, remembers where a signed-out player is and moves them to worldSpawn. */
    public static void hide(ServerPlayer player) {
        if (!config.hidePlayerCoords) return;
        ResourceKey<Level> spawn = ResourceKey.create(Registries.DIMENSION, Identifier.parse(config.worldSpawn.dimension));
        if (player.level().dimension().equals(spawn)) return;
        ServerLevel level = player.level().getServer().getLevel(spawn);
        if (level == null) {
            LoggerFactory.getLogger("easyauth").warn("worldSpawn dimension {} does not exist", config.worldSpawn.dimension);
            return;
        }
        ((PlayerAuth) player).easyAuth$saveTrueLocation();
        MainConfigV1.WorldSpawn at = config.worldSpawn;
        player.teleportTo(level, at.x, at.y, at.z, java.util.Set.of(), at.yaw, at.pitch, true);
    }
}
