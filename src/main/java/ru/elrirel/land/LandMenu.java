/*
 * Runs a land purchase screen that has no item slots. The server fills an int array with the plot,
 * its prices, the player's deposited and carried resources, a status and the wallet balance, and
 * the client reads the same array through synced data slots. Each broadcast refreshes the array
 * and re-checks the quote at most once per 20 ticks. Buttons deposit, buy or refund through
 * LandService, then store a Feedback ordinal and bump a reply counter.
 */
package ru.elrirel.land;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import ru.elrirel.economy.WalletService;
import ru.elrirel.terminal.TerminalService;

public final class LandMenu extends AbstractContainerMenu {
    @SuppressWarnings("unchecked")
    public static final MenuType<LandMenu> TYPE = Registry.register(BuiltInRegistries.MENU,
            Identifier.fromNamespaceAndPath("elrirel", "land"),
            new MenuType<LandMenu>(LandMenu::new, FeatureFlags.DEFAULT_FLAGS));
    public static final List<String> RESOURCES =
            List.of("logs", "cobblestone", "copper_ingot", "gold_ingot", "diamond");
    public static final int DEPOSIT = 0;
    public static final int BUY = 1;
    public static final int REFUND = 2;

    public enum Feedback {READY, DEPOSITED, NOTHING, REFUNDED, FULL, INSUFFICIENT, STALE, WAIT, REJECTED}

    /**
     * Layout of values: 0–2 hold plot x, plot z and region size, 3–7 prices, 8–12 deposited, 13–17
     * carried, then status, valid flag, ready flag, reply counter and the two balance halves, 24
     * ints in all.
     */
    private static final int PRICE = 3;
    private static final int HELD = 8;
    private static final int AVAILABLE = HELD + RESOURCES.size();
    private static final int STATUS = AVAILABLE + RESOURCES.size();
    private static final int VALID = STATUS + 1;
    private static final int READY = VALID + 1;
    private static final int REPLY = READY + 1;
    private static final int BALANCE = REPLY + 1;
    private final int[] values = new int[BALANCE + 2];
    private final LandService service;
    private final LandRules.Quote quote;
    private final ServerPlayer owner;
    private final BlockPos terminal;
    private long nextAction;
    private long nextQuoteCheck;

    public static void initialize() {
    }

    /**
     * Client-side constructor: with no service the owner stays null, nothing is computed locally
     * and every value arrives through the data slots.
     */
    public LandMenu(int id, Inventory inventory) {
        this(id, inventory, null, null);
    }

    public LandMenu(int id, Inventory inventory, LandService service, LandRules.Quote quote) {
        this(id, inventory, service, quote, null);
    }

    LandMenu(int id, Inventory inventory, LandService service, LandRules.Quote quote, BlockPos terminal) {
        super(TYPE, id);
        this.service = service;
        this.quote = quote;
        this.terminal = terminal == null ? null : terminal.immutable();
        this.owner = service == null ? null : (ServerPlayer) inventory.player;
        // Each int value is synced as two 16-bit data slots
        addDataSlots(new ContainerData() {
            public int get(int index) {
                // Slot 2k carries the low 16 bits of values[k] and slot 2k+1 the high 16 bits; for
                // 70000 (0x11170) that is 0x1170 and 0x0001.
                return (short) (values[index / 2] >>> index % 2 * 16);
            }

            public void set(int index, int value) {
                int shift = index % 2 * 16;
                // Only the addressed half is replaced, so the halves can arrive in either order,
                // and masking with 0xFFFF undoes the sign extension from get.
                values[index / 2] = values[index / 2] & ~(0xFFFF << shift) | (value & 0xFFFF) << shift;
            }

            public int getCount() {
                return values.length * 2;
            }
        });
        if (owner == null) return;
        values[0] = quote.plot().x();
        values[1] = quote.plot().z();
        values[2] = quote.size();
        for (int i = 0; i < RESOURCES.size(); i++)
            values[PRICE + i] = quote.price().get(RESOURCES.get(i));
        values[VALID] = 1;
        refresh();
        // On the client READY stays 0 until synced, so balance() and funded() report 0 and false
        // until then.
        values[READY] = 1;
    }

    public int plotX() {
        return values[0];
    }

    public int plotZ() {
        return values[1];
    }

    public int regionSize() {
        return values[2];
    }

    public int price(int resource) {
        return values[PRICE + resource];
    }

    public int held(int resource) {
        return values[HELD + resource];
    }

    public int available(int resource) {
        return values[AVAILABLE + resource];
    }

    public boolean ready() {
        return values[READY] == 1;
    }

    public long balance() {
        // The low half is masked to stop sign extension: halves -1 and 0 give 4294967295, not -1.
        return ready() ? ((long) values[BALANCE] & 0xFFFF_FFFFL) | ((long) values[BALANCE + 1] << 32) : 0;
    }

    public boolean offerValid() {
        return values[VALID] == 1;
    }

    public int reply() {
        return values[REPLY];
    }

    public Feedback feedback() {
        // Clamped so any out-of-range status maps to READY or REJECTED instead of throwing.
        return Feedback.values()[Math.clamp(values[STATUS], 0, Feedback.values().length - 1)];
    }

    /**
     * True only when every resource's deposit covers its price and the menu is ready.
     */
    public boolean funded() {
        for (int i = 0; i < RESOURCES.size(); i++) {
            if (held(i) < price(i)) return false;
        }
        return ready();
    }

    /**
     * True if some resource is still short of its price and the player carries at least one of it.
     */
    public boolean canDeposit() {
        for (int i = 0; i < RESOURCES.size(); i++) {
            if (held(i) < price(i) && available(i) > 0) return true;
        }
        return false;
    }

    public boolean hasDeposit() {
        for (int i = 0; i < RESOURCES.size(); i++) {
            if (held(i) > 0) return true;
        }
        return false;
    }

    private void refresh() {
        if (owner == null) return;
        // Balance reads 0 once the menu is no longer valid for the owner.
        long balance = stillValid(owner)
                ? WalletService.get(owner.level().getServer()).balance(owner.getUUID()) : 0;
        values[BALANCE] = (int) balance;
        values[BALANCE + 1] = (int) (balance >>> 32);
        var held = service.state().items(owner.getUUID());
        for (int i = 0; i < RESOURCES.size(); i++) {
            values[HELD + i] = LandRules.held(held, RESOURCES.get(i));
            values[AVAILABLE + i] = 0;
        }
        // Slots 0–35 are the main inventory and hotbar; armor and offhand are not counted.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = owner.getInventory().getItem(slot);
            String resource = LandService.resource(stack);
            if (resource != null) values[AVAILABLE + RESOURCES.indexOf(resource)] += stack.getCount();
        }
        long tick = owner.level().getGameTime();
        if (tick >= nextQuoteCheck) {
            checkQuote();
            nextQuoteCheck = tick + 20;
        }
    }

    private void checkQuote() {
        // Invalidity is sticky: once VALID is 0 the quote is never checked again for this menu.
        if (!offerValid()) return;
        try {
            // A fresh quote for the same plot must equal the stored one in every field, so any
            // change in region, size, density or price marks it stale, as does an exception from
            // eligible.
            if (!service.eligible(owner, quote.plot()).equals(quote)) values[VALID] = 0;
        } catch (IllegalArgumentException invalid) {
            values[VALID] = 0;
        }
        if (!offerValid()) values[STATUS] = Feedback.STALE.ordinal();
    }

    @Override
    public void broadcastChanges() {
        refresh();
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int action) {
        // Only the owner, with this very menu open, may press buttons 0 to 2.
        if (player != owner || owner == null || player.containerMenu != this
                || action < DEPOSIT || action > REFUND) return false;
        if (!stillValid(player)) {
            owner.closeContainer();
            return false;
        }
        // Presses within 10 ticks of the last accepted one get WAIT and change nothing.
        var status = player.level().getGameTime() < nextAction ? Feedback.WAIT : null;
        if (status == null) {
            nextAction = player.level().getGameTime() + 10;
            refresh();
            // Called directly so a press always sees a current quote, bypassing the 20-tick
            // throttle in refresh.
            checkQuote();
            try {
                // Refund stays allowed on a stale offer; deposit and buy get STALE.
                if (action != REFUND && !offerValid()) {
                    status = Feedback.STALE;
                } else if (action == DEPOSIT) {
                    boolean hadItems = canDeposit();
                    service.deposit(owner, quote, terminal);
                    status = hadItems ? Feedback.DEPOSITED : Feedback.NOTHING;
                } else if (action == BUY) {
                    if (funded()) {
                        service.buy(owner, quote, terminal);
                        // A successful purchase returns without setting a status or bumping the
                        // reply counter.
                        return true;
                    }
                    status = Feedback.INSUFFICIENT;
                } else {
                    service.refund(owner);
                    // FULL when deposited items remain after the refund.
                    status = service.state().items(owner.getUUID()).isEmpty()
                            ? Feedback.REFUNDED : Feedback.FULL;
                }
            } catch (IllegalArgumentException rejected) {
                status = Feedback.REJECTED;
            }
        }
        refresh();
        values[STATUS] = status.ordinal();
        // The counter wraps to 1 instead of overflowing and changes on every answer, so the client
        // can tell two identical statuses apart.
        values[REPLY] = values[REPLY] == Integer.MAX_VALUE ? 1 : values[REPLY] + 1;
        super.broadcastChanges();
        return true;
    }

    /**
     * With no slots, clicks do nothing; all interaction goes through clickMenuButton.
     */
    @Override
    public void clicked(int slot, int button, ContainerInput click, Player player) {
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    /**
     * Valid only for the authenticated, living owner in the overworld, who must stand inside the
     * quoted plot or, when opened from a terminal, still pass the terminal check.
     */
    @Override
    public boolean stillValid(Player player) {
        return player == owner && owner != null && LandService.authenticated(owner)
                && player.isAlive() && player.level().dimension().equals(Level.OVERWORLD)
                && (terminal == null
                ? Plot.containing(player.getBlockX(), player.getBlockZ()).equals(quote.plot())
                : TerminalService.valid(owner, terminal));
    }
}
