// Stand-in for Minecraft's Tooltip: text shown next to the mouse over a widget.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class Tooltip {
    public static final int MAX_WIDTH = 170;

    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    // The text wrapped to tooltip width with the client's font.
    public static List<FormattedCharSequence> splitTooltip(Minecraft minecraft, Component message) {
        return minecraft.font.split(message, MAX_WIDTH);
    }

    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) {
        return splitTooltip(minecraft, message);
    }
}
