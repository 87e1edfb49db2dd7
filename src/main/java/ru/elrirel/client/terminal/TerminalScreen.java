/*
 * Client screen for a terminal container that shows five views: section tiles, an expedition tree,
 * an expedition detail page, a supply order list and a single order page. Every view change, pan,
 * scroll or state change calls init(), which clears and rebuilds all widgets from the menu's
 * synced data. Layout methods such as detail() and orderDetail() serve two purposes: given null
 * graphics they only measure content height for scroll clamping, and given real graphics they
 * draw. Actions go to the server as inventory button clicks through send(), which keeps the screen
 * pending until the menu's reply counter changes or ten seconds pass. tick() closes the screen
 * when the player's open container changes or the player dies, and it rebuilds whenever a hash of
 * the displayed state differs from the one taken at the last init().
 */
package ru.elrirel.client.terminal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

import ru.elrirel.client.expedition.ClientExpedition;
import ru.elrirel.client.friends.ClientFriends;
import ru.elrirel.client.friends.FriendsScreen;
import ru.elrirel.client.map.SurfaceMap;
import ru.elrirel.client.map.WorldMapScreen;
import ru.elrirel.client.research.ClientJournal;
import ru.elrirel.client.research.WorkshopButton;
import ru.elrirel.client.research.WorkshopScreen;
import ru.elrirel.client.skin.SkinScreen;
import ru.elrirel.expedition.ExpeditionCatalog;
import ru.elrirel.expedition.ExpeditionRewards;
import ru.elrirel.expedition.ExpeditionSearch;
import ru.elrirel.network.JournalActionPayload;
import ru.elrirel.research.QuestJournal;
import ru.elrirel.terminal.SupplyOrderService;
import ru.elrirel.terminal.SupplyOrders;
import ru.elrirel.terminal.TerminalMenu;

public final class TerminalScreen extends WorkshopScreen<TerminalMenu> {
    /**
     * Kept here because the parent constructor receives only the title; getMenu() returns this
     * reference.
     */
    private final TerminalMenu menu;

    /**
     * Pixel size of one quest node. It is used for the layout rectangles and, halved, to attach
     * link lines to the vertical centre of a node.
     */
    private static final int NODE_WIDTH = 154, NODE_HEIGHT = 64;

    /**
     * Gaps between nodes in one depth column and between columns. A tree with 3 columns is 32 + 3
     * * (154 + 28) - 28 = 550 pixels wide.
     */
    private static final int ROW_GAP = 36, COLUMN_GAP = 28;

    /**
     * Escape walks back DETAIL to TREE, ORDER to ORDERS, and any other non-home view to HOME.
     */
    private enum View { HOME, TREE, DETAIL, ORDERS, ORDER }
    /**
     * Node widgets are registered with addWidget, so they get input but are not drawn
     * automatically; renderWorkshop draws them itself inside the body scissor.
     */
    private final List<WorkshopButton> treeButtons = new ArrayList<>();

    /**
     * Rectangles of every visible quest node keyed by quest id, including nodes panned out of
     * view. renderWorkshop reads them to draw link lines and treats an empty map as an empty tree.
     */
    private final Map<String, ScreenRectangle> treeNodes = new LinkedHashMap<>();

    private View view = View.HOME;
    /**
     * Defaults to TOWER so the detail view always has a quest, even before any node is clicked.
     */
    private ExpeditionCatalog.Quest selected = ExpeditionCatalog.TOWER;
    /**
     * Index into SupplyOrders.ALL for the ORDER view.
     */
    private int selectedOrder;
    /**
     * treeX and treeY are pan offsets in pixels. buildTree clamps them to 0..maxTreeX and
     * 0..maxTreeY, so pan() may overshoot freely.
     */
    private int treeX, treeY, maxTreeX, maxTreeY;
    /**
     * scroll is shared by DETAIL and ORDER and reset to 0 when either opens. contentHeight is the
     * last measured content height. signature is the state hash from the last init().
     */
    private int scroll, contentHeight, signature;
    /**
     * dragging is set only by a left click that no widget handled inside the tree body. pending
     * blocks further send() calls until a reply or the timeout.
     */
    private boolean dragging, pending;
    /**
     * reply() value captured at send time; any change to it means the server answered.
     */
    private int pendingReply;

    /**
     * System.nanoTime() value after which pending is dropped even without a reply.
     */
    private long deadline;

    public TerminalScreen(TerminalMenu menu, Inventory inventory, Component title) {
        super(title); this.menu = menu;
    }

    @Override public TerminalMenu getMenu() { return menu; }

    /**
     * Subtitle shows a loading text until the menu is ready, then a per-view description.
     */
    @Override protected void init() {
        String desc = !menu.ready() ? "Получаем данные…"
                : switch (view) {
                      case HOME -> "Ваши приключения и мастерская";
                      case TREE -> "Экспедиции · выберите задание";
                      case DETAIL -> "Экспедиции · история и награда";
                      case ORDERS -> "Поручения · припасы в обмен на награду";
                      case ORDER -> "Поручения · доставка припасов";
                  };
        frame("Терминал", desc, view == View.DETAIL || view == View.ORDER);
        // In compact detail view with a viewport at least 300 wide, the body is extended 28 pixels
        // downward after frame() has set the geometry.
        if (view == View.DETAIL && compact() && viewportWidth >= 300) {
            bodyBottom += 28;
        }
        // Both collections are cleared first because every build recreates the widgets; leftover
        // rectangles would draw links for an older layout.
        treeButtons.clear(); treeNodes.clear();
        if (view == View.HOME) buildHome();
        else if (view == View.TREE) buildTree();
        else if (view == View.ORDERS) buildOrders();
        else if (view == View.ORDER) buildOrder();
        else buildDetail();
        // Taken after building, so tick() rebuilds only when data changes after this layout was
        // made.
        signature = stateSignature();
    }

    /**
     * Clears dragging so a drag started in the tree cannot continue into another view.
     */
    private void show(View next) { view = next; dragging = false; init(); }

    /**
     * Two tile columns with a full-width tile in the third row. With viewportWidth 300 each tile
     * is 146 wide. With a body of 240, h = min(100, 224 / 3) = 74 and the grid is shifted down by
     * (240 - 222 - 16) / 2 = 1 to centre it.
     */
    private void buildHome() {
        int gap = 8, w = (viewportWidth - gap) / 2,
            h = Math.min(100, (bodyBottom - bodyTop - 2 * gap) / 3),
            y = bodyTop + Math.max(0,
                (bodyBottom - bodyTop - 3 * h - 2 * gap) / 2);
        // Every tile stays disabled until the menu is ready; the land tile also needs
        // SurfaceMap.available.
        homeTile(viewportX, y, w, h, "Экспедиции", "Дерево заданий",
                new ItemStack(Items.COMPASS), GOLD, () -> show(View.TREE))
                .active = menu.ready();
        homeTile(viewportX + w + gap, y, w, h, "Поручения", "Припасы в обмен на награду",
                new ItemStack(Items.CHEST), GOLD, () -> show(View.ORDERS))
                .active = menu.ready();
        homeTile(viewportX, y + h + gap, w, h, "Земля", "Выбрать на карте",
                new ItemStack(Items.FILLED_MAP), GREEN, this::openLandMap)
                .active = menu.ready() && SurfaceMap.available(minecraft);
        // A positive count of incoming friend requests replaces the friends tile caption.
        int requests = ClientFriends.incoming();
        homeTile(viewportX + w + gap, y + h + gap, w, h, "Друзья",
                requests > 0 ? "Заявки: " + requests : "Играйте вместе",
                new ItemStack(Items.PLAYER_HEAD), GREEN,
                () -> minecraft.gui.setScreen(new FriendsScreen(this, menu)))
                .active = menu.ready();
        homeTile(viewportX, y + 2 * (h + gap), viewportWidth, h, "Облик",
                "Сохранённые скины", new ItemStack(Items.ARMOR_STAND),
                GOLD, this::openSkins).active = menu.ready();
        // Refund button exists only while the menu reports a land deposit, and it is disabled
        // during a pending action. renderWorkshop skips its hint text in this case.
        if (menu.hasLandDeposit()) {
            button(viewportX, top + panelHeight - 30, 160, 24,
                    "Вернуть материалы", "Забрать оставшийся залог за землю",
                    ItemStack.EMPTY, GOLD,
                    () -> send(TerminalMenu.LAND_REFUND)).active = menu.ready() && !pending;
        }
    }

    /**
     * Controls at least 60 pixels tall switch to tile() styling; shorter ones keep the plain
     * button look.
     */
    private WorkshopButton homeTile(int x, int y, int w, int h, String title,
            String caption, ItemStack icon, int accent, Runnable action) {
        WorkshopButton control =
                button(x, y, w, h, title, caption, icon, accent, action);
        return h >= 60 ? control.tile() : control;
    }

    /**
     * WAITING rounds the remaining value up to whole minutes: 61 gives 2, 60 gives 1 and 0 gives
     * 0. Other statuses use their own label().
     */
    private String orderLabel(int index) {
        if (!menu.ready()) return "Получаем данные…";
        return menu.orderStatus(index) == SupplyOrderService.Status.WAITING
                ? "Снова через "
                        + ((menu.orderRemaining(index) + 59) / 60) + " мин"
                : menu.orderStatus(index).label();
    }

    /**
     * One full-width row per order, stacked 8 pixels apart. Height is capped at 72 and otherwise
     * sized so three rows fit the body. READY orders get a green accent, and rows at least 48 tall
     * use module() styling.
     */
    private void buildOrders() {
        int gap = 8, h = Math.min(72, (bodyBottom - bodyTop - 2 * gap) / 3);
        for (int i = 0; i < SupplyOrders.ALL.size(); i++) {
            int index = i; SupplyOrders.Order order = SupplyOrders.ALL.get(i);
            WorkshopButton control = button(viewportX, bodyTop + i * (h + gap),
                    viewportWidth, h, order.title(), orderLabel(i), item(order.icon()),
                    menu.orderStatus(i) == SupplyOrderService.Status.READY
                            ? GREEN : GOLD, () -> {
                selectedOrder = index; scroll = 0; show(View.ORDER);
            });
            if (h >= 48) control.module();
        }
        backButton(() -> show(View.HOME), "К разделам терминала");
    }

    /**
     * Measures the page with orderDetail(null), then clamps scroll. Content 400 in a body of 240
     * allows scroll 0..160; content shorter than the body forces 0.
     */
    private void buildOrder() {
        contentHeight = orderDetail(null);
        scroll = Math.clamp(scroll, 0, Math.max(0,
                contentHeight - (bodyBottom - bodyTop)));
        scrollControls(viewportX + viewportWidth, bodyTop, bodyBottom,
                scroll, contentHeight, this::scrollDetail);
        SupplyOrderService.Status status = menu.orderStatus(selectedOrder);
        // Label precedence is a pending action first, then the waiting countdown, then the locked
        // hint, else the delivery prompt. The button is enabled only for READY.
        String action = pending ? "Доставляем…"
                : status == SupplyOrderService.Status.WAITING ? orderLabel(selectedOrder)
                : status == SupplyOrderService.Status.LOCKED ? "Сначала зажгите башню"
                : "Доставить припасы";
        footer(() -> show(View.ORDERS), "К поручениям", action,
                orderLabel(selectedOrder),
                menu.ready() && status == SupplyOrderService.Status.READY,
                pending, viewportX + 112,
                () -> send(SupplyOrders.ALL.get(selectedOrder).action()));
    }

    /**
     * Lays out one order, drawing when g is non-null and only measuring when it is null. start
     * already includes -scroll, so the returned height y - start does not depend on scroll.
     * Compact layout puts the icon beside the title and moves the description below the rewards;
     * the full layout has a heading, coloured status and description first.
     */
    private int orderDetail(GuiGraphicsExtractor g) {
        SupplyOrders.Order order = SupplyOrders.ALL.get(selectedOrder);
        int start = bodyTop + (compact() ? 4 : 12) - scroll,
                x = viewportX + 12, y = start, w = viewportWidth - 46;
        if (compact()) {
            itemSlot(g, item(order.icon()), 1, x, y, 24, order.title());
            y += Math.max(24, paragraph(g, order.title(), x + 32, y + 7,
                    w - 32, INK) + 7);
        } else {
            y += itemHeading(g, item(order.icon()), order.title(),
                    "Повторяемое поручение", x, y, w);
            y += paragraph(g, orderLabel(selectedOrder), x, y, w,
                    menu.orderStatus(selectedOrder)
                            == SupplyOrderService.Status.READY
                            ? GREEN : GOLD) + 10;
            y += paragraph(g, order.description(), x, y, w, INK) + 12;
        }
        // Cost entries are marked through menu.orderAvailable with each entry's index n.
        y += materials(g, order.cost(),
                n -> menu.orderAvailable(selectedOrder, n), x, y, w) + 12;
        heading(g, "Награда", x, y); y += 18;
        // Rewards are sorted by item id so their order is stable. They sit in one row 46 pixels
        // apart, and the row always advances y by 52 whatever their count.
        int i = 0;
        for (var reward : order.rewards().entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).toList()) {
            ItemStack stack = item(reward.getKey());
            itemSlot(g, stack, reward.getValue(), x + i++ * 46, y, 40,
                    stack.getHoverName().getString() + " × "
                            + reward.getValue());
        }
        y += 52;
        if (compact()) {
            y += paragraph(g, order.description(), x, y, w, INK) + 10;
        }
        y += paragraph(g,
                "Повтор через 20 минут, включая время вне игры. Остальные поручения ждать не нужно.",
                x, y, w, MUTED) + 12;
        return y - start;
    }

    /**
     * Resolves a bare id in the default namespace through the item registry.
     */
    private static ItemStack item(String id) {
        return new ItemStack(BuiltInRegistries.ITEM
                .getValue(Identifier.withDefaultNamespace(id)));
    }

    /**
     * Groups visible quests into columns by their DEPTHS value in first-seen order. A node's x
     * comes from its depth times the 182-pixel column pitch, and each column is centred vertically
     * in the tree height. With a tallest column of 2, treeH = 32 + 200 - 36 = 196, and a one-node
     * column sits (196 - 64) / 2 = 66 below the tree top.
     */
    private void buildTree() {
        LinkedHashMap<Integer, List<ExpeditionCatalog.Quest>> columns =
                new LinkedHashMap<>();
        for (ExpeditionCatalog.Quest quest : visibleQuests()) {
            columns.computeIfAbsent(ExpeditionCatalog.DEPTHS.get(quest.id()),
                    ignored -> new ArrayList<>()).add(quest);
        }
        // With no quests, tallest falls back to 1, giving treeH = 96.
        int tallest = columns.values().stream().mapToInt(List::size)
                .max().orElse(1);
        int treeW = 32 + columns.size() * (NODE_WIDTH + COLUMN_GAP)
                - COLUMN_GAP;
        int treeH = 32 + tallest * (NODE_HEIGHT + ROW_GAP) - ROW_GAP;
        maxTreeX = Math.max(0, treeW - viewportWidth);
        maxTreeY = Math.max(0, treeH - (bodyBottom - bodyTop));
        treeX = Math.clamp(treeX, 0, maxTreeX);
        treeY = Math.clamp(treeY, 0, maxTreeY);
        // When the tree is smaller than the body on an axis it is centred there; otherwise the
        // origin moves by the pan offset.
        int ox = viewportX + Math.max(0,
                (viewportWidth - treeW) / 2) - treeX,
                oy = bodyTop + Math.max(0,
                (bodyBottom - bodyTop - treeH) / 2) - treeY;
        for (var entry : columns.entrySet()) {
            List<ExpeditionCatalog.Quest> column = entry.getValue();
            int columnH = column.size() * (NODE_HEIGHT + ROW_GAP) - ROW_GAP;
            for (int i = 0; i < column.size(); i++) {
                ExpeditionCatalog.Quest quest = column.get(i);
                int x = ox + 16 + entry.getKey()
                                * (NODE_WIDTH + COLUMN_GAP),
                        y = oy + (treeH - columnH) / 2
                                + i * (NODE_HEIGHT + ROW_GAP);
                ScreenRectangle bounds =
                        new ScreenRectangle(x, y, NODE_WIDTH, NODE_HEIGHT);
                // Recorded before the visibility test so link lines can still reach nodes panned
                // outside the viewport.
                treeNodes.put(quest.id(), bounds);
                // Only nodes inside the viewport get a widget
                if (bounds.right() <= viewportX
                        || bounds.left() >= viewportX + viewportWidth
                        || bounds.bottom() <= bodyTop
                        || bounds.top() >= bodyBottom) continue;
                // Node widgets are clipped to the body so partly visible nodes do not spill over
                // the frame.
                WorkshopButton node = addWidget(new WorkshopButton(x, y,
                        NODE_WIDTH, NODE_HEIGHT, quest.title(),
                        statusLabel(quest), icon(quest), color(quest), () -> {
                    // Opening a quest resets the detail scroll to the top.
                    selected = quest; scroll = 0; show(View.DETAIL);
                }).tile());
                node.clipTo(new ScreenRectangle(viewportX, bodyTop,
                        viewportWidth, bodyBottom - bodyTop));
                treeButtons.add(node);
            }
        }
        backButton(() -> show(View.HOME), "К разделам терминала");
        // Arrow buttons appear under the body only on axes that overflow. They pan 120 pixels
        // horizontally or 100 vertically and are disabled at the clamp limits.
        if (maxTreeX > 0) {
            button(viewportX + viewportWidth - 100, bodyBottom + 8, 22, 20,
                    "←", "Дерево влево", ItemStack.EMPTY, BORDER,
                    () -> pan(-120, 0)).active = treeX > 0;
            button(viewportX + viewportWidth - 75, bodyBottom + 8, 22, 20,
                    "→", "Дерево вправо", ItemStack.EMPTY, BORDER,
                    () -> pan(120, 0)).active = treeX < maxTreeX;
        }
        if (maxTreeY > 0) {
            button(viewportX + viewportWidth - 48, bodyBottom + 8, 22, 20,
                    "↑", "Дерево вверх", ItemStack.EMPTY, BORDER,
                    () -> pan(0, -100)).active = treeY > 0;
            button(viewportX + viewportWidth - 23, bodyBottom + 8, 22, 20,
                    "↓", "Дерево вниз", ItemStack.EMPTY, BORDER,
                    () -> pan(0, 100)).active = treeY < maxTreeY;
        }
    }

    /**
     * Uses the same measure-then-clamp scroll as buildOrder. The footer is enabled when the menu
     * is ready and the quest is AVAILABLE, or ACTIVE with a matching map target, since && binds
     * tighter than ||.
     */
    private void buildDetail() {
        contentHeight = detail(null);
        scroll = Math.clamp(scroll, 0, Math.max(0,
                contentHeight - (bodyBottom - bodyTop)));
        scrollControls(viewportX + viewportWidth, bodyTop, bodyBottom,
                scroll, contentHeight, this::scrollDetail);
        ExpeditionCatalog.Status state = status(selected);
        String action = !menu.ready() ? "Подождите…"
                : pending ? "Запускаем…"
                : switch (state) {
                      case LOCKED -> "Пока недоступно";
                      case AVAILABLE -> menu.searchReason()
                              != ExpeditionSearch.Reason.NONE
                              ? "Попробовать снова" : "Начать экспедицию";
                      case SEARCHING -> "Подготовка…";
                      case ACTIVE -> "Отслеживать на карте";
                      case COMPLETE -> "Награда получена";
                  };
        footer(() -> show(View.TREE), "К дереву экспедиций", action,
                objective(), menu.ready() && (state == ExpeditionCatalog.Status.AVAILABLE
                        || state == ExpeditionCatalog.Status.ACTIVE && hasTarget()),
                pending, viewportX + 112, () -> {
                    // Status is read again at click time, so a state that changed since the build
                    // picks the right branch; other states do nothing.
                    if (status(selected)
                            == ExpeditionCatalog.Status.ACTIVE)
                        openExpeditionMap();
                    else if (status(selected)
                            == ExpeditionCatalog.Status.AVAILABLE)
                        send(selected.action());
                }, true);
    }

    /**
     * Lays out the quest page and returns its height, drawing only when g is non-null.
     * searchFeedback covers SEARCHING and an AVAILABLE quest whose last search failed. In that
     * case a small icon-and-title header is shown with the objective text right beneath it,
     * instead of a full heading with the objective placed after the task.
     */
    private int detail(GuiGraphicsExtractor g) {
        int start = bodyTop + 12 - scroll,
                x = viewportX + 12, y = start, w = viewportWidth - 46;
        boolean searchFeedback = status(selected)
                == ExpeditionCatalog.Status.SEARCHING
                || status(selected)
                == ExpeditionCatalog.Status.AVAILABLE
                        && menu.searchReason()
                        != ExpeditionSearch.Reason.NONE;
        if (searchFeedback) {
            itemSlot(g, icon(selected), 1, x, y, 24, selected.title());
            y += Math.max(24, paragraph(g, selected.title(), x + 32, y + 6,
                    w - 32, INK)) + 6;
            y += paragraph(g, objective(), x, y, w,
                    color(selected)) + 12;
        } else {
            y += itemHeading(g, icon(selected), selected.title(),
                    statusLabel(selected), x, y, w);
        }
        heading(g, "Задача", x, y); y += 16;
        y += paragraph(g, selected.objective(), x, y, w, INK) + 8;
        if (!searchFeedback)
            y += paragraph(g, objective(), x, y, w,
                    color(selected)) + 12;
        heading(g, "История", x, y); y += 18;
        // Story cards use three columns when w is at least 300, else one. For w = 320: cardWidth =
        // (320 - 20) / 3 = 100, and the image is 98 wide and 98 * 2 / 3 = 65 tall. Image width
        // never exceeds 360.
        int columns = w >= 300 ? 3 : 1,
                cardWidth = (w - 10 * (columns - 1)) / columns,
                imageWidth = Math.min(cardWidth - 2, 360),
                imageHeight = imageWidth * 2 / 3, rowHeight = 0;
        for (int i = 0; i < selected.story().size(); i++) {
            ExpeditionCatalog.Scene scene = selected.story().get(i);
            int cx = x + i % columns * (cardWidth + 10);
            // Caption height is measured with null graphics even while drawing, so the card panel
            // can be sized before anything is painted.
            int captionHeight = paragraph(null, scene.caption(),
                    cx + 6, y, cardWidth - 12, INK);
            int cardHeight = imageHeight + captionHeight + 15;
            if (g != null) {
                panel(g, cx, y, cardWidth, cardHeight, SURFACE);
                int ix = cx + (cardWidth - imageWidth) / 2, iy = y + 1;
                // The observatory quest's scenes are painted procedurally; others stretch a
                // texture from textures/gui/expeditions/ over the full UV range onto the image
                // rectangle.
                if (selected == ExpeditionCatalog.OBSERVATORY)
                    observatoryScene(g, i, ix, iy, imageWidth, imageHeight);
                else g.blit(Identifier.fromNamespaceAndPath("elrirel",
                                "textures/gui/expeditions/"
                                        + scene.image() + ".png"),
                        ix, iy, ix + imageWidth, iy + imageHeight,
                        0f, 1f, 0f, 1f);
                paragraph(g, scene.caption(), cx + 6,
                        y + imageHeight + 8, cardWidth - 12, INK);
            }
            rowHeight = Math.max(rowHeight, cardHeight);
            // When a card fills the last column of its row, y advances by that row's tallest card
            // plus 12 and the row height restarts.
            if (i % columns == columns - 1) { y += rowHeight + 12; rowHeight = 0; }
        }
        y += 4;
        heading(g, status(selected) == ExpeditionCatalog.Status.COMPLETE
                ? "Полученная награда" : "Возможная награда", x, y); y += 18;
        List<ItemStack> rewards =
                ExpeditionRewards.stacks(selected);
        // Reward grid fits w / 46 columns, at least one. For w = 274 that is 5 columns, so 7
        // rewards take (7 + 4) / 5 = 2 rows, or 92 pixels.
        int rewardColumns = Math.max(1, w / 46);
        for (int i = 0; i < rewards.size(); i++) {
            ItemStack item = rewards.get(i);
            itemSlot(g, item, item.getCount(),
                    x + i % rewardColumns * 46,
                    y + i / rewardColumns * 46, 40, item.getHoverName()
                            .getString() + (item.getCount() > 1
                            ? " × " + item.getCount() : ""));
        }
        y += (rewards.size() + rewardColumns - 1) / rewardColumns * 46;
        y += paragraph(g, "+" + selected.coins()
                + " монет на личный счёт", x, y + 4, w, GOLD) + 8;
        y += paragraph(g, "Награда выдаётся один раз, после завершения задания.",
                x, y + 4, w, MUTED) + 20;
        // Adds 12 pixels of bottom padding to the measured height.
        return y - start + 12;
    }

    // Drawn on a 180x120 canvas scaled to the image area
    private static void observatoryScene(GuiGraphicsExtractor g, int scene,
            int x, int y, int w, int h) {
        // Push and pop bracket the translate and scale so they do not affect anything drawn
        // afterwards.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(w / 180f, h / 120f);
        g.fill(0, 0, 180, 120, 0xff132830);
        // Thirteen 2x2 dots scattered by modular arithmetic across the top 65 rows of the canvas.
        for (int i = 0; i < 13; i++) {
            int sx = (i * 41 + 9) % 180, sy = (i * 17 + 6) % 65;
            g.fill(sx, sy, sx + 2, sy + 2, 0xffebdcaf);
        }
        g.fill(15, 102, 165, 110, 0xff8da4a0);
        // Each column of the dome runs from a half-ellipse edge down to row 102, since 3969 is 63
        // squared. At dx = 0 the top is 78 - 47 = 31; at dx = 62 the square root is about 0.18, so
        // the top is 70. The last fill adds a 3-pixel rim along the edge.
        for (int dx = -62; dx <= 62; dx++) {
            int dome = 78 - (int) (47.0 * Math.sqrt(
                    1.0 - dx * dx / 3969.0));
            g.fill(90 + dx, dome, 91 + dx, 102, 0xff33585e);
            g.fill(90 + dx, dome, 91 + dx, dome + 3, 0xffb38a5a);
        }
        g.fill(27, 77, 153, 81, 0xffb5beb0);
        g.fill(87, 31, 93, 102, 0xff689184);
        g.fill(45, 62, 49, 102, 0xff689184);
        g.fill(132, 62, 136, 102, 0xff689184);
        int[] colors = {0xffba95d6, 0xffcd956d, 0xff8bc8bd};
        // Three pedestals 38 pixels apart. For scene 1 or later a vertical strip above each one
        // starts 6 pixels higher per scene: row 67 for scene 1 and 61 for scene 2.
        for (int i = 0; i < 3; i++) {
            int lx = 45 + i * 38;
            g.fill(lx, 88, lx + 12, 102, 0xff677773);
            g.fill(lx - 3, 80, lx + 15, 89, colors[i]);
            if (scene > 0) g.fill(lx + 4, 73 - scene * 6, lx + 7, 80,
                    0xffeee2a6);
        }
        if (scene == 2) {
            g.fill(82, 91, 102, 108, 0xffcfad63);
            g.fill(84, 94, 100, 97, 0xfffcedb8);
        }
        g.pose().popMatrix();
    }

    /**
     * Wraps text to width w and returns its height at 11 pixels per line; with null g it only
     * measures.
     */
    private int paragraph(GuiGraphicsExtractor g, String text, int x, int y, int w, int color) {
        List<FormattedCharSequence> lines = font.split(Component.literal(text), w);
        if (g != null) for (int i = 0; i < lines.size(); i++)
            g.text(font, lines.get(i), x, y + i * 11, color, false);
        return lines.size() * 11;
    }

    private ExpeditionCatalog.Status status(ExpeditionCatalog.Quest quest) {
        return ExpeditionCatalog.status(quest, menu.expeditionStage());
    }
    /**
     * Stays empty until the menu is ready, which makes the tree show its loading message.
     */
    private List<ExpeditionCatalog.Quest> visibleQuests() {
        return menu.ready() ? ExpeditionCatalog.visible(menu.expeditionStage()) : List.of();
    }

    /**
     * ACTIVE quests CAMP, MINE and OBSERVATORY show progress out of 3, 2 and 3; other active
     * quests show a travelling label.
     */
    private String statusLabel(ExpeditionCatalog.Quest quest) {
        if (!menu.ready()) return "Получаем данные…";
        return switch (status(quest)) {
            case LOCKED -> "Пока недоступно";
            case AVAILABLE -> menu.searchReason() == ExpeditionSearch.Reason.NONE
                    ? "Доступно" : "Можно повторить";
            case SEARCHING -> "Подготовка…";
            case ACTIVE -> quest == ExpeditionCatalog.CAMP
                    ? "Метки: " + menu.expeditionProgress() + " / 3"
                    : quest == ExpeditionCatalog.MINE
                            ? "Насосы: " + menu.expeditionProgress() + " / 2"
                    : quest == ExpeditionCatalog.OBSERVATORY
                            ? "Линзы: " + menu.expeditionProgress() + " / 3"
                            : "В пути";
            case COMPLETE -> "✓ Завершено";
        };
    }
    private int color(ExpeditionCatalog.Quest quest) {
        return switch (status(quest)) {
            case LOCKED -> MUTED; case COMPLETE -> GREEN;
            default -> GOLD;
        };
    }
    /**
     * For a LOCKED quest with requirements, each required id is looked up in QUESTS to list
     * titles; orElseThrow throws if an id has no matching quest.
     */
    private String objective() {
        if (!menu.ready()) return "Получаем ваш прогресс…";
        return switch (status(selected)) {
            case LOCKED -> selected.requires().isEmpty()
                    ? "Сначала получите свой первый участок."
                    : "Сначала завершите: "
                            + selected.requires().stream()
                            .map(id -> ExpeditionCatalog.QUESTS.stream()
                                    .filter(q -> q.id().equals(id))
                                    .findFirst().orElseThrow().title())
                            .collect(java.util.stream.Collectors.joining(", "))
                            + ".";
            case AVAILABLE -> searchDescription();
            case SEARCHING -> "Экспедиция готовится. Можно закрыть терминал.";
            case ACTIVE -> targetDescription() + (selected
                    == ExpeditionCatalog.CAMP
                    ? " Найдено меток: " + menu.expeditionProgress()
                    + " из 3." : selected == ExpeditionCatalog.MINE
                    ? " Включено насосов: " + menu.expeditionProgress()
                    + " из 2." : selected == ExpeditionCatalog.OBSERVATORY
                    ? " Настроено линз: " + menu.expeditionProgress()
                    + " из 3." : "");
            case COMPLETE -> "Экспедиция завершена. Награда уже у вас; повторно получать её нельзя.";
        };
    }
    private String searchDescription() {
        if (menu.searchReason() == ExpeditionSearch.Reason.NONE) {
            return "Всё готово. Начните экспедицию, чтобы получить личную цель на карте.";
        }
        return "Не удалось подготовить экспедицию. Попробуйте ещё раз.";
    }

    private static ItemStack icon(ExpeditionCatalog.Quest quest) {
        return new ItemStack(BuiltInRegistries.ITEM
                .getValue(Identifier.withDefaultNamespace(quest.icon())));
    }
    /**
     * A target counts only if it exists, has the selected quest's target kind, and the surface map
     * is available.
     */
    private boolean hasTarget() {
        ClientExpedition.Target target = ClientExpedition.target();
        return target != null && target.kind() == selected.targetKind()
                && SurfaceMap.available(minecraft);
    }

    /**
     * Direction follows the larger axis, and ties go east or west. Positive z is south in
     * Minecraft. For dx = 30 and dz = -40 this gives north at a distance of 50 blocks.
     */
    private String targetDescription() {
        ClientExpedition.Target target = ClientExpedition.target();
        if (target == null || target.kind() != selected.targetKind() || minecraft.player == null) {
            return "Получаем положение цели…";
        }
        int dx = target.x() - minecraft.player.getBlockX();
        int dz = target.z() - minecraft.player.getBlockZ();
        String direction = Math.abs(dx) >= Math.abs(dz)
                ? dx >= 0 ? "восток" : "запад" : dz >= 0 ? "юг" : "север";
        return "До цели: " + Math.round(Math.hypot(dx, dz)) + " блоков · " + direction + ".";
    }

    /**
     * The target is read before the container closes. The journal line request is sent, the
     * container is closed, then the world map opens centred on the target.
     */
    private void openExpeditionMap() {
        if (!hasTarget() || minecraft.player == null) return;
        ClientExpedition.Target target = ClientExpedition.target();
        ClientJournal.send(JournalActionPayload.Action.LINE,
                QuestJournal.Line.EXPEDITIONS.ordinal());
        minecraft.player.closeContainer();
        var map = new WorldMapScreen();
        map.centerOn(target.x(), target.z());
        minecraft.gui.setScreen(map);
    }

    private void openLandMap() {
        if (menu.ready() && SurfaceMap.available(minecraft)) {
            minecraft.gui.setScreen(new WorldMapScreen(this, menu));
        }
    }

    private void openSkins() {
        if (menu.ready()) minecraft.gui.setScreen(new SkinScreen(this, menu));
    }

    /**
     * Ignored while another action is pending, before the menu is ready, or when the player's open
     * container is no longer this menu. The reply counter is captured before the click is sent so
     * that any later change marks the answer. init() then shows the pending labels right away.
     */
    private void send(int action) {
        if (pending || !menu.ready() || minecraft.gameMode == null || minecraft.player == null
                || minecraft.player.containerMenu != menu) return;
        pendingReply = menu.reply();
        pending = true;
        deadline = System.nanoTime() + 10_000_000_000L;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
        init();
    }

    // Hash of everything shown on screen; a change triggers a rebuild in tick()
    private int stateSignature() {
        // Remaining order time goes in as rounded-up minutes, so a countdown triggers a rebuild
        // only when its displayed minute changes. Availability is hashed for cost indexes 0 and 1.
        return Objects.hash(menu.ready(), menu.expeditionStage(),
                menu.expeditionProgress(), menu.reply(),
                IntStream.range(0, SupplyOrders.ALL.size())
                        .map(i -> Objects.hash(menu.orderStatus(i),
                                (menu.orderRemaining(i) + 59) / 60,
                                menu.orderAvailable(i, 0),
                                menu.orderAvailable(i, 1)))
                        .boxed().toList(),
                menu.searchReason() != ExpeditionSearch.Reason.NONE,
                menu.searchExhausted(), menu.hasLandDeposit(), pending,
                ClientExpedition.target(), SurfaceMap.available(minecraft),
                ClientFriends.incoming());
    }

    /**
     * Runs every client tick. Because pending is part of the signature, clearing it on a reply or
     * timeout also forces a rebuild.
     */
    public void tick() {
        if (minecraft.player == null || minecraft.player.containerMenu != menu
                || !minecraft.player.isAlive()) { onClose(); return; }
        if (pending && (menu.reply() != pendingReply
                || System.nanoTime() >= deadline)) pending = false;
        if (signature != stateSignature()) init();
    }

    /**
     * Both only change offsets; the following init() clamps them to the current content.
     */
    private void pan(int dx, int dy) { treeX += dx; treeY += dy; init(); }
    private void scrollDetail(int delta) { scroll += delta; init(); }

    /**
     * Scrolling outside the body goes to the parent. In the tree, horizontal wheel input, or a
     * tree that overflows only horizontally, pans sideways by 60 per notch using x if present,
     * else y; otherwise it pans vertically by 50. Detail pages scroll 45 per notch.
     */
    @Override public boolean mouseScrolled(double mx, double my, double x, double y) {
        if (!inside(mx, my, viewportX, bodyTop,
                viewportWidth, bodyBottom - bodyTop))
            return super.mouseScrolled(mx, my, x, y);
        if (view == View.TREE) {
            if (Math.abs(x) > 0.01 || maxTreeY == 0 && maxTreeX > 0)
                pan((int) (-(Math.abs(x) > 0.01 ? x : y) * 60), 0);
            else pan(0, (int) (-y * 50));
            return true;
        }
        if (view == View.DETAIL || view == View.ORDER) {
            scrollDetail((int) (-y * 45)); return true;
        }
        return super.mouseScrolled(mx, my, x, y);
    }

    /**
     * Widgets get the click first, so a drag starts only on empty tree space.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        dragging = view == View.TREE && event.button() == 0
                && inside(event.x(), event.y(), viewportX,
                        bodyTop, viewportWidth, bodyBottom - bodyTop);
        return dragging;
    }

    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Panning by the negated delta makes the tree follow the cursor; every drag event rebuilds
        // the screen.
        if (dragging && event.button() == 0) { pan((int) -dx, (int) -dy); return true; }
        return super.mouseDragged(event, dx, dy);
    }

    @Override public boolean mouseReleased(MouseButtonEvent event) {
        dragging = false; return super.mouseReleased(event);
    }

    @Override public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && view != View.HOME) {
            show(view == View.DETAIL ? View.TREE
                    : view == View.ORDER ? View.ORDERS : View.HOME);
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Header shows the terminal title with the menu's balance, passing the readiness flag along.
     */
    @Override protected void renderHeading(GuiGraphicsExtractor g) {
        TerminalBalance.header(g, font, "Терминал",
                menu.ready(), menu.balance(), left + 16,
                left + panelWidth - 48, top + 23);
    }

    /**
     * HOME and ORDERS draw only their widgets plus a hint. Other views paint the body panel, clip
     * to it with a 1-pixel inset and draw their content. The scrollbar and the compact order
     * status are drawn after clipping ends because they lie outside that area.
     */
    @Override protected void renderWorkshop(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        if (view == View.HOME || view == View.ORDERS) {
            if (view == View.HOME && !menu.hasLandDeposit())
                g.text(font, "Выберите раздел", viewportX,
                        bodyBottom + 14, MUTED, false);
            return;
        }
        panel(g, viewportX, bodyTop, viewportWidth,
                bodyBottom - bodyTop, 0xff192c23);
        g.enableScissor(viewportX + 1, bodyTop + 1,
                viewportX + viewportWidth - 1, bodyBottom - 1);
        if (view == View.DETAIL) detail(g);
        else if (view == View.ORDER) orderDetail(g);
        else {
            for (ExpeditionCatalog.Quest quest : visibleQuests()) {
                ScreenRectangle child = treeNodes.get(quest.id());
                // Each requirement draws an elbow link from the parent's right edge to the child's
                // left edge through their midpoint x. The last segment takes the child's status
                // colour, and links are drawn before nodes so the nodes cover their ends.
                for (String required : quest.requires()) {
                    ScreenRectangle parent = treeNodes.get(required);
                    if (parent == null || child == null) continue;
                    int x1 = parent.right(), x2 = child.left(),
                            mid = (x1 + x2) / 2,
                            y1 = parent.top() + NODE_HEIGHT / 2,
                            y2 = child.top() + NODE_HEIGHT / 2;
                    g.fill(x1, y1 - 1, mid + 1, y1 + 1, BORDER);
                    g.fill(mid - 1, Math.min(y1, y2), mid + 1,
                            Math.max(y1, y2) + 1, BORDER);
                    g.fill(mid, y2 - 1, x2, y2 + 1, color(quest));
                }
            }
            if (treeNodes.isEmpty())
                g.centeredText(font, menu.ready()
                        ? "Пока нет доступных экспедиций"
                        : "Получаем ваш прогресс…",
                        viewportX + viewportWidth / 2,
                        bodyTop + (bodyBottom - bodyTop) / 2, MUTED);
            for (WorkshopButton node : treeButtons)
                node.extractRenderState(g, mx, my, partialTick);
        }
        g.disableScissor();
        if (view == View.DETAIL || view == View.ORDER)
            scrollbar(g, viewportX + viewportWidth, bodyTop,
                    bodyBottom, scroll, contentHeight);
        if (view == View.ORDER && compact()) {
            footerStatus(g, orderLabel(selectedOrder),
                    menu.orderStatus(selectedOrder)
                            == SupplyOrderService.Status.READY
                            ? GREEN : GOLD, viewportX + 112);
        }
    }
}
