package ru.elrirel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import ru.elrirel.land.Settler;

/** Test help for jobs with clients in the overworld. */
public final class OnLand {
    private OnLand() {
    }

    /** The player places a terminal where they stand, steps aside and opens it. */
    public static BlockPos openTerminal(ServerPlayer player) {
        BlockPos feet = player.blockPosition();
        player.getInventory().setSelectedItem(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("elrirel:terminal"))));
        Settler.use(player, feet.below());
        player.snapTo(feet.getX() + 1.5, feet.getY(), feet.getZ() + 0.5, 0, 0);
        Settler.use(player, feet);
        return feet;
    }

    /** Waits until the clients' background map cache has stopped writing into the folder, so that it can be deleted. */
    public static void quiet(Path folder) throws Exception {
        Path clients = folder.resolve("clients");
        for (int still = 0; still < 3; ) {
            long before = state(clients);
            Thread.sleep(200);
            still = state(clients) == before ? still + 1 : 0;
        }
    }

    private static long state(Path folder) throws IOException {
        if (!Files.exists(folder)) return 0;
        try (Stream<Path> files = Files.walk(folder)) {
            return files.mapToLong(file -> file.toFile().length() * 31 + file.toFile().lastModified() + file.hashCode()).sum();
        } catch (java.io.UncheckedIOException | java.nio.file.NoSuchFileException vanished) {
            return System.nanoTime(); // a file went away during the walk: still writing
        }
    }
}
