/*
 * Shows the player's saved skin library beside a live preview and lets them pick one and ask to
 * apply it while a terminal menu stays open. The list is a virtual sequence of count+1 rows. Row 0
 * is the default skin with the empty id, row n is library entry n-1, and only a scrolled window of
 * these rows exists as buttons. tick polls the library by revision number; a change refreshes the
 * selection and pending-request state and then reruns init, which rebuilds the layout, row buttons
 * and scroll arrows. An apply request is tracked by its id until the library reports it finished.
 */
package ru.elrirel.client.skin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

import ru.elrirel.client.research.WorkshopButton;
import ru.elrirel.client.research.WorkshopScreen;
import ru.elrirel.client.terminal.TerminalBalance;
import ru.elrirel.network.SkinLibraryPayload;
import ru.elrirel.terminal.TerminalMenu;

public final class SkinScreen extends WorkshopScreen<TerminalMenu> {
    /**
     * Vertical step per list row: a 40-pixel button plus a 4-pixel gap.
     */
    private static final int ROW_HEIGHT = 44;
    private final Screen parent;
    private final TerminalMenu menu;
    private record Row(WorkshopButton button, PlayerSkin skin) {}
    private final List<Row> rows = new ArrayList<>();
    /**
     * Layout values are computed in init; scroll is the index of the first visible virtual row,
     * where 0 is the default skin.
     */
    private int listY, listWidth, listHeight, previewX, previewWidth, scroll;
    /**
     * Locally chosen skin id; the empty string means the default skin, not "nothing selected".
     */
    private String selected = "";
    /**
     * Library revision last absorbed by refreshLibrary; tick compares against it to notice
     * changes.
     */
    private long seenRevision = -1;
    /**
     * Request id returned by ClientSkins.apply while its outcome is awaited, or -1 when none is
     * pending.
     */
    private int pendingRequest = -1;
    /**
     * Set on the first init so the starting selection and ClientSkins.open run once per screen,
     * not on every rebuild.
     */
    private boolean opened;
    /**
     * True once the user has picked a row or imported a skin; until then, refreshes follow the
     * library's own selection.
     */
    private boolean selectionChosen;
    private WorkshopButton add;
    private WorkshopButton apply;

    public SkinScreen(Screen parent, TerminalMenu menu) {
        super(Component.translatable("skins.elrirel.title"));
        this.parent = parent;
        this.menu = menu;
    }

    @Override
    public TerminalMenu getMenu() {
        return this.menu;
    }

    @Override
    protected void init() {
        this.frame(
                this.title.getString(),
                "Выберите облик и нажмите «Использовать»",
                true);
        this.listY = this.bodyTop + 20;
        // The list takes two fifths of the viewport, capped at 240; e.g. a 500-pixel viewport
        // gives 200.
        this.listWidth = Math.min(240, this.viewportWidth * 2 / 5);
        // Leaves 30 pixels at the bottom for the add button.
        this.listHeight = this.bodyBottom - this.listY - 30;
        this.previewX = this.viewportX + this.listWidth + 12;
        this.previewWidth = this.viewportWidth - this.listWidth - 12;
        // The preview pulls its skin through previewSkin each time, so it follows the selection
        // without being rebuilt.
        PlayerSkinWidget preview = new PlayerSkinWidget(this.previewWidth - 12, this.bodyBottom - this.listY - 8, this.minecraft.getEntityModels(), this::previewSkin);
        preview.setX(this.previewX + 6); preview.setY(this.listY + 4);
        this.addRenderableWidget(preview);
        this.add = this.button(this.viewportX, this.bodyBottom - 24, this.listWidth, 24, this.text("add"), "Сохранить скин по ссылке NameMC", ItemStack.EMPTY, -11968173, () -> this.minecraft.gui.setScreen(new SkinImportScreen(this, this.menu)));
        this.add.setMessage(Component.translatable("skins.elrirel.add"));
        this.apply = this.footer(this::back, "В терминал", this.text("use"), "Применить выбранный облик", false, false, this.previewX, this::apply);
        if (!this.opened) { this.opened = true; this.selected = ClientSkins.library().selectedId(); ClientSkins.open(); }
        // Refresh runs before buildRows so the scroll is clamped and the selection settled before
        // the buttons are laid out.
        refreshLibrary(); this.buildRows();
        // Arrows appear only when the count+1 virtual rows exceed the window, and each is enabled
        // only if there are rows in its direction.
        if (ClientSkins.count() + 1 > this.visibleRows()) {
            this.button(this.viewportX + this.listWidth - 44, this.bodyTop, 20, 18, "↑", "Предыдущие скины", ItemStack.EMPTY, -11968173, () -> this.scrollBy(-1)).active = this.scroll > 0;
            this.button(this.viewportX + this.listWidth - 20, this.bodyTop, 20, 18, "↓", "Следующие скины", ItemStack.EMPTY, -11968173,
                    () -> this.scrollBy(1)).active = this.scroll + this.visibleRows() < ClientSkins.count() + 1;
        }
    }

    /**
     * Selects a just-imported skin and scrolls so that its row (virtual index i+1) comes first;
     * refreshLibrary clamps this later, e.g. entry 3 of 5 with 3 visible rows gives scroll 4,
     * clamped to 3.
     */
    void selectImported(String id) {
        this.selected = id;
        this.selectionChosen = true;
        for (int i = 0; i < ClientSkins.count(); i++)
            if (ClientSkins.library().entries().get(i).id().equals(id))
                this.scroll = i + 1;
    }

    private void apply() {
        // Ignores repeat clicks while a request is pending or the button is disabled.
        if (this.pendingRequest < 0 && this.apply.active) {
            this.pendingRequest = ClientSkins.apply(this.selected);
            this.updateControls();
        }
    }

    private void refreshLibrary() {
        var library = ClientSkins.library();
        this.seenRevision = library.revision();
        // The library's selection replaces the local one if the user has not chosen yet, or chose
        // a non-default id that is no longer in the library; the empty default id is never dropped
        // this way.
        if (!this.selectionChosen || !this.selected.isEmpty() && this.entry(this.selected) == null)
            this.selected = library.selectedId();
        // The pending request ends only when the library reports that same request id with a
        // status other than LOADING.
        if (this.pendingRequest >= 0 && library.requestId() == this.pendingRequest
                && library.status() != SkinLibraryPayload.Status.LOADING)
            this.pendingRequest = -1;
        // The upper bound is the number of rows beyond one window, e.g. 5 skins and 3 visible rows
        // allow scroll 0 to 3.
        this.scroll = Math.clamp(this.scroll, 0, Math.max(0, ClientSkins.count() + 1 - this.visibleRows()));
        this.updateControls();
    }

    private void buildRows() {
        // Old row buttons are removed as widgets first; otherwise each rebuild would stack new
        // buttons on the old ones.
        for (Row stale : this.rows) this.removeWidget(stale.button());
        this.rows.clear();
        for (int index = this.scroll; index < Math.min(ClientSkins.count() + 1, this.scroll + this.visibleRows()); index++) {
            String id = index == 0 ? "" : ClientSkins.library().entries().get(index - 1).id();
            boolean active = ClientSkins.library().selectedId().equals(id);
            // Rows are added with addWidget rather than as renderables, so renderWorkshop draws
            // them itself next to the head icon. The label marks the library's active skin first,
            // then the local choice. Clicking a row only changes the local selection and rebuilds
            // the rows to redraw the highlight.
            WorkshopButton row = this.addWidget(new WorkshopButton(this.viewportX, this.listY + (index - this.scroll) * ROW_HEIGHT, this.listWidth, 40, index == 0 ? this.text("default") : this.text("item", index), active ? this.text("active") : (this.selected.equals(id) ? "Выбран" : ""), new ItemStack(Items.PLAYER_HEAD), this.selected.equals(id) ? -1459074 : -11968173, () -> { this.selected = id; this.selectionChosen = true; this.updateControls(); this.buildRows(); }).module());
            // Each row keeps its own preview skin for the head drawn in renderWorkshop.
            this.rows.add(new Row(row, ClientSkins.preview(this.minecraft, id, true)));
        }
    }

    private void updateControls() {
        // Does nothing until init has created the add and apply buttons, since both are
        // dereferenced below.
        if (this.add == null)
            return;
        var library = ClientSkins.library();
        // The screen counts as busy while its own request is pending or the library reports
        // LOADING; both buttons are disabled then.
        boolean busy = this.pendingRequest >= 0 || library.status() == SkinLibraryPayload.Status.LOADING;
        this.add.active = !busy && ClientSkins.count() < SkinLibraryPayload.MAX_SKINS;
        this.add.setTooltip(Tooltip.create(Component.literal(
                ClientSkins.count() >= SkinLibraryPayload.MAX_SKINS ? this.text("status.limit") : "Сохранить скин по ссылке NameMC")));
        boolean current = library.selectedId().equals(this.selected);
        // Apply is offered only for a selection that differs from the library's active one and is
        // either the default or still present.
        this.apply.active = !busy && !current && (this.selected.isEmpty() || this.entry(this.selected) != null);
        this.apply.setMessage(Component.literal(this.text(this.pendingRequest >= 0 ? "applying" : current ? "active" : "use")));
    }

    public void tick() {
        // Closes when the player is gone or dead, or no longer has this terminal menu open.
        if (this.minecraft.player == null || this.minecraft.player.containerMenu != this.menu || !this.minecraft.player.isAlive()) { this.onClose(); return; }
        // init reruns after the refresh so the rows, arrows and button states reflect the new
        // library.
        if (ClientSkins.library().revision() != this.seenRevision) { this.refreshLibrary(); this.init(); }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Wheel events outside the list column are left to other handlers.
        if (!this.inside(x, y, this.viewportX, this.bodyTop, this.listWidth, this.bodyBottom - this.bodyTop))
            return false;
        // Wheel up (positive vertical) moves one row toward the top; only the sign is used.
        this.scrollBy(-(int) Math.signum(vertical));
        return true;
    }

    /**
     * Clamps the same way as refreshLibrary, then reruns init to rebuild the rows and arrow
     * states.
     */
    private void scrollBy(int amount) { this.scroll = Math.clamp(this.scroll + amount, 0, Math.max(0, ClientSkins.count() + 1 - this.visibleRows())); this.init(); }

    private void back() {
        // Returns to the terminal screen only while its menu is still the open container;
        // otherwise closes the GUI.
        if (this.minecraft.player != null && this.minecraft.player.containerMenu == this.menu)
            this.minecraft.gui.setScreen(this.parent);
        else
            this.minecraft.gui.setScreen(null);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape goes through back instead of the default close, so the terminal screen is
        // restored.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) { this.back(); return true; }
        return super.keyPressed(event);
    }

    @Override
    protected void renderHeading(GuiGraphicsExtractor g) {
        TerminalBalance.header(g, this.font, this.title.getString(), this.menu.ready(), this.menu.balance(), this.left + 16, this.left + this.panelWidth - 48, this.top + 23);
    }

    @Override
    protected void renderWorkshop(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        this.heading(g, this.text("saved"), this.viewportX, this.bodyTop + 4); this.heading(g, this.text("preview"), this.previewX, this.bodyTop + 4);
        this.panel(g, this.previewX, this.listY, this.previewWidth, this.bodyBottom - this.listY, -14995418);
        for (Row row : this.rows) {
            WorkshopButton button = row.button();
            button.extractRenderState(g, mouseX, mouseY, delta);
            // The head icon is centred vertically in the 40-pixel row, 6 pixels in from its left
            // edge.
            this.drawHead(g, row.skin(), button.getX() + 6, button.getY() + (button.getHeight() - 16) / 2);
        }
        var status = ClientSkins.library().status();
        // A footer message appears only outside READY. Its key is built from the status name, e.g.
        // APPLIED becomes status.applied, and APPLIED and ADDED get a colour of their own.
        if (status != SkinLibraryPayload.Status.READY)
            this.footerStatus(g, this.text("status." + status.name().toLowerCase(Locale.ROOT)), status == SkinLibraryPayload.Status.APPLIED || status == SkinLibraryPayload.Status.ADDED ? -6764409 : -1459074, this.previewX);
    }

    private void drawHead(GuiGraphicsExtractor g, PlayerSkin skin, int x, int y) {
        Identifier texture = skin.body().texturePath();
        // The same texture is drawn twice over the same 16x16 square from two regions, the second
        // layered on the first.
        g.blit(texture, x, y, x + 16, y + 16, 0.125F, 0.25F, 0.125F, 0.25F);
        g.blit(texture, x, y, x + 16, y + 16, 0.625F, 0.75F, 0.125F, 0.25F);
    }

    /**
     * At least one row, so loops and scroll bounds never work with an empty window; e.g. a
     * 150-pixel list gives 3 rows.
     */
    private int visibleRows() { return Math.max(1, this.listHeight / ROW_HEIGHT); }
    /**
     * Linear search by id; returns null when absent, which callers treat as a skin no longer in
     * the library.
     */
    private ClientSkins.Entry entry(String id) { return ClientSkins.library().entries().stream().filter(value -> value.id().equals(id)).findFirst().orElse(null); }
    private PlayerSkin previewSkin() { return ClientSkins.preview(this.minecraft, this.selected, true); }
    /**
     * Every key shares the skins.elrirel. prefix; args fill the translation's placeholders, such
     * as the row number for item.
     */
    private static String text(String key, Object... args) { return Component.translatable("skins.elrirel." + key, args).getString(); }
}
