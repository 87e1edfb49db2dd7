// Stand-in for Minecraft's OminousBottleAmplifier: an ominous bottle's level (0..4).
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

public record OminousBottleAmplifier(int value) {
    public static final Codec<OminousBottleAmplifier> CODEC = Codec.intRange(0, 4).xmap(OminousBottleAmplifier::new, OminousBottleAmplifier::value);
}
