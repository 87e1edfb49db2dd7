/*
 * Checks territory protection on a claimed plot and on neutral land. The first test has a
 * neighbour try to break, place and brush on another's claim, checks each refusal and that the
 * world is unchanged, then grants build access through the friends store and repeats the same
 * actions successfully. The second test carves a small cave under neutral land. Ore can be mined
 * there and a torch placed, but stone and dirt are refused, and on the neutral surface nothing may
 * be placed. The use and brush helpers drive the same paths a player's clicks would.
 */
package ru.elrirel.territory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrushableBlock;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.friends.FriendsService;
import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.land.Plot;
import ru.elrirel.land.Settler;

class TerritoryProtectionTest {
    /**
     * The refusal shown on someone else's claim.
     */
    private static final String FOREIGN = "Это чужой участок: строить здесь можно только с разрешения владельца.";
    /**
     * The refusal shown when placing a disallowed block on neutral land.
     */
    private static final String NEUTRAL = "Нейтральная земля защищена: стройте на своём участке. Под землёй можно ставить факелы, лестницы, леса и фонари.";

    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void othersMayNotChangeAClaimUnlessAllowedToBuild() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer alice = Settler.settle(host, host.join("Alice"), new Plot(40, 40));
            ServerPlayer bob = Settler.settle(host, host.join("Bob"), new Plot(60, 40));
            ServerLevel level = alice.level();
            LandState land = LandService.get(host.server).state();
            // The claim covering Alice's home plot supplies the region that access is granted on
            // later.
            LandState.Claim claim = land.claim(land.home(alice.getUUID()).plot());
            // The block under Alice is the target of the tests, and a suspicious sand block is
            // placed two blocks west of it for brushing.
            BlockPos ground = alice.blockPosition().below(), sand = ground.offset(-2, 0, 0);
            level.setBlock(sand, Blocks.SUSPICIOUS_SAND.defaultBlockState(), 3);
            Block floor = level.getBlockState(ground).getBlock();
            // Bob stands one block south of Alice, inside her claim.
            bob.snapTo(alice.getX(), alice.getY(), alice.getZ() + 1, 0, 0);

            assertFalse(new ServerPlayerGameMode(bob).destroyBlock(ground));
            assertEquals(InteractionResult.FAIL, use(bob, Items.DIRT, ground.north())); // refused by BlockItemMixin
            // The refused dirt placement leaves the space above the block north of the ground
            // empty.
            assertEquals(Blocks.AIR, level.getBlockState(ground.north().above()).getBlock());
            brush(level, bob, sand);
            // One refusal message each for the break, the placement and the brush.
            assertEquals(List.of(FOREIGN, FOREIGN, FOREIGN), Settler.messages(bob));
            assertEquals(floor, level.getBlockState(ground).getBlock());
            // A dusted value of 0 means the refused brush made no progress.
            assertEquals(0, level.getBlockState(sand).getValue(BrushableBlock.DUSTED));

            // Bob must be an accepted friend and be given build access on this claim's region
            // before his actions succeed.
            var friends = FriendsService.get(host.server).store();
            friends.invite(alice.getUUID(), bob.getUUID(), System.currentTimeMillis());
            friends.accept(bob.getUUID(), alice.getUUID());
            friends.access(alice.getUUID(), bob.getUUID(), claim.region(), true);
            assertEquals(InteractionResult.SUCCESS, use(bob, Items.DIRT, ground.north()));
            assertEquals(Blocks.DIRT, level.getBlockState(ground.north().above()).getBlock());
            assertTrue(new ServerPlayerGameMode(bob).destroyBlock(ground));
            brush(level, bob, sand);
            // The allowed brush advances the dust level to 1.
            assertEquals(1, level.getBlockState(sand).getValue(BrushableBlock.DUSTED));
            }
    }

    @Test
    void neutralCavesAllowOresAndEquipmentOnly() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer bob = Settler.settle(host, host.join("Bob"), new Plot(60, 40));
            ServerLevel level = bob.level();
            // A small cave under neutral land three plots west of the claim.
            int x = bob.getBlockX() - 96, z = bob.getBlockZ();
            // Twenty blocks below the surface keeps the cave underground, where the neutral-land
            // exceptions apply.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 20;
            // A two-high, two-long air pocket gives Bob room to stand, with coal ore to the east
            // and stone to the west at head height.
            for (BlockPos air : List.of(new BlockPos(x, y, z), new BlockPos(x, y + 1, z), new BlockPos(x, y, z + 1), new BlockPos(x, y + 1, z + 1)))
                level.setBlock(air, Blocks.AIR.defaultBlockState(), 3);
            BlockPos ore = new BlockPos(x + 1, y + 1, z), stone = new BlockPos(x - 1, y + 1, z);
            level.setBlock(ore, Blocks.COAL_ORE.defaultBlockState(), 3);
            level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
            bob.snapTo(x + 0.5, y, z + 0.5, 0, 0);
            bob.getInventory().setItem(1, ItemStack.EMPTY);

            // Ore may be mined on neutral land while plain stone may not.
            assertTrue(new ServerPlayerGameMode(bob).destroyBlock(ore));
            assertFalse(new ServerPlayerGameMode(bob).destroyBlock(stone));
            BlockPos floor = new BlockPos(x, y - 1, z + 1);
            // Dirt is refused and leaves air above the floor, while a torch on the same floor is
            // placed.
            use(bob, Items.DIRT, floor);
            assertEquals(Blocks.AIR, level.getBlockState(floor.above()).getBlock());
            use(bob, Items.TORCH, floor);
            assertEquals(Blocks.TORCH, level.getBlockState(floor.above()).getBlock());
            // Breaking stone posts the protected-block message and the dirt gives the neutral-land
            // rule. The ore and the torch add none.
            assertEquals(List.of("Этот блок на нейтральной земле защищён.", NEUTRAL), Settler.messages(bob));

            // On the surface of neutral land nothing is placed.
            BlockPos surface = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
            // Bob stands on the surface one block south of the target block.
            bob.snapTo(x + 0.5, surface.getY() + 1, z + 1.5, 0, 0);
            assertEquals(InteractionResult.FAIL, use(bob, Items.TORCH, surface));
            }
    }

    /**
     * Puts a fresh stack of the item in the selected slot and uses it on the block, returning the
     * interaction result.
     */
    private static InteractionResult use(ServerPlayer player, Item item, BlockPos pos) {
        player.getInventory().setSelectedItem(new ItemStack(item));
        return Settler.use(player, pos);
    }

    /**
     * Brushes as a player holding a brush would, using a game time 100 ticks past the level clock.
     * The cast requires a brushable block entity at the position.
     */
    private static void brush(ServerLevel level, ServerPlayer player, BlockPos pos) {
        ((BrushableBlockEntity) level.getBlockEntity(pos)).brush(level.getGameTime() + 100, level, player, Direction.UP, new ItemStack(Items.BRUSH));
    }
}
