/*
 * Drives the expedition chain end to end on a running test server with a real client connection.
 * It covers starting an expedition from the terminal menu or the /expedition command, the search
 * for a site plot that resumes after a restart, the rules that reject a plot, and solving each
 * site's puzzle for items and coins in a fixed stage order. Three helpers act for the player:
 * next() requests the next site and waits for it, use() walks to a block and returns the first
 * reply, and press() paces key presses on the shared client. rewards() flattens the inventory into
 * "count item [custom name]" strings that the assertions compare.
 */
package ru.elrirel.expedition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.client.expedition.ClientExpedition;
import ru.elrirel.client.expedition.ExpeditionScreen;
import ru.elrirel.economy.WalletService;
import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.land.Plot;
import ru.elrirel.land.Settler;
import ru.elrirel.terminal.TerminalBlocks;

class ExpeditionServiceTest {
    private static final Plot HOME = new Plot(5, 5);
    // The tower's clue blocks for the console's symbols sun, forest, water and fire.
    private static final List<Block> SYMBOLS = List.of(Blocks.GOLD_BLOCK, Blocks.SPRUCE_LEAVES, Blocks.LAPIS_BLOCK,
            Blocks.REDSTONE_BLOCK);

    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void terminalStartsTheTowerExpeditionAndTheClientGetsItsTarget() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            Connection link = host.join("Bob");
            ServerPlayer bob = Settler.settle(host, link, HOME);
            BlockPos terminal = bob.blockPosition().east();
            bob.level().setBlock(terminal, TerminalBlocks.TERMINAL.defaultBlockState(), 3);
            Settler.use(bob, terminal);
            host.tick(2);
            // The clicks follow the menu path from the terminal's main screen to the tower
            // expedition, and each click must find its button.
            assertTrue(link.client().click("Экспедиции"));
            assertTrue(link.client().click("Сигнальная башня"));
            assertTrue(link.client().click("Начать экспедицию"));
            host.tick(2);
            // Two ticks after the start request the search is running; after the next 100 ticks
            // the site is expected to be found and built.
            assertEquals(ExpeditionService.Stage.SEARCHING_TOWER, ExpeditionService.stage(bob));
            host.tick(100);

            LandState.Expedition tower = ExpeditionService.expedition(bob);
            BlockPos console = new BlockPos(tower.consoleX(), tower.consoleY(), tower.consoleZ());
            assertEquals(ExpeditionService.Stage.TOWER, ExpeditionService.stage(bob));
            assertTrue(bob.level().getBlockState(console).is(ExpeditionBlocks.TOWER_TERMINAL));
            // The chosen plot belongs to the candidate list that ExpeditionSearch derives from the
            // home plot and the player id.
            assertTrue(ExpeditionSearch.candidates(HOME, bob.getUUID(), 1).contains(tower.plot()));
            // The chat line gives the console's X and Z, and the client-side target below must
            // carry the same coordinates.
            assertTrue(Settler.messages(bob).stream().anyMatch(line -> line.startsWith("Сигнальная башня: X "
                    + console.getX() + ", Z " + console.getZ() + " · примерно ")), Settler.messages(bob).toString());
            assertEquals(new ClientExpedition.Target(1, console.getX(), console.getZ()), ClientExpedition.target());
        }
    }

    @Test
    void searchContinuesAfterARestartWhereItStopped() throws Exception {
        List<Plot> candidates;
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer bob = Settler.settle(host, host.join("Bob"), HOME);
            // The candidate list is taken before the search starts, so the indexes checked after
            // the restart refer to this same order.
            candidates = ExpeditionSearch.candidates(HOME, bob.getUUID(), 1);
            // The first eight candidates are taken by a neighbour while the search runs its first tick.
            LandService land = LandService.get(host.server);
            LandState before = land.state();
            LandState taken = before;
            // withClaim returns a new state each time; only the final state is committed, in one
            // commit.
            for (Plot plot : candidates.subList(0, 8))
                taken = taken.withClaim(new LandState.Claim(plot, UUID.randomUUID(), UUID.randomUUID()), null);
            land.commit(taken, null);
            host.server.getCommands().performPrefixedCommand(bob.createCommandSourceStack(), "/expedition");
            host.tick(1);
            LandState now = land.state();
            // Rebuilds the state with the claims from before the neighbour's claims and everything
            // else, including the search progress, from now, at a revision one past the current
            // one. The eight plots are free again, so a result at index 8 or later shows the
            // search kept its place instead of starting over.
            land.commit(new LandState(11, now.revision() + 1, before.claims(), now.homes(), now.escrow(), now.research(),
                    now.expeditions(), now.stationConfigurations(), now.preparedStarters(), now.supplyOrders(),
                    now.railway()), null);
        }
        Files.delete(folder.resolve("config/EasyAuth/main.json"));
        Files.delete(folder.resolve("config/EasyAuth/extended.json"));
        // The second server opens the same folder, so the world and land state written by the
        // first one are loaded again.
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer bob = host.join("Bob").player();
            host.tick(2);
            // After rejoining, Bob logs in with /login and a few ticks pass before his search
            // report is read.
            host.server.getCommands().performPrefixedCommand(bob.createCommandSourceStack(), "/login 12345678");
            host.tick(3);
            // The report names INTERRUPTED with 8, which matches the eight claimed candidates the
            // first run rejected before it stopped.
            assertEquals(new ExpeditionSearch.Report(ExpeditionSearch.Reason.INTERRUPTED, 8, false),
                    ExpeditionService.searchReport(bob));
            host.server.getCommands().performPrefixedCommand(bob.createCommandSourceStack(), "/expedition");
            host.tick(100);
            assertEquals(ExpeditionService.Stage.TOWER, ExpeditionService.stage(bob));
            // An index of 8 or more means none of the first eight candidates were chosen, though
            // they are unclaimed now.
            assertTrue(candidates.indexOf(ExpeditionService.expedition(bob).plot()) >= 8);
        }
    }

    @Test
    void searchRejectsPlotsNearClaimsBeyondTheBorderOnWaterAndOnSlopes() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer bob = Settler.settle(host, host.join("Bob"), HOME);
            // Near a claim: a neighbour owns the plot east of every candidate.
            LandService land = LandService.get(host.server);
            LandState claimed = land.state();
            // Claiming the plot east of each candidate puts every candidate next to a claim, so
            // the search has nothing left to accept.
            for (Plot plot : ExpeditionSearch.candidates(HOME, bob.getUUID(), 1))
                claimed = claimed.withClaim(new LandState.Claim(new Plot(plot.x() + 1, plot.z()), UUID.randomUUID(),
                        UUID.randomUUID()), null);
            land.commit(claimed, null);
            host.server.getCommands().performPrefixedCommand(bob.createCommandSourceStack(), "/expedition");
            host.tick(40);
            assertEquals(new ExpeditionSearch.Report(ExpeditionSearch.Reason.OCCUPIED, 128, true),
                    ExpeditionService.searchReport(bob));

            // Beyond the world border: a home in the last plots before the border's corner, the plots inside taken.
            ServerPlayer carol = Settler.settle(host, host.join("Carol"), new Plot(937_496, 937_496));
            ServerLevel level = host.server.overworld();
            claimed = land.state();
            for (Plot plot : ExpeditionSearch.candidates(land.state().home(carol.getUUID()).plot(), carol.getUUID(), 1))
                if (level.getWorldBorder().isWithinBounds(new BlockPos(plot.x() * 32 + 31, 64, plot.z() * 32 + 31)))
                    claimed = claimed.withClaim(new LandState.Claim(new Plot(plot.x() - 1, plot.z()), UUID.randomUUID(),
                            UUID.randomUUID()), null);
            land.commit(claimed, null);
            host.server.getCommands().performPrefixedCommand(carol.createCommandSourceStack(), "/expedition");
            host.tick(40);
            assertEquals(ExpeditionSearch.Reason.BOUNDARY, ExpeditionService.searchReport(carol).reason());

            // Water over a whole plot, and a plot rising one block per column.
            Plot water = new Plot(1, 5), slope = new Plot(3, 5);
            for (int x = 0; x < 32; x++)
                for (int z = 0; z < 32; z++) {
                    int wx = water.x() * 32 + x, wz = water.z() * 32 + z;
                    // The heightmap gives the first free y above the surface, so each water block
                    // lies directly on the ground across all 32 by 32 columns.
                    level.setBlock(new BlockPos(wx, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz), wz),
                            Blocks.WATER.defaultBlockState(), 3);
                    int sx = slope.x() * 32 + x, sz = slope.z() * 32 + z;
                    // Stone fills each column from its surface up to y 139 + x. Column 0 tops out
                    // at 139 and column 31 at 170, a rise of one block per column.
                    for (int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, sx, sz); y < 140 + x; y++)
                        level.setBlock(new BlockPos(sx, y, sz), Blocks.STONE.defaultBlockState(), 3);
                }
            // structureFloor is called directly for the camp phase, so each plot's rejection
            // reason is checked without running a search.
            assertEquals(ExpeditionSearch.Reason.WATER,
                    ExpeditionService.structureFloor(level, water, ExpeditionService.Phase.CAMP).reason());
            assertEquals(ExpeditionSearch.Reason.SLOPE,
                    ExpeditionService.structureFloor(level, slope, ExpeditionService.Phase.CAMP).reason());
        }
    }

    @Test
    void towerConsoleAnswersWrongThenRewardsTheRightCode() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            Connection link = host.join("Bob");
            ServerPlayer bob = Settler.settle(host, link, HOME);
            host.server.getCommands().performPrefixedCommand(bob.createCommandSourceStack(), "/expedition");
            host.tick(100);
            LandState.Expedition tower = ExpeditionService.expedition(bob);
            BlockPos console = new BlockPos(tower.consoleX(), tower.consoleY(), tower.consoleZ());
            // Bob stands just south of the console, close enough to use it.
            bob.snapTo(console.getX() + 0.5, console.getY(), console.getZ() + 1.5, 0, 0);
            Settler.use(bob, console);
            host.tick(2);
            assertInstanceOf(ExpeditionScreen.class, link.client().gui.screen());

            // Four Tab presses reach the confirm control, which sends the code with the rows
            // untouched. The test expects that code to be wrong and no items to be given.
            press(host, link, InputConstants.KEY_TAB, 4);
            press(host, link, InputConstants.KEY_RETURN, 1);
            host.tick(2);
            assertTrue(link.client().screenLines().contains("Код неверный. Сверьтесь со знаками в башне."));
            assertEquals(List.of(), rewards(bob));

            // The code is the tower's clue blocks, bottom to top; each press of a row moves it one symbol on.
            press(host, link, InputConstants.KEY_TAB, 2);
            for (BlockPos clue : SignalTowerStructure.clues(console.offset(0, 0, 2))) {
                // The number of presses is the clue block's index in SYMBOLS: a gold clue needs
                // none, spruce one and redstone three. A block not in the list gives -1, and
                // press() then presses nothing.
                press(host, link, InputConstants.KEY_RETURN, SYMBOLS.indexOf(bob.level().getBlockState(clue).getBlock()));
                press(host, link, InputConstants.KEY_TAB, 1);
            }
            // After the fourth row and its Tab, focus is on confirm again.
            press(host, link, InputConstants.KEY_RETURN, 1);
            host.tick(2);
            assertTrue(link.client().screenLines().contains("Сигнал зажжён. Награда получена."));
            assertEquals(List.of("8 iron_ingot", "8 bread", "16 torch"), rewards(bob));
            assertTrue(ExpeditionService.expedition(bob).completed());
            // Lighting the tower gives three item stacks and 100 coins, and moves the stage to
            // READY_CAMP.
            assertEquals(ExpeditionService.Stage.READY_CAMP, ExpeditionService.stage(bob));
            assertEquals(100, WalletService.get(host.server).balance(bob.getUUID()));
        }
    }

    @Test
    void campMineObservatoryAndSecretCachesRewardOnceInStageOrder() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            Connection link = host.join("Bob");
            List<ExpeditionService.Stage> stages = new ArrayList<>();
            // The stage is read before settling as well, so the list below starts at LOCKED.
            stages.add(ExpeditionService.stage(link.player()));
            ServerPlayer bob = Settler.settle(host, link, HOME);
            stages.add(ExpeditionService.stage(bob));
            LandState.Expedition e = next(host, bob, stages);
            BlockPos console = new BlockPos(e.consoleX(), e.consoleY(), e.consoleZ());
            use(bob, console);
            BlockPos[] clues = SignalTowerStructure.clues(console.offset(0, 0, 2));
            // clickMenuButton(bob, row) turns a row's symbol on the server menu directly, without
            // the client screen or its pause. Button 10 then submits the code.
            for (int row = 0; row < 4; row++)
                for (int n = SYMBOLS.indexOf(bob.level().getBlockState(clues[row]).getBlock()); n > 0; n--)
                    bob.containerMenu.clickMenuButton(bob, row);
            bob.containerMenu.clickMenuButton(bob, 10);
            bob.closeContainer();
            stages.add(ExpeditionService.stage(bob));
            // Using the tower's secret cache twice must give the find reply first and the empty
            // reply second.
            assertEquals(List.of("Секретный тайник найден!", "Тайник уже пуст."),
                    List.of(use(bob, ExpeditionService.towerSecret(console)), use(bob, ExpeditionService.towerSecret(console))));
            // Clearing the inventory makes the next rewards() list hold only the camp's items.
            bob.getInventory().clearContent();

            e = next(host, bob, stages);
            BlockPos cache = new BlockPos(e.cacheX(), e.cacheY(), e.cacheZ());
            // Until its three marks are found, the field cache stays closed and reports how many
            // are left.
            assertEquals("Тайник закрыт · осталось знаков: 3", use(bob, cache));
            // The three marks sit at fixed offsets from the cache. Using the third one again
            // reports it as already found without changing the count.
            assertEquals(List.of("Знак найден · 1/3", "Знак найден · 2/3", "Все знаки найдены · откройте тайник",
                    "Знак уже найден · 3/3"), List.of(use(bob, cache.offset(-4, 0, -4)), use(bob, cache.offset(4, 1, -3)),
                    use(bob, cache.offset(-3, 2, 4)), use(bob, cache.offset(-3, 2, 4))));
            assertEquals(List.of("Экспедиция завершена. Полевой тайник и компас разведчика — ваши.",
                    "Полевой тайник уже собран."), List.of(use(bob, cache), use(bob, cache)));
            assertEquals(List.of("Секретный тайник найден!", "Тайник уже пуст."),
                    List.of(use(bob, FieldCampStructure.secret(cache)), use(bob, FieldCampStructure.secret(cache))));
            assertEquals(List.of("1 compass Компас разведчика", "16 copper_ingot", "8 cooked_salmon", "6 leather",
                    "2 emerald", "4 gold_ingot"), rewards(bob));
            bob.getInventory().clearContent();

            e = next(host, bob, stages);
            BlockPos mine = new BlockPos(e.mineX(), e.mineY(), e.mineZ());
            BlockPos[] pumps = IllustratedMineStructure.pumps(mine), parts = IllustratedMineStructure.parts(mine);
            BlockPos cavern = mine.below(IllustratedMineStructure.CAVERN_DROP);
            // The mine must be solved in order. The cache refuses until the passage is drained.
            // Pump 0 needs the drive found in parts[0], and then it opens the first gate.
            assertEquals(List.of("Сначала осушите проход.", "Не хватает привода · осмотрите старую мастерскую",
                    "Привод найден · вернитесь к первому насосу", "Первый шлюз открыт · найдите две детали для второго насоса"),
                    List.of(use(bob, IllustratedMineStructure.cache(mine)), use(bob, pumps[0]), use(bob, parts[0]),
                            use(bob, pumps[0])));
            // The block at offset (-3, -9, 0) from the cavern becomes air once the first gate
            // opens, while the gate at (5, -9, 0) stays until pump 1 is repaired with parts[1] and
            // parts[2].
            assertTrue(bob.level().getBlockState(cavern.offset(-3, -9, 0)).isAir());
            assertTrue(bob.level().getBlockState(cavern.offset(5, -9, 0)).is(ExpeditionBlocks.SLUICE_GATE));
            assertEquals(List.of("Деталь найдена · осталась ещё одна", "Детали собраны · восстановите второй насос",
                    "Вода ушла · проход открыт"), List.of(use(bob, parts[1]), use(bob, parts[2]), use(bob, pumps[1])));
            assertTrue(bob.level().getBlockState(cavern.offset(5, -9, 0)).isAir());
            // The bonus box and the stockroom each give their contents once and then report being
            // empty.
            assertEquals(List.of("Найдена старая шкатулка.", "Шкатулка уже пуста.",
                    "Штольня исследована. Припасы и фонарь — ваши.", "Кладовая уже пуста."),
                    List.of(use(bob, IllustratedMineStructure.bonus(mine)), use(bob, IllustratedMineStructure.bonus(mine)),
                            use(bob, IllustratedMineStructure.cache(mine)), use(bob, IllustratedMineStructure.cache(mine))));
            assertEquals(List.of("2 emerald", "6 glow_berries", "1 lantern Фонарь штольни", "10 iron_ingot", "16 coal",
                    "8 baked_potato"), rewards(bob));
            bob.getInventory().clearContent();

            LandState.Observatory site = next(host, bob, stages).observatory();
            BlockPos floor = new BlockPos(site.x(), site.y(), site.z());
            assertEquals("Архив закрыт · настройте три линзы по журналу смотрителя.",
                    use(bob, ObservatoryStructure.archive(floor)));
            // The reply from the notes is ignored here; the lens directions are read from all the
            // chat lines they send.
            use(bob, ObservatoryStructure.notes(floor));
            // The notes name a direction for each lens; a lens turns north → east → south → west.
            List<String> notes = Settler.messages(bob), directions = List.of("север", "восток", "юг", "запад");
            // The header is fifth from the end, so lines size-4 to size-2 hold the three lenses in
            // order.
            assertEquals("Журнал смотрителя · настройка линз:", notes.get(notes.size() - 5));
            BlockPos[] lenses = ObservatoryStructure.lenses(floor);
            for (int lens = 0; lens < 3; lens++)
                for (int turn = directions.indexOf(notes.get(notes.size() - 4 + lens).split(" → ")[1]); turn > 0; turn--)
                    use(bob, lenses[lens]);
            assertEquals(List.of("Обсерватория восстановлена. Архив и подзорная труба смотрителя — ваши.",
                    "Архив уже получен."), List.of(use(bob, ObservatoryStructure.archive(floor)),
                    use(bob, ObservatoryStructure.archive(floor))));
            assertEquals(List.of("1 spyglass Подзорная труба смотрителя", "1 book Архив смотрителя", "6 amethyst_shard",
                    "3 emerald"), rewards(bob));
            stages.add(ExpeditionService.stage(bob));
            // Each of the four sites pays once: 100 + 150 + 200 + 250 = 700 coins.
            assertEquals(100 + 150 + 200 + 250, WalletService.get(host.server).balance(bob.getUUID()));

            // Fourteen stages are recorded: a READY, SEARCHING and built stage for each site, with
            // none repeated.
            assertEquals(List.of(ExpeditionService.Stage.LOCKED, ExpeditionService.Stage.AVAILABLE,
                    ExpeditionService.Stage.SEARCHING_TOWER, ExpeditionService.Stage.TOWER, ExpeditionService.Stage.READY_CAMP,
                    ExpeditionService.Stage.SEARCHING_CAMP, ExpeditionService.Stage.CAMP, ExpeditionService.Stage.READY_MINE,
                    ExpeditionService.Stage.SEARCHING_MINE, ExpeditionService.Stage.MINE,
                    ExpeditionService.Stage.READY_OBSERVATORY, ExpeditionService.Stage.SEARCHING_OBSERVATORY,
                    ExpeditionService.Stage.OBSERVATORY, ExpeditionService.Stage.OBSERVATORY_COMPLETE), stages);
        }
    }

    // Asks for the next expedition and waits until its site is built; records the stages passed.
    private static LandState.Expedition next(TestServer host, ServerPlayer player, List<ExpeditionService.Stage> stages) {
        // The current stage is added only if it differs from the last one recorded. Before the
        // first call the list ends with AVAILABLE and nothing is added; after the camp it ends
        // with CAMP, so READY_MINE is added.
        if (!stages.getLast().equals(ExpeditionService.stage(player))) stages.add(ExpeditionService.stage(player));
        host.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/expedition");
        stages.add(ExpeditionService.stage(player));
        // The test expects 100 ticks to be enough for the search and the site's construction.
        host.tick(100);
        stages.add(ExpeditionService.stage(player));
        return ExpeditionService.expedition(player);
    }

    // The player walks up to the block and uses it; the answer shown to them.
    private static String use(ServerPlayer player, BlockPos pos) {
        // Standing one block above the target puts the player within reach of it, and clearing
        // earlier messages makes the first message this use's reply.
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 0, 0);
        player.clearReceivedMessages();
        Settler.use(player, pos);
        List<String> messages = Settler.messages(player);
        // A use with no reply gives an empty string rather than an exception.
        return messages.isEmpty() ? "" : messages.getFirst();
    }

    private static List<String> rewards(ServerPlayer player) {
        List<String> items = new ArrayList<>();
        // Slots 0 to 35 are the player's main inventory and hotbar; armour and offhand are not
        // read.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) continue;
            String name = stack.getItem().toString().replace("minecraft:", "");
            Component custom = stack.get(DataComponents.CUSTOM_NAME);
            // A named stack reads, for example, "1 compass Компас разведчика"; an unnamed one has
            // no trailing name.
            items.add(stack.getCount() + " " + name + (custom == null ? "" : " " + custom.getString()));
        }
        return items;
    }

    // Presses a key on the open screen, after the screen's short pause between two requests.
    private static void press(TestServer host, Connection link, int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            host.tick(3);
            // The sleep lets wall-clock time pass, which ticks alone do not. With times of zero or
            // less the loop presses nothing.
            Thread.sleep(220);
            host.tick(1);
            link.client().pressKey(key);
        }
    }
}
