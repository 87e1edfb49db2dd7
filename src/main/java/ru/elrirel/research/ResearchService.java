/*
 * Connects research to the game. Using a controller block opens a research or forge menu, and a
 * tick handler completes expired research. Recipe books are kept in step with learned skills,
 * crafting checks read the same profiles, and starting research charges items from the player's
 * inventory. Profiles are read from the shared LandService state and changed by committing a
 * withResearch copy of it. Deadlines are wall-clock milliseconds, so each reader works out
 * progress again by calling finish with the current time.
 */
package ru.elrirel.research;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.BlockEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;

public final class ResearchService {
    public static void initialize() {
        ResearchBlocks.initialize();
        ResearchMenu.initialize();
        ForgeService.initialize();

        BlockEvents.USE_WITHOUT_ITEM.register((state, world, pos, player, hit) -> {
            if (ResearchBlocks.controller(state.getBlock()).isEmpty()) return null;
            if (player instanceof ServerPlayer serverPlayer) openStation(serverPlayer, pos);
            // SUCCESS is returned for any controller block, whether or not the player is a
            // ServerPlayer. Only the server side actually opens a menu.
            return InteractionResult.SUCCESS;
        });

        // Same handling as the empty-hand event, so holding an item does not change what a
        // controller block does.
        BlockEvents.USE_ITEM_ON.register((stack, state, world, pos, player, hand, hit) -> {
            if (ResearchBlocks.controller(state.getBlock()).isEmpty()) return null;
            if (player instanceof ServerPlayer serverPlayer) openStation(serverPlayer, pos);
            return InteractionResult.SUCCESS;
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Everything below runs once every 20 ticks, about once per second at the normal tick
            // rate.
            if (server.getTickCount() % 20 != 0) return;
            if (LandService.failed(server)) return;
            LandService service = LandService.get(server);
            long now = System.currentTimeMillis();
            LandState next = service.state();
            // Iteration reads the unchanged service.state() while next collects withResearch
            // copies. finish returns the same profile when nothing ended, so equals skips
            // untouched players.
            for (var entry : service.state().research().entrySet()) {
                ResearchProfile finished = entry.getValue().finish(now);
                if (!finished.equals(entry.getValue()))
                    next = next.withResearch(entry.getKey(), finished);
            }
            // Identity test: next is still the original object unless some profile finished, so
            // commit runs only when there is something to save.
            if (next != service.state()) {
                // Captured before commit so the loop can tell which active skill each online
                // player just completed.
                LandState previous = service.state();
                service.commit(next, null);
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    ResearchProfile before = previous.research(player.getUUID());
                    // Messages go only to online, eligible players whose research was active
                    // before and is gone now. Offline players' results are committed without a
                    // message.
                    if (before.active() == null || next.research(player.getUUID()).active() != null
                        || !eligible(player)) continue;
                    player.sendSystemMessage(Component.literal("Изучено: "
                        + ResearchCatalog.skill(before.active().skill()).name()));
                    String hint = nextStep(before.active().skill());
                    if (!hint.isEmpty())
                        player.sendSystemMessage(Component.literal("Следующий шаг: " + hint));
                    // Both menus are told their slots changed so they re-evaluate contents now
                    // that the allowed recipes differ.
                    player.inventoryMenu.slotsChanged(player.getInventory());
                    player.containerMenu.slotsChanged(player.getInventory());
                }
            }
            // Runs every second whether or not anything finished, so recipe books also follow
            // eligibility changes and skills learned by other paths.
            server.getPlayerList().getPlayers().forEach(ResearchService::syncRecipeBook);
        });
    }

    /**
     * Returns how many recipes were awarded, or 0 when land state has failed or the player has
     * left.
     */
    public static int syncRecipeBook(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (LandService.failed(server) || player.hasDisconnected()) return 0;

        Set<String> learned = LandService.get(server).state().research(player.getUUID()).learned();
        ArrayList<RecipeHolder<?>> recipes = new ArrayList<>();
        ArrayList<RecipeHolder<?>> hidden = new ArrayList<>();
        boolean mayDiscover = eligible(player);
        ResourceKey<Recipe<?>> starter = ResourceKey.create(net.minecraft.core.registries.Registries.RECIPE,
            Identifier.fromNamespaceAndPath("elrirel", "research_table"));
        var starterRecipe = server.getRecipeManager().byKey(starter);
        // The research_table starter recipe is offered only to eligible players who lack it and
        // only if the recipe exists.
        boolean introduceResearch = mayDiscover && !player.getRecipeBook().contains(starter)
            && starterRecipe.isPresent();
        if (introduceResearch) starterRecipe.ifPresent(recipes::add);

        // A catalog recipe is awarded when its skill is learned, its product is not forge-made,
        // and an eligible player lacks it. In every other non-learned or forge case a copy already
        // in the book is queued for removal, so forge products and unlearned recipes are taken
        // away even if obtained earlier.
        for (ResearchCatalog.Skill skill : ResearchCatalog.SKILLS) {
            for (String id : skill.recipes()) {
                ResourceKey<Recipe<?>> key = ResourceKey.create(net.minecraft.core.registries.Registries.RECIPE, Identifier.parse(id));
                boolean known = player.getRecipeBook().contains(key);
                boolean forgeOnly = ResearchCatalog.product(id).station().equals("forge");
                if (learned.contains(skill.id()) && !forgeOnly) {
                    if (mayDiscover && !known)
                        server.getRecipeManager().byKey(key).ifPresent(recipes::add);
                } else if (known)
                    server.getRecipeManager().byKey(key).ifPresent(hidden::add);
            }
        }
        // Removal runs before awarding.
        if (!hidden.isEmpty()) player.resetRecipes(hidden);
        int awarded = recipes.isEmpty() ? 0 : player.awardRecipes(recipes);
        // The intro message depends on the starter actually being in the book after awarding, not
        // merely on it being offered.
        if (introduceResearch && player.getRecipeBook().contains(starter))
            player.sendSystemMessage(Component.literal(
                "Ваш путь: откройте карту на M → Задания. Журнал поможет обустроить мастерскую и найти станцию."));
        return awarded;
    }

    /**
     * Recipes outside the catalog count as learned. A catalog recipe counts only if it has a
     * product entry that is not forge-made, land state has not failed and the owning skill is in
     * the stored learned set.
     */
    public static boolean learnedRecipe(ServerPlayer player, ResourceKey<Recipe<?>> recipe) {
        ResearchCatalog.Skill skill = ResearchCatalog.forRecipe(recipe.identifier().toString());
        if (skill == null) return true;
        ResearchCatalog.Product product = ResearchCatalog.productOrNull(recipe.identifier().toString());
        return product != null && !product.station().equals("forge")
            && !LandService.failed(player.level().getServer()) && LandService.get(player.level().getServer())
            .state().research(player.getUUID()).learned().contains(skill.id());
    }

    /**
     * Requires all of: alive, not spectating, connected, authenticated, outside the LOBBY
     * dimension, and land state not failed.
     */
    public static boolean eligible(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && !player.hasDisconnected()
            && LandService.authenticated(player) && !player.level().dimension().equals(LandService.LOBBY)
            && !LandService.failed(player.level().getServer());
    }

    /**
     * Applies finish with the current time so callers see an expired research as learned before
     * the tick commits it. The result is not saved.
     */
    public static ResearchProfile profile(ServerPlayer player) {
        return LandService.get(player.level().getServer()).state().research(player.getUUID())
            .finish(System.currentTimeMillis());
    }

    public static boolean allowed(Player player, RecipeHolder<?> recipe) {
        // Non-server players always pass.
        if (!(player instanceof ServerPlayer serverPlayer)) return true;
        if (!eligible(serverPlayer)) return false;
        // Unlike learnedRecipe, a null recipe passes here, and so does a catalog recipe with no
        // product entry once its skill is learned.
        if (recipe == null) return true;
        String id = recipe.id().identifier().toString();
        ResearchCatalog.Skill skill = ResearchCatalog.forRecipe(id);
        if (skill == null) return true;
        if (!profile(serverPlayer).learned().contains(skill.id())) return false;
        ResearchCatalog.Product product = ResearchCatalog.productOrNull(id);
        return product == null || !product.station().equals("forge");
    }

    /**
     * Only the forge kind is gated, by basics.metallurgy. Every other kind counts as unlocked.
     */
    public static boolean stationUnlocked(ServerPlayer player, String kind) {
        return !kind.equals("forge") || profile(player).learned().contains("basics.metallurgy");
    }

    /**
     * Hint shown after a skill completes. Skills without one map to an empty string, which the
     * tick handler skips.
     */
    private static String nextStep(String skill) {
        return switch (skill) {
            case "basics.metallurgy" ->
                "создайте кузницу на верстаке, поставьте её на своей земле и откройте.";
            case "smithing.copper" -> "поставьте металлограф у стола, чтобы изучать железное снаряжение.";
            case "smithing.iron_tools" -> "изготовьте железные инструменты в кузнице с тисками.";
            case "basics.terminal" ->
                "изготовьте терминал в кузнице с тисками и поставьте его на своей земле.";

            default -> "";
        };
    }

    private static void openStation(ServerPlayer player, BlockPos center) {
        if (ResearchBlocks.controller(player.level().getBlockState(center).getBlock()).equals("forge"))
            ForgeService.open(player, center);
        else open(player, center);
    }

    public static void open(ServerPlayer player, BlockPos center) {
        if (!eligible(player) || center == null) return;
        ResearchStations.Snapshot station = ResearchStations.inspect(player, center);
        // Being out of range and having a non-research station both give the same overlay message.
        if (!player.isWithinBlockInteractionRange(center, 0)
            || !station.kind().equals("research")) {
            player.sendOverlayMessage(Component.literal("Исследовательская станция работает только на вашей земле в верхнем мире."));
            return;
        }
        // Configuration and guidance run only after the checks pass, just before the menu opens.
        ResearchStations.ensureConfiguration(player, center);
        GuidanceService.stationOpened(player, station);
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) ->
            new ResearchMenu(id, inventory, player, center),
            Component.literal("SECTOLCRAFT · Исследования")));
    }

    /**
     * Maps a stack to a cost key. Empty stacks and stacks whose components differ from the item's
     * defaults (for example renamed or damaged) give an empty key. Coal and charcoal share "coal",
     * any plank gives "planks", vanilla items give their bare path (minecraft:iron_ingot gives
     * "iron_ingot"), and other items give their full id.
     */
    public static String resource(ItemStack stack) {
        if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, new ItemStack(stack.getItem()))) return "";
        if (stack.is(Items.COAL) || stack.is(Items.CHARCOAL)) return "coal";
        if (stack.is(ItemTags.PLANKS)) return "planks";
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id.getNamespace().equals("minecraft") ? id.getPath() : id.toString();
    }

    public static int available(ServerPlayer player, String resource) {
        // start charges from the same slot range, so whatever this counts can actually be taken.
        int count = 0;
        // Hotbar and main inventory only
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (resource(stack).equals(resource)) count += stack.getCount();
        }
        return count;
    }

    public static void start(ServerPlayer player, BlockPos center, String id) {
        // Every check, including ResearchProfile.start's own rules and the resource count, runs
        // before any item is removed, so a thrown exception leaves the inventory untouched.
        if (!eligible(player) || !player.containerMenu.getCarried().isEmpty())
            throw new IllegalArgumentException("Сначала войдите и уберите предмет с курсора.");
        if (center == null || !player.isWithinBlockInteractionRange(center, 0))
            throw new IllegalArgumentException("Подойдите к своей станции.");

        ResearchCatalog.Skill skill = ResearchCatalog.skill(id);
        ResearchStations.Snapshot station = ResearchStations.inspect(player, center);
        if (!station.kind().equals("research")
            || !station.satisfies(skill.researchModules()))
            throw new IllegalArgumentException("Подключите нужные улучшения стола исследователя.");

        LandService service = LandService.get(player.level().getServer());
        // Built from the current time, which also finishes an expired active research, but
        // committed only after charging.
        ResearchProfile profile = service.state().research(player.getUUID())
            .start(id, System.currentTimeMillis());

        for (var entry : skill.cost().entrySet())
            if (available(player, entry.getKey()) < entry.getValue())
                throw new IllegalArgumentException("Не хватает ресурсов. Предметы не списаны.");

        // remaining counts down per resource, and getOrDefault with 0 skips slots whose key is not
        // in the cost. Example: a cost of 10 planks over stacks of 6 and 8 takes 6, then 4,
        // leaving the second stack at 4.
        HashMap<String, Integer> remaining = new HashMap<>(skill.cost());
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            String resource = resource(stack);
            int taken = Math.min(stack.getCount(), remaining.getOrDefault(resource, 0));
            if (taken <= 0) continue;
            stack.shrink(taken);
            remaining.put(resource, remaining.get(resource) - taken);
        }
        service.commit(service.state().withResearch(player.getUUID(), profile), player);
        // Stacks were shrunk in place, so the inventory is marked changed and both menus resend
        // their full contents to the client.
        player.getInventory().setChanged();
        player.inventoryMenu.sendAllDataToRemote();
        player.containerMenu.sendAllDataToRemote();
    }
}
