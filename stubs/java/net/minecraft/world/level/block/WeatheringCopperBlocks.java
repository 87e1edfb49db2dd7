// Stand-in for Minecraft's WeatheringCopperBlocks: one copper block in its weathering stages, plain and waxed.
package net.minecraft.world.level.block;

public record WeatheringCopperBlocks(Stages weathering, Stages waxed) {
    /**
     * No oxidized stage here, unlike Minecraft's four.
     */
    public record Stages(Block unaffected, Block exposed, Block weathered) {
    }
}
