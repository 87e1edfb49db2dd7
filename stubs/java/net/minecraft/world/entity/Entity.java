// Stand-in for Minecraft's Entity: id, uuid, level, position, rotation, passengers, tags, removal and saving.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    public int tickCount;
    public double fallDistance;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final Set<String> tags = new LinkedHashSet<>();
    private RemovalReason removalReason;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    /**
     * Custom name, its visibility and no-gravity are plain fields here, where Minecraft keeps them
     * in the synched entity data that clients receive.
     */
    private Component customName;
    private boolean customNameVisible;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    // Why an entity left its level.
    public enum RemovalReason {
        /**
         * Each reason keeps only the destroy flag here; Minecraft's reasons also carry a save
         * flag, which only UNLOADED_TO_CHUNK sets.
         */
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    // Identity

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Level level() {
        return level;
    }

    // Moves the entity to another level object; the level lists are kept by the levels themselves.
    public void setLevel(Level level) {
        this.level = level;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public String getPlainTextName() {
        return getName().getString();
    }

    public Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    // Position and rotation

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public int getBlockX() {
        return (int) Math.floor(position.x);
    }

    public int getBlockY() {
        return (int) Math.floor(position.y);
    }

    public int getBlockZ() {
        return (int) Math.floor(position.z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        setBoundingBox(makeBoundingBox(position));
    }

    public void setPos(Vec3 position) {
        setPos(position.x, position.y, position.z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        // Gives the body yaw where Minecraft's base Entity gives 0.
        return yRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    // How a client's copy moves to the positions the server sends; none, so it is set directly.
    public InterpolationHandler getInterpolation() {
        return null;
    }

    public void setDeltaMovement(Vec3 movement) {
        this.deltaMovement = movement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getEyeHeight() {
        return type.getDimensions().eyeHeight();
    }

    public Vec3 getEyePosition() {
        return position.add(0.0, getEyeHeight(), 0.0);
    }

    // The unit vector the entity looks along.
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x;
        double dy = position.y - y;
        double dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 point) {
        return distanceToSqr(point.x, point.y, point.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public final AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(AABB box) {
        this.bb = box;
    }

    protected AABB makeBoundingBox(Vec3 position) {
        return type.getDimensions().makeBoundingBox(position);
    }

    // Standing on a block that has a collision shape just below the feet.
    public boolean onGround() {
        // Computed on each call from the block 0.05 below the feet, where Minecraft returns a flag
        // set by collision during movement.
        BlockPos below = BlockPos.containing(position.x, position.y - 0.05, position.z);
        return !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
    }

    /**
     * Checks only the fluid in the block at the feet; Minecraft's flag is updated each tick from
     * the fluid the bounding box touches.
     */
    public boolean isInWater() {
        return level.getFluidState(blockPosition()).is(FluidTags.WATER);
    }

    // Flags

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public PushReaction getPistonPushReaction() {
        return PushReaction.NORMAL;
    }

    /**
     * Does nothing here; Minecraft pushes this entity and the other apart when they touch.
     */
    public void push(Entity entity) {
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    public boolean canUsePortal(boolean allowVehicles) {
        return allowVehicles || !isPassenger();
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = fireImmune() ? 0 : ticks;
    }

    public void igniteForSeconds(float seconds) {
        setRemainingFireTicks(Math.max(remainingFireTicks, Math.round(seconds * 20)));
    }

    public void clearFire() {
        this.remainingFireTicks = 0;
    }

    // Tags

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    // Life cycle

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // Only counts ticks and burns down fire; Minecraft's baseTick also hurts a burning entity
        // once a second and updates water, lava and portal state.
        tickCount++;
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    // Ticks a passenger: the vehicle then places it on its seat.
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) {
            vehicle.positionRider(this);
        }
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        if (removalReason != null) {
            return;
        }
        removalReason = reason;
        if (reason.shouldDestroy()) {
            ejectPassengers();
        }
        if (vehicle != null && reason != RemovalReason.UNLOADED_WITH_PLAYER) {
            removeVehicle();
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    // Brings a removed entity back, as when a player moves to another level.
    public void unsetRemoved() {
        removalReason = null;
    }

    public boolean shouldBeSaved() {
        return (removalReason == null || !removalReason.shouldDestroy()) && !isPassenger() && type.canSerialize();
    }

    // Damage and interaction

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    public boolean isInvulnerableToBase(DamageSource source) {
        // Only the generic_kill type gets through invulnerability here; Minecraft tests the
        // bypasses_invulnerability damage type tag and also spares fire-immune entities from fire
        // damage.
        return isRemoved() || invulnerable && !source.is("generic_kill") && !source.isCreativePlayer();
    }

    // Asked by an explosion before it pushes or damages this entity.
    public boolean ignoreExplosion(Explosion explosion) {
        return false;
    }

    public void thunderHit(ServerLevel level, LightningBolt lightning) {
        igniteForSeconds(8.0F);
        hurtServer(level, DamageSource.lightningBolt(lightning), 5.0F);
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    // Riding

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this.vehicle || vehicle == this || vehicle.isRemoved() || isRemoved()) {
            return false;
        }
        for (Entity up = vehicle; up != null; up = up.vehicle) {
            if (up == this) {
                return false;
            }
        }
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) {
            return false;
        }
        if (isPassenger()) {
            stopRiding();
        }
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }

    protected boolean canRide(Entity vehicle) {
        return !isShiftKeyDown();
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) {
            throw new IllegalStateException("Use startRiding to add a passenger");
        }
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) {
            throw new IllegalStateException("Use stopRiding to remove a passenger");
        }
        passengers.remove(passenger);
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) {
            passenger.stopRiding();
        }
    }

    public void positionRider(Entity passenger) {
        if (hasPassenger(passenger)) {
            passenger.setPos(getPassengerRidingPosition(passenger));
        }
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        // Places each passenger at the type's height above this entity's feet; Minecraft uses
        // attachment points that differ by entity type and seat.
        return position.add(0.0, type.getDimensions().height(), 0.0);
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(position.x, getBoundingBox().maxY, position.z);
    }

    // Saving

    // Writes the type id and the entity's data; false when this entity is not saved.
    public boolean save(ValueOutput output) {
        // Unlike Minecraft, passengers are not refused here, and entities removed without destroy,
        // such as by dimension change, are still written.
        if (isRemoved() && removalReason.shouldDestroy() || !type.canSerialize()) {
            return false;
        }
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Vec3.CODEC, position);
        output.store("Motion", Vec3.CODEC, deltaMovement);
        output.store("Rotation", Vec2.CODEC, new Vec2(yRot, xRot));
        output.putDouble("fall_distance", fallDistance);
        output.putShort("Fire", (short) remainingFireTicks);
        // Always false because onGround() is computed rather than stored; Minecraft saves its
        // flag.
        output.putBoolean("OnGround", false);
        output.putBoolean("Invulnerable", invulnerable);
        // Written as a string; Minecraft stores the UUID as an array of four ints.
        output.putString("UUID", uuid.toString());
        if (customName != null) {
            // Only the plain text is kept, so styling is lost; Minecraft saves the whole
            // component.
            output.putString("CustomName", customName.getString());
        }
        if (customNameVisible) {
            output.putBoolean("CustomNameVisible", true);
        }
        if (noGravity) {
            output.putBoolean("NoGravity", true);
        }
        if (!tags.isEmpty()) {
            output.store("Tags", Codec.STRING.listOf(), List.copyOf(tags));
        }
        addAdditionalSaveData(output);
        if (isVehicle()) {
            ValueOutput.ValueOutputList riders = output.childrenList("Passengers");
            for (Entity passenger : passengers) {
                if (passenger instanceof Player) {
                    continue;
                }
                ValueOutput child = riders.addChild();
                if (!passenger.saveAsPassenger(child)) {
                    riders.discardLast();
                }
            }
        }
    }

    private boolean saveAsPassenger(ValueOutput output) {
        if (isRemoved() && removalReason.shouldDestroy() || !type.canSerialize()) {
            return false;
        }
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    public void load(ValueInput input) {
        setPos(input.read("Pos", Vec3.CODEC).orElse(Vec3.ZERO));
        setDeltaMovement(input.read("Motion", Vec3.CODEC).orElse(Vec3.ZERO));
        Vec2 rotation = input.read("Rotation", Vec2.CODEC).orElse(Vec2.ZERO);
        setYRot(rotation.x);
        setXRot(rotation.y);
        fallDistance = input.getDoubleOr("fall_distance", 0.0);
        remainingFireTicks = input.getShortOr("Fire", (short) 0);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        input.getString("UUID").map(UUID::fromString).ifPresent(this::setUUID);
        customName = input.getString("CustomName").map(Component::literal).orElse(null);
        customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        tags.clear();
        input.read("Tags", Codec.STRING.listOf()).ifPresent(tags::addAll);
        readAdditionalSaveData(input);
    }

    protected abstract void addAdditionalSaveData(ValueOutput output);

    protected abstract void readAdditionalSaveData(ValueInput input);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getPlainTextName() + "'/" + id + ", " + position + "]";
    }

    // Rotation between the last two ticks for rendering; no previous-tick rotation is kept, so the current one.
    public float getYRot(float partialTick) {
        return getYRot();
    }

    public float getXRot(float partialTick) {
        return getXRot();
    }
}
