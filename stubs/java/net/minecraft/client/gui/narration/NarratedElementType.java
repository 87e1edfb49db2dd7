// Stand-in for Minecraft's NarratedElementType: the part of a widget a narration line describes.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
