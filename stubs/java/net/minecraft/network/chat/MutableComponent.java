// Stand-in for Minecraft's MutableComponent: a component whose siblings can be appended.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final Object contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(Object contents) {
        this.contents = contents;
    }

    @Override
    public Object getContents() {
        return contents;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    /**
     * The given style replaces the current one here; Minecraft merges it over the current style.
     */
    public MutableComponent withStyle(Style style) {
        return setStyle(style);
    }

    public MutableComponent withStyle(net.minecraft.ChatFormatting formatting) {
        return setStyle(style.applyFormat(formatting));
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(contents.toString());
        for (Component sibling : siblings) text.append(sibling.getString());
        return text.toString();
    }

    /**
     * Gives the plain text here; Minecraft's toString gives a debug form naming contents, siblings
     * and style.
     */
    @Override
    public String toString() {
        return getString();
    }

    // Value equality (contents, style, siblings): item stacks compare their names by it.
    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && contents.equals(component.contents)
                && style.equals(component.style) && siblings.equals(component.siblings);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(contents, style, siblings);
    }
}
