/*
 * Makes a villager-based market broker that never moves, takes no damage, never despawns and opens
 * the market when a player interacts with it. bind stores a station string and an anchor block,
 * then pin snaps the entity to that block. On the server, every tick re-applies pin along with
 * no-AI, age 0 and no fire, so anything that moved or changed it during the tick is undone. The
 * station and anchor are saved with the entity and pinned again on load.
 */
package ru.elrirel.market;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class MarketBrokerEntity extends Villager {
    private String station = "";
    private BlockPos anchor = BlockPos.ZERO;

    public MarketBrokerEntity(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        setNoAi(true);
        setInvulnerable(true);
        setPersistenceRequired();
        setNoGravity(true);
        setCanPickUpLoot(false);
        setCustomName(Component.literal("Биржевик"));
        setCustomNameVisible(true);
    }

    public String station() {
        return station;
    }

    /**
     * The anchor is stored as an immutable copy, so a mutable position passed in cannot later move
     * the broker.
     */
    public void bind(String station, BlockPos anchor) {
        this.station = station;
        this.anchor = anchor.immutable();
        pin();
    }

    /**
     * Places the entity at the horizontal centre of the anchor block at its base height, clears
     * velocity and turns body and head to yaw 0.
     */
    private void pin() {
        setPos(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5);
        setDeltaMovement(0, 0, 0);
        setYRot(0);
        setYHeadRot(0);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick may have moved or aged the entity, so the server re-asserts these flags and
        // position afterwards.
        if (!level().isClientSide()) {
            setNoAi(true);
            setAge(0);
            clearFire();
            pin();
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the server-side player opens the market; SUCCESS is returned on both sides so the
        // interaction counts as handled either way.
        if (player instanceof ServerPlayer server) MarketService.get(server.level().getServer()).open(server, this);
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /**
     * Empty body: a lightning strike leaves the broker unchanged.
     */
    @Override
    public void thunderHit(ServerLevel level, LightningBolt lightning) {
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public void push(double x, double y, double z) {
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        return false;
    }

    @Override
    public boolean canUsePortal(boolean allowVehicles) {
        return false;
    }

    /**
     * With despawn checks disabled and removeWhenFarAway false, the broker stays loaded with its
     * chunk regardless of player distance.
     */
    @Override
    public void checkDespawn() {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("MarketStation", station);
        output.putInt("MarketX", anchor.getX());
        output.putInt("MarketY", anchor.getY());
        output.putInt("MarketZ", anchor.getZ());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        station = input.getStringOr("MarketStation", "");
        // Missing keys fall back to an empty station and the origin block. No-AI and
        // invulnerability are set again and the entity is pinned to the restored anchor.
        anchor = new BlockPos(input.getIntOr("MarketX", 0), input.getIntOr("MarketY", 0),
                input.getIntOr("MarketZ", 0));
        setNoAi(true);
        setInvulnerable(true);
        pin();
    }
}
