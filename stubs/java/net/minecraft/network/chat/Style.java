// Stand-in for Minecraft's Style: the colour and formats of a piece of chat text.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));

    private final Integer color;
    private final Set<ChatFormatting> formats;

    private Style(Integer color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    /** The RGB colour, or null for the default. */
    public Integer getColor() {
        // Minecraft's Style gives a TextColor here, but this stub keeps a plain Integer RGB.
        return color;
    }

    public boolean isBold() {
        return formats.contains(ChatFormatting.BOLD);
    }

    public boolean isItalic() {
        return formats.contains(ChatFormatting.ITALIC);
    }

    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, formats);
    }

    public Style withColor(ChatFormatting formatting) {
        // A format that is not a colour leaves the style as it is, whereas Minecraft's withColor
        // clears the colour for such a format.
        return formatting.isColor() ? withColor(formatting.getColor()) : this;
    }

    public Style withBold(boolean bold) {
        return with(ChatFormatting.BOLD, bold);
    }

    public Style withItalic(boolean italic) {
        return with(ChatFormatting.ITALIC, italic);
    }

    private Style with(ChatFormatting format, boolean on) {
        Set<ChatFormatting> changed = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        if (on) changed.add(format);
        else changed.remove(format);
        return new Style(color, changed);
    }

    /** A colour replaces the colour, a format is added, RESET clears everything. */
    public Style applyFormat(ChatFormatting formatting) {
        if (formatting == ChatFormatting.RESET) return EMPTY;
        return formatting.isColor() ? withColor(formatting) : with(formatting, true);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style style && java.util.Objects.equals(color, style.color) && formats.equals(style.formats);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(color) * 31 + formats.hashCode();
    }

    @Override
    public String toString() {
        return "Style{color=" + (color == null ? "none" : String.format("#%06X", color)) + ", formats=" + formats + "}";
    }
}
