// Stand-in for Minecraft's Coordinates: three typed numbers, each absolute or ~relative to the source's position.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record Coordinates(Part x, Part y, Part z) {
    // One number; relative ones add the source's coordinate.
    public record Part(boolean relative, double value) {
        double resolve(double origin) {
            return relative ? origin + value : value;
        }
    }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        return new Vec3(x.resolve(origin.x), y.resolve(origin.y), z.resolve(origin.z));
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 position = getPosition(source);
        return BlockPos.containing(position.x, position.y, position.z);
    }
}
