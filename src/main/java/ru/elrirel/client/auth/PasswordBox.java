/*
 * Edit box for passwords: it draws each character as an asterisk, narrates only its label and the
 * character count, blocks copy and cut while focused, and turns down input-method composition
 * updates.
 */
package ru.elrirel.client.auth;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.PreeditEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public final class PasswordBox extends EditBox {
	public PasswordBox(Font font, int x, int y, int width, Component label) {
		super(font, x, y, width, 20, label);
		// Render every character as an asterisk
		this.addFormatter((text, offset) -> FormattedCharSequence.forward("*".repeat(text.length()), Style.EMPTY));
	}

	@Override
	protected MutableComponent createNarrationMessage() {
		return this.getMessage().copy();
	}

	@Override
	public void updateWidgetNarration(NarrationElementOutput output) {
		output.add(NarratedElementType.TITLE, this.getMessage());
		// Narration gives the count of typed characters but never the text itself.
		output.add(NarratedElementType.HINT, Component.translatable("auth.elrirel.hidden_count", this.getValue().length()));
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Swallow copy and cut so the password never reaches the clipboard
		if (this.isFocused() && (event.isCopy() || event.isCut())) {
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean preeditUpdated(PreeditEvent event) {
		// Returns false for every composition update, so the box does not take them.
		return false;
	}
}
