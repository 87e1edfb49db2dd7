// Stand-in for Minecraft's PotionContents: a potion type (by registry holder) and custom effects.
package net.minecraft.world.item.alchemy;

import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Only the potion and custom effects are kept; Minecraft's record also holds an optional custom
 * colour and custom name, which this codec neither reads nor writes.
 */
public record PotionContents(Optional<Holder<Potion>> potion, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), List.of());
    public static final Codec<PotionContents> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.lazyInitialized(BuiltInRegistries.POTION::holderByNameCodec).optionalFieldOf("potion").forGetter(PotionContents::potion),
            MobEffectInstance.CODEC.listOf().optionalFieldOf("custom_effects", List.of()).forGetter(PotionContents::customEffects)
    ).apply(instance, PotionContents::new));

    public PotionContents {
        customEffects = List.copyOf(customEffects);
    }

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), List.of());
    }

    public boolean is(Holder<Potion> other) {
        return potion.isPresent() && potion.get().value() == other.value();
    }

    /** The potion's own effects followed by the custom ones. */
    public List<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new java.util.ArrayList<>(potion.map(holder -> holder.value().getEffects()).orElse(List.of()));
        all.addAll(customEffects);
        return all;
    }
}
