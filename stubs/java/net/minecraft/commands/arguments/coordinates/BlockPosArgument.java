// Stand-in for Minecraft's BlockPosArgument: a block position typed as three numbers, each may be ~relative.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        BlockPos pos = context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
        if (!context.getSource().getLevel().isInWorldBounds(pos)) {
            throw new CommandSyntaxException("That position is out of this world!");
        }
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        Coordinates.Part x = part(reader);
        separator(reader);
        Coordinates.Part y = part(reader);
        separator(reader);
        Coordinates.Part z = part(reader);
        return new Coordinates(x, y, z);
    }

    private static void separator(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), reader.getCursor());
        }
        reader.skip();
    }

    // "12", "~", "~-3": relative parts may be fractional, absolute block coordinates are whole.
    private static Coordinates.Part part(StringReader reader) throws CommandSyntaxException {
        // Only ~ and plain numbers are handled; Minecraft also accepts ^ local coordinates, which
        // this stub rejects.
        if (reader.canRead() && reader.peek() == '~') {
            reader.skip();
            boolean number = reader.canRead() && reader.peek() != ' ';
            return new Coordinates.Part(true, number ? reader.readDouble() : 0.0);
        }
        if (!reader.canRead() || reader.peek() == ' ') {
            throw new CommandSyntaxException("Expected integer", reader.getString(), reader.getCursor());
        }
        return new Coordinates.Part(false, reader.readInt());
    }
}
