/*
 * Base for the in-game workshop screens: it lays out a centred panel, builds its buttons, and
 * draws the frame, material grids, item slots, scrolling and upgrade-module cards. A subclass
 * calls one of the frame overloads first, because it clears all widgets and sets the layout fields
 * (left, top, bodyTop, bodyBottom, viewportX and so on) that every other helper reads. After that
 * the subclass adds footer, button or module widgets. extractRenderState draws the frame, then the
 * subclass's renderWorkshop body, then the widgets. Helpers that return a height skip drawing when
 * the graphics argument is null, so the same call can measure content.
 */
package ru.elrirel.client.research;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import ru.elrirel.research.ResearchCatalog;
import ru.elrirel.research.ResearchStations;

public abstract class WorkshopScreen<M extends AbstractContainerMenu> extends Screen implements MenuAccess<M> {
    protected static final int INK = 0xFFF2EEDC;
    protected static final int MUTED = 0xFFAFBCAC;
    protected static final int GREEN = 0xFF98C887;
    protected static final int GOLD = 0xFFE9BC7E;
    protected static final int RED = 0xFFDF8D7D;
    protected static final int BORDER = 0xFF496153;
    protected static final int BG = 0xFF14251E;
    protected static final int SURFACE = 0xFF1B3026;
    /**
     * Layout values are recomputed by every frame call. lastMouseX and lastMouseY are captured at
     * the start of each render so that tooltip can hit-test without taking mouse parameters.
     */
    protected int left, top, panelWidth, panelHeight, bodyTop, bodyBottom, viewportX, viewportWidth, lastMouseX, lastMouseY;
    /**
     * moduleScroll is a pixel offset into the module list and moduleContentHeight is its full
     * height; buildModules fills both and clamps the offset against them.
     */
    protected int moduleScroll, moduleContentHeight;
    private final List<WorkshopButton> moduleButtons = new ArrayList<>();
    private String stationTitle, subtitle;
    /**
     * A value of -1 hides the three upgrade pips and gives the subtitle more width. The basic
     * frame resets it, so only the upgrade-aware overload shows pips.
     */
    private int connected;
    private boolean ready;

    protected WorkshopScreen(Component title) { super(title); }
    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean isInGameUi() { return true; }

    /**
     * The base frame runs first because it resets connected to -1 and clears widgets; the count is
     * stored afterwards. The upgrades button sits at panelWidth - 132 and is 88 wide, which leaves
     * an 8 px gap before the close button at panelWidth - 36. It stays disabled until data is
     * ready and no action is busy.
     */
    protected void frame(String title, int count, boolean ready, boolean busy, boolean upgrades, boolean primaryAction, Runnable openUpgrades) {
        frame(title, ready ? "Подключено улучшений: " + count + " из 3" : "Получаем данные…", primaryAction);
        connected = count;
        this.ready = ready;
        var control = button(left + panelWidth - 132, top + 16, 88, 24, "Улучшения", "Посмотреть подключённые блоки", ItemStack.EMPTY, upgrades ? GOLD : BORDER, openUpgrades);
        control.active = ready && !busy;
    }

    protected void frame(String title, String subtitle, boolean primaryAction) {
        frame(title, subtitle, primaryAction, 920, 520);
    }

    /**
     * The panel keeps an 8 px margin on each side; for example, a 600-wide screen gives panelWidth
     * 584 and left 8. bodyBottom reserves footer room: 68 px for a compact panel with a primary
     * action, 52 for a wide one, and 38 without an action.
     */
    protected void frame(String title, String subtitle, boolean primaryAction, int maxWidth, int maxHeight) {
        clearWidgets();
        moduleButtons.clear();
        this.stationTitle = title;
        this.subtitle = subtitle;
        this.connected = -1;
        panelWidth = Math.min(maxWidth, width - 16);
        panelHeight = Math.min(maxHeight, height - 16);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        bodyTop = top + 63;
        bodyBottom = top + panelHeight - (primaryAction ? (compact() ? 68 : 52) : 38);
        viewportX = left + 12;
        viewportWidth = panelWidth - 24;
        button(left + panelWidth - 36, top + 16, 24, 24, "×", "Закрыть окно", ItemStack.EMPTY, BORDER, this::onClose);
    }

    /**
     * Below 440 px the footer stacks its buttons instead of placing them in one row.
     */
    protected boolean compact() { return panelWidth < 440; }

    protected WorkshopButton button(int x, int y, int w, int h, String label, String caption, ItemStack icon, int accent, Runnable action) {
        return addRenderableWidget(new WorkshopButton(x, y, w, h, label, caption, icon, accent, action));
    }

    protected WorkshopButton footer(Runnable back, String backHint, String label, String reason, boolean enabled, boolean busy, int actionLeft, Runnable action) {
        return footer(back, backHint, label, reason, enabled, busy, actionLeft, action, false);
    }

    /**
     * Inline layout needs a compact panel, the caller's request, a back button, a viewport of at
     * least 300 px, and a label that fits next to the 110 px the back button takes. Otherwise a
     * compact footer moves the back button up to bodyBottom + 5 and stretches the action across
     * the viewport. A wide footer right-aligns the action at max(180, label + 24) px, capped by
     * the space to its right.
     */
    protected WorkshopButton footer(Runnable back, String backHint, String label, String reason, boolean enabled, boolean busy, int actionLeft, Runnable action, boolean inlineCompact) {
        int y = top + panelHeight - 36;
        boolean inline = compact() && inlineCompact && back != null && viewportWidth >= 300 && font.width(label) + 24 <= viewportWidth - 110;
        int start = compact() && !inline ? viewportX : Math.max(actionLeft, viewportX + (back == null ? 0 : 110));
        int right = viewportX + viewportWidth;
        int actionWidth = compact() && !inline ? viewportWidth : Math.min(right - start, Math.max(180, font.width(label) + 24));
        int x = compact() && !inline ? start : right - actionWidth;
        if (back != null) button(viewportX, compact() && !inline ? bodyBottom + 5 : y, 102, 24,
                "← Вернуться", backHint, ItemStack.EMPTY, BORDER, back);
        var control = button(x, y, actionWidth, 24, label, reason, ItemStack.EMPTY, GREEN, action);
        control.active = enabled && !busy;
        return control;
    }

    /**
     * This sits 6 px lower than footer's row and is meant for screens without a primary action.
     */
    protected void backButton(Runnable back, String hint) {
        button(viewportX, top + panelHeight - 30, 102, 24, "← Вернуться", hint, ItemStack.EMPTY, BORDER, back);
    }

    /**
     * In compact mode the status starts right of the 110 px back-button area, otherwise at
     * actionLeft. It is truncated at the viewport's right edge.
     */
    protected void footerStatus(GuiGraphicsExtractor g, String reason, int color, int actionLeft) {
        int x = compact() ? viewportX + 110 : actionLeft;
        int y = compact() ? bodyBottom + 13 : bodyBottom + 7;
        g.text(font, ellipsis(reason, viewportX + viewportWidth - x), x, y, color, false);
    }

    protected String ellipsis(String text, int width) {
        if (font.width(text) <= width) return text;
        // The width is clamped to zero so that a very narrow slot still gets just the ellipsis.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("…"))) + "…";
    }

    protected void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        if (g == null) return;
        g.fill(x, y, x + w, y + h, color);
        g.outline(x, y, w, h, BORDER);
        // A one-pixel lighter line under the top edge gives the bevel.
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFF354B3E);
    }

    protected boolean inside(double x, double y, int left, int top, int width, int height) {
        // The rectangle is half-open: the right and bottom edges are excluded.
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    /**
     * With scale 1.5 a 16 px item becomes 24 px, which is why callers centre it with (size - 24) /
     * 2. The pop sits in finally so the transform never leaks into later drawing.
     */
    protected void itemIcon(GuiGraphicsExtractor g, ItemStack item, int x, int y, float scale) {
        if (g == null) return;
        g.pose().pushMatrix();
        try {
            g.pose().translate(x, y);
            g.pose().scale(scale, scale);
            g.item(item, 0, 0);
        } finally {
            g.pose().popMatrix();
        }
    }

    /**
     * Both the target and the scrolling body must contain the mouse, so content scrolled under the
     * header or footer shows no tooltip.
     */
    protected void tooltip(GuiGraphicsExtractor g, String text, int x, int y, int w, int h) {
        if (g != null && inside(lastMouseX, lastMouseY, x, y, w, h)
                && inside(lastMouseX, lastMouseY, viewportX, bodyTop, viewportWidth, bodyBottom - bodyTop))
            g.setTooltipForNextFrame(Tooltip.splitTooltip(minecraft, net.minecraft.network.chat.Component.literal(text)),
                    lastMouseX, lastMouseY);
    }

    /**
     * The title wraps to w - 56 beside a 40 px icon. The height is max(52, lines × 11 + 30); three
     * lines give 63, and the method returns 77 to include the divider and spacing.
     */
    protected int itemHeading(GuiGraphicsExtractor g, ItemStack item, String title, String subtitle, int x, int y, int w) {
        var lines = font.split(net.minecraft.network.chat.Component.literal(title), w - 56);
        int h = Math.max(52, lines.size() * 11 + 30);
        itemSlot(g, item, 1, x, y + 4, 40, ResearchVisuals.name(item));
        if (g != null) {
            int textY = y + 8;
            for (var line : lines) {
                g.text(font, line, x + 52, textY, INK, false);
                textY += 11;
            }
            g.text(font, subtitle, x + 52, textY + 6, MUTED, false);
            g.fill(x, y + h, x + w, y + h + 1, BORDER);
        }
        return h + 14;
    }

    protected void heading(GuiGraphicsExtractor g, String title, int x, int y) {
        if (g != null) g.text(font, title, x, y, GOLD, false);
    }

    protected int materials(GuiGraphicsExtractor g, Map<String, Integer> cost, IntUnaryOperator available,
            int x, int y, int w) {
        heading(g, "Требуется · есть / нужно", x, y);
        // Entries are sorted by key, so the index passed to available must follow that same order.
        // A negative result means the count is still loading.
        var entries = cost.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList();
        int cellWidth = 62;
        // The first pass widens the cells to fit the widest "have / need" label, from a 62 px
        // minimum up to w.
        for (int i = 0; i < entries.size(); i++) {
            String count = (available.applyAsInt(i) < 0 ? "…" : available.applyAsInt(i))
                    + " / " + entries.get(i).getValue();
            cellWidth = Math.max(cellWidth, font.width(count) + 14);
        }
        cellWidth = Math.min(cellWidth, w);
        // With w 300 and 62 px cells: 300 / 68 gives 4 columns. Six entries then make 2 rows of 51
        // px, so the method returns 17 + 102 = 119.
        int columns = Math.max(1, w / (cellWidth + 6));
        for (int i = 0; i < entries.size(); i++) {
            var entry = entries.get(i);
            int cx = x + (i % columns) * (cellWidth + 6);
            int cy = y + 17 + (i / columns) * 51;
            int have = available.applyAsInt(i);
            int need = entry.getValue();
            if (g != null) {
                String count = have < 0 ? "Получаем количество…"
                        : "Есть: " + have + " · нужно: " + need
                                + (have < need ? "\nНе хватает: " + (need - have) : "\nМатериал собран");
                material(g, ResearchVisuals.item(entry.getKey()), have, need, cx, cy, cellWidth,
                        ResearchVisuals.resourceName(entry.getKey()) + "\n" + count);
            }
        }
        return 17 + ((entries.size() + columns - 1) / columns) * 51;
    }

    /**
     * The count is muted while loading, green when have reaches need, and red when short.
     */
    protected void material(GuiGraphicsExtractor g, ItemStack item, int have, int need, int x, int y, int w, String hint) {
        panel(g, x, y, w, 45, 0xFF243A30);
        itemIcon(g, item, x + (w - 24) / 2, y + 3, 1.5F);
        g.centeredText(font, (have < 0 ? "…" : String.valueOf(have)) + " / " + need, x + (w / 2), y + 32,
                have < 0 ? MUTED : have >= need ? GREEN : RED);
        tooltip(g, hint, x, y, w, 45);
    }

    protected void itemSlot(GuiGraphicsExtractor g, ItemStack item, int count, int x, int y, int size, String hint) {
        if (g == null) return;
        g.fill(x, y, x + size, y + size, 0xFF20352B);
        g.outline(x, y, size, size, 0xFF5C7060);
        g.fill(x + 1, y + 1, x + size - 1, y + 3, 0xFF101E18);
        g.fill(x + 1, y + 2, x + 3, y + size - 1, 0xFF101E18);
        itemIcon(g, item, x + (size - 24) / 2, y + (size - 24) / 2, 1.5F);
        // A count of 0 or 1 is not drawn.
        if (count > 1) {
            String label = Integer.toString(count);
            g.text(font, label, x + size - 3 - font.width(label), y + size - 10, INK, true);
        }
        tooltip(g, hint, x, y, size, size);
    }

    /**
     * The buttons appear only when the content overflows. Each press moves 70 px, and the consumer
     * must rebuild the widgets so that their active states refresh.
     */
    protected void scrollControls(int right, int start, int end, int offset, int content, IntConsumer scroll) {
        if (content <= end - start) return;
        var up = button(right - 23, start + 4, 19, 19, "↑",
                "Прокрутить вверх", ItemStack.EMPTY, BORDER, () -> scroll.accept(-70));
        var down = button(right - 23, end - 23, 19, 19, "↓",
                "Прокрутить вниз", ItemStack.EMPTY, BORDER, () -> scroll.accept(70));
        up.active = offset > 0;
        down.active = offset < content - (end - start);
    }

    /**
     * The track leaves 28 px at each end for the arrow buttons. For area 300 and content 600:
     * track 244, thumb 122, and offset 150 of 300 puts the thumb 61 px down the track. The bar is
     * hidden when the thumb would fill the track.
     */
    protected void scrollbar(GuiGraphicsExtractor g, int right, int start, int end, int offset, int content) {
        int area = end - start;
        if (content <= area) return;
        int track = area - 56;
        int thumb = Math.max(8, track * area / content);
        if (track <= thumb) return;
        int y = start + 28 + ((track - thumb) * offset) / Math.max(1, content - area);
        g.fill(right - 15, start + 28, right - 12, end - 28, BORDER);
        g.fill(right - 16, y, right - 11, y + thumb, GOLD);
    }

    protected void buildModules(String station, IntPredicate found, IntPredicate active, Runnable back) {
        var shown = IntStream.range(0, ResearchStations.MODULES.size())
                .filter(index -> ResearchStations.MODULES.get(index).station().equals(station)).boxed().toList();
        // The header height matches renderModules: the heading sits 12 px down and the help lines
        // start at 28, each 10 px.
        int columns = viewportWidth >= 510 ? 2 : 1;
        int cardWidth = (viewportWidth - 44 - (columns - 1) * 8) / columns;
        int headerHeight = 36 + font.split(
                net.minecraft.network.chat.Component.literal(moduleHelp()), viewportWidth - 44).size() * 10;
        moduleContentHeight = headerHeight + ((shown.size() + columns - 1) / columns) * 58 + 8;
        // Clamping here corrects any overshoot from the 70 px scroll steps after each rebuild.
        moduleScroll = Math.clamp(moduleScroll, 0, Math.max(0, moduleContentHeight - (bodyBottom - bodyTop)));
        for (int row = 0; row < shown.size(); row++) {
            int i = shown.get(row);
            var module = ResearchStations.MODULES.get(i);
            int x = viewportX + 12 + (row % columns) * (cardWidth + 8);
            int y = bodyTop + headerHeight + (row / columns) * 58 - moduleScroll;
            // Cards fully outside the body are skipped. They are added with addWidget rather than
            // as renderable, so renderModules draws them itself inside its scissor.
            if (y + 52 <= bodyTop || y >= bodyBottom) continue;
            String caption = active.test(i) ? "Подключено автоматически"
                    : found.test(i) ? "Все 3 места заняты · поставьте ближе" : "Соедините со станцией или улучшением";
            var control = addWidget(new WorkshopButton(x, y, cardWidth, 52, module.name(), caption,
                    ResearchVisuals.item(ResearchVisuals.module(module.id())),
                    active.test(i) ? GREEN : found.test(i) ? GOLD : BORDER, () -> { }).module());
            control.clipTo(new ScreenRectangle(viewportX + 1, bodyTop + 1, viewportWidth - 2,
                    bodyBottom - bodyTop - 2));
            // Cards only show state and tooltips, so they are never clickable.
            control.active = false;
            // The research station lists skills that use the module; other stations list the
            // distinct names of products made with it. The tooltip shows at most five, then a
            // count of the rest.
            var unlocks = station.equals("research") ? ResearchCatalog.SKILLS.stream()
                    .filter(skill -> skill.researchModules().contains(module.id())).map(ResearchCatalog.Skill::name).toList()
                    : ResearchCatalog.PRODUCTS.stream().filter(product -> product.modules().contains(module.id()))
                    .map(product -> ResearchVisuals.name(ResearchVisuals.item(product.result()))).distinct().toList();
            String purpose = unlocks.isEmpty() ? "" : "\nОткрывает с подходящими знаниями и улучшениями:\n"
                    + String.join("\n", unlocks.stream().limit(5).toList())
                    + (unlocks.size() > 5 ? "\nИ ещё: " + (unlocks.size() - 5) : "");
            control.setTooltip(Tooltip.create(net.minecraft.network.chat.Component.literal(
                    module.name() + "\n" + caption + purpose)));
            moduleButtons.add(control);
        }
        backButton(back, "Вернуться к работе");
        // The offset changes first, then init rebuilds the screen, and buildModules clamps the new
        // value.
        scrollControls(viewportX + viewportWidth, bodyTop, bodyBottom, moduleScroll, moduleContentHeight,
                amount -> { moduleScroll += amount; init(); });
    }

    protected void renderModules(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        panel(g, viewportX, bodyTop, viewportWidth, bodyBottom - bodyTop, SURFACE);
        // The heading and help text are drawn at scrolled positions under the scissor. The
        // scrollbar comes after disableScissor because it lies on the viewport border.
        g.enableScissor(viewportX + 1, bodyTop + 1, viewportX + viewportWidth - 1, bodyBottom - 1);
        heading(g, "Улучшения", viewportX + 12, bodyTop + 12 - moduleScroll);
        var lines = font.split(net.minecraft.network.chat.Component.literal(moduleHelp()),
                viewportWidth - 44);
        int y = bodyTop + 28 - moduleScroll;
        for (var line : lines) {
            g.text(font, line, viewportX + 12, y, MUTED, false);
            y += 10;
        }
        for (var control : moduleButtons) control.extractRenderState(g, mouseX, mouseY, delta);
        g.disableScissor();
        scrollbar(g, viewportX + viewportWidth, bodyTop, bodyBottom, moduleScroll, moduleContentHeight);
    }

    private static String moduleHelp() {
        return "Соедините блоки со станцией, можно по диагонали. Три ближайших улучшения подключатся сами.";
    }

    /**
     * Called after the frame and before the widgets, so the subclass body lies between them.
     */
    protected abstract void renderWorkshop(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta);

    protected void renderHeading(GuiGraphicsExtractor g) {
        g.text(font, stationTitle, left + 16, top + 23, INK, false);
    }

    /**
     * This is final so the order stays fixed: mouse capture, world dimming, drop shadow, panel,
     * gold strip, heading and subtitle, pips, subclass body, and the widgets last on top. The
     * subtitle keeps 80 px free when pips are shown, or 32 otherwise.
     */
    @Override
    public final void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        g.fill(0, 0, width, height, 0x77070C09);
        g.fill(left + 3, top + 4, left + panelWidth + 3, top + panelHeight + 4, 0x88000000);
        panel(g, left, top, panelWidth, panelHeight, BG);
        g.fill(left + 1, top + 1, left + panelWidth - 1, top + 3, GOLD);
        renderHeading(g);
        g.text(font, ellipsis(subtitle, panelWidth - (connected < 0 ? 32 : 80)),
                left + 16, top + 43, MUTED, false);
        for (int i = 0; connected >= 0 && i < 3; i++) {
            int x = left + panelWidth - 46 + i * 11;
            // A pip lights only once the data is ready; before that, all three stay in the border
            // colour.
            g.fill(x, top + 45, x + 6, top + 49, ready && i < connected ? GREEN : BORDER);
        }
        renderWorkshop(g, mouseX, mouseY, delta);
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        // If the player's open container is this screen's menu, closing the container ends the
        // menu as well; otherwise only the screen is cleared.
        if (minecraft.player != null && minecraft.player.containerMenu == getMenu())
            minecraft.player.closeContainer();
        else minecraft.gui.setScreen(null);
    }
}
