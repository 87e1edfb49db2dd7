/*
 * A button for the research screens that draws its own layout for each of five kinds, chosen after
 * construction by the chaining methods row, tile, module and item. The label, caption, icon and
 * accent colour are fixed in the constructor. Drawing, tooltip and narration all combine the label
 * and caption. An optional clip rectangle shrinks both the reported rectangle and hit testing, so
 * the part of a button outside a scrolled area neither reacts nor takes focus there.
 */
package ru.elrirel.client.research;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class WorkshopButton extends Button {
    /**
     * Selects the branch of extractContents; ACTION is the default, plain centred-label layout.
     */
    private enum Kind {ACTION, TILE, MODULE, ITEM, ROW}

    private Kind kind = Kind.ACTION;
    private final ItemStack icon;
    private final String caption;
    private final int accent;
    /**
     * When non-null, only the part of the button inside this rectangle counts for getRectangle and
     * isMouseOver.
     */
    private ScreenRectangle clip;
    private boolean selected;
    /**
     * Drawn only by ITEM buttons, and only when above 1.
     */
    private int count = 1;

    private static final int INK = 0xFFF2EEDC;

    public WorkshopButton(
            int x,
            int y,
            int width,
            int height,
            String label,
            String caption,
            ItemStack icon,
            int accent,
            Runnable action
    ) {
        // The press callback ignores the button argument and just runs the given action.
        super(x, y, width, height, Component.literal(label), ignored -> action.run(), DEFAULT_NARRATION);
        this.caption = caption;
        this.icon = icon;
        this.accent = accent;
        // An empty label gives a tooltip of the caption alone; otherwise it is the label, followed
        // by " · " and the caption when the caption is non-empty.
        this.setTooltip(Tooltip.create(Component.literal(
                label.isEmpty() ? caption : label + (caption.isEmpty() ? "" : " · " + caption)
        )));
    }

    /**
     * Each kind setter returns this so it can chain after the constructor, and the last one called
     * wins.
     */
    public WorkshopButton row() {
        this.kind = Kind.ROW;
        return this;
    }

    public WorkshopButton tile() {
        this.kind = Kind.TILE;
        return this;
    }

    public WorkshopButton module() {
        this.kind = Kind.MODULE;
        return this;
    }

    /**
     * Besides switching to ITEM, this sets the stack count to draw and whether the inner selection
     * outline appears.
     */
    WorkshopButton item(int amount, boolean selected) {
        this.kind = Kind.ITEM;
        this.count = amount;
        this.selected = selected;
        return this;
    }

    public void clipTo(ScreenRectangle bounds) {
        this.clip = bounds;
    }

    @Override
    public ScreenRectangle getRectangle() {
        ScreenRectangle bounds = super.getRectangle();
        if (this.clip == null) return bounds;
        // A null intersection means the button lies entirely outside the clip, so an empty
        // rectangle is reported.
        ScreenRectangle intersection = bounds.intersection(this.clip);
        return intersection == null ? ScreenRectangle.empty() : intersection;
    }

    @Override
    public boolean isMouseOver(double x, double y) {
        // The clip test is half-open: the clip's left and top edges are inside, its right and
        // bottom edges are not.
        return super.isMouseOver(x, y) && (this.clip == null || x >= this.clip.left() && x < this.clip.right()
                && y >= this.clip.top() && y < this.clip.bottom());
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Font font = Minecraft.getInstance().font;
        // Inactive buttons are drawn in a grey accent, except modules, which keep their own accent
        // even when inactive.
        int color = this.active || this.kind == Kind.MODULE ? this.accent : 0xFF64736B;
        // The hover colour shows only on active buttons; after that, selected beats the plain
        // background.
        int background = this.isHoveredOrFocused() && this.active
                ? 0xFF344D40
                : this.selected
                ? 0xFF3B4431
                : 0xFF20342B;
        g.fill(this.getX(), this.getY(), this.getRight(), this.getBottom(), background);
        g.outline(this.getX(), this.getY(), this.width, this.height, this.isFocused() ? 0xFFFFE6A5 : color);
        // A one-pixel accent strip just inside the top edge and a dark strip just inside the
        // bottom edge give the frame its bevel.
        g.fill(this.getX() + 1, this.getY() + 1, this.getRight() - 1, this.getY() + 2, color);
        g.fill(this.getX() + 1, this.getBottom() - 2, this.getRight() - 1, this.getBottom() - 1, 0xFF101E18);

        if (this.kind == Kind.ITEM) {
            g.pose().pushMatrix();
            // At scale 1.5 the 16-pixel item becomes 24 pixels, so subtracting 24 centres it; on a
            // 32-wide button the offset is 4.
            g.pose().translate(this.getX() + (this.width - 24) / 2, this.getY() + (this.height - 24) / 2);
            g.pose().scale(1.5F, 1.5F);
            g.item(this.icon, 0, 0);
            g.pose().popMatrix();
            if (this.count > 1) {
                String amount = Integer.toString(this.count);
                g.text(font, amount, this.getRight() - 3 - font.width(amount), this.getBottom() - 10, INK, true);
            }
            if (this.selected) {
                g.outline(this.getX() + 2, this.getY() + 2, this.width - 4, this.height - 4, color);
            }
            return;
        }

        // With an empty label, every kind other than ITEM draws just the 16-pixel icon, centred.
        if (this.getMessage().getString().isEmpty()) {
            g.item(this.icon, this.getX() + (this.width - 16) / 2, this.getY() + (this.height - 16) / 2);
            return;
        }
        if (this.kind == Kind.TILE) {
            g.item(this.icon, this.getX() + (this.width - 16) / 2, this.getY() + 5);
            // A tile draws the icon at the top, at most two wrapped label lines from y+26, and the
            // caption cut to width at the bottom.
            List<FormattedCharSequence> lines = font.split(this.getMessage(), this.width - 10);
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                g.centeredText(font, lines.get(i), this.getX() + this.width / 2, this.getY() + 26 + i * 10, INK);
            }
            if (!this.caption.isEmpty()) {
                g.centeredText(font, font.plainSubstrByWidth(this.caption, this.width - 10),
                        this.getX() + this.width / 2, this.getBottom() - 12, color);
            }
            return;
        }

        int textX = this.getX() + 7;
        if (!this.icon.isEmpty()) {
            g.item(this.icon, this.getX() + 6, this.getY() + (this.height - 16) / 2);
            // The icon takes 22 pixels, so the text starts 29 pixels in instead of 7.
            textX += 22;
        }
        String label = this.getMessage().getString();
        if (this.kind == Kind.ROW) {
            // A text that is too wide is cut to the available width minus the width of "…", and
            // then "…" is added; Math.max keeps that width from going negative on narrow buttons.
            int available = this.getRight() - textX - 6;
            String shown = font.width(label) <= available ? label
                    : font.plainSubstrByWidth(label, Math.max(0, available - font.width("…"))) + "…";
            g.text(font, shown, textX, this.getY() + 7, INK, false);
            String detail = font.width(this.caption) <= available ? this.caption
                    : font.plainSubstrByWidth(this.caption, Math.max(0, available - font.width("…"))) + "…";
            g.text(font, detail, textX, this.getBottom() - 13, color, false);
        } else if (this.kind == Kind.MODULE) {
            // The wrap width never drops below 20, even on very narrow modules.
            List<FormattedCharSequence> lines = font.split(Component.literal(label),
                    Math.max(20, this.getRight() - textX - 5));
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                g.text(font, lines.get(i), textX, this.getY() + 7 + i * 10, INK, false);
            }
            // The module caption starts at x+6 and uses the full width, so it runs under the icon
            // and not beside it.
            g.text(font, font.plainSubstrByWidth(this.caption, this.width - 12),
                    this.getX() + 6, this.getBottom() - 12, color, false);
        } else {
            // Plain buttons cut the label without an ellipsis, centre it when there is no icon,
            // and dim the text while inactive.
            int labelWidth = this.width - (this.icon.isEmpty() ? 12 : 34);
            String shown = font.plainSubstrByWidth(label, labelWidth);
            g.text(font, shown,
                    this.icon.isEmpty() ? this.getX() + (this.width - font.width(shown)) / 2 : textX,
                    this.getY() + (this.height - 8) / 2,
                    this.active ? INK : 0xFF8D9A8C,
                    false);
        }
    }

    @Override
    protected MutableComponent createNarrationMessage() {
        String label = this.getMessage().getString();
        // Narration joins label and caption with ". " instead of the tooltip's " · ".
        return Component.literal(label.isEmpty() ? this.caption : label + (this.caption.isEmpty() ? "" : ". " + this.caption));
    }
}
