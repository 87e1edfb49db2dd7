/*
 * Draws the active journal target onto a map view. MapNavigation.project supplies a dashed line
 * from the player, a marker position and whether the target lies off the view. An off-view target
 * gets a rotated gold arrow and an on-view target a gold diamond; both get a distance label
 * clamped inside the view. Nothing is drawn when there is no target or no player.
 */
package ru.elrirel.client.map;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import ru.elrirel.client.research.ClientJournal;
import ru.elrirel.map.MapNavigation;
import ru.elrirel.map.MapProjection;
import ru.elrirel.network.JournalPayload;

public final class QuestNavigationRenderer {
    private static final int GOLD = 0xFFFFD47D;
    private static final int DARK = 0xFF332B1D;

    private QuestNavigationRenderer() {
    }

    public static void draw(final GuiGraphicsExtractor g,
                            final MapProjection view,
                            final Minecraft client) {
        final JournalPayload.Target target = ClientJournal.target();
        if (target == null || client.player == null) {
            return;
        }
        final boolean full = client.gui.screen() instanceof WorldMapScreen;
        // On the full map screen the last argument is 30 instead of 0, while 9 is passed in both
        // cases.
        final MapNavigation.Navigation navigation = MapNavigation.project(
                view, client.player.getX(), client.player.getZ(),
                target.x(), target.z(), 9, full ? 30 : 0);

        final MapNavigation.Segment segment = navigation.line();
        if (segment != null) {
            final double dx = segment.to().x() - segment.from().x();
            final double dy = segment.to().y() - segment.from().y();
            final double length = Math.hypot(dx, dy);
            // A zero-length segment is skipped so that length is never used as a divisor.
            if (length > 0) {
                // Dashed line: 6 pixels drawn, 4 skipped
                for (int i = 0; i <= Math.ceil(length); i++) {
                    if ((segment.offset() + i) % 10 >= 6) {
                        continue;
                    }
                    final int x = (int) Math.round(segment.from().x() + dx * Math.min(i / length, 1));
                    final int y = (int) Math.round(segment.from().y() + dy * Math.min(i / length, 1));
                    g.fill(x, y, x + 2, y + 2, 0xDDE9BC7E);
                }
            }
        }

        final int x = (int) Math.round(navigation.marker().x());
        final int y = (int) Math.round(navigation.marker().y());
        if (navigation.offscreen()) {
            g.pose().pushMatrix();
            try {
                g.pose().translate(x, y);
                g.pose().rotate((float) navigation.angle());
                // Each column i from -5 to 5 has half-height (5 - i) / 2, from 5 at i = -5 down to
                // 0 at i = 5, forming a triangle that points along +x before rotation. The dark
                // pass is one pixel larger on every side, so it outlines the gold pass.
                for (int i = -5; i <= 5; i++) {
                    final int head = (5 - i) / 2;
                    g.fill(i - 1, -head - 1, i + 2, head + 2, DARK);
                }
                for (int i = -5; i <= 5; i++) {
                    final int head = (5 - i) / 2;
                    g.fill(i, -head, i + 1, head + 1, GOLD);
                }
            } finally {
                g.pose().popMatrix();
            }
        } else {
            // A half-height of 5 - |i| makes an 11-pixel-wide diamond. Each column is drawn dark
            // then gold, so the outline shows one pixel above and below.
            for (int i = -5; i <= 5; i++) {
                final int head = 5 - Math.abs(i);
                g.fill(x + i, y - head - 1, x + i + 1, y + head + 2, DARK);
                g.fill(x + i, y - head, x + i + 1, y + head + 1, GOLD);
            }
        }

        final long distance = Math.round(Math.hypot(
                target.x() - client.player.getX(), target.z() - client.player.getZ()));
        // The distance is rounded to whole blocks. At 1000 or more it shows kilometers with one
        // decimal, so 2340 becomes "2.3 км"; below that it shows meters.
        String label = distance >= 1000
                ? String.format(Locale.ROOT, "%.1f км", distance / 1000.0)
                : distance + " м";
        if (full) {
            label = target.name() + " · " + label;
        }
        final int max = view.width() - 12;
        // A label wider than the view minus 12 pixels is cut to fit and given an ellipsis, with
        // Math.max keeping the width passed to the cut at least 1.
        if (client.font.width(label) > max) {
            label = client.font.plainSubstrByWidth(label, Math.max(1, max - client.font.width("…"))) + "…";
        }
        final int textWidth = client.font.width(label);
        final int tx = Math.clamp(x + 10, view.x() + 4, view.x() + view.width() - textWidth - 4);
        // The label goes below the marker in the upper half of the view and above it in the lower
        // half, then is clamped inside the view.
        final int ty = Math.clamp(y + (y < view.y() + view.height() / 2 ? 10 : -18),
                view.y() + (full ? 40 : 4), view.y() + view.height() - 13);
        g.fill(tx - 2, ty - 2, tx + textWidth + 2, ty + 10, 0xDA14251E);
        g.text(client.font, label, tx, ty, GOLD, true);
    }
}
