// Stand-in for Minecraft's LightningBolt: strikes the entities around it on its first tick, then goes.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean struck;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // The game's bolt can also set blocks on fire and plays thunder; this stub only calls
        // thunderHit on the living entities in range, and only on its first server tick.
        if (!struck && level() instanceof ServerLevel server) {
            struck = true;
            AABB area = new AABB(getX() - 3.0, getY() - 3.0, getZ() - 3.0, getX() + 3.0, getY() + 9.0, getZ() + 3.0);
            for (Entity entity : server.getEntities(this, area, Entity::isAlive)) {
                entity.thunderHit(server, this);
            }
        }
        if (--life < 0) {
            discard();
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }
}
