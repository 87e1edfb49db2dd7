// Stand-in for Minecraft's GuiGraphicsExtractor: collects what a frame of GUI draws. No pixels are made:
// every text, fill, outline, item, sprite and tooltip is recorded with its screen position (after the pose)
// and colour, and whether it lies inside the current scissor area, so a host can print what a screen shows.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    // One recorded drawing call.
    public sealed interface Drawn permits Text, Fill, Outline, Item, Sprite, Tooltip {
        boolean visible();
    }

    public record Text(String text, int x, int y, int color, boolean shadow, boolean visible) implements Drawn {
    }

    public record Fill(int x0, int y0, int x1, int y1, int color, boolean visible) implements Drawn {
    }

    public record Outline(int x, int y, int width, int height, int color, boolean visible) implements Drawn {
    }

    public record Item(ItemStack stack, int x, int y, boolean visible) implements Drawn {
    }

    public record Sprite(Identifier texture, int x0, int y0, int x1, int y1, boolean visible) implements Drawn {
    }

    public record Tooltip(List<String> lines, int x, int y) implements Drawn {
        @Override
        public boolean visible() {
            return true;
        }
    }

    private final int width;
    private final int height;
    private final List<Drawn> drawn = new ArrayList<>();
    private final Pose pose = new Pose();
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Pose pose() {
        return pose;
    }

    // Recording

    public List<Drawn> drawn() {
        return List.copyOf(drawn);
    }

    // The visible, non-blank texts in drawing order.
    public List<Text> texts() {
        List<Text> texts = new ArrayList<>();
        for (Drawn entry : drawn) {
            if (entry instanceof Text text && text.visible() && !text.text().isBlank()) texts.add(text);
        }
        return texts;
    }

    // Text

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        int[] at = pose.apply(x, y);
        // Only the start point is tested against the scissor, so a text counts as wholly shown or
        // hidden; Minecraft clips drawn text pixel by pixel at the scissor edge.
        drawn.add(new Text(text, at[0], at[1], color, shadow, inScissor(at[0], at[1])));
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        // Only the plain string is kept, so colours and formats from the component's style are
        // lost; Minecraft draws them.
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text.getString(), x, y, color, true);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            text(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    // Shapes

    public void fill(int x0, int y0, int x1, int y1, int color) {
        ScreenRectangle area = area(x0, y0, x1, y1);
        drawn.add(new Fill(area.left(), area.top(), area.right(), area.bottom(), color, overlapsScissor(area)));
    }

    public void outline(int x, int y, int width, int height, int color) {
        ScreenRectangle area = area(x, y, x + width, y + height);
        drawn.add(new Outline(area.left(), area.top(), area.width(), area.height(), color, overlapsScissor(area)));
    }

    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        ScreenRectangle area = area(x, y, x + 16, y + 16);
        int[] at = pose.apply(x, y);
        drawn.add(new Item(stack.copy(), at[0], at[1], overlapsScissor(area)));
    }

    // A part of a texture (u and v from 0 to 1) stretched over the rectangle.
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        // The u and v bounds are ignored, so only the texture and the rectangle are recorded;
        // Minecraft draws just that part of the texture.
        ScreenRectangle area = area(x0, y0, x1, y1);
        drawn.add(new Sprite(texture, area.left(), area.top(), area.right(), area.bottom(), overlapsScissor(area)));
    }

    // The rectangle between two corners, moved by the pose.
    private ScreenRectangle area(int x0, int y0, int x1, int y1) {
        int[] a = pose.apply(x0, y0);
        int[] b = pose.apply(x1, y1);
        return new ScreenRectangle(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1]));
    }

    // Tooltips

    public void setTooltipForNextFrame(List<FormattedCharSequence> lines, int x, int y) {
        List<String> text = new ArrayList<>();
        for (FormattedCharSequence line : lines) text.add(line.getString());
        // Each call records its tooltip in this frame at once; Minecraft defers the tooltip and
        // draws it over everything else at the end of the frame.
        drawn.add(new Tooltip(List.copyOf(text), x, y));
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        drawn.add(new Tooltip(List.of(stack.getHoverName().getString()), x, y));
    }

    // Scissor: an area (in pose-transformed coordinates) outside which nothing is visible; they nest.

    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle area = area(x0, y0, x1, y1);
        ScreenRectangle outer = scissors.peek();
        if (outer != null) {
            ScreenRectangle inner = area.intersection(outer);
            area = inner == null ? new ScreenRectangle(area.left(), area.top(), 0, 0) : inner;
        }
        scissors.push(area);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    private boolean inScissor(int x, int y) {
        ScreenRectangle area = scissors.peek();
        return area == null || area.containsPoint(x, y);
    }

    // A line or point (no width or height) counts as one pixel wide.
    private boolean overlapsScissor(ScreenRectangle drawnArea) {
        ScreenRectangle area = scissors.peek();
        if (area == null) return true;
        if (area.width() == 0 || area.height() == 0) return false;
        int right = drawnArea.right() + (drawnArea.width() == 0 ? 1 : 0);
        int bottom = drawnArea.bottom() + (drawnArea.height() == 0 ? 1 : 0);
        return drawnArea.left() < area.right() && right > area.left() && drawnArea.top() < area.bottom() && bottom > area.top();
    }

    // A stack of 2D affine transforms (3x2 matrices) applied to everything drawn.
    public static final class Pose {
        private final Deque<float[]> stack = new ArrayDeque<>();
        // x' = m[0] * x + m[2] * y + m[4]; y' = m[1] * x + m[3] * y + m[5]
        private float[] m = {1, 0, 0, 1, 0, 0};

        public Pose pushMatrix() {
            stack.push(m.clone());
            return this;
        }

        public Pose popMatrix() {
            if (stack.isEmpty()) throw new IllegalStateException("Pose stack underflow");
            m = stack.pop();
            return this;
        }

        public Pose translate(float x, float y) {
            m[4] += m[0] * x + m[2] * y;
            m[5] += m[1] * x + m[3] * y;
            return this;
        }

        public Pose scale(float x, float y) {
            m[0] *= x;
            m[1] *= x;
            m[2] *= y;
            m[3] *= y;
            return this;
        }

        // Counter-clockwise by the angle in radians (clockwise on screen, where y points down).
        public Pose rotate(float angle) {
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float a = m[0], b = m[1], c = m[2], d = m[3];
            m[0] = a * cos + c * sin;
            m[1] = b * cos + d * sin;
            m[2] = -a * sin + c * cos;
            m[3] = -b * sin + d * cos;
            return this;
        }

        int[] apply(float x, float y) {
            // Coordinates are rounded to whole pixels here; Minecraft's pose keeps them as floats.
            return new int[] {Math.round(m[0] * x + m[2] * y + m[4]), Math.round(m[1] * x + m[3] * y + m[5])};
        }
    }
}
