/*
 * Draws a map view into a MapProjection rectangle, for both the corner minimap and the full map
 * screen. minimap sizes and places the projection from the GUI-scaled window. draw fills the
 * background, clips to the rectangle and layers atlas page textures, territory contour lines,
 * friend heads, quest navigation and the player arrow, in that order. It then outlines the frame
 * outside the clip. The player marker is a character grid drawn in two passes: a translucent
 * shadow first, then the colored pixels.
 */
package ru.elrirel.client.map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import ru.elrirel.client.ClientTerritories;
import ru.elrirel.client.friends.ClientFriends;
import ru.elrirel.client.friends.FriendsScreen;
import ru.elrirel.map.MapProjection;
import ru.elrirel.map.SurfaceAtlas;
import ru.elrirel.network.FriendsPresencePayload;

public final class MapRenderer {
    /**
     * Size of the minimap in blocks; the pixel size never drops below this, so the scale stays at
     * least one pixel per block.
     */
    private static final int MINIMAP_BLOCKS = 96;
    private static final float PLAYER_MARKER_SCALE = 0.75F;
    /**
     * Each character is one marker pixel: a space is empty, g, l and r are fill colors, and any
     * other character is the dark outline. Each row is 13 characters wide, and the tip points up
     * before rotation.
     */
    private static final String[] PLAYER_MARKER = new String[] {
            "      #      ",
            "     #g#     ",
            "     #g#     ",
            "    #lgr#    ",
            "    #lgr#    ",
            "   #llgrr#   ",
            "   #llgrr#   ",
            "  #lllgrrr#  ",
            "  #lllgrrr#  ",
            " #llllgrrrr# ",
            " #llll#rrrr# ",
            "#llll# #rrrr#",
            "#ll##   ##rr#",
            "###       ###"};

    private MapRenderer() {
    }

    public static MapProjection minimap(final Minecraft client) {
        final int width = client.getWindow().getGuiScaledWidth();
        final int height = client.getWindow().getGuiScaledHeight();
        // The side is a third of the smaller screen dimension, capped at 160 and floored at 96. On
        // a 480x270 GUI that is min(160, 90) = 90, raised to 96, giving a scale of 1.0 pixel per
        // block; 1920x1080 gives 160 and a scale of about 1.67.
        final int size = Math.max(MINIMAP_BLOCKS, Math.min(160, Math.min(width / 3, height / 3)));
        // The view is centered on the player and anchored 3 pixels from the top-right corner.
        return new MapProjection(client.player.getX(), client.player.getZ(), size / (double) MINIMAP_BLOCKS,
                width - size - 3, 3, size, size);
    }

    public static void draw(final GuiGraphicsExtractor graphics, final MapProjection view, final Minecraft client) {
        graphics.fill(view.x(), view.y(), view.x() + view.width(), view.y() + view.height(), 0xFF121C21);
        // Everything inside the try is clipped to the map rectangle, and finally removes the
        // scissor even if a draw call throws.
        graphics.enableScissor(view.x(), view.y(), view.x() + view.width(), view.y() + view.height());
        try {
            for (final SurfaceMap.AtlasPage image : SurfaceMap.INSTANCE.atlasPages(client, view)) {
                final SurfaceAtlas.Page page = image.page();
                final int x = (int) Math.floor(view.screenX(page.minBlockX()));
                final int y = (int) Math.floor(view.screenY(page.minBlockZ()));
                final int right = (int) Math.floor(view.screenX(page.maxBlockX()));
                final int bottom = (int) Math.floor(view.screenY(page.maxBlockZ()));
                // Pages lying entirely outside the rectangle are skipped. Pages partly inside are
                // blitted whole and trimmed by the scissor, with texture coordinates 0 to 1
                // stretching the full page over its projected area.
                if (right > view.x() && bottom > view.y()
                        && x < view.x() + view.width() && y < view.y() + view.height()) {
                    graphics.blit(image.texture(), x, y, right, bottom, 0.0F, 1.0F, 0.0F, 1.0F);
                }
            }
            for (final SurfaceAtlas.Segment contour : SurfaceMap.INSTANCE.contours(client)) {
                contour(graphics, view, client, contour);
            }

            // Friends are shown only while territories are active, and each marker is centered on
            // its block by the 0.5 offset.
            if (client.player != null && ClientTerritories.VIEW.active()) {
                for (final FriendsPresencePayload.Point friend : ClientFriends.points()) {
                    final int x = (int) Math.round(view.screenX(friend.x() + 0.5));
                    final int y = (int) Math.round(view.screenY(friend.z() + 0.5));
                    if (!view.contains(x, y)) {
                        continue;
                    }
                    graphics.outline(x - 5, y - 5, 10, 10, 0xFF83D9EC);
                    FriendsScreen.head(graphics, friend.id(), x - 4, y - 4, 8);
                    // Names are drawn only on the full map screen; the minimap shows heads alone.
                    if (client.gui.screen() instanceof WorldMapScreen) {
                        graphics.text(client.font, friend.name(), x + 8, y - 4, 0xFFB5EDFF, true);
                    }
                }
            }
            // Quest navigation is drawn after the friends and before the player, so the player
            // arrow ends up on top.
            QuestNavigationRenderer.draw(graphics, view, client);
            if (client.player != null && client.player.isAlive() && ClientTerritories.VIEW.active()) {
                final double x = view.screenX(client.player.getX());
                final double y = view.screenY(client.player.getZ());
                if (view.contains(x, y)) {
                    player(graphics, (float) x, (float) y, client.player.getYRot());
                }
            }
        } finally {
            graphics.disableScissor();
        }
        graphics.outline(view.x() - 1, view.y() - 1, view.width() + 2, view.height() + 2, 0xFF809B64);
    }

    private static void contour(final GuiGraphicsExtractor graphics, final MapProjection view,
                                final Minecraft client, final SurfaceAtlas.Segment contour) {
        // Segments owned by the local player are green and all others amber; this relies on
        // client.player being non-null.
        final int color = contour.owner().equals(client.player.getUUID()) ? 0xFF80DF88 : 0xFFFFC565;
        // A vertical segment becomes a 1-pixel-wide column from the floor of its top to the
        // ceiling of its bottom, and Math.max keeps at least one pixel when both ends land on the
        // same row. Horizontal segments get the same treatment along a row.
        if (contour.vertical()) {
            final int x = (int) Math.floor(view.screenX(contour.x1()));
            final int top = (int) Math.floor(view.screenY(Math.min(contour.z1(), contour.z2())));
            final int bottom = (int) Math.ceil(view.screenY(Math.max(contour.z1(), contour.z2())));
            if (x >= view.x() && x < view.x() + view.width()
                    && bottom > view.y() && top < view.y() + view.height()) {
                graphics.fill(x, top, x + 1, Math.max(top + 1, bottom), color);
            }
        } else {
            final int y = (int) Math.floor(view.screenY(contour.z1()));
            final int left = (int) Math.floor(view.screenX(Math.min(contour.x1(), contour.x2())));
            final int right = (int) Math.ceil(view.screenX(Math.max(contour.x1(), contour.x2())));
            if (y >= view.y() && y < view.y() + view.height()
                    && right > view.x() && left < view.x() + view.width()) {
                graphics.fill(left, y, Math.max(left + 1, right), y + 1, color);
            }
        }
    }

    private static void player(final GuiGraphicsExtractor graphics, final float x, final float y, final float yaw) {
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(x, y);
            // The yaw is offset by 180 degrees because the grid's tip points up, toward smaller y.
            graphics.pose().rotate((float) Math.toRadians(yaw + 180.0F));
            graphics.pose().scale(PLAYER_MARKER_SCALE, PLAYER_MARKER_SCALE);
            // First pass draws a shadow shifted by one pixel, second pass the marker itself
            for (int pass = 0; pass < 2; pass++) {
                final int offset = pass == 0 ? 1 : 0;
                for (int row = 0; row < PLAYER_MARKER.length; row++) {
                    final String pixels = PLAYER_MARKER[row];
                    // Each row is run-length scanned, so consecutive equal characters become one
                    // fill rectangle; for example, "#ll##" yields three runs: #, ll and ##.
                    for (int start = 0; start < pixels.length(); ) {
                        final char pixel = pixels.charAt(start);
                        int end = start + 1;
                        while (end < pixels.length() && pixels.charAt(end) == pixel) {
                            end++;
                        }
                        if (pixel != ' ') {
                            // Subtracting 6 and 8 centers the 13x14 grid on the translated origin,
                            // with column 6 and row 8 landing on it; each rectangle spans one row.
                            graphics.fill(start - 6 + offset, row - 8 + offset, end - 6 + offset, row - 7 + offset,
                                    pass == 0 ? 0x78060F14 : switch (pixel) {
                                        case 'g' -> 0xFFFFDF94;
                                        case 'l' -> 0xFFF3FFF0;
                                        case 'r' -> 0xFF80CFB2;
                                        default -> 0xFF172C33;
                                    });
                        }
                        start = end;
                    }
                }
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }
}
