// Stand-in for Minecraft's Component: chat text, literal or translated through the language file.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    Object getContents();

    String getString();

    default Style getStyle() {
        return Style.EMPTY;
    }

    /** The text as one laid-out line (the stand-in font does not reorder). */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        return net.minecraft.util.FormattedCharSequence.forward(getString(), getStyle());
    }

    /** The components appended after this one's own contents. */
    default java.util.List<Component> getSiblings() {
        return java.util.List.of();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }

    // A mutable copy with the same contents, style and siblings.
    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents()).setStyle(getStyle());
        for (Component sibling : getSiblings()) copy.append(sibling);
        return copy;
    }
}
