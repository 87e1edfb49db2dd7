// Stand-in for Minecraft's PlayerDataStorage: players as compressed NBT in <world>/playerdata/<uuid>.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;

public class PlayerDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private final Path playerDir;

    public PlayerDataStorage(Path playerDir) {
        this.playerDir = playerDir;
    }

    // Writes the player through a temporary file, so a crash leaves the old file or the new one.
    public void save(Player player) {
        try {
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    player.level().registryAccess());
            player.saveWithoutId(output);
            Files.createDirectories(playerDir);
            Path temp = Files.createTempFile(playerDir, player.getStringUUID() + "-", ".dat");
            NbtIo.writeCompressed(output.buildResult(), temp);
            // Minecraft also keeps the previous file as .dat_old.
            Files.move(temp, playerDir.resolve(player.getStringUUID() + ".dat"),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException error) {
            LOGGER.warn("Failed to save player data for {}", player.getPlainTextName(), error);
        }
    }

    // The saved data of the player, if it was saved before.
    public Optional<CompoundTag> load(Player player) {
        Path file = playerDir.resolve(player.getStringUUID() + ".dat");
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            return Optional.of(NbtIo.readCompressed(file));
        } catch (IOException error) {
            // Minecraft logs this and tries the .dat_old backup rather than throwing.
            throw new UncheckedIOException("Cannot read player data " + file, error);
        }
    }
}
