// Stand-in for Minecraft's PreeditEvent: text an input method is still composing, with its caret.
package net.minecraft.client.input;

public record PreeditEvent(String fullText, int caretPosition) {
}
