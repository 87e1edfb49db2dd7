// Stand-in for Minecraft's Font: measures text with fixed glyph widths (6 px, a space 4 px) and wraps lines.
// Nothing is drawn; GuiGraphicsExtractor records the text instead.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int GLYPH_WIDTH = 6;
    public static final int SPACE_WIDTH = 4;

    public final int lineHeight = 9;

    // How world text is layered over what is behind it.
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int codepoint = text.codePointAt(i);
            // Formatting codes (§ and its letter) count as two glyphs here; Minecraft's width
            // skips them.
            width += glyphWidth(codepoint);
            i += Character.charCount(codepoint);
        }
        return width;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.getString());
    }

    private static int glyphWidth(int codepoint) {
        if (codepoint == '\n') return 0;
        return codepoint == ' ' ? SPACE_WIDTH : GLYPH_WIDTH;
    }

    // The longest start of the text that fits in the width.
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        int end = 0;
        while (end < text.length()) {
            int codepoint = text.codePointAt(end);
            width += glyphWidth(codepoint);
            if (width > maxWidth) break;
            end += Character.charCount(codepoint);
        }
        return text.substring(0, end);
    }

    public Component substrByWidth(Component text, int maxWidth) {
        // Only the outer style is kept; Minecraft keeps the style of each part.
        return Component.literal(plainSubstrByWidth(text.getString(), maxWidth)).withStyle(text.getStyle());
    }

    // Wraps at spaces (a word wider than a line is cut) and at line breaks.
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        // Every line takes the outer style alone; Minecraft keeps each part's own style.
        Style style = text.getStyle();
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            for (String line : wrap(paragraph, Math.max(1, maxWidth))) {
                lines.add(FormattedCharSequence.forward(line, style));
            }
        }
        return lines;
    }

    private List<String> wrap(String paragraph, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : paragraph.split(" ", -1)) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (width(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
                continue;
            }
            if (!line.isEmpty()) {
                lines.add(line.toString());
                line.setLength(0);
            }
            // A word that does not fit on a line of its own is cut.
            while (width(word) > maxWidth) {
                String head = plainSubstrByWidth(word, maxWidth);
                if (head.isEmpty()) head = word.substring(0, Character.charCount(word.codePointAt(0)));
                lines.add(head);
                word = word.substring(head.length());
            }
            line.append(word);
        }
        lines.add(line.toString());
        return lines;
    }
}
