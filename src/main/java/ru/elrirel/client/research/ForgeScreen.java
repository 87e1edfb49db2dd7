/*
 * Shows the forge products the player has learned and whose required modules are installed,
 * filters them by a search text, and shows one product's recipe with a craft footer. When the
 * panel is at least 500 wide, the list and the detail sit side by side; otherwise productDetail
 * swaps one for the other, and a separate upgrades view replaces both. Choices and crafting reach
 * the server as inventory button clicks carrying the product index or ForgeMenu.CRAFT. While
 * pending, input is blocked until the menu's reply counter changes or ten seconds pass. Most state
 * changes call init, which recreates every widget, and tick also calls init whenever a hash of the
 * menu state differs from the one stored at the last rebuild.
 */
package ru.elrirel.client.research;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import ru.elrirel.research.ForgeMenu;
import ru.elrirel.research.ResearchCatalog;
import ru.elrirel.research.ResearchStations;

/** Forging workshop with separate product catalogue and production details. */
public final class ForgeScreen extends WorkshopScreen<ForgeMenu> {
    private final ForgeMenu menu;
    private final List<WorkshopButton> listButtons = new ArrayList<>();
    /**
     * upgrades shows the module view; productDetail picks the detail over the list in the narrow
     * layout; pending blocks actions until a server reply; initialized allows one rebuild once the
     * menu first becomes ready; filterChanged asks tick to rebuild after typing.
     */
    private boolean upgrades, productDetail, pending, initialized, filterChanged;
    private int listX, listWidth, listTop, detailX, detailWidth;
    private int scroll, listHeight, detailScroll, detailHeight;
    /**
     * preview is a product index chosen locally and not yet confirmed by the server, or -1;
     * waitingReply is the reply counter captured when the last action was sent.
     */
    private int preview = -1, waitingReply, lastAction;
    /**
     * deadline and successUntil are System.nanoTime instants; signature is the menu-state hash
     * taken at the last init.
     */
    private long deadline, signature, successUntil;
    private String filter = "", success = "";
    private EditBox search;

    public ForgeScreen(ForgeMenu menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public ForgeMenu getMenu() {
        return menu;
    }

    /**
     * An index qualifies only when it is learned and every module id resolves to an index of at
     * least 0 that is installed; a product with no modules passes, because allMatch on an empty
     * stream is true.
     */
    public List<Integer> availableProducts() {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < ForgeMenu.products().size(); i++) {
            ResearchCatalog.Product product = ForgeMenu.products().get(i);
            boolean configured = product.modules().stream().allMatch(id -> {
                int module = ResearchStations.index(id);
                return module >= 0 && menu.module(module);
            });
            if (menu.learned(i) && configured) {
                result.add(i);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Matching is a case-insensitive substring test on the result item's display name, and
     * Locale.ROOT keeps case mapping independent of the user's locale; a blank or whitespace-only
     * filter keeps every available product.
     */
    public List<Integer> visibleProducts() {
        String query = filter.strip().toLowerCase(Locale.ROOT);
        return availableProducts().stream()
                .filter(i -> query.isEmpty() || ResearchVisuals.name(ResearchVisuals.item(ForgeMenu.products().get(i).result()))
                        .toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    private boolean split() {
        return panelWidth >= 500;
    }

    /**
     * A pending preview overrides the server's selection until tick clears it after a reply or a
     * timeout.
     */
    private int selected() {
        return preview >= 0 ? preview : menu.selected();
    }

    private boolean hasProduct() {
        return menu.ready() && availableProducts().contains(selected());
    }

    private ResearchCatalog.Product product() {
        return ForgeMenu.products().get(selected());
    }

    @Override
    protected void init() {
        // Focus and cursor are read before the rebuild replaces the box, so a rebuild during
        // typing keeps the caret where it was.
        boolean searchFocused = search != null && search.isFocused();
        int cursor = search == null ? 0 : search.getCursorPosition();
        frame("Кузница", menu.activeModules(), menu.ready(), pending, upgrades,
                !upgrades && (width - 16 >= 500 || productDetail), () -> {
                    upgrades = true;
                    init();
                });
        listButtons.clear();
        // Cleared so that layouts without a list leave no reference to a removed box for the next
        // init to read.
        search = null;
        listX = viewportX;
        // For example, a viewport 600 wide gives min(350, 252) = 252 for the list, and the detail
        // gets 600 - 252 - 10 = 338.
        listWidth = split() ? Math.min(350, viewportWidth * 42 / 100) : viewportWidth;
        // Leaves room for the heading and the 20-high search box that starts at bodyTop + 22.
        listTop = bodyTop + 49;
        detailX = split() ? listX + listWidth + 10 : viewportX;
        detailWidth = split() ? viewportWidth - listWidth - 10 : viewportWidth;
        if (upgrades) {
            buildModules("forge", menu::foundModule, menu::module, () -> {
                upgrades = false;
                init();
            });
        } else {
            if (split() || !productDetail) {
                search = addRenderableWidget(new EditBox(font, listX + 9, bodyTop + 22, listWidth - 42, 20,
                        Component.literal("Поиск изделий")));
                search.setMaxLength(64);
                search.setHint(Component.literal("Поиск…"));
                search.setTextColor(0xFFF2EEDC);
                search.setValue(filter);
                search.setCursorPosition(cursor);
                // Typing only records the text, resets scroll and raises filterChanged; the list
                // itself is rebuilt on the next tick.
                search.setResponder(value -> {
                    filter = value;
                    scroll = 0;
                    filterChanged = true;
                });
                if (searchFocused) {
                    setFocused(search);
                }
                WorkshopButton clear = button(listX + listWidth - 28, bodyTop + 22, 20, 20, "×",
                        "Очистить поиск", ItemStack.EMPTY, 0xFF496153, () -> search.setValue(""));
                clear.active = !filter.isEmpty();
                buildList();
            }
            if (split() || productDetail) {
                // Calling productContent with null measures the content height without drawing,
                // and that height sets the scroll limit. For example, a height of 300 in a
                // 200-high body allows a detail scroll of 0 to 100.
                detailHeight = hasProduct() ? productContent(null) : 0;
                detailScroll = Math.clamp(detailScroll, 0, Math.max(0, detailHeight - (bodyBottom - bodyTop)));
                buildCraftButton();
                scrollControls(detailX + detailWidth, bodyTop, bodyBottom, detailScroll, detailHeight,
                        this::scrollDetail);
            }
        }
        // Storing the signature after the rebuild means tick rebuilds again only on later menu
        // changes.
        filterChanged = false;
        signature = signature();
    }

    private void buildList() {
        List<Integer> products = visibleProducts();
        // Each cell takes 42 px (a 36 px button plus a gap), and 38 px stay reserved. For example,
        // a width of 252 gives 214 / 42 = 5 columns, and 12 products then need 3 rows, so
        // listHeight is 8 + 126 = 134.
        int columns = Math.max(1, (listWidth - 38) / 42);
        listHeight = 8 + ((products.size() + columns - 1) / columns) * 42;
        scroll = Math.clamp(scroll, 0, Math.max(0, listHeight - (bodyBottom - listTop)));
        for (int position = 0; position < products.size(); position++) {
            int i = products.get(position);
            ResearchCatalog.Product product = ForgeMenu.products().get(i);
            int x = listX + 9 + position % columns * 42;
            int y = listTop + 4 + (position / columns) * 42 - scroll;
            // Cells wholly outside the visible band get no widget; partly visible ones are cut by
            // clipTo.
            if (y + 36 <= listTop || y >= bodyBottom) {
                continue;
            }
            ItemStack item = ResearchVisuals.item(product.result());
            // Added with addWidget, not addRenderableWidget, so renderWorkshop draws these entries
            // itself inside its scissor.
            WorkshopButton entry = addWidget(new WorkshopButton(x, y, 36, 36, ResearchVisuals.name(item),
                    "Показать рецепт", item, i == selected() ? 0xFFE9BC7E : 0xFF496153, () -> select(i)).item(product.count(), i == selected()));
            entry.clipTo(new ScreenRectangle(listX + 1, listTop, listWidth - 2, bodyBottom - listTop - 1));
            entry.active = !pending && menu.ready();
            entry.setTooltip(Tooltip.create(Component.literal(ResearchVisuals.name(item)
                    + (product.count() > 1 ? " × " + product.count() : "") + "\nПоказать рецепт")));
            listButtons.add(entry);
        }
        scrollControls(listX + listWidth, listTop, bodyBottom, scroll, listHeight, this::scrollProducts);
    }

    /**
     * Ignored while a request is pending or when the index is not available. A product that is
     * already the server's selection only opens the detail; any other becomes the preview and is
     * sent to the server.
     */
    private void select(int index) {
        if (pending || !availableProducts().contains(index)) {
            return;
        }
        productDetail = true;
        detailScroll = 0;
        successUntil = 0;
        if (menu.selected() != index) {
            preview = index;
            send(index);
        }
        init();
    }

    private void scrollProducts(int amount) {
        scroll = Math.clamp(scroll + amount, 0, Math.max(0, listHeight - (bodyBottom - listTop)));
        init();
    }

    private void scrollDetail(int amount) {
        detailScroll = Math.clamp(detailScroll + amount, 0, Math.max(0, detailHeight - (bodyBottom - bodyTop)));
        init();
    }

    /**
     * The back action exists only in the single-column layout, where the detail hides the list.
     */
    private void buildCraftButton() {
        Runnable back = split() ? null : () -> {
            productDetail = false;
            init();
        };
        if (!hasProduct()) {
            if (back != null) {
                backButton(back, "К изделиям");
            }
            return;
        }
        String label = pending ? "Проверяем…" : "Изготовить" + (product().count() > 1 ? " × " + product().count() : "");
        // Crafting stays disabled while a preview awaits confirmation, because the recipe data
        // shown may still belong to the old selection.
        footer(back, "К изделиям", label, blocker(), menu.canCraft() && preview < 0, pending,
                detailX, () -> send(ForgeMenu.CRAFT));
    }

    /**
     * Returns the first message that applies, in this order: menu not ready, no product, awaiting
     * data, a missing ingredient, then whether crafting is possible.
     */
    public String blocker() {
        if (!menu.ready()) {
            return "Подождите…";
        }
        if (!hasProduct()) {
            return "Изучите технологию или подключите улучшение.";
        }
        if (pending || preview >= 0) {
            return "Получаем данные рецепта…";
        }
        // Ingredients are walked in key order, and the i-th entry is compared with
        // menu.available(i). For example, needing 5 with 3 available gives "× 2".
        int index = 0;
        for (var entry : product().ingredients().entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
            int missing = entry.getValue() - menu.available(index++);
            if (missing > 0) {
                return "Не хватает: " + ResearchVisuals.resourceName(entry.getKey()) + " × " + missing;
            }
        }
        return menu.canCraft() ? "Всё готово к изготовлению"
                : "Освободите место в инвентаре и уберите предмет с курсора";
    }

    /**
     * Refuses while pending, before the menu is ready, or when the player's open container is not
     * this menu. CRAFT is also refused unless the menu allows crafting and no preview is pending.
     */
    private void send(int action) {
        if (pending || !menu.ready() || minecraft.gameMode == null || minecraft.player == null
                || minecraft.player.containerMenu != menu || action == ForgeMenu.CRAFT && (!menu.canCraft() || preview >= 0)) {
            return;
        }
        pending = true;
        lastAction = action;
        if (action == ForgeMenu.CRAFT) {
            // The success text is built now from the current product, before the reply can change
            // the selection.
            success = "Готово: " + ResearchVisuals.name(ResearchVisuals.item(product().result()))
                    + (product().count() > 1 ? " × " + product().count() : "");
        }
        waitingReply = menu.reply();
        // 10_000_000_000 ns is the ten-second limit after which tick stops waiting for a reply.
        deadline = System.nanoTime() + 10_000_000_000L;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
        init();
    }

    /**
     * A base-31 polynomial hash of the selection, reply counter, learned flags, module flags,
     * available counts and craftability. Each module's flags are weighted 1, 3 and 7, so all eight
     * combinations give distinct sums (0, 1, 3, 4, 7, 8, 10, 11).
     */
    private long signature() {
        long value = menu.selected() * 31L + menu.reply();
        for (int i = 0; i < ForgeMenu.products().size(); i++) {
            value = value * 31 + (menu.learned(i) ? 1 : 0);
        }
        for (int i = 0; i < ResearchStations.MODULES.size(); i++) {
            value = value * 31 + (menu.module(i) ? 1 : 0) + (menu.foundModule(i) ? 3 : 0)
                    + (menu.selectedModule(i) ? 7 : 0);
        }
        for (int i = 0; i < ForgeMenu.MAX_INGREDIENTS; i++) {
            value = value * 31 + menu.available(i);
        }
        return value * 31 + (menu.canCraft() ? 1 : 0);
    }

    /**
     * Closes the screen as soon as the player's open container is no longer this menu.
     */
    public void tick() {
        if (minecraft.player == null || minecraft.player.containerMenu != menu) {
            onClose();
            return;
        }
        if (!initialized && menu.ready()) {
            initialized = true;
            init();
        }
        // A pending request ends on a changed reply counter or on the deadline. The four-second
        // success banner appears only when a reply actually arrived with feedback 1 after a craft.
        if (pending && (waitingReply != menu.reply() || System.nanoTime() >= deadline)) {
            if (waitingReply != menu.reply() && menu.feedback() == 1 && lastAction == ForgeMenu.CRAFT) {
                successUntil = System.nanoTime() + 4_000_000_000L;
            }
            pending = false;
            // Clearing the preview makes selected() fall back to the server's choice.
            preview = -1;
            init();
        }
        if (filterChanged || signature != signature()) {
            init();
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Wheel values are negated so that scrolling up moves content up. Modules and detail move
        // 45 px per notch, and the list moves 42 px, one row.
        if (upgrades && inside(x, y, viewportX, bodyTop, viewportWidth, bodyBottom - bodyTop)) {
            moduleScroll += (int) (-vertical * 45);
            init();
            return true;
        }
        if (!upgrades && (split() || !productDetail) && inside(x, y, listX, listTop, listWidth, bodyBottom - listTop)) {
            scrollProducts((int) (-vertical * 42));
            return true;
        }
        if (!upgrades && (split() || productDetail) && inside(x, y, detailX, bodyTop, detailWidth, bodyBottom - bodyTop)) {
            scrollDetail((int) (-vertical * 45));
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape steps back one level: from upgrades, then from the narrow detail to the list, and
        // only otherwise closes the screen.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            if (upgrades) {
                upgrades = false;
                init();
            } else if (!split() && productDetail) {
                productDetail = false;
                init();
            } else {
                onClose();
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    protected void renderWorkshop(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (upgrades) {
            renderModules(g, mouseX, mouseY, delta);
            return;
        }
        if (split() || !productDetail) {
            panel(g, listX, bodyTop, listWidth, bodyBottom - bodyTop, 0xFF1B3026);
            heading(g, "Изделия · " + visibleProducts().size(), listX + 9, bodyTop + 8);
            g.enableScissor(listX + 1, listTop, listX + listWidth - 1, bodyBottom - 1);
            for (WorkshopButton entry : listButtons) {
                entry.extractRenderState(g, mouseX, mouseY, delta);
            }
            // The empty-list message depends first on readiness and then on whether a filter is
            // active.
            if (visibleProducts().isEmpty()) {
                var lines = font.split(Component.literal(!menu.ready() ? "Получаем изделия…"
                        : !filter.isEmpty() ? "Ничего не найдено. Измените поиск."
                        : "Изучите технологию на столе или подключите улучшение."), listWidth - 42);
                int y = listTop + 14;
                for (var line : lines) {
                    g.text(font, line, listX + 12, y, 0xFFAFBCAC, false);
                    y += 12;
                }
            }
            g.disableScissor();
            scrollbar(g, listX + listWidth, listTop, bodyBottom, scroll, listHeight);
            if (!split()) {
                g.text(font, "Выберите предмет", viewportX, bodyBottom + 14, 0xFFAFBCAC, false);
            }
        }
        if (split() || productDetail) {
            panel(g, detailX, bodyTop, detailWidth, bodyBottom - bodyTop, 0xFF1B3026);
            g.enableScissor(detailX + 1, bodyTop + 1, detailX + detailWidth - 1, bodyBottom - 1);
            if (hasProduct()) {
                productContent(g);
            } else {
                var lines = font.split(Component.literal("Изучите технологию на столе исследований, затем выберите изделие."),
                        detailWidth - 36);
                int y = bodyTop + 24;
                for (var line : lines) {
                    g.text(font, line, detailX + 12, y, 0xFFAFBCAC, false);
                    y += 12;
                }
            }
            g.disableScissor();
            scrollbar(g, detailX + detailWidth, bodyTop, bodyBottom, detailScroll, detailHeight);
            // While the success window lasts, the footer shows the craft result in place of the
            // blocker; the text is grey only when nothing was just completed and crafting is
            // impossible.
            boolean completed = System.nanoTime() < successUntil;
            footerStatus(g, completed ? success : blocker(),
                    !completed && !menu.canCraft() ? 0xFFAFBCAC : 0xFF98C887, detailX);
        }
    }

    /**
     * Returns the content height; init calls it with a null g just to measure, so drawing calls on
     * g are guarded.
     */
    private int productContent(GuiGraphicsExtractor g) {
        ResearchCatalog.Product product = product();
        ItemStack output = ResearchVisuals.item(product.result());
        int x = detailX + 12, y = bodyTop + 12 - detailScroll, w = detailWidth - 44;
        y += itemHeading(g, output, ResearchVisuals.name(output), "Получится: " + product.count() + " шт.", x, y, w);
        y += materials(g, product.ingredients(),
                i -> pending || preview >= 0 ? -1 : menu.available(i), x, y, w) + 14;
        heading(g, "Результат:", x, y);
        itemSlot(g, output, product.count(), x, y + 17, 40,
                ResearchVisuals.name(output) + "\nПоявится в инвентаре");
        if (g != null) {
            g.text(font, "→ в инвентарь", x + 50, y + 33, 0xFFAFBCAC, false);
        }
        // The slot starts 17 below the heading and is 40 high, and a 12 px margin follows, giving
        // 69. Subtracting the scrolled start (bodyTop - detailScroll) makes the height independent
        // of scroll.
        return y + 69 - (bodyTop - detailScroll);
    }
}
