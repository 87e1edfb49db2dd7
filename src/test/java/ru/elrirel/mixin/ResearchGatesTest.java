/*
 * Checks that research skills gate crafting and smithing results. A player is settled, and a
 * crafting table is placed next to them and opened through ServerPlayerGameMode.useItemOn. The
 * grid is filled with the vise recipe. Before the skill is learned there is no result, the recipe
 * cannot be added to the recipe book directly, and a crafter finds nothing. After Workshop.learn
 * the result appears and can be shift-clicked out. When the skills are forgotten again, the result
 * already shown cannot be taken. A smithing table then gets the same kind of check for the
 * netherite pickaxe.
 */
package ru.elrirel.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.research.Workshop;

class ResearchGatesTest {
    // The client's map cache keeps writing under the folder after the server stops, so it is not deleted.
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void gatedRecipeGivesNothingUntilLearnedThenCrafts() {
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer player = Workshop.settle(host, "Bob").player();
            ServerLevel level = player.level();
            ResourceKey<Recipe<?>> vise = ResourceKey.create(Registries.RECIPE, Identifier.parse("elrirel:vise"));
            Item viseItem = BuiltInRegistries.ITEM.getValue(Identifier.parse("elrirel:vise"));
            BlockPos table = player.blockPosition().offset(2, 0, 0);
            // Flag 3 both updates neighbours and sends the change to clients, as the standard
            // block update flags define it.
            level.setBlock(table, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
            new ServerPlayerGameMode(player).useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
            // Using the table must have opened a crafting menu; assertInstanceOf also returns it
            // already cast.
            CraftingMenu menu = assertInstanceOf(CraftingMenu.class, player.containerMenu);

            // Vise: three iron ingots over two cobblestones.
            for (int slot : new int[] {1, 2, 3}) menu.getSlot(slot).set(new ItemStack(Items.IRON_INGOT, 2));
            // Slot 0 is the result and slots 1 to 9 are the 3×3 grid, so 5 and 8 are the centre
            // and bottom of the middle column.
            for (int slot : new int[] {5, 8}) menu.getSlot(slot).set(new ItemStack(Items.COBBLESTONE, 2));
            assertTrue(menu.getSlot(0).getItem().isEmpty());
            player.getRecipeBook().addRecipes(List.of(level.getServer().getRecipeManager().byKey(vise).orElseThrow()), player);
            // Adding the recipe to the book directly does not make it known while the skill is
            // unlearned.
            assertFalse(player.getRecipeBook().contains(vise));
            List<ItemStack> grid = new ArrayList<>();
            for (int slot = 1; slot <= 9; slot++) grid.add(menu.getSlot(slot).getItem());
            // An automated crafter gets no result from the same grid either.
            assertTrue(CrafterBlock.getPotentialResults(level, CraftingInput.of(3, 3, grid)).isEmpty());

            Workshop.learn(host, player, "basics.metallurgy");
            // Twenty ticks let the learned skill reach the recipe book.
            host.tick(20);
            assertTrue(player.getRecipeBook().contains(vise));
            // The result slot is recomputed only when the grid reports a change, so this call is
            // needed to see the new result.
            menu.slotsChanged(menu.getCraftSlots());
            assertTrue(menu.getSlot(0).getItem().is(viseItem));

            // Forgotten again: the result already shown cannot be taken or shift-clicked.
            Workshop.learn(host, player);
            menu.clicked(0, 0, ContainerInput.PICKUP, player);
            menu.clicked(0, 0, ContainerInput.QUICK_MOVE, player);
            assertTrue(menu.getCarried().isEmpty());
            // Each grid slot still holds 2 ingredients, so nothing was spent while the skill was
            // forgotten.
            assertEquals(2, menu.getSlot(1).getItem().getCount());

            Workshop.learn(host, player, "basics.metallurgy");
            // Shift-clicking with the skill learned crafts until the 2 ingots in each slot run
            // out, which empties slot 1.
            menu.clicked(0, 0, ContainerInput.QUICK_MOVE, player);
            assertTrue(menu.getSlot(1).getItem().isEmpty());
            assertTrue(player.getInventory().contains(new ItemStack(viseItem)));

            // Smithing: the netherite pickaxe is made only once its skill is learned.
            player.closeContainer();
            // The same block position is reused, now as a smithing table.
            level.setBlock(table, Blocks.SMITHING_TABLE.defaultBlockState(), 3);
            new ServerPlayerGameMode(player).useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
            // Smithing slots are template 0, base 1, addition 2 and result 3.
            SmithingMenu smithing = assertInstanceOf(SmithingMenu.class, player.containerMenu);
            smithing.getSlot(0).set(new ItemStack(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE));
            smithing.getSlot(1).set(new ItemStack(Items.DIAMOND_PICKAXE));
            smithing.getSlot(2).set(new ItemStack(Items.NETHERITE_INGOT));
            assertTrue(smithing.getSlot(3).getItem().isEmpty());
            // The same call with no skills left the vise result unavailable, so the full chain of
            // skills is passed here.
            Workshop.learn(host, player, "basics.metallurgy", "smithing.copper", "smithing.iron_tools", "basics.terminal",
                    "smithing.netherite_tools");
            // Setting the addition again makes the menu recompute its result with the new skills.
            smithing.getSlot(2).set(new ItemStack(Items.NETHERITE_INGOT));
            assertTrue(smithing.getSlot(3).getItem().is(Items.NETHERITE_PICKAXE));
        }
    }
}
