// Stand-in for Minecraft's FormattedCharSequence: a line of styled text as the font lays it out (one style here).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    String getString();

    Style getStyle();

    static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence() {
            @Override
            public String getString() {
                return text;
            }

            @Override
            public Style getStyle() {
                return style;
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }
}
