// Stand-in for Minecraft's FluidTags: fluid tags (still and flowing forms).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = create("water", "water", "flowing_water");
    public static final TagKey<Fluid> LAVA = create("lava", "lava", "flowing_lava");

    private FluidTags() {
    }

    private static TagKey<Fluid> create(String name, String... members) {
        TagKey<Fluid> tag = TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace(name));
        // Members are fixed in code; Minecraft fills these tags from data packs.
        for (String member : members) tag.add(Identifier.withDefaultNamespace(member));
        return tag;
    }
}
