// Stand-in for EasyAuth's /logout: signs the player out and hides them again (mixin target: logout).
package xyz.nikitacartes.easyauth.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import xyz.nikitacartes.easyauth.EasyAuth;
import xyz.nikitacartes.easyauth.interfaces.PlayerAuth;

public final class LogoutCommand {
    private LogoutCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("logout").executes(context -> logout(context.getSource())));
    }

    private static int logout(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        PlayerAuth auth = (PlayerAuth) player;
        if (!auth.easyAuth$isAuthenticated()) return RegisterCommand.fail(source, "Вы ещё не вошли.");
        auth.easyAuth$setAuthenticated(false);
        EasyAuth.hide(player);
        source.sendSuccess(() -> Component.literal("Вы вышли. Войдите снова: /login <пароль>"), false);
        return 1;
    }
}
