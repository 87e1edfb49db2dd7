// Stand-in for Minecraft's FireworkExplosion: one firework star (shape, colours, trail, twinkle).
package net.minecraft.world.item.component;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.StringRepresentable;

public record FireworkExplosion(Shape shape, List<Integer> colors, List<Integer> fadeColors, boolean hasTrail, boolean hasTwinkle) {
    public static final Codec<FireworkExplosion> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Shape.CODEC.fieldOf("shape").forGetter(FireworkExplosion::shape),
            Codec.INT.listOf().optionalFieldOf("colors", List.of()).forGetter(FireworkExplosion::colors),
            Codec.INT.listOf().optionalFieldOf("fade_colors", List.of()).forGetter(FireworkExplosion::fadeColors),
            Codec.BOOL.optionalFieldOf("has_trail", false).forGetter(FireworkExplosion::hasTrail),
            Codec.BOOL.optionalFieldOf("has_twinkle", false).forGetter(FireworkExplosion::hasTwinkle)
    ).apply(instance, FireworkExplosion::new));

    public FireworkExplosion {
        colors = List.copyOf(colors);
        fadeColors = List.copyOf(fadeColors);
    }

    public enum Shape implements StringRepresentable {
        SMALL_BALL("small_ball"), LARGE_BALL("large_ball"), STAR("star"), CREEPER("creeper"), BURST("burst");

        public static final Codec<Shape> CODEC = StringRepresentable.fromEnum(Shape::values);
        private final String name;

        Shape(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
