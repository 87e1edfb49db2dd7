/*
 * Full-screen map of the surface around the player that can be dragged and zoomed, and that also
 * serves as a land shop when built with an open terminal menu. A MapProjection value converts
 * between screen pixels and block coordinates. Each input handler replaces it with a panned,
 * zoomed or re-centred copy, and the render pass reads it to draw the map, the header text and, in
 * shop mode, a frame around the plot under the cursor. A left press on the map starts a drag.
 * Releasing it without moving counts as a click and sends a purchase request for that plot. The
 * screen closes itself once the surface map is unavailable or the terminal menu is no longer the
 * player's open container.
 */
package ru.elrirel.client.map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import ru.elrirel.client.ClientTerritories;
import ru.elrirel.client.friends.ClientFriends;
import ru.elrirel.client.friends.FriendsScreen;
import ru.elrirel.client.research.JournalScreen;
import ru.elrirel.client.research.WorkshopButton;
import ru.elrirel.land.Plot;
import ru.elrirel.map.MapProjection;
import ru.elrirel.map.MapView;
import ru.elrirel.map.SurfaceTile;
import ru.elrirel.terminal.TerminalMenu;

public final class WorldMapScreen extends Screen {
    // The map fills the screen; the header lies over its top (QuestNavigationRenderer keeps clear of it)
    private static final int HEADER = 30;
    private static final int INK = 0xFFF2EEDC;
    private static final int MUTED = 0xFFAFBCAC;
    private static final int GOLD = 0xFFE9BC7E;
    private static final int BORDER = 0xFF496153;

    private final Screen parent;
    private final TerminalMenu terminal;
    /**
     * A placeholder 1×1 viewport used until init() supplies the real screen size; centre and scale
     * carry over each time init rebuilds it.
     */
    private MapProjection projection = new MapProjection(0.0, 0.0, 1.0, 0, 0, 1, 1);
    /**
     * Set once the centre has been chosen, either by centerOn or by init snapping to the player,
     * so later init calls such as on resize keep the user's view.
     */
    private boolean centered;
    private boolean dragging;
    /**
     * Sticky for the whole press: once the cursor strays more than 3 pixels from the press point,
     * coming back to it still counts as a drag.
     */
    private boolean moved;
    /**
     * Screen position of the last left press, used as the origin for the drag threshold.
     */
    private double pressX;
    private double pressY;

    /**
     * Plain map mode with no parent, so closing passes a null screen to setScreen.
     */
    public WorldMapScreen() {
        this(null, null);
    }

    // Land-buying mode: a click on a plot asks the open terminal to sell it
    public WorldMapScreen(final Screen parent, final TerminalMenu terminal) {
        super(Component.literal(terminal == null ? "Карта мира" : "Покупка земли"));
        this.parent = parent;
        this.terminal = terminal;
    }

    public MapProjection projection() {
        return projection;
    }

    /**
     * Centres on the middle of block (x, z), hence the +0.5, and keeps scale and viewport; may be
     * called before init, which then skips centring on the player.
     */
    public void centerOn(final int x, final int z) {
        projection = new MapProjection(x + 0.5, z + 0.5, projection.scale(),
                projection.x(), projection.y(), projection.width(), projection.height());
        centered = true;
    }

    @Override
    protected void init() {
        double centerX = projection.centerX();
        double centerZ = projection.centerZ();
        // Only the first init snaps to the player's position; if there is no player yet, the
        // previous centre (initially 0, 0) is kept and the snap is retried on the next init.
        if (!centered && minecraft.player != null) {
            centerX = minecraft.player.getX();
            centerZ = minecraft.player.getZ();
            centered = true;
        }
        projection = new MapProjection(centerX, centerZ, projection.scale(),
                0, 0, Math.max(1, width), Math.max(1, height));
        // Any drag in progress is dropped because the viewport has just changed.
        dragging = false;

        final int requests = ClientFriends.incoming();
        // The friends button sits at the right edge, with the journal button 82 pixels to its
        // left; the header text stops short of both (see room below).
        addRenderableWidget(new WorkshopButton(width - 84, 4, 76, 22,
                requests > 0 ? "Друзья · " + requests : "Друзья",
                requests > 0 ? "Заявки: " + requests : "Друзья видят друг друга на карте",
                ItemStack.EMPTY, 0xFF98C887, this::openFriends));
        addRenderableWidget(new WorkshopButton(width - 166, 4, 76, 22,
                "Задания", "Журнал заданий", ItemStack.EMPTY, GOLD,
                () -> minecraft.gui.setScreen(new JournalScreen(this))));
    }

    /**
     * The friends screen receives the terminal menu in shop mode and the player's inventory menu
     * otherwise; nothing opens without a player.
     */
    private void openFriends() {
        if (minecraft.player != null) {
            minecraft.gui.setScreen(new FriendsScreen(this,
                    terminal != null ? terminal : minecraft.player.inventoryMenu));
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // In shop mode, once the player's open container is no longer this terminal, the map
        // returns to its parent.
        if (!SurfaceMap.available(minecraft)
                || terminal != null && minecraft.player.containerMenu != terminal) {
            onClose();
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // The same key that opens the map also closes it.
        if (ClientMap.matchesOpen(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        // Scrolls with no vertical part fall through to the default handling.
        if (vertical == 0.0) {
            return super.mouseScrolled(x, y, horizontal, vertical);
        }
        // Zooms by a factor of 1.25 per scroll step, anchored at the cursor: one step up
        // multiplies the scale by 1.25, one step down by 0.8.
        projection = projection.zoom(Math.pow(1.25, vertical), x, y);
        return true;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // Widgets get the click first, so pressing a header button never starts a drag.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        // Only a left press on the map area below the header starts a drag; any other press
        // returns false.
        dragging = event.button() == 0 && onMap(event.x(), event.y());
        moved = false;
        pressX = event.x();
        pressY = event.y();
        return dragging;
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        if (dragging && event.button() == 0) {
            projection = projection.pan(dx, dy);
            // A press that travels a few pixels is a drag, not a click on a plot
            moved |= Math.hypot(event.x() - pressX, event.y() - pressY) > 3.0;
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (dragging && event.button() == 0) {
            dragging = false;
            // A purchase needs an unmoved press, shop mode and a release still over the map;
            // otherwise releasing just ends the drag.
            if (!moved && terminal != null && onMap(event.x(), event.y())) {
                MapPurchase.request(minecraft, plot(event.x(), event.y()), terminal);
            }
            return true;
        }
        return super.mouseReleased(event);
    }

    private boolean onMap(final double x, final double y) {
        // Points under the header are excluded even though the projection covers the full screen.
        return y >= HEADER && projection.contains(x, y);
    }

    private Plot plot(final double x, final double y) {
        // Taking floor before the cast keeps negative coordinates on the right block: -0.5 maps to
        // block -1, where a plain cast would give 0.
        return Plot.containing((int) Math.floor(projection.blockX(x)), (int) Math.floor(projection.blockZ(y)));
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float delta) {
        final boolean hovered = onMap(mouseX, mouseY);
        if (minecraft.player != null) {
            // The map is drawn first and the header over it; super then draws the widgets on top
            // of both.
            MapRenderer.draw(graphics, projection, minecraft);
        }
        String info = terminal == null
                ? "Колесо мыши — масштаб, перетаскивание — сдвиг"
                : "Нажмите на свободный участок, чтобы купить его";
        // On hover, the hint line is replaced by the cursor's block coordinates, plus the plot's
        // state in shop mode.
        if (hovered) {
            final int blockX = (int) Math.floor(projection.blockX(mouseX));
            final int blockZ = (int) Math.floor(projection.blockZ(mouseY));
            info = "X " + blockX + " · Z " + blockZ;
            if (terminal != null) {
                info += " · " + highlight(graphics, Plot.containing(blockX, blockZ));
            }
        }

        graphics.fill(0, 0, width, HEADER, 0xEE14251E);
        graphics.fill(0, 0, width, 2, GOLD);
        graphics.fill(0, HEADER - 1, width, HEADER, BORDER);
        // Text width left of the two buttons: the journal button starts 166 pixels from the right
        // edge, plus an 8-pixel margin on each side.
        final int room = width - 174 - 8;
        graphics.text(font, ellipsis(title.getString(), room), 8, 5, INK, false);
        graphics.text(font, ellipsis(info, room), 8, 17, MUTED, false);
        if (minecraft.getDebugOverlay().showDebugScreen()) {
            graphics.text(font, ellipsis(statistics(hovered, mouseX, mouseY), width - 12), 6, height - 12,
                    MUTED, true);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    // Frames the plot under the cursor and returns its purchase state
    private String highlight(final GuiGraphicsExtractor graphics, final Plot plot) {
        final MapView.PurchaseStatus status = ClientTerritories.VIEW.purchaseStatus(plot);
        final int color = switch (status) {
            case AVAILABLE -> 0xFF80DF88;
            case OCCUPIED -> 0xFFDF8D7D;
            case UNKNOWN -> 0xFF8D9A8C;
        };
        // Plot edges in screen pixels: a plot spans Plot.SIZE blocks from plot.x() * Plot.SIZE, so
        // its right edge is the next plot's left edge.
        final int left = (int) Math.floor(projection.screenX(plot.x() * (double) Plot.SIZE));
        final int top = (int) Math.floor(projection.screenY(plot.z() * (double) Plot.SIZE));
        final int right = (int) Math.floor(projection.screenX((plot.x() + 1) * (double) Plot.SIZE));
        final int bottom = (int) Math.floor(projection.screenY((plot.z() + 1) * (double) Plot.SIZE));
        // Keeps the status colour's RGB but sets alpha to 0x30 for a translucent fill; the outline
        // uses the opaque colour and stays at least 1 pixel wide even when zoomed far out.
        graphics.fill(left, top, right, bottom, color & 0x30FFFFFF);
        graphics.outline(left, top, Math.max(1, right - left), Math.max(1, bottom - top), color);
        final String state = switch (status) {
            case AVAILABLE -> "свободен, нажмите, чтобы купить";
            case OCCUPIED -> "занят";
            case UNKNOWN -> "не разведан";
        };
        return "Участок " + plot.x() + ", " + plot.z() + ": " + state;
    }

    // Surface cache figures, shown with the debug screen on
    private String statistics(final boolean hovered, final int mouseX, final int mouseY) {
        final SurfaceMap map = SurfaceMap.INSTANCE;
        int shown = 0;
        for (final SurfaceTile tile : map.tiles()) {
            // A tile counts as in frame when its centre, block 8 of its 16-block chunk, projects
            // inside the viewport.
            if (projection.contains(projection.screenX(tile.x() * 16 + 8.0), projection.screenY(tile.z() * 16 + 8.0))) {
                shown++;
            }
        }
        String line = "Снимки: " + map.size() + "/" + SurfaceMap.MAX_TILES + ", в кадре " + shown
                + " · атлас: " + map.atlasSize() + "/" + SurfaceMap.MAX_ATLAS_PAGES
                + " · кэш: " + map.overviewSize() + "/" + SurfaceMap.MAX_OVERVIEW_PAGES;
        if (hovered) {
            // floorDiv keeps negative blocks in the right chunk: block -1 lies in chunk -1, not
            // chunk 0.
            final int chunkX = Math.floorDiv((int) Math.floor(projection.blockX(mouseX)), 16);
            final int chunkZ = Math.floorDiv((int) Math.floor(projection.blockZ(mouseY)), 16);
            line += " · чанк " + chunkX + ", " + chunkZ + (map.mapped(chunkX, chunkZ) ? ": снят" : ": не снят");
        }
        return line;
    }

    /**
     * Trims the text to fit room pixels and ends it with an ellipsis; if room is narrower than the
     * ellipsis, only the ellipsis is left.
     */
    private String ellipsis(final String text, final int room) {
        if (font.width(text) <= room) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, room - font.width("…"))) + "…";
    }
}
