// Stand-in for Minecraft's ServerExplosion: an explosion carried out on a server level.
// Rays from the centre lose strength in blocks by their resistance; blocks the rays reach are destroyed,
// and entities in reach that do not ignore the explosion are hurt and pushed.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Entity damage and push here depend only on distance from the centre. Minecraft also scales the
 * impact by how much of the entity the centre can see past blocks, so cover gives no protection in
 * this stub.
 */
public class ServerExplosion implements Explosion {
    private final ServerLevel level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final BlockInteraction blockInteraction;
    private List<BlockPos> destroyed = List.of();

    public ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.center = center;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    @Override
    public ServerLevel level() {
        return level;
    }

    @Override
    public Vec3 center() {
        return center;
    }

    @Override
    public float radius() {
        return radius;
    }

    @Override
    public Entity getDirectSourceEntity() {
        return source;
    }

    @Override
    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    // The blocks this explosion destroyed.
    public List<BlockPos> destroyedBlocks() {
        return destroyed;
    }

    // Casts 16x16x16 rays through the cube's surface; each carries radius * (0.7..1.3) of strength.
    private List<BlockPos> calculateExplodedPositions() {
        Set<BlockPos> positions = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
                    double dx = i / 15.0 * 2.0 - 1.0, dy = j / 15.0 * 2.0 - 1.0, dz = k / 15.0 * 2.0 - 1.0;
                    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= length;
                    dy /= length;
                    dz /= length;
                    float strength = radius * (0.7F + level.getRandom().nextFloat() * 0.6F);
                    double x = center.x, y = center.y, z = center.z;
                    for (; strength > 0.0F; strength -= 0.225F) {
                        BlockPos pos = BlockPos.containing(x, y, z);
                        if (!level.isInWorldBounds(pos)) break;
                        BlockState state = level.getBlockState(pos);
                        FluidState fluid = state.getFluidState();
                        float resistance = Math.max(state.getBlock().getExplosionResistance(),
                                fluid.isEmpty() ? 0.0F : 100.0F);
                        if (!state.isAir() || !fluid.isEmpty()) strength -= (resistance + 0.3F) * 0.3F;
                        if (strength > 0.0F && !state.isAir()) positions.add(pos);
                        x += dx * 0.3;
                        y += dy * 0.3;
                        z += dz * 0.3;
                    }
                }
            }
        }
        return new ArrayList<>(positions);
    }

    // Runs the explosion: entities first, then the blocks.
    public void explode() {
        // Only DESTROY breaks blocks here, and every broken block drops its items. In Minecraft,
        // DESTROY_WITH_DECAY breaks blocks as well.
        List<BlockPos> positions = blockInteraction == BlockInteraction.DESTROY ? calculateExplodedPositions() : List.of();
        hurtEntities();
        for (BlockPos pos : positions) level.destroyBlock(pos, true, source);
        destroyed = List.copyOf(positions);
    }

    private void hurtEntities() {
        double reach = radius * 2.0;
        AABB box = new AABB(center.x - reach - 1, center.y - reach - 1, center.z - reach - 1,
                center.x + reach + 1, center.y + reach + 1, center.z + reach + 1);
        for (Entity entity : level.getEntities(source, box)) {
            if (entity.ignoreExplosion(this)) continue;
            double distance = Math.sqrt(entity.distanceToSqr(center)) / reach;
            if (distance > 1.0) continue;
            Vec3 away = entity.position().subtract(center);
            double length = away.length();
            double impact = 1.0 - distance;
            float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
            entity.hurtServer(level, DamageSource.explosion(this.source, this.source, center), damage);
            if (length > 1.0E-4) {
                Vec3 push = away.scale(impact / length);
                entity.push(push.x, push.y, push.z);
            }
        }
    }
}
