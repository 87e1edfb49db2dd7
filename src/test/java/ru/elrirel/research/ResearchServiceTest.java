/*
 * Checks the research table: it detects modules placed next to it, it charges for and times a
 * research, and it unlocks recipes once the research ends. The first test goes through the client
 * screens, then sets the active research to an end time in the past so the server's research tick
 * finishes it. The second test calls ResearchService.start directly, meets each refusal in turn,
 * and confirms that a refusal spends nothing and starts nothing. Skill state is read and written
 * through the land service's research profile.
 */
package ru.elrirel.research;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.land.Settler;
import ru.elrirel.TestServer;
import ru.elrirel.client.research.ResearchScreen;
import ru.elrirel.land.LandService;

/**
 * The skill ids and recipe keys match the ones the research content defines, such as
 * basics.metallurgy and elrirel:forge.
 */
class ResearchServiceTest {
    // The client's map cache keeps writing under the folder after the server stops, so it is not deleted.
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void tableOnOwnLandDetectsModulesStartsResearchAndUnlocksItsRecipes() {
        try (TestServer host = new TestServer(folder)) {
            Connection bob = Workshop.settle(host, "Bob");
            ServerPlayer player = bob.player();
            ServerLevel level = player.level();
            // The chest one block east of the table and the furnace one block east and south are
            // picked up as two of the table's three modules without any linking step.
            BlockPos table = player.blockPosition().offset(2, 0, 0);
            level.setBlock(table, ResearchBlocks.block("research_table").defaultBlockState(), 3);
            level.setBlock(table.offset(1, 0, 0), Blocks.CHEST.defaultBlockState(), 3);
            level.setBlock(table.offset(1, 0, 1), Blocks.FURNACE.defaultBlockState(), 3);
            // Twenty cobblestone and eight coal are the stock that starting basic metallurgy draws
            // from.
            player.getInventory().add(new ItemStack(Items.COBBLESTONE, 20));
            player.getInventory().add(new ItemStack(Items.COAL, 8));

            new ServerPlayerGameMode(player).useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
            host.tick(3);
            assertInstanceOf(ResearchScreen.class, bob.client().gui.screen());
            // The screen reports 2 of 3 upgrades connected, and the upgrades page marks both
            // placed blocks as connected automatically.
            assertTrue(bob.client().screenLines().contains("Подключено улучшений: 2 из 3"));
            assertTrue(bob.client().click("Улучшения"));
            assertEquals(2, bob.client().screenLines().stream().filter("Подключено автоматически"::equals).count());
            assertTrue(bob.client().click("← Вернуться"));
            assertTrue(bob.client().click("Основы металла"));
            host.tick(3);
            assertTrue(bob.client().click("Начать исследование"));
            host.tick(3);
            // After the start, 4 cobblestone remain, so the research took 16. No coal remains, so
            // it took all 8.
            assertEquals(4, ResearchService.available(player, "cobblestone"));
            assertEquals(0, ResearchService.available(player, "coal"));
            ResearchProfile.Active active = ResearchService.profile(player).active();
            assertEquals("basics.metallurgy", active.skill());
            // The end time is about two minutes (120,000 ms) after now, within a ten-second
            // tolerance for the ticks in between.
            assertTrue(Math.abs(active.endsAt() - System.currentTimeMillis() - 120_000) < 10_000);
            assertTrue(bob.client().screenLines().contains("Оплачено · продолжается офлайн"));

            // The time is up: the server's research tick finishes it, tells the player and unlocks the recipes.
            LandService land = LandService.get(host.server);
            // An active research whose end time is 1 ms after the epoch is already overdue, so the
            // next research tick completes it.
            land.commit(land.state().withResearch(player.getUUID(),
                    new ResearchProfile(Set.of(), new ResearchProfile.Active("basics.metallurgy", 1))), null);
            host.tick(20);
            assertTrue(Settler.messages(player).contains("Изучено: Основы металлообработки"));
            // Metallurgy unlocks the forge and vise recipes in the player's recipe book, but not
            // the metallograph recipe.
            assertTrue(player.getRecipeBook().contains(recipe("elrirel:forge")));
            assertTrue(player.getRecipeBook().contains(recipe("elrirel:vise")));
            assertFalse(player.getRecipeBook().contains(recipe("elrirel:metallograph")));
        }
    }

    /**
     * The refusals come in a fixed order. A table with no modules is refused first. With chest,
     * furnace and anvil placed, the missing skill is the reason. With the skill learned, five
     * copper ingots are still not enough. The copper count and the empty active slot show that the
     * failed start changed nothing.
     */
    @Test
    void startChecksModulesThenPrerequisitesThenResources() {
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer player = Workshop.settle(host, "Bob").player();
            ServerLevel level = player.level();
            BlockPos table = player.blockPosition().offset(2, 0, 0);
            level.setBlock(table, ResearchBlocks.block("research_table").defaultBlockState(), 3);
            player.getInventory().add(new ItemStack(Items.COPPER_INGOT, 5));

            assertEquals("Подключите нужные улучшения стола исследователя.", refusal(player, table));
            level.setBlock(table.offset(1, 0, 0), Blocks.CHEST.defaultBlockState(), 3);
            level.setBlock(table.offset(1, 0, 1), Blocks.FURNACE.defaultBlockState(), 3);
            level.setBlock(table.offset(0, 0, 1), Blocks.ANVIL.defaultBlockState(), 3);
            assertEquals("Сначала изучите предыдущие умения.", refusal(player, table));
            Workshop.learn(host, player, "basics.metallurgy");
            assertEquals("Не хватает ресурсов. Предметы не списаны.", refusal(player, table));
            assertEquals(5, ResearchService.available(player, "copper_ingot"));
            assertEquals(null, ResearchService.profile(player).active());
        }
    }

    /**
     * Tries to start copper smithing at the table and returns the message of the
     * IllegalArgumentException that the start must throw.
     */
    private static String refusal(ServerPlayer player, BlockPos table) {
        return assertThrows(IllegalArgumentException.class,
                () -> ResearchService.start(player, table, "smithing.copper")).getMessage();
    }

    /**
     * Builds a recipe registry key from an id such as elrirel:forge, for recipe book lookups.
     */
    static ResourceKey<Recipe<?>> recipe(String id) {
        return ResourceKey.create(Registries.RECIPE, Identifier.parse(id));
    }
}
