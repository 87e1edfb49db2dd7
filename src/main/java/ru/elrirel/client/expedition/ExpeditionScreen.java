/*
 * Puzzle screen bound to an ExpeditionMenu: each visible selector button sends its row index as a
 * menu button click, and the solve button sends action 10. After a click the controls stay locked
 * until the menu's reply counter changes or ten seconds pass, then a further 200 ms cooldown
 * applies. Each tick it refreshes the labels from the menu and closes itself once the player's
 * open container is no longer this menu. Rendering draws the panel, row labels, reward items and
 * status text under the widgets, then symbol icons on top of the selector buttons.
 */
package ru.elrirel.client.expedition;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import ru.elrirel.expedition.ExpeditionCatalog;
import ru.elrirel.expedition.ExpeditionMenu;
import ru.elrirel.expedition.ExpeditionRewards;

public final class ExpeditionScreen extends Screen implements MenuAccess<ExpeditionMenu> {
    /**
     * Icons indexed directly by the menu's symbol value, in the same order as the names used by
     * symbol().
     */
    private static final List<ItemStack> SYMBOLS = List.of(new ItemStack(Items.GOLD_INGOT),
            new ItemStack(Items.SPRUCE_SAPLING), new ItemStack(Items.LAPIS_LAZULI), new ItemStack(Items.REDSTONE));
    /**
     * Built once when the class loads, always from the TOWER catalog entry.
     */
    private static final List<ItemStack> REWARDS = ExpeditionRewards.stacks(ExpeditionCatalog.TOWER);
    private final ExpeditionMenu menu;
    private final Button[] selectors = new Button[4];
    private Button solve;
    /**
     * Layout positions recomputed by init, so they follow every resize.
     */
    private int left, top, panelWidth, panelHeight, rowStart, rowGap, rewardY, statusY, actionY;
    /**
     * While true, a click is awaiting an answer, and send and updateControls refuse input.
     */
    private boolean pending;
    /**
     * Value of menu.reply() when the click was sent; tick treats any change as the server's
     * answer.
     */
    private int pendingReply;
    /**
     * nanoTime when the wait gives up; tick sets it to 0 once the reply counter has moved, which
     * ends the timeout status.
     */
    private long deadline;
    /**
     * nanoTime before which clicks are ignored, giving a cooldown after each answer or timeout.
     */
    private long nextAction;

    public ExpeditionScreen(ExpeditionMenu menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public ExpeditionMenu getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        // Compact layout below 300 scaled pixels: with height 250, panelHeight 232, top 9,
        // rowStart 55, rowGap 24, rewardY 154, statusY 179 and actionY 214.
        boolean compact = height < 300;
        panelWidth = Math.min(480, width - 12);
        panelHeight = Math.min(compact ? 232 : 294, height - 8);
        left = (width - panelWidth) / 2;
        top = Math.max(4, (height - panelHeight) / 2);
        rowStart = top + (compact ? 46 : 58);
        rowGap = compact ? 24 : 30;
        rewardY = rowStart + rowGap * 4 + 3;
        statusY = rewardY + (compact ? 25 : 30);
        actionY = top + panelHeight - 27;
        int labelWidth = compact ? 88 : 108;
        for (int row = 0; row < selectors.length; row++) {
            // Copy of the loop index so the click lambda captures a fixed row.
            int selectedRow = row;
            selectors[row] = addRenderableWidget(Button.builder(symbol(menu.symbol(row)), button -> send(selectedRow))
                    .bounds(left + labelWidth, rowStart + rowGap * row, panelWidth - labelWidth - 12, compact ? 20 : 23)
                    .tooltip(Tooltip.create(text("selector_help"))).build());
        }
        int gap = 6;
        // Solve and close share the width: with panelWidth 480 each is 222 wide, solve at left+12,
        // close at left+240.
        int buttonWidth = (panelWidth - 30 - gap) / 2;
        solve = addRenderableWidget(Button.builder(text("solve"), button -> send(10))
                .bounds(left + 12, actionY, buttonWidth, 20).tooltip(Tooltip.create(text("solve_help"))).build());
        addRenderableWidget(Button.builder(text("close"), button -> onClose())
                .bounds(left + 18 + buttonWidth, actionY, buttonWidth, 20).build());
        // Visibility and active state must be set before focus is chosen; a completed puzzle
        // focuses solve instead of the first selector.
        updateControls();
        setInitialFocus(menu.completed() ? solve : selectors[0]);
    }

    private void send(int action) {
        // Drops the click while awaiting an answer, before the menu is ready, after the container
        // changed, or during the cooldown.
        if (pending || !menu.ready() || minecraft.player == null || minecraft.player.containerMenu != menu
                || minecraft.gameMode == null || System.nanoTime() < nextAction) return;
        pendingReply = menu.reply();
        pending = true;
        // Ten-second timeout, measured in nanoseconds.
        deadline = System.nanoTime() + 10_000_000_000L;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
        updateControls();
    }

    @Override
    public void tick() {
        // Closes when the player is gone or dead, or another container replaced this menu.
        if (minecraft.player == null || minecraft.player.containerMenu != menu || !minecraft.player.isAlive()) {
            onClose();
            return;
        }
        // Releases the lock on an answer or on timeout, and starts a 200 ms cooldown either way.
        if (pending && (menu.reply() != pendingReply || System.nanoTime() >= deadline)) {
            pending = false;
            nextAction = System.nanoTime() + 200_000_000L;
        }
        if (menu.reply() != pendingReply) deadline = 0;
        // Labels are rebuilt every tick because symbols are read from the menu, which the server
        // can change.
        for (int row = 0; row < selectors.length; row++) {
            selectors[row].setMessage(symbol(menu.symbol(row)));
        }
        updateControls();
    }

    private void updateControls() {
        // Guards calls made before init has created the buttons.
        if (solve == null) return;
        boolean enabled = menu.ready() && !menu.completed() && !pending && System.nanoTime() >= nextAction;
        for (int row = 0; row < selectors.length; row++) {
            // Rows at or beyond the code length are hidden and therefore never active.
            selectors[row].visible = row < menu.codeLength();
            selectors[row].active = enabled && selectors[row].visible;
        }
        solve.active = enabled;
        solve.setMessage(menu.completed() ? text("solved") : text("solve"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public void onClose() {
        // Closing through the player releases the container as well; otherwise only the screen is
        // dismissed.
        if (minecraft.player != null && minecraft.player.containerMenu == menu) {
            minecraft.player.closeContainer();
        } else {
            minecraft.gui.setScreen(null);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Panel background, border and a three-pixel accent strip along the top edge.
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xF0121C21);
        graphics.outline(left, top, panelWidth, panelHeight, 0xFF8D7341);
        graphics.fill(left + 1, top + 1, left + panelWidth - 1, top + 4, 0xFFE0B95D);
        graphics.centeredText(font, title, width / 2, top + 11, 0xFFFFE7A1);
        // Instruction key depends on the code length, for example instructions.3.
        graphics.centeredText(font, text("instructions." + menu.codeLength()), width / 2, top + 28, 0xFFD8E3D1);
        String[] rows = {"first", "second", "third", "fourth"};
        for (int row = 0; row < menu.codeLength(); row++) {
            int y = rowStart + rowGap * row;
            graphics.text(font, text("row." + rows[row]), left + 12, y + 7, 0xFFB8C7B4);
        }
        graphics.text(font, text("reward"), left + 12, rewardY, 0xFFFFD978);
        // Reward icons start at left plus the smaller of 106 and a third of the panel width, 28 px
        // apart; a count label appears only for stacks above one.
        int rewardX = left + Math.min(106, panelWidth / 3);
        for (int i = 0; i < REWARDS.size(); i++) {
            int x = rewardX + i * 28;
            graphics.item(REWARDS.get(i), x, rewardY - 4);
            if (REWARDS.get(i).getCount() > 1) graphics.text(font, "×" + REWARDS.get(i).getCount(), x + 14, rewardY + 7, 0xFFF2EDBD);
        }
        // Status priority: loading until ready, then pending or timeout for an unanswered click,
        // then a READY message keyed by code length, else the lowercased feedback name.
        Component status = !menu.ready() ? text("loading") : pending || deadline != 0 && System.nanoTime() >= deadline
                ? text(System.nanoTime() >= deadline ? "timeout" : "pending")
                : menu.feedback() == ExpeditionMenu.Feedback.READY ? text("feedback.ready." + menu.codeLength())
                : text("feedback." + menu.feedback().name().toLowerCase(Locale.ROOT));
        int color = menu.completed() ? 0xFF9FE18D
                : menu.feedback() == ExpeditionMenu.Feedback.WRONG ? 0xFFF1A184 : 0xFFD8E3D1;
        // Status text wraps to the panel width minus margins, and only the first two lines are
        // drawn.
        List<FormattedCharSequence> lines = font.split(status, panelWidth - 24);
        for (int line = 0; line < Math.min(2, lines.size()); line++) {
            graphics.text(font, lines.get(line), left + 12, statusY + line * 10, color);
        }
        // Widgets are drawn after the panel, and the icons after the widgets so they sit on the
        // buttons, vertically centred as 16 px items.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        for (int row = 0; row < menu.codeLength(); row++) {
            graphics.item(SYMBOLS.get(menu.symbol(row)), selectors[row].getX() + 7,
                    selectors[row].getY() + (selectors[row].getHeight() - 16) / 2);
        }
    }

    private static Component symbol(int index) {
        // Out-of-range indices are clamped to 0..3, so an unexpected value still gets a label.
        return text("symbol." + List.of("sun", "forest", "water", "fire").get(Math.clamp(index, 0, 3)));
    }

    private static Component text(String key, Object... args) {
        // Every key is looked up under the expedition.elrirel. prefix.
        return Component.translatable("expedition.elrirel." + key, args);
    }
}
