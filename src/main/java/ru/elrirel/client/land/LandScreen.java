/*
 * Client screen for buying a land plot with resources. It shows a card per resource with deposited
 * versus required amounts, a region note and a status line, and it sends deposit, buy and refund
 * as container button clicks. All figures come from the LandMenu. init recomputes the layout and
 * widgets from it, and tick rebuilds whenever the menu's ready flag or reply counter changes. A
 * send marks the screen pending until the reply counter moves, then a short cooldown passes before
 * any button is enabled again.
 */
package ru.elrirel.client.land;

import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import ru.elrirel.client.research.WorkshopButton;
import ru.elrirel.client.research.WorkshopScreen;
import ru.elrirel.client.terminal.TerminalBalance;
import ru.elrirel.land.LandMenu;

public final class LandScreen extends WorkshopScreen<LandMenu> {
    /**
     * Indexed by resource position in LandMenu.RESOURCES, not by card slot.
     */
    private static final List<ItemStack> ICONS = List.of(
            new ItemStack(Items.OAK_LOG), new ItemStack(Items.COBBLESTONE),
            new ItemStack(Items.COPPER_INGOT), new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.DIAMOND));
    private final LandMenu menu;
    private WorkshopButton deposit;
    private WorkshopButton buy;
    private WorkshopButton refund;
    /**
     * True from a send until the menu's reply counter differs from pendingReply.
     */
    private boolean pending;
    /**
     * Ready flag and reply counter as of the last init; tick rebuilds when either changes.
     */
    private boolean seenReady;
    private int pendingReply;
    private int seenReply;
    private int scroll;
    private int contentHeight;
    private int cardWidth;
    private int columns;
    private List<Integer> resources = List.of();
    private long deadline;
    /**
     * nanoTime before which the buttons stay disabled; it is set 600 ms after each reply.
     */
    private long nextAction;

    public LandScreen(LandMenu menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public LandMenu getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        frame(title.getString(), menu.ready() ? text("plot", menu.plotX(), menu.plotZ()).getString()
                : text("loading").getString(), true, 560, 300);
        seenReady = menu.ready();
        seenReply = menu.reply();
        // Only resources with a price or a deposited amount get a card; the list holds their
        // indices.
        resources = IntStream.range(0, LandMenu.RESOURCES.size())
                .filter(i -> menu.price(i) > 0 || menu.held(i) > 0).boxed().toList();
        // Cards start at 76 px and widen to fit the widest "amount / price" label plus 14 px of
        // padding, using the larger of held and price so that over-deposits fit.
        cardWidth = 76;
        for (Integer resource : resources) {
            cardWidth = Math.max(cardWidth, font.width(Math.max(menu.held(resource), menu.price(resource))
                    + " / " + menu.price(resource)) + 14);
        }
        cardWidth = Math.min(cardWidth, viewportWidth - 32);
        // Columns are how many cards plus a 6 px gap fit in the inner width, with at least one;
        // for example, a 400 px viewport with 76 px cards gives 368 / 82 = 4 columns.
        columns = Math.max(1, (viewportWidth - 32) / (cardWidth + 6));
        int regionHeight = font.split(text(menu.regionSize() == 1 ? "new_region" : "region",
                menu.regionSize()), viewportWidth - 32).size() * 11 + 8;
        // Height is the 17 px heading, 64 px per card row (rows rounded up, so 5 cards in 4
        // columns make 2 rows), the region text plus 8 px, and the status text at no less than 44
        // px; renderWorkshop must lay things out in the same order.
        contentHeight = 17 + ((resources.size() + columns - 1) / columns) * 64 + regionHeight
                + Math.max(44, font.split(status(), viewportWidth - 32).size() * 11);
        // Keeps the offset between 0 and the overflow beyond the body height, so shrinking content
        // never leaves the view scrolled past the end.
        scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - (bodyBottom - bodyTop)));
        // Compact layouts put deposit and refund side by side under the body, with buy spanning
        // the footer; otherwise all three share the footer row with 8 px gaps.
        int w = compact() ? (viewportWidth - 8) / 2 : (viewportWidth - 16) / 3;
        int y = compact() ? bodyBottom + 5 : top + panelHeight - 36;
        // The numeric ids (0 deposit, 2 refund, 1 buy) are what the server receives through the
        // button click.
        deposit = action("deposit", viewportX, y, w, 0, 0xFF496153);
        refund = action("refund", viewportX + w + 8, y, w, 2, 0xFF496153);
        buy = action("buy", compact() ? viewportX : viewportX + 2 * (w + 8),
                top + panelHeight - 36, compact() ? viewportWidth : viewportWidth - 2 * (w + 8),
                1, 0xFF98C887);
        scrollControls(viewportX + viewportWidth, bodyTop, bodyBottom, scroll, contentHeight, this::scrollBy);
        updateControls();
    }

    private WorkshopButton action(String label, int x, int y, int width, int action, int accent) {
        WorkshopButton control = button(x, y, width, 24, text(label).getString(),
                text(label + "_help").getString(), ItemStack.EMPTY, accent, () -> send(action));
        control.setMessage(text(label));
        return control;
    }

    private void send(int action) {
        // Ignores clicks while pending, before the menu is ready, once the menu is no longer open,
        // or during the cooldown.
        if (pending || !menu.ready() || minecraft.player == null
                || minecraft.player.containerMenu != menu || minecraft.gameMode == null
                || System.nanoTime() < nextAction) {
            return;
        }
        // Remembers the reply counter so that any later change marks this request answered.
        pendingReply = menu.reply();
        pending = true;
        // 10 s; after it, status reports a timeout instead of pending.
        deadline = System.nanoTime() + 10_000_000_000L;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
        updateControls();
    }

    @Override
    public void tick() {
        if (minecraft.player == null || minecraft.player.containerMenu != menu || !minecraft.player.isAlive()) {
            onClose();
            return;
        }
        // Any change of the counter ends pending and starts a 600 ms cooldown.
        if (pending && menu.reply() != pendingReply) {
            pending = false;
            nextAction = System.nanoTime() + 600_000_000L;
        }
        if (seenReady != menu.ready() || seenReply != menu.reply()) init();
        // Runs every tick so the buttons re-enable once the cooldown passes, even without a
        // rebuild.
        updateControls();
    }

    private void updateControls() {
        boolean enabled = menu.ready() && !pending && System.nanoTime() >= nextAction;
        deposit.active = enabled && menu.offerValid() && menu.canDeposit();
        buy.active = enabled && menu.offerValid() && menu.funded();
        refund.active = enabled && menu.hasDeposit();
        // A disabled buy button explains why through the status text.
        buy.setTooltip(Tooltip.create(buy.active ? text("buy_help") : status()));
    }

    private Component status() {
        // Checks run in priority order: loading, pending or timeout, stale offer, then the funded
        // summary or the feedback key.
        if (!menu.ready()) return text("loading");
        if (pending) return text(System.nanoTime() >= deadline ? "timeout" : "pending");
        if (!menu.offerValid()) return text("feedback.stale");
        // Funded shows its own message only for neutral feedback; any other feedback maps to
        // "feedback." plus the lower-case enum name.
        return menu.funded() && (menu.feedback() == LandMenu.Feedback.READY
                || menu.feedback() == LandMenu.Feedback.DEPOSITED
                || menu.feedback() == LandMenu.Feedback.NOTHING) ? text("funded")
                : text("feedback." + menu.feedback().name().toLowerCase(Locale.ROOT));
    }

    private void scrollBy(int amount) {
        scroll += amount;
        init();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (!inside(x, y, viewportX, bodyTop, viewportWidth, bodyBottom - bodyTop)) return false;
        // One wheel notch moves 32 px; a positive vertical value scrolls up, and init clamps the
        // result.
        scrollBy(-(int) (vertical * 32));
        return true;
    }

    @Override
    protected void renderHeading(GuiGraphicsExtractor g) {
        TerminalBalance.header(g, font, title.getString(), menu.ready(), menu.balance(), left + 16,
                left + panelWidth - 48, top + 23);
    }

    @Override
    protected void renderWorkshop(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Clips 28 px short of the right edge, leaving room for the scrollbar.
        g.enableScissor(viewportX, bodyTop, viewportX + viewportWidth - 28, bodyBottom);
        int y = bodyTop - scroll;
        heading(g, "Стоимость · внесено / нужно", viewportX, y);
        for (int slot = 0; slot < resources.size(); slot++) {
            // Slots fill row by row, so slot 5 with 4 columns sits in column 1 of row 1.
            int index = resources.get(slot), x = viewportX + slot % columns * (cardWidth + 6);
            int cy = y + 17 + slot / columns * 64;
            String name = text("resource." + LandMenu.RESOURCES.get(index)).getString();
            String hint = name + "\nВнесено: " + menu.held(index) + " · нужно: " + menu.price(index)
                    + "\nС собой: " + menu.available(index) + (menu.held(index) < menu.price(index)
                            ? "\nОсталось внести: " + (menu.price(index) - menu.held(index))
                            : "\nВсё внесено");
            material(g, ICONS.get(index), menu.held(index), menu.price(index), x, cy, cardWidth, hint);
            g.centeredText(font, "С собой: " + menu.available(index), x + cardWidth / 2, cy + 49, 0xFFAFBCAC);
        }
        y += 17 + ((resources.size() + columns - 1) / columns) * 64;
        if (menu.ready()) {
            for (var line : font.split(text(menu.regionSize() == 1 ? "new_region" : "region",
                    menu.regionSize()), viewportWidth - 32)) {
                g.text(font, line, viewportX, y, 0xFFAFBCAC, false);
                y += 11;
            }
            y += 8;
        }
        for (var line : font.split(status(), viewportWidth - 32)) {
            // Red for a stale offer once the menu is ready, green when funded, otherwise the
            // default light text.
            g.text(font, line, viewportX, y, !menu.offerValid() && menu.ready() ? 0xFFDF8D7D
                    : menu.funded() ? 0xFF98C887 : 0xFFF2EEDC, false);
            y += 11;
        }
        g.disableScissor();
        scrollbar(g, viewportX + viewportWidth, bodyTop, bodyBottom, scroll, contentHeight);
    }

    private static Component text(String key, Object... args) {
        // All keys share the land.elrirel. prefix.
        return Component.translatable("land.elrirel." + key, args);
    }
}
