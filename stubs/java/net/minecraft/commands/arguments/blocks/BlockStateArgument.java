// Stand-in for Minecraft's BlockStateArgument: a block typed by its id (e.g. minecraft:stone), in its default state.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class BlockStateArgument implements ArgumentType<BlockInput> {
    public static BlockStateArgument block(CommandBuildContext context) {
        return new BlockStateArgument();
    }

    public static BlockInput getBlock(CommandContext<?> context, String name) {
        return context.getArgument(name, BlockInput.class);
    }

    @Override
    public BlockInput parse(StringReader reader) throws CommandSyntaxException {
        // Unlike Minecraft, properties in [] and NBT in {} are not read, so the result is always
        // the default state.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        Identifier id = Identifier.parse(reader.getString().substring(start, reader.getCursor()));
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Unknown block type", reader.getString(), start);
        }
        return new BlockInput(BuiltInRegistries.BLOCK.getValue(id).defaultBlockState());
    }
}
