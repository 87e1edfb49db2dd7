// Stand-in for EasyAuth's /login <password>: checks the password against the stored hash and signs in.
package xyz.nikitacartes.easyauth.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import xyz.nikitacartes.easyauth.interfaces.PlayerAuth;
import xyz.nikitacartes.easyauth.storage.PlayerEntryV1;
import xyz.nikitacartes.easyauth.utils.Passwords;

public final class LoginCommand {
    private LoginCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("login")
                .then(Commands.argument("password", StringArgumentType.string())
                        .executes(context -> login(context.getSource(), StringArgumentType.getString(context, "password")))));
    }

    private static int login(CommandSourceStack source, String password) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        PlayerAuth auth = (PlayerAuth) player;
        PlayerEntryV1 entry = auth.easyAuth$getPlayerEntryV1();
        if (auth.easyAuth$isAuthenticated()) return RegisterCommand.fail(source, "Вы уже вошли.");
        if (entry.password.isEmpty()) return RegisterCommand.fail(source, "Сначала зарегистрируйтесь: /register <пароль> <пароль>");
        if (!Passwords.verify(password, entry.password)) return RegisterCommand.fail(source, "Неверный пароль.");
        auth.easyAuth$setAuthenticated(true);
        auth.easyAuth$restoreTrueLocation();
        source.sendSuccess(() -> Component.literal("Вы вошли."), false);
        return 1;
    }
}
