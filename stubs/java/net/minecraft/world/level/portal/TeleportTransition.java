// Stand-in for Minecraft's TeleportTransition: the level, place, motion and rotation an entity is moved to.
package net.minecraft.world.level.portal;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(
    ServerLevel newLevel,
    Vec3 position,
    Vec3 deltaMovement,
    float yRot,
    float xRot,
    boolean missingRespawnBlock,
    Set<Relative> relatives,
    PostTeleportTransition postTeleportTransition
) {
    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
                              PostTeleportTransition postTeleportTransition) {
        this(newLevel, position, deltaMovement, yRot, xRot, false, Set.of(), postTeleportTransition);
    }

    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
                              Set<Relative> relatives, PostTeleportTransition postTeleportTransition) {
        this(newLevel, position, deltaMovement, yRot, xRot, false, relatives, postTeleportTransition);
    }

    // The world spawn, used when the respawn point named by the player is gone.
    public static TeleportTransition missingRespawnBlock(ServerLevel level, Entity entity, PostTeleportTransition post) {
        Vec3 spawn = Vec3.atBottomCenterOf(level.getRespawnData().pos());
        return new TeleportTransition(level, spawn, Vec3.ZERO, entity.getYRot(), entity.getXRot(), true, Set.of(), post);
    }

    public TeleportTransition withRotation(float yRot, float xRot) {
        return new TeleportTransition(newLevel, position, deltaMovement, yRot, xRot, missingRespawnBlock, relatives,
            postTeleportTransition);
    }

    // Run on the entity once it arrived.
    @FunctionalInterface
    public interface PostTeleportTransition {
        PostTeleportTransition DO_NOTHING = entity -> {
        };

        void onTransition(Entity entity);

        default PostTeleportTransition then(PostTeleportTransition next) {
            return entity -> {
                onTransition(entity);
                next.onTransition(entity);
            };
        }
    }
}
