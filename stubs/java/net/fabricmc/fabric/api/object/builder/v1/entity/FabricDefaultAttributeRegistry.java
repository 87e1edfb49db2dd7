// Stand-in for Fabric API's FabricDefaultAttributeRegistry: gives a modded living entity type its base attributes.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

public final class FabricDefaultAttributeRegistry {
    private FabricDefaultAttributeRegistry() {
    }

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        // A second registration for the same type throws here, where Fabric API replaces the
        // earlier attributes instead.
        if (DefaultAttributes.hasSupplier(type))
            throw new IllegalStateException("Entity type " + type + " already has default attributes");
        DefaultAttributes.register(type, builder.build());
    }
}
