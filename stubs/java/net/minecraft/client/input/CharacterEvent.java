// Stand-in for Minecraft's CharacterEvent: one typed character (a Unicode code point).
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }

    // Control characters, DEL and the section sign cannot be typed into text.
    public boolean isAllowedChatCharacter() {
        return codepoint >= ' ' && codepoint != 127 && codepoint != '§';
    }
}
