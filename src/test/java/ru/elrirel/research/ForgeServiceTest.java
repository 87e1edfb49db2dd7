/*
 * Checks that the forge refuses to open until metallurgy is learned, and that once it opens it
 * crafts only what the player's items pay for. A test server settles one player beside a forge
 * with a vise next to it. The player uses the forge through a real game-mode interaction, is
 * taught skills directly through the land profile, and then crafts once through the service and
 * once through the client screen's button. Tick calls between steps let the server and the
 * in-process client exchange state before each assertion.
 */
package ru.elrirel.research;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.land.Settler;
import ru.elrirel.TestServer;
import ru.elrirel.client.research.ForgeScreen;

/**
 * Each test gets a fresh temporary world folder, so state does not carry between runs.
 */
class ForgeServiceTest {
    // The client's map cache keeps writing under the folder after the server stops, so it is not deleted.
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void forgeOpensAfterMetallurgyAndCraftsWhatItsIngredientsPayFor() {
        try (TestServer host = new TestServer(folder)) {
            Connection bob = Workshop.settle(host, "Bob");
            ServerPlayer player = bob.player();
            ServerLevel level = player.level();
            // The forge goes two blocks east of the player and the vise one block south of the
            // forge. Flag 3 on setBlock updates neighbours and sends the change to clients.
            BlockPos forge = player.blockPosition().offset(2, 0, 0);
            level.setBlock(forge, ResearchBlocks.block("forge").defaultBlockState(), 3);
            level.setBlock(forge.offset(0, 0, 1), ResearchBlocks.block("vise").defaultBlockState(), 3);
            ServerPlayerGameMode mode = new ServerPlayerGameMode(player);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(forge), Direction.UP, forge, false);

            // An empty-handed right click on the forge's top face. Without the metallurgy skill it
            // must only post the hint message and leave the player's own inventory as the open
            // container.
            mode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
            assertTrue(Settler.messages(player).contains("Сначала изучите «Основы металлообработки» за столом исследователя."));
            assertTrue(player.containerMenu == player.inventoryMenu);

            // The skills are written straight into the research profile, so no research time has
            // to pass.
            Workshop.learn(host, player, "basics.metallurgy", "smithing.copper", "smithing.iron_tools");
            mode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
            host.tick(3);
            assertInstanceOf(ForgeScreen.class, bob.client().gui.screen());
            // With an empty inventory the craft call itself throws, and its message says nothing
            // was deducted.
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                    () -> ForgeService.craft(player, forge, "minecraft:iron_pickaxe"));
            assertEquals("Не хватает ресурсов. Предметы не списаны.", refused.getMessage());

            // Four ingots and two sticks. After one pickaxe there is one ingot left, so the recipe
            // took three ingots and both sticks.
            player.getInventory().add(new ItemStack(Items.IRON_INGOT, 4));
            player.getInventory().add(new ItemStack(Items.STICK, 2));
            host.tick(11);
            // The craft here runs through the open screen's button rather than a direct service
            // call.
            assertTrue(bob.client().click("Изготовить"));
            host.tick(3);
            assertEquals(1, ResearchService.available(player, "iron_ingot"));
            assertEquals(0, ResearchService.available(player, "stick"));
            assertEquals(1, ResearchService.available(player, "iron_pickaxe"));
        }
    }
}
