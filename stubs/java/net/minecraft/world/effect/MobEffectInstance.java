// Stand-in for Minecraft's MobEffectInstance: an effect (by id) with its duration in ticks and level.
package net.minecraft.world.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

public record MobEffectInstance(Identifier effect, int duration, int amplifier) {
    public static final Codec<MobEffectInstance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("id").forGetter(MobEffectInstance::effect),
            Codec.INT.optionalFieldOf("duration", 0).forGetter(MobEffectInstance::duration),
            Codec.intRange(0, 255).optionalFieldOf("amplifier", 0).forGetter(MobEffectInstance::amplifier)
    ).apply(instance, MobEffectInstance::new));
}
