// Stand-in for Minecraft's EditBox: a one-line text field. Typing goes through charTyped, editing keys
// (backspace, delete, arrows, home/end, Ctrl+A/C/X/V) through keyPressed; the value is capped at the
// maximum length and every change is reported to the responder.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private final Font font;
    private final List<TextFormatter> formatters = new ArrayList<>();
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private int displayPos;
    private boolean isEditable = true;
    private Consumer<String> responder;
    private Component hint;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    // Turns the shown part of the value (and the index of its first character) into styled text.
    @FunctionalInterface
    public interface TextFormatter {
        FormattedCharSequence format(String text, int firstCharacterIndex);
    }

    public void addFormatter(TextFormatter formatter) {
        formatters.add(formatter);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public boolean isEditable() {
        return isEditable;
    }

    // Value

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd();
        highlightPos = cursorPos;
        changed();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
        setCursorPosition(cursorPos);
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.clamp(position, 0, value.length());
        highlightPos = cursorPos;
    }

    public void moveCursorToEnd() {
        setCursorPosition(value.length());
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    // Replaces the selection (or inserts at the cursor) with the allowed characters of the text, within the length cap.
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        StringBuilder allowed = new StringBuilder();
        text.codePoints().filter(c -> new CharacterEvent(c, 0).isAllowedChatCharacter()).forEach(allowed::appendCodePoint);
        int room = maxLength - value.length() + (end - start);
        String inserted = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        value = value.substring(0, start) + inserted + value.substring(end);
        setCursorPosition(start + inserted.length());
        changed();
    }

    // Deletes the selection, or count characters from the cursor (negative: before it).
    public void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int from = Math.clamp(cursorPos + Math.min(count, 0), 0, value.length());
        int to = Math.clamp(cursorPos + Math.max(count, 0), 0, value.length());
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        setCursorPosition(from);
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    // Input

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        // Any character returns true once the box can take input, while Minecraft's EditBox
        // returns false for one that is not allowed in chat.
        if (event.isAllowedChatCharacter()) insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused()) return false;
        Minecraft client = Minecraft.getInstance();
        if (event.isSelectAll()) {
            cursorPos = value.length();
            highlightPos = 0;
            return true;
        }
        if (event.isCopy()) {
            if (client != null) client.keyboardHandler.setClipboard(getHighlighted());
            return true;
        }
        if (event.isCut()) {
            if (client != null) client.keyboardHandler.setClipboard(getHighlighted());
            if (isEditable) insertText("");
            return true;
        }
        if (event.isPaste()) {
            if (isEditable && client != null) insertText(client.keyboardHandler.getClipboard());
            return true;
        }
        switch (event.key()) {
            case InputConstants.KEY_BACKSPACE -> {
                // Only one character goes per key here; Minecraft deletes a whole word when Ctrl
                // is held.
                if (isEditable) deleteChars(-1);
                return true;
            }
            case InputConstants.KEY_DELETE -> {
                if (isEditable) deleteChars(1);
                return true;
            }
            case InputConstants.KEY_LEFT -> {
                // Arrows always drop the selection here, where Minecraft extends it with Shift and
                // jumps by word with Ctrl.
                setCursorPosition(cursorPos - 1);
                return true;
            }
            case InputConstants.KEY_RIGHT -> {
                setCursorPosition(cursorPos + 1);
                return true;
            }
            case InputConstants.KEY_HOME -> {
                setCursorPosition(0);
                return true;
            }
            case InputConstants.KEY_END -> {
                moveCursorToEnd();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    // A click puts the cursor under the mouse.
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || !visible || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        String shown = value.substring(displayPos);
        int offset = (int) event.x() - getX() - 4;
        setCursorPosition(displayPos + font.plainSubstrByWidth(shown, Math.max(0, offset)).length());
        return true;
    }

    // Drawing: a dark box, the visible part of the value through the formatters, or the hint while empty.

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A black fill and an outline replace the text field sprites Minecraft uses, and the
        // selected range is never highlighted, whereas Minecraft draws a highlight over it.
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
        graphics.outline(getX(), getY(), width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        int innerWidth = width - 8;
        if (cursorPos < displayPos) displayPos = cursorPos;
        while (font.width(value.substring(displayPos, cursorPos)) > innerWidth) displayPos++;
        displayPos = Math.min(displayPos, value.length());
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth);
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, getX() + 4, textY, 0xFF808080, false);
        } else {
            graphics.text(font, applyFormat(shown, displayPos), getX() + 4, textY, isEditable ? textColor : textColorUneditable, true);
        }
        // The cursor is a bar drawn on every frame here, while Minecraft blinks it.
        if (isFocused() && isEditable) {
            int cursorX = getX() + 4 + font.width(applyFormat(shown.substring(0, Math.min(shown.length(), cursorPos - displayPos)), displayPos));
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }

    // The first formatter with an answer wins; otherwise the plain text.
    private FormattedCharSequence applyFormat(String text, int firstCharacterIndex) {
        for (TextFormatter formatter : formatters) {
            FormattedCharSequence formatted = formatter.format(text, firstCharacterIndex);
            if (formatted != null) return formatted;
        }
        return FormattedCharSequence.forward(text, Style.EMPTY);
    }

    @Override
    protected MutableComponent createNarrationMessage() {
        return Component.translatable("gui.narrate.editBox", getMessage(), value);
    }
}
