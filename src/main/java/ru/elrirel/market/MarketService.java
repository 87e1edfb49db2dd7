/*
 * Runs an item market for each running server, with trading done through broker entities placed at
 * active railway stations. The static setup registers the broker entity type, menu and network
 * payloads, and lifecycle hooks that create and remove one instance per server. Each tick, at most
 * once per 20 game ticks, it advances pricing and spawns any missing brokers. A player action is
 * first turned into a Quote by quote(), where buying runs on one background matching thread.
 * confirm() then checks that quote against current state and builds the next market state, wallet
 * transfer and player inventory, which the store commits together. Any persistence failure marks
 * the shared transaction log as faulted, stops the service and halts the server.
 */
package ru.elrirel.market;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueOutput;

import org.slf4j.LoggerFactory;

import ru.elrirel.economy.Coins;
import ru.elrirel.economy.WalletService;
import ru.elrirel.economy.WalletStore;
import ru.elrirel.land.LandService;
import ru.elrirel.railway.RailwayService;
import ru.elrirel.railway.RailwayState;

public final class MarketService {
    /**
     * Assigned once by initialize and stays null until then, so the broker type is only usable
     * after mod setup has run.
     */
    public static EntityType<MarketBrokerEntity> BROKER;

    /**
     * Keyed by object identity, so each server object gets its own service. An entry is added on
     * SERVER_STARTING and removed on SERVER_STOPPED.
     */
    private static final Map<MinecraftServer, MarketService> SERVERS = new IdentityHashMap<>();
    private final MinecraftServer server;
    private final MarketStore store;
    /**
     * Core and maximum size are both 1, so at most one buy match computes at a time, with up to 16
     * more queued. Submitting a 17th pending task throws RejectedExecutionException, which quote()
     * turns into a retry message for the player.
     */
    private final ExecutorService matching = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(16), task -> {
                Thread thread = new Thread(task, "elrirel-market-matching");
                // A daemon thread, so a queued or running match never keeps the JVM alive after
                // shutdown.
                thread.setDaemon(true);
                return thread;
            });
    /**
     * The true flag makes this access-ordered, so together with removeEldestEntry it acts as an
     * LRU cache of 128 decoded icons. Inserting a 129th key evicts the entry read least recently.
     */
    private final Map<String, ItemStack> icons = new LinkedHashMap<>(128, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ItemStack> eldest) {
            return size() > 128;
        }
    };
    private ItemStack icon(String encoded) {
        // Decodes against the overworld only on a cache miss, and returns a copy so callers cannot
        // change the cached stack.
        return icons.computeIfAbsent(encoded, key -> MarketItems.decode(key, server.overworld())).copy();
    }

    /**
     * Set on SERVER_STOPPING or by fail(). Once set, ticks are skipped and async buy results
     * arriving later are dropped.
     */
    private boolean stopped;
    /**
     * Game time before which tick() does nothing, which gives a one-second work cadence at the
     * normal tick rate.
     */
    private long nextTick;
    /**
     * Per player, the game time before which notifySales sends nothing. It is kept in memory only.
     */
    private final Map<UUID, Long> nextNotice = new HashMap<>();

    // Never earlier than the latest recorded market time, so timestamps stay monotonic.
    private long now() {
        // Only the last receipt and the last stock entry are checked, so this relies on both lists
        // being appended in time order. For example, with a clock of 1000 and a last receipt at
        // 1200, it returns 1200.
        long recent = Math.max(System.currentTimeMillis(), state().pricedAt());
        if (!state().receipts().isEmpty()) recent = Math.max(recent, state().receipts().getLast().at());
        if (!state().stocks().isEmpty()) recent = Math.max(recent, state().stocks().getLast().at());
        return recent;
    }

    private MarketService(MinecraftServer server) throws IOException {
        this.server = server;
        // The store shares the land service's transaction log, so LandService must already be set
        // up for this server or this call fails. The current wall clock is passed in for recovery.
        store = new MarketStore(LandService.get(server).transactions(), System.currentTimeMillis());
    }

    public static MarketService get(MinecraftServer server) {
        MarketService service = SERVERS.get(server);
        // Reached when the server has not started yet, or has already stopped and been removed
        // from SERVERS.
        if (service == null) throw new IllegalStateException("Market not initialized");
        return service;
    }

    /**
     * Must run once during mod setup, before any server starts. The lifecycle hooks, payload types
     * and receivers registered here are global.
     */
    public static void initialize() {
        Identifier id = Identifier.fromNamespaceAndPath("elrirel", "market_broker");
        // Hitbox of 0.6 by 1.95 blocks and a client tracking range of 8. The registry key matches
        // the identifier.
        BROKER = Registry.register(BuiltInRegistries.ENTITY_TYPE, id,
                EntityType.Builder.of(MarketBrokerEntity::new, MobCategory.MISC)
                        .sized(0.6F, 1.95F).clientTrackingRange(8).build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
        FabricDefaultAttributeRegistry.register(BROKER, MarketBrokerEntity.createAttributes());
        MarketMenu.initialize();
        PayloadTypeRegistry.clientboundPlay().register(MarketNotice.TYPE, MarketNotice.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MarketNotice.Ack.TYPE, MarketNotice.Ack.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(MarketNotice.Ack.TYPE,
                (ack, context) -> MarketService.get(context.server()).acknowledge(context.player(), ack.id()));
        PayloadTypeRegistry.serverboundPlay().register(MarketAction.TYPE, MarketAction.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MarketSnapshot.TYPE, MarketSnapshot.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(MarketAction.TYPE, (action, context) -> {
            var container = context.player().containerMenu;
            // An action is handled only while the sender has a MarketMenu open. Otherwise it is
            // dropped without a reply.
            if (container instanceof MarketMenu menu) menu.handle(action);
        });
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            try {
                SERVERS.put(server, new MarketService(server));
            } catch (IOException error) {
                // Failing to build the store aborts server start, rather than running without
                // market recovery.
                throw new UncheckedIOException("Cannot recover market", error);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            MarketService service = SERVERS.get(server);
            if (service != null) {
                // The flag is set before the executor shuts down, so completions already posted to
                // the server thread see it and bail out. shutdownNow interrupts the worker and
                // discards queued matches.
                service.stopped = true;
                service.matching.shutdownNow();
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(SERVERS::remove);
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            MarketService service = SERVERS.get(server);
            // Runs every server tick. tick() throttles itself, and a stopped service is skipped.
            if (service != null && !service.stopped) service.tick();
        });
    }

    public void notifySales(ServerPlayer player) {
        // Sends only to authenticated players whose client registered the notice payload, and only
        // while the land transaction log is not failed.
        if (!LandService.authenticated(player) || LandService.failed(server)
                || !ServerPlayNetworking.canSend(player, MarketNotice.TYPE)) return;
        MarketState.Notice notice = state().notices().get(player.getUUID());
        if (notice == null || notice.quantity() == 0) return;
        long now = server.overworld().getGameTime();
        // Resends at most once every 40 game ticks per player. The throttle is recorded before
        // sending, so a player with a pending notice is re-sent about every two seconds until they
        // acknowledge.
        if (now < nextNotice.getOrDefault(player.getUUID(), 0L)) return;
        nextNotice.put(player.getUUID(), now + 40L);
        // The announced flag is saved before the packet goes out, because acknowledge() ignores
        // notices that are not announced. If the save fails, fail() throws and nothing is sent.
        if (!notice.announced()) {
            var notices = new HashMap<>(state().notices());
            notice = notice.announce();
            notices.put(player.getUUID(), notice);
            try {
                store.save(state().withNotices(notices));
            } catch (IOException error) {
                fail(error);
            }
        }
        ServerPlayNetworking.send(player, new MarketNotice(notice.id(), notice.quantity(), notice.coins()));
    }

    private void acknowledge(ServerPlayer player, UUID id) {
        if (!LandService.authenticated(player) || LandService.failed(server)) return;
        MarketState.Notice notice = state().notices().get(player.getUUID());
        // Ignores a stale or mismatched id, so only an ack for the notice currently stored clears
        // it.
        if (notice == null || !notice.id().equals(id) || !notice.announced()) return;
        MarketState.Notice next = notice.acknowledge();
        var notices = new HashMap<>(state().notices());
        // acknowledge() on the notice returns null when nothing remains, and the entry is then
        // dropped. Otherwise the returned notice replaces it.
        if (next == null) notices.remove(player.getUUID()); else notices.put(player.getUUID(), next);
        try {
            store.save(state().withNotices(notices));
            // The throttle is cleared only after a successful save, so a remaining or later notice
            // can be sent on the next call.
            nextNotice.remove(player.getUUID());
        } catch (IOException error) {
            fail(error);
        }
    }

    public MarketState state() {
        return store.state();
    }

    public long treasury(String station) {
        return state().treasury(station);
    }

    public static BlockPos brokerPosition(RailwayState.Station station, int spacing) {
        // Offsets 17 and 19 from the cell origin, one block above station height. For example, a
        // cell origin of x 100, z 200 and station y 64 gives 117, 65, 219.
        return new BlockPos(station.cell().x(spacing) + 17, station.y() + 1, station.cell().z(spacing) + 19);
    }

    private void tick() {
        if (LandService.failed(server) || server.overworld() == null) return;
        long tick = server.overworld().getGameTime();
        // With nextTick set 20 ticks ahead, pricing and broker spawning run at most once per 20
        // game ticks.
        if (tick < nextTick) return;
        nextTick = tick + 20L;
        try {
            MarketState next = MarketPricing.tick(state(), now());
            // A save happens only when pricing returned a different state object, so an unchanged
            // market causes no write.
            if (next != state()) store.save(next);
            var network = RailwayService.get(server).state();
            for (var station : network.stations().values()) {
                if (station.stage() != RailwayState.Stage.ACTIVE || !station.structureReady()) continue;
                var pos = brokerPosition(station, network.spacing());
                // Block coordinates shifted by 4 give chunk coordinates. Stations in chunks that
                // are not loaded and ticking are skipped until a later tick.
                if (!server.overworld().areEntitiesActuallyLoadedAndTicking(
                        new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4))) continue;
                // A name-based UUID makes the broker id the same for a station cell on every tick
                // and restart. Because of this, the getEntity check prevents spawning duplicates.
                UUID id = UUID.nameUUIDFromBytes(("elrirel:market:" + station.cell().id()).getBytes(StandardCharsets.UTF_8));
                if (server.overworld().getEntity(id) != null) continue;
                MarketBrokerEntity broker = new MarketBrokerEntity(BROKER, server.overworld());
                broker.setUUID(id);
                broker.bind(station.cell().id(), pos);
                server.overworld().addFreshEntity(broker);
            }
        } catch (IOException error) {
            fail(error);
        }
    }

    /**
     * Requires both entities alive in the overworld, with the player authenticated and within 8
     * blocks, since a squared distance above 64 is rejected. The broker must also stand exactly at
     * the position computed for its active, ready station, so a displaced broker cannot open the
     * market.
     */
    public boolean valid(ServerPlayer player, MarketBrokerEntity broker) {
        if (player == null || broker == null || !broker.isAlive() || broker.level() != player.level()
                || !player.isAlive() || !LandService.authenticated(player) || LandService.failed(server)
                || !player.level().dimension().equals(Level.OVERWORLD) || player.distanceToSqr(broker) > 64) return false;
        var network = RailwayService.get(server).state();
        var station = network.stations().get(broker.station());
        return station != null && station.stage() == RailwayState.Stage.ACTIVE && station.structureReady()
                && broker.blockPosition().equals(brokerPosition(station, network.spacing()));
    }

    public void open(ServerPlayer player, MarketBrokerEntity broker) {
        if (!valid(player, broker)) return;
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, owner) -> new MarketMenu(id, inventory, broker), Component.literal("Биржа")));
        // The first snapshot is pushed right after opening, if the new container really is a
        // market menu.
        if (player.containerMenu instanceof MarketMenu menu) menu.send();
    }

    public String stationName(String id) {
        var station = RailwayService.get(server).state().stations().get(id);
        // Falls back to a generic name for unknown ids instead of failing, because snapshots name
        // stations from stored lots and receipts.
        return station == null ? "Станция" : station.name();
    }

    private long tariff(String from, String to) {
        var network = RailwayService.get(server).state();
        var a = network.stations().get(from); var b = network.stations().get(to);
        // A missing station becomes an IllegalArgumentException, which callers show to the player
        // as a message.
        if (a == null || b == null) throw new IllegalArgumentException("Станция недоступна");
        return MarketMatching.tariff(a.cell(), b.cell(), network.spacing());
    }

    private MarketState.Lot ownLot(ServerPlayer player, String id) {
        // Matches by the string form of the lot id and by seller, so a player can only get their
        // own lot. A sold or removed lot raises a player-facing error.
        return state().lots().stream().filter(l -> l.id().toString().equals(id)
                && l.seller().equals(player.getUUID())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Товар уже продан или снят"));
    }

    private static String itemId(String item) {
        // A stable name-based id for an encoded item string. It is the row id on the buy tab and
        // the target that BUY actions send back.
        return UUID.nameUUIDFromBytes(item.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private long price(ItemStack stack, long requested) {
        // A positive requested price is used as is. Zero or a negative value falls back to the
        // market recommendation, and a zero recommendation is rejected.
        if (requested > 0) return requested;
        var valuation = MarketCatalog.evaluate(stack, server.overworld());
        long recommendation = state().recommendation(valuation.key(), valuation.base());
        if (recommendation == 0) throw new IllegalArgumentException("Для этого варианта пока нет рыночной цены — укажите свою");
        return recommendation;
    }

    public void quote(MarketMenu menu, MarketAction action) {
        if (!menu.stillValid(menu.owner) || action.quantity() < 1) throw new IllegalArgumentException("Укажите количество");
        // The old quote is cleared first, so an action that fails validation leaves nothing to
        // confirm.
        menu.quote = null;
        int amount = action.quantity();
        if (action.kind() == MarketAction.Kind.BUY) {
            // The chosen lot only proves that another seller still offers this item, and it
            // supplies the item and stack size.
            MarketState.Lot chosen = state().lots().stream()
                    .filter(l -> itemId(l.item()).equals(action.target()) && !l.seller().equals(menu.owner.getUUID()))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("Этот товар уже купили"));
            ItemStack proof = MarketItems.decode(chosen.item(), server.overworld());
            // Checks that the buyer has room for the full amount before matching. The computed
            // inventory is discarded here and rebuilt in confirm().
            delivery(menu.owner, proof, amount);
            // Offers are every lot with the same encoded item. The buyer UUID goes to the matcher
            // along with them.
            List<MarketMatching.Offer> offers = state().lots().stream()
                    .filter(l -> l.item().equals(chosen.item())).map(MarketState.Lot::offer).toList();
            Map<String, Long> tariffs = new HashMap<>();
            // Tariffs from each offer's station to this broker are read on the server thread. The
            // worker then gets only the offers, the tariff map and a supplier that reports whether
            // the menu has closed.
            offers.forEach(o -> tariffs.put(o.station(), tariff(o.station(), menu.broker.station())));
            int requestedCount = amount; UUID buyer = menu.owner.getUUID();
            menu.busy = true; menu.message = "Подбираем полную стоимость с перевозкой…";
            try {
            CompletableFuture.supplyAsync(() -> MarketMatching.buy(offers, buyer, requestedCount,
                    chosen.maxStack(), tariffs, () -> menu.closed), matching)
                    .whenComplete((result, error) -> server.execute(() -> {
                        // A late result is dropped if the server is stopping or the menu is no
                        // longer valid.
                        if (stopped || !menu.stillValid(menu.owner)) return;
                        menu.busy = false;
                        if (error != null) {
                            // supplyAsync failures arrive wrapped in CompletionException. Only
                            // IllegalArgumentException messages reach the player, and any other
                            // error shows a generic retry text.
                            Throwable cause = error instanceof CompletionException ? error.getCause() : error;
                            menu.message = cause instanceof IllegalArgumentException
                                    ? cause.getMessage() : "Не удалось рассчитать покупку. Повторите попытку";
                        } else {
                            // A buy quote has no single price or slot, shown as 0 and -1. The
                            // per-lot revisions are carried inside the parts for confirm() to
                            // re-check.
                            menu.quote = new Quote(UUID.randomUUID(), action.kind(), chosen.item(), requestedCount,
                                    0, -1, 0, result.parts(), result.shipping(), result.goods(), result.total());
                            menu.message = "Проверьте стоимость и подтвердите покупку";
                        }
                        menu.send();
                    }));
            } catch (RejectedExecutionException busy) {
                // Resets busy before throwing, since no completion will ever run for a task that
                // was rejected.
                menu.busy = false;
                throw new IllegalArgumentException("Сейчас много запросов. Повторите расчёт через несколько секунд");
            }
            // Returns early so the generic prompt below does not overwrite the message set during
            // matching.
            return;
        } else if (action.kind() == MarketAction.Kind.SELL) {
            int slot;
            // The target is the inventory slot index as text, checked against the main inventory
            // size.
            try { slot = Integer.parseInt(action.target()); }
            catch (NumberFormatException invalid) { throw new IllegalArgumentException("Выберите предмет"); }
            if (slot < 0 || slot >= Inventory.INVENTORY_SIZE) throw new IllegalArgumentException("Выберите предмет из инвентаря");
            ItemStack item = menu.owner.getInventory().getItem(slot);
            // Sellability and count are checked against the live stack now, and both are checked
            // again in confirm().
            MarketItems.requireSellable(item); if (amount > item.getCount()) throw new IllegalArgumentException("В инвентаре недостаточно предметов");
            long price = price(item, action.price());
            menu.quote = new Quote(UUID.randomUUID(), action.kind(), MarketItems.encode(item, server.overworld()), amount,
                    price, slot, 0, List.of(), Map.of(), Coins.multiply(price, amount), 0);
        } else {
            // Every other kind acts on one of the player's own lots, identified by its lot id.
            MarketState.Lot lot = ownLot(menu.owner, action.target());
            // The requested amount is checked against the lot's current size even for a reprice,
            // which then uses the whole lot.
            if (amount > lot.quantity()) throw new IllegalArgumentException("Часть товара уже купили. Выберите количество заново");
            long price = action.kind() == MarketAction.Kind.REPRICE
                    ? price(MarketItems.decode(lot.item(), server.overworld()), action.price()) : lot.price();
            long shipping = action.kind() == MarketAction.Kind.WITHDRAW
                    ? MarketMatching.shipping(tariff(lot.station(), menu.broker.station()), amount, lot.maxStack()) : 0;
            if (action.kind() == MarketAction.Kind.REPRICE) amount = lot.quantity();
            // The lot revision is saved in the single part, so confirm() rejects the quote if the
            // lot changed meanwhile.
            menu.quote = new Quote(UUID.randomUUID(), action.kind(), lot.item(), amount, price, -1,
                    lot.revision(), List.of(new MarketMatching.Part(lot.offer(), amount)),
                    Map.of(lot.station(), shipping), Coins.multiply(price, amount), shipping);
        }
        menu.message = "Проверьте условия и подтвердите действие";
    }

    public void confirm(MarketMenu menu, UUID id) {
        if (!menu.stillValid(menu.owner)) return;
        // A receipt with this id from the same actor means the quote was already committed, so a
        // repeated confirm reports that instead of trading twice.
        if (state().receipts().stream().anyMatch(r -> r.id().equals(id) && r.actor().equals(menu.owner.getUUID()))) {
            menu.quote = null; menu.message = "Операция уже выполнена"; return;
        }
        Quote quote = menu.quote;
        if (quote == null || !quote.id.equals(id)) throw new IllegalArgumentException("Подтвердите новый расчёт");
        ServerPlayer player = menu.owner; UUID actor = player.getUUID();
        // One timestamp is taken for every record this confirm writes.
        MarketState before = state(); long now = now();
        // Working copies of every changing collection. The stored state stays untouched unless the
        // commit succeeds.
        var lots = new ArrayList<>(before.lots()); var treasuries = new HashMap<>(before.treasuries());
        var bases = new HashMap<>(before.bases()); var receipts = new ArrayList<>(before.receipts());
        var trades = new ArrayList<>(before.trades()); var notices = new HashMap<>(before.notices());
        Map<UUID, Long> money = new HashMap<>(); List<ItemStack> inventory = null;
        // Each confirm advances the sequence by one. addExact throws on overflow before anything
        // is written.
        long sequence = Math.addExact(before.sequence(), 1L);
        // All parts are checked before any change: the lot must still exist with the same
        // revision, at least the quoted quantity and the same item. A sell quote has no parts.
        for (MarketMatching.Part part : quote.parts) {
            var actual = lots.stream().filter(l -> l.id().equals(part.offer().id())).findFirst().orElse(null);
            if (actual == null || actual.revision() != part.offer().revision()
                    || actual.quantity() < part.quantity() || !actual.item().equals(quote.item))
                throw new IllegalArgumentException("Товар изменился. Проверьте новый расчёт");
        }
        ItemStack proof = MarketItems.decode(quote.item, server.overworld());
        String action;
        if (quote.kind == MarketAction.Kind.SELL) {
            ItemStack held = player.getInventory().getItem(quote.slot); MarketItems.requireSellable(held);
            // Guards against the slot changing between quote and confirm, such as a swapped item
            // or a smaller stack.
            if (held.getCount() < quote.quantity || !ItemStack.isSameItemSameComponents(held, proof))
                throw new IllegalArgumentException("Предмет в инвентаре изменился. Выберите его заново");
            var valuation = MarketCatalog.evaluate(proof, server.overworld());
            // The new lot starts at revision 0 and is stamped with this sequence. The last field
            // is set to now only when base value is positive and price is at most twice base: with
            // base 10, a price of 20 stamps now, while 21 stores 0.
            lots.add(new MarketState.Lot(UUID.randomUUID(), actor, menu.broker.station(), quote.item, valuation.key(),
                    valuation.base(), proof.getMaxStackSize(), quote.quantity, quote.price, 0, sequence,
                    valuation.base() > 0 && quote.price <= valuation.base() * 2 ? now : 0));
            // The limit is counted after the new lot is added, so a listing that would use a 28th
            // slot is refused.
            if (MarketItems.slots(lots, actor) > 27) throw new IllegalArgumentException("На рынке заняты все 27 слотов. Заберите или продайте часть вещей");
            if (valuation.base() > 0) bases.put(valuation.key(), valuation.base());
            // Only a copy is shrunk here. The live inventory changes after the commit succeeds.
            inventory = inventory(player); inventory.get(quote.slot).shrink(quote.quantity);
            action = "Выставлено";
        } else if (quote.kind == MarketAction.Kind.REPRICE) {
            // The lot is looked up again in the current state. indexOf in the copied list finds it
            // through record equality.
            var lot = ownLot(player, quote.parts.getFirst().offer().id().toString());
            lots.set(lots.indexOf(lot), lot.reprice(quote.price, sequence, now)); action = "Цена изменена";
        } else {
            // Builds the post-delivery inventory and throws when it does not fit, before any money
            // or lots change.
            inventory = delivery(player, proof, quote.quantity);
            // The buyer is debited the full total, while a withdraw with zero total moves no money
            // for the actor.
            if (quote.total > 0) money.put(actor, -quote.total);
            for (MarketMatching.Part part : quote.parts) {
                var lot = lots.stream().filter(l -> l.id().equals(part.offer().id())).findFirst().orElseThrow();
                // Withdrawing is limited to the player's own lots, and buying to lots owned by
                // someone else.
                if ((quote.kind == MarketAction.Kind.WITHDRAW && !lot.seller().equals(actor))
                        || (quote.kind == MarketAction.Kind.BUY && lot.seller().equals(actor)))
                    throw new IllegalArgumentException("Недоступный товар");
                // A lot that is fully taken is removed. Otherwise it is replaced by a copy with
                // the remaining quantity.
                if (lot.quantity() == part.quantity()) lots.remove(lot);
                else lots.set(lots.indexOf(lot), lot.remaining(lot.quantity() - part.quantity()));
                if (quote.kind == MarketAction.Kind.BUY) {
                    long proceeds = Coins.multiply(lot.price(), part.quantity());
                    // Proceeds are merged per seller, so a seller with several matched lots is
                    // credited once with the sum.
                    money.merge(lot.seller(), proceeds, Coins::add);
                    trades.add(new MarketState.Trade(id, now, lot.valuation(), actor, lot.seller(), part.quantity(), proceeds));
                    receipts.add(new MarketState.Receipt(id, lot.seller(), now, "Продано", quote.item, part.quantity(), proceeds, 0));
                    ServerPlayer seller = server.getPlayerList().getPlayer(lot.seller());
                    // Sellers who are offline or not authenticated accumulate a notice, which
                    // notifySales announces later.
                    if (seller == null || !LandService.authenticated(seller)) {
                        MarketState.Notice old = notices.getOrDefault(lot.seller(), new MarketState.Notice(0L, 0L));
                        notices.put(lot.seller(), old.add(part.quantity(), proceeds));
                    }
                }
            }
            // Shipping fees are credited to the treasury of each source station. Zero fees add no
            // entry.
            quote.shipping.forEach((station, fee) -> { if (fee > 0) treasuries.merge(station, fee, Coins::add); });
            action = quote.kind == MarketAction.Kind.BUY ? "Куплено" : "Возвращено";
        }
        // The actor's receipt records the goods value and the summed shipping of every source
        // station.
        long shipping = quote.shipping.values().stream().mapToLong(Long::longValue).sum();
        receipts.add(new MarketState.Receipt(id, actor, now, action, quote.item, quote.quantity, quote.goods, shipping));
        MarketState next = new MarketState(1, sequence, before.pricedAt(), lots, treasuries, bases, before.prices(),
                trades, MarketPricing.stockChanged(before, lots, now), receipts, notices);
        // A wallet state is computed only when money moves. The transfer is applied through the
        // store commit together with the market state.
        WalletStore wallets = WalletService.get(server); WalletStore.State nextMoney = money.isEmpty() ? null : wallets.transfer(money);
        try {
            // Player data is serialized only for kinds that change the inventory, which here is
            // every kind except reprice.
            byte[] data = inventory == null ? null : playerData(player, inventory);
            store.commit(id, next, wallets, nextMoney, data == null ? null : actor, data);
            if (inventory != null) {
                // The live inventory is overwritten slot by slot only after commit returns, then
                // marked changed and synced to the client.
                for (int slot = 0; slot < inventory.size(); slot++) player.getInventory().setItem(slot, inventory.get(slot));
                player.getInventory().setChanged(); player.inventoryMenu.broadcastChanges();
            }
            menu.quote = null; menu.message = action + ": " + quote.quantity + " шт.";
        } catch (IOException error) {
            fail(error);
        } catch (RuntimeException error) {
            fail(new IOException("Cannot finish committed market operation", error));
        }
    }

    private static List<ItemStack> inventory(ServerPlayer player) {
        ArrayList<ItemStack> items = new ArrayList<>();
        // Copies each main-inventory slot, so later edits never touch the live inventory.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) items.add(player.getInventory().getItem(slot).copy());
        return items;
    }

    // First pass tops up matching stacks, second pass fills empty slots.
    private static List<ItemStack> delivery(ServerPlayer player, ItemStack proof, int quantity) {
        List<ItemStack> items = inventory(player); int remaining = quantity;
        for (int pass = 0; pass < 2; pass++) for (int slot = 0; slot < items.size() && remaining > 0; slot++) {
            ItemStack existing = items.get(slot);
            if (pass == 0 && (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, proof))
                    || pass == 1 && !existing.isEmpty()) continue;
            int capacity = Math.min(proof.getMaxStackSize(), player.getInventory().getMaxStackSize())
                    - existing.getCount();
            int moved = Math.min(remaining, Math.max(0, capacity));
            if (existing.isEmpty()) items.set(slot, proof.copyWithCount(moved)); else existing.grow(moved);
            remaining -= moved;
        }
        if (remaining > 0) throw new IllegalArgumentException("В инвентаре мало места. Освободите его или выберите меньше вещей");
        return items;
    }

    private static byte[] playerData(ServerPlayer player, List<ItemStack> items) throws IOException {
        // Saves the whole player, then replaces its Inventory list with the given items. Empty
        // slots are left out of the list.
        TagValueOutput data = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.registryAccess());
        player.saveWithoutId(data); CompoundTag root = data.buildResult();
        TagValueOutput inventory = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.registryAccess());
        var list = inventory.list("Inventory", ItemStackWithSlot.CODEC);
        for (int slot = 0; slot < items.size(); slot++) if (!items.get(slot).isEmpty()) list.add(new ItemStackWithSlot(slot, items.get(slot)));
        root.put("Inventory", inventory.buildResult().get("Inventory"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The result is gzip-compressed NBT bytes for the store commit.
        NbtIo.writeCompressed(root, bytes); return bytes.toByteArray();
    }

    private void fail(IOException error) {
        // The shared transaction log is marked faulted first, then the service stops and the
        // server halts. The method always throws, so no code after a call to it runs.
        LandService.get(server).transactions().fault();
        stopped = true;
        LoggerFactory.getLogger("elrirel").error("Cannot persist market transaction; stopping to protect recovery", error);
        server.halt(false);
        throw new UncheckedIOException("Market transaction needs recovery", error);
    }

    public MarketSnapshot snapshot(MarketMenu menu) {
        ServerPlayer player = menu.owner; ArrayList<RowData> rows = new ArrayList<>();
        // Sell tab: one row per non-empty inventory slot, with the slot index as row id.
        if (menu.tab == MarketAction.Tab.SELL) {
            for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
                ItemStack item = player.getInventory().getItem(slot); if (item.isEmpty()) continue;
                String hint = ""; long recommendation = 0;
                try {
                    // A failed sellability or encoding check becomes the row hint and leaves the
                    // recommendation at 0. Such items are shown as a plain stack of their item.
                    MarketItems.requireSellable(item); MarketItems.encode(item, server.overworld());
                    var valuation = MarketCatalog.evaluate(item, server.overworld());
                    recommendation = state().recommendation(valuation.key(), valuation.base());
                } catch (IllegalArgumentException invalid) { hint = invalid.getMessage(); }
                ItemStack shown = hint.isEmpty() ? item.copyWithCount(1) : new ItemStack(item.getItem());
                rows.add(new RowData(Integer.toString(slot), () -> shown, item.getCount(),
                        0, recommendation, "Инвентарь", hint));
            }
        } else if (menu.tab == MarketAction.Tab.OWN) {
            // Own tab: the player's lots, each with its current recommendation and station name.
            for (var lot : state().lots()) if (lot.seller().equals(player.getUUID()))
                rows.add(new RowData(lot.id().toString(), () -> icon(lot.item()), lot.quantity(), lot.price(),
                        state().recommendation(lot.valuation(), lot.base()), stationName(lot.station()), ""));
        } else if (menu.tab == MarketAction.Tab.HISTORY) {
            List<MarketState.Receipt> receipts = state().receipts();
            // History tab, newest first. The list index is appended to the row id so rows stay
            // unique when receipts share an id.
            for (int i = receipts.size() - 1; i >= 0; i--) {
                var receipt = receipts.get(i); if (!receipt.actor().equals(player.getUUID())) continue;
                rows.add(new RowData(receipt.id() + ":" + i, () -> icon(receipt.item()), receipt.quantity(), receipt.goods(), 0,
                        receipt.action(), "Перевозка: " + receipt.shipping() + " монет"));
            }
        } else {
            // Market tab: lots from other sellers, grouped by encoded item in first-seen order,
            // with the summed quantity capped at the int maximum, the lowest price and a count of
            // distinct stations.
            LinkedHashMap<String, List<MarketState.Lot>> grouped = new LinkedHashMap<>();
            for (var lot : state().lots()) if (!lot.seller().equals(player.getUUID()))
                grouped.computeIfAbsent(lot.item(), key -> new ArrayList<>()).add(lot);
            grouped.forEach((itemKey, lots) -> rows.add(new RowData(itemId(itemKey), () -> icon(itemKey),
                            (int) Math.min(Integer.MAX_VALUE, lots.stream().mapToLong(MarketState.Lot::quantity).sum()),
                            lots.stream().mapToLong(MarketState.Lot::price).min().orElseThrow(), 0,
                            lots.stream().map(MarketState.Lot::station).distinct().count() + " станций",
                            "Стоимость перевозки — в расчёте покупки")));
        }
        String needle = menu.search.toLowerCase(Locale.ROOT).replace('ё', 'е');
        // Icons are built lazily through suppliers, but an active search decodes every row's icon
        // to read its search text.
        if (!needle.isEmpty()) rows.removeIf(row -> !MarketCatalog.searchText(row.icon().get()).contains(needle));
        // Twelve rows per page, at least one page, and the page is clamped. For example, 25 rows
        // give 3 pages, and a stored page of 5 becomes 2, which shows only row 24.
        int pages = Math.max(1, (rows.size() + 12 - 1) / 12); menu.page = Math.min(menu.page, pages - 1);
        var visible = rows.subList(menu.page * 12, Math.min(rows.size(), (menu.page + 1) * 12)).stream().map(RowData::row).toList();
        MarketSnapshot.Quote quote = null;
        if (menu.quote != null) {
            var value = menu.quote;
            long shipping = value.shipping.values().stream().mapToLong(Long::longValue).sum();
            String sources = value.shipping.entrySet().stream()
                    .map(e -> stationName(e.getKey()) + ": " + e.getValue() + " мон.")
                    .collect(Collectors.joining("; "));
            // Caps the source text at 8192 characters: 8189 kept characters plus one ellipsis.
            if (sources.length() > 8192) sources = sources.substring(0, 8189) + "…";
            quote = new MarketSnapshot.Quote(value.id, value.kind, MarketItems.decode(value.item, server.overworld()),
                value.quantity, value.price, value.goods, shipping, value.total, sources);
        }
        // Each snapshot also carries the wallet balance and the number of market slots the player
        // uses.
        return new MarketSnapshot(menu.containerId, menu.session, stationName(menu.broker.station()), menu.tab, menu.page,
            pages, WalletService.get(server).balance(player.getUUID()),
                MarketItems.slots(state().lots(), player.getUUID()), menu.message, menu.busy, visible, quote);
    }

    /**
     * The compact constructor stores unmodifiable copies of parts and shipping, and List.copyOf
     * and Map.copyOf reject null elements.
     */
    public record Quote(UUID id, MarketAction.Kind kind, String item, int quantity, long price, int slot, long revision,
        List<MarketMatching.Part> parts, Map<String, Long> shipping, long goods, long total) { public Quote { parts = List.copyOf(parts); shipping = Map.copyOf(shipping); } }

    /**
     * The icon is held as a supplier, so it is built only when the row is converted or searched.
     */
    private record RowData(String id, Supplier<ItemStack> icon, int quantity, long price, long market, String source, String hint) {
        MarketSnapshot.Row row() { return new MarketSnapshot.Row(id, icon.get(), quantity, price, market, source, hint); }
    }
}
