// Stand-in for Minecraft's EntityType: a factory, a mob category and the size for one kind of entity.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

public final class EntityType<T extends Entity> {
    // The built-in kinds the stand-in's own code creates.
    public static final EntityType<Player> PLAYER = register("player",
        Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).noSave());
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item",
        Builder.<net.minecraft.world.entity.item.ItemEntity>of(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<net.minecraft.world.entity.item.FallingBlockEntity> FALLING_BLOCK = register("falling_block",
        Builder.of(net.minecraft.world.entity.item.FallingBlockEntity::new, MobCategory.MISC).sized(0.98F, 0.98F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt",
        Builder.of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F).noSave());
    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER = register("villager",
        Builder.of(net.minecraft.world.entity.npc.villager.Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    /**
     * The game gives the zombie an eye height of 1.74; here eyeHeight is not called, so it stays
     * at 0.85 of 1.95, about 1.66.
     */
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE = register("zombie",
        Builder.of(net.minecraft.world.entity.monster.zombie.Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    /**
     * The game's TNT type is fire immune and has a low eye height of 0.15; this stub sets neither,
     * so fireImmune() returns false and the eye height is 0.85 of 0.98.
     */
    public static final EntityType<net.minecraft.world.entity.item.PrimedTnt> TNT = register("tnt",
        Builder.of(net.minecraft.world.entity.item.PrimedTnt::new, MobCategory.MISC).sized(0.98F, 0.98F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean serialize;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final ResourceKey<EntityType<?>> key;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
                       boolean serialize, int clientTrackingRange, int updateInterval, ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.serialize = serialize;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.key = key;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        Identifier id = Identifier.withDefaultNamespace(name);
        ResourceKey<EntityType<?>> key = ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, id);
        return net.minecraft.core.Registry.register(BuiltInRegistries.ENTITY_TYPE, id, builder.build(key));
    }

    // Makes a new entity of this kind in the level, or null when the kind cannot be made by a factory.
    public T create(Level level) {
        return factory.create(this, level);
    }

    // Makes an entity from a save that names its kind in "id".
    public static Optional<Entity> create(ValueInput input, Level level) {
        return input.getString("id")
            .map(Identifier::parse)
            .flatMap(id -> Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.getValue(id)))
            .map(type -> (Entity) type.create(level))
            .map(entity -> {
                entity.load(input);
                return entity;
            });
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public boolean canSerialize() {
        return serialize;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    public ResourceKey<EntityType<?>> key() {
        return key;
    }

    public Component getDescription() {
        Identifier id = key.identifier();
        return Component.translatable("entity." + id.getNamespace() + "." + id.getPath());
    }

    @Override
    public String toString() {
        return key.identifier().toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    // Collects the settings of a kind of entity.
    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;
        private boolean serialize = true;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> fireImmune() {
            fireImmune = true;
            return this;
        }

        public Builder<T> noSave() {
            serialize = false;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            updateInterval = interval;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, dimensions, fireImmune, serialize,
                clientTrackingRange, updateInterval, key);
        }
    }
}
