/*
 * Client screen for a research station with three pages: a scrollable tree of skills laid out in
 * columns by depth, a detail page for one skill, and an upgrade-module page. Every change of page,
 * scroll offset or menu state rebuilds all widgets through init from the menu's synced state, and
 * init records a signature of that state. tick compares that signature to rebuild when the server
 * changes anything, and closes the screen once the player's open container is no longer this menu.
 * Clicking a node asks the server to select the skill, and the start button sends another action;
 * while either request is pending, input is blocked until the menu's reply counter changes or ten
 * seconds pass.
 */
package ru.elrirel.client.research;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import ru.elrirel.research.ResearchCatalog;
import ru.elrirel.research.ResearchMenu;
import ru.elrirel.research.ResearchStations;

/** Modular research workshop: a visual tree of skills. */
public final class ResearchScreen extends WorkshopScreen<ResearchMenu> {
    /**
     * Tile size and gaps in GUI pixels; buildTree uses them both for the total content size and
     * for each node's position, so changing them keeps the two consistent.
     */
    private static final int NODE_WIDTH = 142;
    private static final int NODE_HEIGHT = 68;
    private static final int COLUMN_GAP = 50;
    private static final int ROW_GAP = 16;

    /**
     * Selects which page init builds and renderWorkshop draws.
     */
    private enum View {
        TREE,
        DETAIL,
        MODULES
    }

    private final ResearchMenu menu;
    private final List<WorkshopButton> treeButtons = new ArrayList<>();
    private final Map<Integer, ScreenRectangle> treeNodes = new HashMap<>();
    private View view = View.TREE;
    /**
     * View to go back to when leaving MODULES, recorded by the frame's upgrades callback so that
     * leaving returns to the tree or the detail page, whichever was open.
     */
    private View beforeUpgrades = View.TREE;
    /**
     * Set by send and cleared in tick once the reply counter differs from waitingReply or the
     * deadline passes.
     */
    private boolean pending;
    private boolean initialized;
    /**
     * Stays -1 until a node is opened; viewed() then falls back to the server-selected skill.
     */
    private int viewedSkill = -1;
    private int waitingReply;
    private long deadline;
    /**
     * State hash taken at the end of the last init; tick rebuilds when it differs.
     */
    private long signature;
    /**
     * Tree pan offsets persist across page switches; the max values come from the last buildTree,
     * so panTree clamps against the bounds of the last built layout.
     */
    private int treeScrollX;
    private int treeScrollY;
    private int maxTreeScrollX;
    private int maxTreeScrollY;
    /**
     * Detail-page scroll and measured content height; show resets only contentScroll.
     */
    private int contentScroll;
    private int contentHeight;
    /**
     * True only while a left press that no widget claimed began inside the tree viewport.
     */
    private boolean draggingTree;

    public ResearchScreen(ResearchMenu menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public ResearchMenu getMenu() {
        return menu;
    }

    /**
     * A skill is listed when it is learned, currently researched, or unlearned with every
     * prerequisite learned and every required module installed. A module unknown to
     * ResearchStations gives index -1 and counts as missing, so such a skill shows only once
     * learned or active. The result is an unmodifiable copy in catalog order, which also fixes the
     * row order inside each tree column.
     */
    public List<Integer> visibleSkills() {
        var visible = new java.util.ArrayList<Integer>();
        for (int i = 0; i < ResearchCatalog.SKILLS.size(); i++) {
            var skill = ResearchCatalog.SKILLS.get(i);
            boolean modulesReady = skill.researchModules().stream().allMatch(module -> {
                int stationIndex = ResearchStations.index(module);
                return stationIndex >= 0 && menu.module(stationIndex);
            });
            boolean relevant = menu.learned(i) || menu.active() == i
                    || (!menu.learned(i) && prerequisites(i) && modulesReady);
            if (relevant) visible.add(i);
        }
        return java.util.List.copyOf(visible);
    }

    /**
     * True when each required skill id resolves to a learned skill; a skill with no requirements
     * always passes.
     */
    private boolean prerequisites(int index) {
        return ResearchCatalog.SKILLS.get(index).requires().stream().allMatch(id ->
                menu.learned(ResearchCatalog.SKILLS.indexOf(ResearchCatalog.skill(id))));
    }

    /**
     * Uses viewedSkill when it is a valid catalog index, otherwise the menu's selected skill, so
     * the detail page always has a skill to show.
     */
    private ResearchCatalog.Skill viewed() {
        int index = viewedSkill >= 0 && viewedSkill < ResearchCatalog.SKILLS.size()
                ? viewedSkill
                : menu.selected();
        return ResearchCatalog.SKILLS.get(index);
    }

    /**
     * The frame goes first with the current flags, then the tree lists are cleared and the active
     * page is built; the signature is taken last so it matches what was just built.
     */
    @Override
    protected void init() {
        frame("Стол исследований", menu.activeModules(), menu.ready(), pending,
                view == View.MODULES, view == View.DETAIL,
                () -> { if (view != View.MODULES) { beforeUpgrades = view; show(View.MODULES); } });
        // Cleared on every rebuild, including for the detail and module pages, so renderTree never
        // draws nodes from an earlier layout.
        treeButtons.clear();
        treeNodes.clear();
        if (view == View.TREE) {
            buildTree();
        } else if (view == View.DETAIL) {
            buildDetail();
        } else {
            buildModules("research", menu::foundModule, menu::module,
                    () -> show(beforeUpgrades));
        }
        signature = stateSignature();
    }

    /**
     * Resets only the detail scroll; tree offsets are kept, so returning to the tree restores the
     * previous pan.
     */
    private void show(View next) {
        view = next;
        contentScroll = 0;
        init();
    }

    /**
     * Ignored while data is not ready, a request is pending, or the skill is not currently
     * visible. The page switches at once, and a selection request is sent only when the server's
     * selection differs, so reopening the selected skill sends nothing.
     */
    private void openTechnology(int index) {
        if (!menu.ready() || pending || !visibleSkills().contains(index)) return;
        viewedSkill = index;
        view = View.DETAIL;
        contentScroll = 0;
        if (menu.selected() != index) send(index);
        init();
    }

    /**
     * Dropped unless the menu is ready, nothing is pending and this menu is still the player's
     * open container. The current reply counter is saved so tick can tell when the server has
     * answered; the deadline is ten seconds of nanoTime, after which pending is cleared even
     * without an answer.
     */
    private void send(int action) {
        if (pending || !menu.ready() || minecraft.gameMode == null
                || minecraft.player == null
                || minecraft.player.containerMenu != menu) return;
        // Action 100 starts the research of the selected skill.
        if (action == ResearchMenu.START && (viewedSkill != menu.selected() || !menu.canStart())) return;
        pending = true;
        waitingReply = menu.reply();
        deadline = System.nanoTime() + 10_000_000_000L;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
        init();
    }

    /**
     * Visible skills are grouped into columns by depth and the content size is derived from the
     * largest depth and tallest column. Example: depths 0 to 2 with at most three rows give width
     * 40 + 3*142 + 2*50 = 566 and height 36 + 3*68 + 2*16 = 272; with a 500 px viewport,
     * maxTreeScrollX becomes 66.
     */
    private void buildTree() {
        var visible = visibleSkills();
        // No nodes and no pan buttons are built here; renderTree then shows a message because
        // treeNodes is empty.
        if (!menu.ready() || visible.isEmpty()) return;
        var columns = new HashMap<Integer, List<Integer>>();
        int maxDepth = 0;
        int maxRows = 1;
        for (int index : visible) {
            int depth = ResearchVisuals.depth(index);
            maxDepth = Math.max(maxDepth, depth);
            columns.computeIfAbsent(depth, ignored -> new ArrayList<>()).add(index);
        }
        for (var column : columns.values()) maxRows = Math.max(maxRows, column.size());
        int contentWidth = 40 + (maxDepth + 1) * NODE_WIDTH + maxDepth * COLUMN_GAP;
        int contentTreeHeight = 36 + maxRows * NODE_HEIGHT + (maxRows - 1) * ROW_GAP;
        maxTreeScrollX = Math.max(0, contentWidth - viewportWidth);
        maxTreeScrollY = Math.max(0, contentTreeHeight - (bodyBottom - bodyTop));
        // Offsets are clamped again because the content may have shrunk since the last build.
        treeScrollX = Math.clamp(treeScrollX, 0, maxTreeScrollX);
        treeScrollY = Math.clamp(treeScrollY, 0, maxTreeScrollY);
        // Content that fits on an axis is centred on it; content that overflows is aligned to the
        // start and shifted by the scroll offset.
        int originX = viewportX + (maxTreeScrollX == 0 ? (viewportWidth - contentWidth) / 2 : 0)
                - treeScrollX;
        int originY = bodyTop + (maxTreeScrollY == 0
                ? (bodyBottom - bodyTop - contentTreeHeight) / 2 : 0) - treeScrollY;
        // Column order from the map does not matter, since each column's x comes from its depth
        // key.
        for (var entry : columns.entrySet()) {
            var column = entry.getValue();
            int columnHeight = column.size() * NODE_HEIGHT + (column.size() - 1) * ROW_GAP;
            // Centres each column between 18 px margins. Example: tallest column 3 rows (272 px)
            // and a column of 1 node (68 px) give an offset of (272 - 36 - 68) / 2 = 84.
            int columnTop = originY + 18 + (contentTreeHeight - 36 - columnHeight) / 2;
            for (int row = 0; row < column.size(); row++) {
                int index = column.get(row);
                int x = originX + 20 + entry.getKey() * (NODE_WIDTH + COLUMN_GAP);
                int y = columnTop + row * (NODE_HEIGHT + ROW_GAP);
                var bounds = new ScreenRectangle(x, y, NODE_WIDTH, NODE_HEIGHT);
                // Every node's bounds are stored, even off-screen ones, so renderTree can still
                // draw links to a parent outside the viewport; only nodes overlapping it get a
                // button.
                treeNodes.put(index, bounds);
                if (bounds.right() <= viewportX || bounds.left() >= viewportX + viewportWidth
                        || bounds.bottom() <= bodyTop || bounds.top() >= bodyBottom) continue;
                var skill = ResearchCatalog.SKILLS.get(index);
                // Label is learned, in progress with the remaining time, or available with its
                // duration in minutes.
                String state = menu.learned(index)
                        ? "✓ Изучено"
                        : menu.active() == index
                        ? "◷ " + remainingTime()
                        : "Доступно · " + skill.minutes() + " мин";
                int color = menu.learned(index) ? 0xFF98C887 : 0xFFE9BC7E;
                var node = addWidget(new WorkshopButton(x, y, NODE_WIDTH, NODE_HEIGHT,
                        ResearchVisuals.shortName(skill), state, technologyIcon(skill), color,
                        () -> openTechnology(index)).tile());
                // Clipped so partly visible tiles do not draw past the viewport.
                node.clipTo(new ScreenRectangle(viewportX, bodyTop, viewportWidth,
                        bodyBottom - bodyTop));
                node.active = !pending;
                node.setTooltip(Tooltip.create(Component.literal(
                        skill.name() + "\n" + state)));
                treeButtons.add(node);
            }
        }
        // Pan buttons sit in the row under the body at its right edge, step 180 px sideways or 120
        // px vertically, and each is enabled only when more scrolling is possible in its
        // direction.
        int controlsX = viewportX + viewportWidth - 98;
        if (maxTreeScrollX > 0) {
            var left = button(controlsX, bodyBottom + 8, 22, 20, "←",
                    "Предыдущая часть дерева", ItemStack.EMPTY, 0xFF496153,
                    () -> panTree(-180, 0));
            var right = button(controlsX + 74, bodyBottom + 8, 22, 20, "→",
                    "Следующая часть дерева", ItemStack.EMPTY, 0xFF496153,
                    () -> panTree(180, 0));
            left.active = treeScrollX > 0;
            right.active = treeScrollX < maxTreeScrollX;
        }
        if (maxTreeScrollY > 0) {
            var up = button(controlsX + 25, bodyBottom + 8, 22, 20, "↑",
                    "Дерево вверх", ItemStack.EMPTY, 0xFF496153,
                    () -> panTree(0, -120));
            var down = button(controlsX + 49, bodyBottom + 8, 22, 20, "↓",
                    "Дерево вниз", ItemStack.EMPTY, 0xFF496153,
                    () -> panTree(0, 120));
            up.active = treeScrollY > 0;
            down.active = treeScrollY < maxTreeScrollY;
        }
    }

    /**
     * Rebuilds after clamping because node positions are fixed into the widgets when they are
     * built.
     */
    private void panTree(int xDelta, int yDelta) {
        treeScrollX = Math.clamp(treeScrollX + xDelta, 0, maxTreeScrollX);
        treeScrollY = Math.clamp(treeScrollY + yDelta, 0, maxTreeScrollY);
        init();
    }

    /**
     * detailContent with null graphics only measures the height, which then bounds the scroll. The
     * start button is enabled under the same conditions that send checks for START.
     */
    private void buildDetail() {
        contentHeight = detailContent(null);
        contentScroll = Math.clamp(contentScroll, 0,
                Math.max(0, contentHeight - (bodyBottom - bodyTop)));
        String primary = pending
                ? "Проверяем…"
                : menu.learned(viewedSkill)
                ? "Изучено"
                : menu.active() == viewedSkill
                ? "Изучается · " + remainingTime()
                : "Начать исследование (" + viewed().minutes() + " мин)";
        boolean active = !pending && menu.ready()
                && viewedSkill == menu.selected() && menu.canStart();
        footer(() -> show(View.TREE), "К дереву технологий", primary,
                blockingReason(), active, pending, viewportX, () -> send(ResearchMenu.START));
        scrollControls(viewportX + viewportWidth, bodyTop, bodyBottom,
                contentScroll, contentHeight, this::scrollContent);
    }

    private void scrollContent(int value) {
        contentScroll = Math.clamp(contentScroll + value, 0,
                Math.max(0, contentHeight - (bodyBottom - bodyTop)));
        init();
    }

    /**
     * The icon is the result of the skill's first recipe, so every skill needs at least one
     * recipe, since getFirst throws on an empty list.
     */
    private ItemStack technologyIcon(ResearchCatalog.Skill skill) {
        return ResearchVisuals.item(ResearchCatalog.product(skill.recipes().getFirst()).result());
    }

    /**
     * Formats remaining seconds as m:ss, e.g. 125 gives 2:05; Locale.ROOT keeps the digits
     * unlocalized.
     */
    private String remainingTime() {
        return (menu.remaining() / 60) + ":"
                + String.format(Locale.ROOT, "%02d", menu.remaining() % 60);
    }

    /**
     * The first matching case wins. Costs are checked in sorted key order, and the n-th key is
     * paired with menu.available(n). Example: cost {a=5, b=3} with available(0) = 2 reports 3 of a
     * missing.
     */
    public String blockingReason() {
        if (!menu.ready()) return "Подождите…";
        if (viewedSkill < 0) return "Выберите технологию в дереве.";
        if (menu.learned(viewedSkill)) return "Эта технология уже изучена.";
        if (menu.active() == viewedSkill)
            return "Исследование продолжится даже после выхода из игры.";
        if (menu.active() >= 0) return "Сначала завершите текущее исследование.";
        if (viewedSkill != menu.selected() || pending) return "Получаем данные технологии…";
        int resourceIndex = 0;
        for (var cost : viewed().cost().entrySet().stream()
                .sorted(java.util.Map.Entry.comparingByKey()).toList()) {
            int missing = cost.getValue() - menu.available(resourceIndex++);
            if (missing > 0) return "Не хватает: " + ResearchVisuals.resourceName(cost.getKey())
                    + " × " + missing;
        }
        boolean modulesReady = viewed().researchModules().stream()
                .allMatch(id -> menu.module(ResearchStations.index(id)));
        if (!modulesReady) return "Подключите нужное улучшение.";
        return menu.canStart() ? "Всё готово к исследованию" : "Уберите предмет с курсора.";
    }

    /**
     * Measures when graphics is null and draws otherwise, so the layout arithmetic is shared by
     * buildDetail and renderDetail and cannot drift apart. Drawing done here directly is guarded
     * by a null check. Returns the height measured from the unscrolled top, including the 12 px
     * top padding.
     */
    private int detailContent(GuiGraphicsExtractor graphics) {
        int y = bodyTop + 12 - contentScroll;
        int x = viewportX + 12;
        int w = viewportWidth - 44;
        var skill = viewed();
        boolean learned = menu.learned(viewedSkill);
        boolean progress = menu.active() == viewedSkill;
        String state = learned ? "✓ Изучено"
                : progress ? "Осталось " + remainingTime()
                : skill.minutes() + " мин";
        y += itemHeading(graphics, technologyIcon(skill), skill.name(), state, x, y, w);
        if (progress) {
            if (graphics != null) {
                // Progress is in seconds. Example: a 10-minute skill with 150 s left gives done =
                // 450 of 600, filling three quarters of the bar. Math.max(1, total) avoids
                // dividing by zero for a zero-minute skill.
                int total = skill.minutes() * 60;
                int done = Math.clamp(total - menu.remaining(), 0, total);
                graphics.fill(x, y, x + w, y + 6, 0xFF101E18);
                graphics.fill(x, y, x + (w * done / Math.max(1, total)), y + 6, 0xFF98C887);
                graphics.text(font, "Оплачено · продолжается офлайн", x, y + 14,
                        0xFFAFBCAC, false);
            }
            y += 36;
        } else if (!learned) {
            // Passes -1 as the available amount while the numbers may belong to another skill: not
            // ready, not yet selected by the server, or a request pending.
            y += materials(graphics, skill.cost(), index -> menu.ready()
                    && viewedSkill == menu.selected() && !pending ? menu.available(index) : -1,
                    x, y, w) + 12;
        }
        heading(graphics, learned ? "Открыто:" : "Откроется:", x, y);
        y += 18;
        // Recipes fill a grid of 42 px cells with at least one column; the row count is rounded
        // up, e.g. 5 recipes in 4 columns take 2 rows.
        int columns = Math.max(1, w / 42);
        for (int j = 0; j < skill.recipes().size(); j++) {
            var product = ResearchCatalog.product(skill.recipes().get(j));
            var result = ResearchVisuals.item(product.result());
            // Unrecognised station ids fall back to the workbench label.
            String station = switch (product.station()) {
                case "forge" -> "Кузница";
                case "smithing" -> "Кузнечный стол";
                default -> "Верстак";
            };
            itemSlot(graphics, result, product.count(), x + (j % columns) * 42,
                    y + (j / columns) * 42, 36,
                    ResearchVisuals.name(result) + "\nСоздаётся: " + station);
        }
        y += ((skill.recipes().size() + columns - 1) / columns) * 42 + 8;
        return y - (bodyTop - contentScroll);
    }

    /**
     * Polynomial hash over the selection, the active skill, the remaining time, each learned flag,
     * each module's state, three resource amounts, the reply counter and the start flag. Since the
     * remaining time is included, the countdown labels refresh whenever it changes.
     */
    private long stateSignature() {
        long value = menu.selected() * 31L + menu.active() * 17L + menu.remaining();
        for (int i = 0; i < ResearchCatalog.SKILLS.size(); i++) {
            value = value * 31L + (menu.learned(i) ? 1 : 0);
        }
        for (int i = 0; i < ResearchStations.MODULES.size(); i++) {
            value = value * 31L + (menu.module(i) ? 1 : 0)
                    + (menu.foundModule(i) ? 3 : 0) + (menu.selectedModule(i) ? 7 : 0);
        }
        for (int i = 0; i < 3; i++) value = value * 31L + menu.available(i);
        return value * 31L + menu.reply() * 17L + (menu.canStart() ? 1 : 0);
    }

    /**
     * Order matters: the open container is checked first, then a one-time rebuild once data
     * becomes ready, then release of a finished request, then a rebuild on any state change.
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
        if (pending && (waitingReply != menu.reply() || System.nanoTime() >= deadline)) {
            pending = false;
            init();
        }
        if (signature != stateSignature()) init();
    }

    /**
     * Scrolling outside the body goes to the parent. On the tree, a horizontal wheel, or a tree
     * that can scroll only sideways, pans 60 px per step horizontally; otherwise the tree pans 50
     * px per step vertically. The module page moves moduleScroll by 45 per step, and the detail
     * page scrolls its content.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (!inside(x, y, viewportX, bodyTop, viewportWidth, bodyBottom - bodyTop))
            return super.mouseScrolled(x, y, horizontal, vertical);
        if (view == View.TREE) {
            if (Math.abs(horizontal) > 0.01 || maxTreeScrollY == 0 && maxTreeScrollX > 0)
                panTree((int) (-(Math.abs(horizontal) > 0.01 ? horizontal : vertical) * 60), 0);
            else panTree(0, (int) (-vertical * 50));
        } else if (view == View.MODULES) {
            moduleScroll += (int) (-vertical * 45);
            init();
        } else {
            scrollContent((int) (-vertical * 45));
        }
        return true;
    }

    /**
     * Widgets get the click first, so a drag starts only on a left press that no widget used.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        draggingTree = view == View.TREE && event.button() == 0
                && inside(event.x(), event.y(), viewportX, bodyTop,
                viewportWidth, bodyBottom - bodyTop);
        return draggingTree;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (draggingTree && event.button() == 0) {
            // Offsets move against the pointer delta so the tree follows the cursor.
            panTree((int) -deltaX, (int) -deltaY);
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        draggingTree = false;
        return super.mouseReleased(event);
    }

    /**
     * Escape leaves the module page for the view it was opened from and the detail page for the
     * tree; on the tree it goes to the parent handler.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && view != View.TREE) {
            show(view == View.MODULES ? beforeUpgrades : View.TREE);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    protected void renderWorkshop(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float frameTicks
    ) {
        if (view == View.TREE) {
            renderTree(graphics, mouseX, mouseY, frameTicks);
        } else if (view == View.DETAIL) {
            renderDetail(graphics);
            // The status turns green when research can start or the skill is already learned.
            footerStatus(graphics, blockingReason(),
                    menu.canStart() || menu.learned(viewedSkill) ? 0xFF98C887 : 0xFFAFBCAC,
                    viewportX + 112);
        } else {
            renderModules(graphics, mouseX, mouseY, frameTicks);
        }
    }

    private void renderTree(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float frameTicks
    ) {
        panel(graphics, viewportX, bodyTop, viewportWidth, bodyBottom - bodyTop, 0xFF192C23);
        boolean scrollable = maxTreeScrollX > 0 || maxTreeScrollY > 0;
        // Whether every visible skill is learned; if fewer than all catalog skills are visible,
        // the hint points to the upgrades page.
        boolean allLearned = menu.ready() && !visibleSkills().isEmpty()
                && visibleSkills().stream().allMatch(menu::learned);
        String hint = allLearned
                ? visibleSkills().size() == ResearchCatalog.SKILLS.size()
                ? "Все технологии изучены"
                : "Для новых технологий откройте «Улучшения»"
                : scrollable
                ? "Нажмите на узел · тяните фон"
                : "Нажмите на технологию";
        // The hint is shortened by 108 px when pan buttons occupy the right of that row.
        graphics.text(font, ellipsis(hint, viewportWidth - (scrollable ? 108 : 0)),
                viewportX, bodyBottom + 14, 0xFFAFBCAC, false);
        if (!menu.ready()) {
            graphics.centeredText(font, "Загружаем дерево технологий…", left + panelWidth / 2,
                    bodyTop + (bodyBottom - bodyTop) / 2, 0xFFAFBCAC);
            return;
        }
        if (treeNodes.isEmpty()) {
            graphics.centeredText(font,
                    "Для этих улучшений пока нет доступных технологий",
                    left + panelWidth / 2, bodyTop + (bodyBottom - bodyTop) / 2, 0xFFE9BC7E);
            return;
        }
        // A 1 px inset keeps links and tiles inside the panel border.
        graphics.enableScissor(viewportX + 1, bodyTop + 1,
                viewportX + viewportWidth - 1, bodyBottom - 1);
        // Each link is an elbow from the middle of the parent's right edge to the middle of the
        // child's left edge, turning at the midpoint x; its colour depends on whether the child is
        // learned. Parents without stored bounds are skipped.
        for (int index : visibleSkills()) {
            var child = treeNodes.get(index);
            if (child == null) continue;
            for (var required : ResearchCatalog.SKILLS.get(index).requires()) {
                int parentIndex = ResearchCatalog.SKILLS.indexOf(ResearchCatalog.skill(required));
                var parent = treeNodes.get(parentIndex);
                if (parent == null) continue;
                int x1 = parent.right();
                int y1 = parent.top() + parent.height() / 2;
                int x2 = child.left();
                int y2 = child.top() + child.height() / 2;
                int middle = (x1 + x2) / 2;
                int color = menu.learned(index) ? 0xFF63886D : 0xFF8F744D;
                graphics.fill(x1, y1 - 1, middle + 1, y1 + 1, color);
                graphics.fill(middle - 1, Math.min(y1, y2), middle + 1,
                        Math.max(y1, y2) + 1, color);
                graphics.fill(middle, y2 - 1, x2, y2 + 1, color);
            }
        }
        for (var button : treeButtons) button.extractRenderState(graphics, mouseX, mouseY, frameTicks);
        graphics.disableScissor();
    }

    /**
     * Draws the same content that buildDetail measured, clipped to the viewport, and a scrollbar
     * using the values from the last build.
     */
    private void renderDetail(GuiGraphicsExtractor graphics) {
        panel(graphics, viewportX, bodyTop, viewportWidth, bodyBottom - bodyTop, 0xFF192C23);
        graphics.enableScissor(viewportX + 1, bodyTop + 1,
                viewportX + viewportWidth - 1, bodyBottom - 1);
        detailContent(graphics);
        graphics.disableScissor();
        scrollbar(graphics, viewportX + viewportWidth, bodyTop, bodyBottom,
                contentScroll, contentHeight);
    }
}
