// Stand-in for Minecraft's Zombie: a hostile mob that hits the nearest player within reach once a second
// (no pathfinding: it stays where it was put).
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Zombie extends Mob {
    private int cooldown;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    /**
     * Never burns in daylight, unlike Minecraft's zombie.
     */
    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server) || !isAlive() || isNoAi() || --cooldown > 0) return;
        ServerPlayer target = null;
        for (ServerPlayer player : server.players()) {
            if (player.isAlive() && !player.isSpectator() && player.distanceToSqr(this) <= 9.0
                    && (target == null || player.distanceToSqr(this) < target.distanceToSqr(this))) target = player;
        }
        if (target != null) {
            doHurtTarget(server, target);
            cooldown = 20;
        }
    }
}
