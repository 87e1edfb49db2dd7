// Stand-in for Minecraft's PrimedTnt: lit TNT that explodes with power 4 when its fuse (80 ticks) runs out.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class PrimedTnt extends Entity {
    private int fuse = 80;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // The lit TNT never moves, where Minecraft's falls and slides under gravity while its fuse
        // burns.
        if (--fuse > 0) return;
        discard();
        if (level() instanceof ServerLevel server)
            server.explode(this, getX(), getY() + 0.0625, getZ(), 4.0F, ServerLevel.ExplosionInteraction.TNT);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putShort("fuse", (short) fuse);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        fuse = input.getShortOr("fuse", (short) 80);
    }
}
