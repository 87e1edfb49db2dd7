// Stand-in for Minecraft's WrittenBookContent: a signed book (title, author, copy generation 0..3, pages).
package net.minecraft.world.item.component;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/**
 * Title and pages are plain here; Minecraft wraps them in Filterable values and caps the title's
 * length.
 */
public record WrittenBookContent(String title, String author, int generation, List<Component> pages, boolean resolved) {
    public static final Codec<WrittenBookContent> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("title").forGetter(WrittenBookContent::title),
            Codec.STRING.fieldOf("author").forGetter(WrittenBookContent::author),
            Codec.intRange(0, 3).optionalFieldOf("generation", 0).forGetter(WrittenBookContent::generation),
            ComponentSerialization.CODEC.listOf().optionalFieldOf("pages", List.of()).forGetter(WrittenBookContent::pages),
            Codec.BOOL.optionalFieldOf("resolved", false).forGetter(WrittenBookContent::resolved)
    ).apply(instance, WrittenBookContent::new));

    public WrittenBookContent {
        pages = List.copyOf(pages);
    }
}
