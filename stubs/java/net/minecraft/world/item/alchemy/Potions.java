// Stand-in for Minecraft's Potions: the vanilla potion types, registered in BuiltInRegistries.POTION
// (effects by id, durations in ticks).
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;

public final class Potions {
    public static final Holder<Potion> WATER = register("water");
    public static final Holder<Potion> MUNDANE = register("mundane");
    public static final Holder<Potion> THICK = register("thick");
    public static final Holder<Potion> AWKWARD = register("awkward");
    public static final Holder<Potion> NIGHT_VISION = register("night_vision", "night_vision", 3600, 0);
    public static final Holder<Potion> LONG_NIGHT_VISION = register("long_night_vision", "night_vision", 9600, 0);
    public static final Holder<Potion> INVISIBILITY = register("invisibility", "invisibility", 3600, 0);
    public static final Holder<Potion> LONG_INVISIBILITY = register("long_invisibility", "invisibility", 9600, 0);
    public static final Holder<Potion> LEAPING = register("leaping", "jump_boost", 3600, 0);
    public static final Holder<Potion> LONG_LEAPING = register("long_leaping", "jump_boost", 9600, 0);
    public static final Holder<Potion> STRONG_LEAPING = register("strong_leaping", "jump_boost", 1800, 1);
    public static final Holder<Potion> FIRE_RESISTANCE = register("fire_resistance", "fire_resistance", 3600, 0);
    public static final Holder<Potion> LONG_FIRE_RESISTANCE = register("long_fire_resistance", "fire_resistance", 9600, 0);
    public static final Holder<Potion> SWIFTNESS = register("swiftness", "speed", 3600, 0);
    public static final Holder<Potion> LONG_SWIFTNESS = register("long_swiftness", "speed", 9600, 0);
    public static final Holder<Potion> STRONG_SWIFTNESS = register("strong_swiftness", "speed", 1800, 1);
    public static final Holder<Potion> SLOWNESS = register("slowness", "slowness", 1800, 0);
    public static final Holder<Potion> LONG_SLOWNESS = register("long_slowness", "slowness", 4800, 0);
    public static final Holder<Potion> STRONG_SLOWNESS = register("strong_slowness", "slowness", 400, 3);
    /**
     * Only slowness is given to the turtle master potions here, while Minecraft's also add
     * resistance (amplifier 2 for the plain and long ones, 3 for the strong one).
     */
    public static final Holder<Potion> TURTLE_MASTER = register("turtle_master", "slowness", 400, 3);
    public static final Holder<Potion> LONG_TURTLE_MASTER = register("long_turtle_master", "slowness", 800, 3);
    public static final Holder<Potion> STRONG_TURTLE_MASTER = register("strong_turtle_master", "slowness", 400, 5);
    public static final Holder<Potion> WATER_BREATHING = register("water_breathing", "water_breathing", 3600, 0);
    public static final Holder<Potion> LONG_WATER_BREATHING = register("long_water_breathing", "water_breathing", 9600, 0);
    public static final Holder<Potion> HEALING = register("healing", "instant_health", 1, 0);
    public static final Holder<Potion> STRONG_HEALING = register("strong_healing", "instant_health", 1, 1);
    public static final Holder<Potion> HARMING = register("harming", "instant_damage", 1, 0);
    public static final Holder<Potion> STRONG_HARMING = register("strong_harming", "instant_damage", 1, 1);
    public static final Holder<Potion> POISON = register("poison", "poison", 900, 0);
    public static final Holder<Potion> LONG_POISON = register("long_poison", "poison", 1800, 0);
    public static final Holder<Potion> STRONG_POISON = register("strong_poison", "poison", 432, 1);
    public static final Holder<Potion> REGENERATION = register("regeneration", "regeneration", 900, 0);
    public static final Holder<Potion> LONG_REGENERATION = register("long_regeneration", "regeneration", 1800, 0);
    public static final Holder<Potion> STRONG_REGENERATION = register("strong_regeneration", "regeneration", 450, 1);
    public static final Holder<Potion> STRENGTH = register("strength", "strength", 3600, 0);
    public static final Holder<Potion> LONG_STRENGTH = register("long_strength", "strength", 9600, 0);
    public static final Holder<Potion> STRONG_STRENGTH = register("strong_strength", "strength", 1800, 1);
    public static final Holder<Potion> WEAKNESS = register("weakness", "weakness", 1800, 0);
    public static final Holder<Potion> LONG_WEAKNESS = register("long_weakness", "weakness", 4800, 0);
    public static final Holder<Potion> LUCK = register("luck", "luck", 6000, 0);
    public static final Holder<Potion> SLOW_FALLING = register("slow_falling", "slow_falling", 1800, 0);
    public static final Holder<Potion> LONG_SLOW_FALLING = register("long_slow_falling", "slow_falling", 4800, 0);
    public static final Holder<Potion> WIND_CHARGED = register("wind_charged", "wind_charged", 3600, 0);
    public static final Holder<Potion> WEAVING = register("weaving", "weaving", 3600, 0);
    public static final Holder<Potion> OOZING = register("oozing", "oozing", 3600, 0);
    public static final Holder<Potion> INFESTED = register("infested", "infested", 3600, 0);

    private Potions() {
    }

    private static Holder<Potion> register(String name) {
        return Registry.registerForHolder(BuiltInRegistries.POTION, Identifier.withDefaultNamespace(name), new Potion(name));
    }

    /**
     * Each Potion here is named by its full registry name, such as long_swiftness, and holds at
     * most one effect; Minecraft gives long and strong variants their base name (swiftness).
     */
    private static Holder<Potion> register(String name, String effect, int duration, int amplifier) {
        return Registry.registerForHolder(BuiltInRegistries.POTION, Identifier.withDefaultNamespace(name),
                new Potion(name, new MobEffectInstance(Identifier.withDefaultNamespace(effect), duration, amplifier)));
    }
}
