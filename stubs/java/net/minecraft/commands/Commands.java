// Stand-in for Minecraft's Commands: the server's command dispatcher and the builder helpers.
// Built once when the server starts with the game's own commands (here /setblock); CommandRegistrationCallback adds the mods'.
package net.minecraft.commands;

import java.util.function.Predicate;

import org.slf4j.LoggerFactory;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

import net.minecraft.network.chat.Component;

public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_OWNERS = 4;

    // Which server kind a command set is built for.
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private static final CommandBuildContext BUILD_CONTEXT = new CommandBuildContext() {
    };

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection) {
        net.minecraft.server.commands.SetBlockCommand.register(dispatcher, BUILD_CONTEXT);
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, BUILD_CONTEXT, selection);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    // Runs a command typed by a player or the console ("/" optional); errors go back to the source.
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException error) {
            source.sendFailure(Component.literal(error.getMessage()));
        } catch (RuntimeException error) {
            LoggerFactory.getLogger("Minecraft").error("Command exception: /{}", input, error);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }
}
