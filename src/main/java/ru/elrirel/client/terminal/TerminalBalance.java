/*
 * Builds and draws a terminal header line: a coin balance label pinned to the right edge and a
 * title shortened to fit the space to its left.
 */
package ru.elrirel.client.terminal;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class TerminalBalance {
    private TerminalBalance() {}

    public static String label(boolean ready, long balance) {
        // Groups digits with spaces, e.g. 1234567 becomes 1 234 567; shows an ellipsis until the
        // balance is ready.
        return "Монеты: " + (ready ? String.format(Locale.ROOT, "%,d", balance).replace(',', ' ') : "…");
    }

    public static void header(GuiGraphicsExtractor g, Font font, String title, boolean ready, long balance,
            int left, int right, int y) {
        String account = label(ready, balance);
        int accountX = right - font.width(account);
        // The title keeps a 12-pixel gap before the balance, and a clipped title is cut short
        // enough for the appended ellipsis to fit.
        int titleWidth = Math.max(0, accountX - left - 12);
        if (font.width(title) > titleWidth)
            title = font.plainSubstrByWidth(title, Math.max(0, titleWidth - font.width("…"))) + "…";
        if (!title.isEmpty()) g.text(font, title, left, y, -856356, false);
        g.text(font, account, accountX, y, -1459074, false);
    }
}
