// Stand-in for Minecraft's SetBlockCommand: /setblock X Y Z BLOCK puts the block there (for operators),
// its neighbours react as to any block change.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;

public class SetBlockCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        // Unlike the game's /setblock, this stub takes no destroy, keep or replace mode and
        // answers with fixed literal text instead of translated messages.
        dispatcher.register(Commands.literal("setblock").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", BlockStateArgument.block(context)).executes(command -> {
                            BlockPos pos = BlockPosArgument.getBlockPos(command, "pos");
                            if (!BlockStateArgument.getBlock(command, "block").place(command.getSource().getLevel(), pos, Block.UPDATE_ALL)) {
                                command.getSource().sendFailure(Component.literal("Не удалось поставить блок"));
                                return 0;
                            }
                            command.getSource().sendSuccess(() -> Component.literal("Блок в " + pos.toShortString() + " изменён"), true);
                            return 1;
                        }))));
    }
}
