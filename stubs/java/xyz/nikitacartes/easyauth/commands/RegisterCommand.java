// Stand-in for EasyAuth's /register <password> <password>: creates the account with a salted hash and signs in.
package xyz.nikitacartes.easyauth.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import xyz.nikitacartes.easyauth.EasyAuth;
import xyz.nikitacartes.easyauth.interfaces.PlayerAuth;
import xyz.nikitacartes.easyauth.storage.PlayerEntryV1;
import xyz.nikitacartes.easyauth.utils.Passwords;

public final class RegisterCommand {
    private RegisterCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("register")
                .then(Commands.argument("password", StringArgumentType.string())
                        .then(Commands.argument("passwordAgain", StringArgumentType.string())
                                .executes(context -> register(context.getSource(),
                                        StringArgumentType.getString(context, "password"),
                                        StringArgumentType.getString(context, "passwordAgain"))))));
    }

    private static int register(CommandSourceStack source, String password, String again) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        PlayerAuth auth = (PlayerAuth) player;
        PlayerEntryV1 entry = auth.easyAuth$getPlayerEntryV1();
        if (auth.easyAuth$isAuthenticated()) return fail(source, "Вы уже вошли.");
        if (!entry.password.isEmpty()) return fail(source, "Вы уже зарегистрированы. Войдите: /login <пароль>");
        if (!password.equals(again)) return fail(source, "Пароли не совпадают.");
        int min = EasyAuth.extendedConfig.minPasswordLength;
        int max = EasyAuth.extendedConfig.maxPasswordLength;
        if (password.length() < min) return fail(source, "Пароль слишком короткий: нужно не меньше " + min + " символов.");
        if (max >= 0 && password.length() > max) return fail(source, "Пароль слишком длинный: можно не больше " + max + " символов.");
        entry.password = Passwords.hash(password);
        entry.registrationDate = System.currentTimeMillis();
        try {
            EasyAuth.DB.save(entry);
        } catch (IOException error) {
            entry.password = "";
            throw new UncheckedIOException("Cannot save EasyAuth account", error);
        }
        auth.easyAuth$setAuthenticated(true);
        auth.easyAuth$restoreTrueLocation();
        source.sendSuccess(() -> Component.literal("Вы зарегистрированы и вошли."), false);
        return 1;
    }

    static int fail(CommandSourceStack source, String message) {
        source.sendFailure(Component.literal(message));
        return 0;
    }
}
