/*
 * Runs one long test in a world that builds slowly, at 64 blocks per tick against 8192 in the
 * other network tests, and picks the station with the lowest cell. It covers, in order: kelp in a
 * planned station cell, water kept out of planned cells, a zombie that hurts a player until they
 * board a shuttle on hand-laid track above the station's land, explosions that spare railway land
 * but break ground at the player's home, and whether the player's save records the vehicle. Each
 * step relies on the world state the step before it left behind.
 */
package ru.elrirel.railway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.land.Plot;
import ru.elrirel.land.Settler;

class RailwayProtectionTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void plannedCellsRailwayLandRidersAndCarriagesAreProtected() throws IOException {
        Files.createDirectories(folder.resolve("world/elrirel"));
        Files.writeString(folder.resolve("world/elrirel/railway-settings.json"), """
                {"enabled": true, "spacing": 512, "blocksPerTick": 64, "recipe": {"cobblestone": {"count": 4, "value": 1}}}""");
        try (TestServer host = new TestServer(folder)) {
            ServerLevel level = host.server.overworld();
            RailwayService railway = RailwayService.get(host.server);
            while (railway.state().stations().isEmpty()) host.tick(1);
            // Taking the minimum cell makes the choice fixed even when several stations are
            // already planned.
            RailwayState.Station station = railway.state().stations().values().stream()
                    .min(Comparator.comparing(RailwayState.Station::cell)).orElseThrow();
            // Kelp stands in a cell the station will clear, before its plan is made.
            BlockPos kelp = StationStructure.groundedPlan(level, station, 512).stream()
                    .filter(p -> p.state().isAir() && level.getBlockState(p.position()).isAir() && level.getBlockState(p.position().below()).isAir())
                    .map(StationStructure.Placement::position).findFirst().orElseThrow();
            // Stone below is needed to support the kelp placed above it.
            level.setBlockAndUpdate(kelp.below(), Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(kelp, Blocks.KELP.defaultBlockState());
            // Ticks up to 400 times until removesKelp reports true for this spot. The loop itself
            // does not assert whether that happened.
            for (int tick = 0; tick < 400 && !RailwayService.removesKelp(level, kelp); tick++) host.tick(1);

            // Kelp back in the planned cell loses its support: it goes without leaving an item.
            level.setBlockAndUpdate(kelp, Blocks.KELP.defaultBlockState());
            level.setBlockAndUpdate(kelp.below(), Blocks.AIR.defaultBlockState());
            host.tick(2);
            assertFalse(level.getBlockState(kelp).is(Blocks.KELP));
            // No item entity within 3 blocks means the kelp left no drop.
            assertTrue(level.getEntitiesOfClass(ItemEntity.class, around(kelp, 3)).isEmpty());

            // Water poured just above the planned cells does not run down into them.
            BlockPos water = kelp.above();
            while (RailwayService.blocksFluid(level, water)) water = water.above();
            level.setBlockAndUpdate(water, Blocks.WATER.defaultBlockState());
            host.tick(20);
            assertTrue(level.getFluidState(water.below()).isEmpty());

            // A signed-in player boards a shuttle above the station's land; a zombie beside them hits only until then.
            ServerPlayer player = Settler.settle(host, host.join("Ann"), new Plot(20, 20));
            // The track runs 61 blocks along X at y 200, centred 30 blocks toward -z from the
            // station cell's centre, and the shuttle spans 20 blocks either side.
            int x = station.cell().x(512), z = station.cell().z(512) - 30;
            for (int dx = -30; dx <= 30; dx++)
                level.setBlockAndUpdate(new BlockPos(x + dx, 200, z), Railway.TRACK.defaultBlockState().setValue(RailwayTrackBlock.AXIS, Direction.Axis.X));
            host.server.getCommands().performPrefixedCommand(host.server.createCommandSourceStack(),
                    "railway spawn " + (x - 20) + " 200 " + z + " " + (x + 20) + " 200 " + z);
            CarriageEntity carriage = level.getEntitiesOfClass(CarriageEntity.class, around(new BlockPos(x, 200, z), 30)).getFirst();
            // The player stands at y 201, two blocks from the carriage along z, and the zombie one
            // block from the player along x.
            player.snapTo(carriage.getX(), 201, carriage.getZ() + 2, 0, 0);
            Zombie zombie = EntityType.ZOMBIE.create(level);
            zombie.snapTo(player.getX() + 1, player.getY(), player.getZ(), 0, 0);
            level.addFreshEntity(zombie);
            // One tick is enough for the zombie to hit, so health must fall below 20.
            host.tick(1);
            float health = player.getHealth();
            assertTrue(health < 20.0F);
            player.interactOn(carriage, InteractionHand.MAIN_HAND, carriage.position());
            assertEquals(carriage, player.getVehicle());
            // The zombie is moved back next to the rider, because boarding moved the player.
            // Health then stays unchanged over 40 ticks.
            zombie.snapTo(player.getX() + 1, player.getY(), player.getZ(), 0, 0);
            host.tick(40);
            assertEquals(health, player.getHealth());

            // An explosion on railway land spares the rider, the carriage, items and blocks; the zombie is hit.
            Vec3 blast = player.position();
            // The item lies two blocks from the blast centre. The power-4 TNT explosion must leave
            // the rider, the carriage and the item alone, while the zombie loses health.
            ItemEntity item = new ItemEntity(level, blast.x + 2, blast.y, blast.z, new ItemStack(Items.DRIED_KELP));
            level.addFreshEntity(item);
            level.explode(null, blast.x, blast.y, blast.z, 4.0F, ServerLevel.ExplosionInteraction.TNT);
            assertEquals(health, player.getHealth());
            assertTrue(carriage.isAlive() && item.isAlive() && zombie.getHealth() < 20.0F);
            // The block at the carriage's position must still be track after the blast.
            assertTrue(level.getBlockState(carriage.blockPosition()).is(Railway.TRACK));
            // Off railway land the blast breaks the ground.
            LandState.Home home = LandService.get(host.server).state().home(player.getUUID());
            // The ground is the block under the home position. The blast at that block's centre
            // must turn it to air.
            BlockPos ground = new BlockPos(home.x(), home.y() - 1, home.z());
            level.explode(null, home.x() + 0.5, home.y(), home.z() + 0.5, 4.0F, ServerLevel.ExplosionInteraction.TNT);
            assertTrue(level.getBlockState(ground).isAir(), level.getBlockState(ground).toString());

            // A shuttle is saved with its rider; a network train's coach is not.
            assertTrue(saved(player).contains("RootVehicle"));
            carriage.configureTrain(UUID.randomUUID(), 1);
            assertFalse(saved(player).contains("RootVehicle"));
        }
    }

    /**
     * Writes the player without an id into a compound tag and drops any problems reported along
     * the way.
     */
    private static net.minecraft.nbt.CompoundTag saved(ServerPlayer player) {
        TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        player.saveWithoutId(output);
        return output.buildResult();
    }

    /**
     * Builds a cube with half-size reach around the block's minimum corner, not its centre.
     */
    private static AABB around(BlockPos pos, double reach) {
        return new AABB(pos.getX() - reach, pos.getY() - reach, pos.getZ() - reach, pos.getX() + reach, pos.getY() + reach, pos.getZ() + reach);
    }
}
