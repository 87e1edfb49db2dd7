// Stand-in for Minecraft's Fireworks: a rocket's flight duration and its explosions.
package net.minecraft.world.item.component;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record Fireworks(int flightDuration, List<FireworkExplosion> explosions) {
    /**
     * No cap on the explosion count here, while Minecraft's codec rejects more than 256
     * explosions.
     */
    public static final Codec<Fireworks> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(0, 255).optionalFieldOf("flight_duration", 0).forGetter(Fireworks::flightDuration),
            FireworkExplosion.CODEC.listOf().optionalFieldOf("explosions", List.of()).forGetter(Fireworks::explosions)
    ).apply(instance, Fireworks::new));

    public Fireworks {
        explosions = List.copyOf(explosions);
    }
}
