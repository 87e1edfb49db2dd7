// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission, and where replies go.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
            Component displayName, MinecraftServer server, Entity entity) {
        this(source, position, level, permissionLevel, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
            Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    // The same source, but no reply reaches it.
    public CommandSourceStack withSuppressedOutput() {
        return silent ? this : new CommandSourceStack(source, position, level, permissionLevel, textName, displayName,
                server, entity, true);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    // The player running the command, or null for the console and other entities.
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        boolean reply = !silent && source.acceptsSuccess();
        // Admins are informed without asking source.shouldInformAdmins(), unlike Minecraft, which
        // requires it; the note here goes only to the server, not to opped players.
        boolean admins = informAdmins && !silent && server != null && source != server;
        if (!reply && !admins) return;
        Component text = message.get();
        if (reply) source.sendSystemMessage(text);
        if (admins) server.sendSystemMessage(Component.literal("[" + textName + ": " + text.getString() + "]"));
    }

    public void sendFailure(Component message) {
        // Sent unstyled, unlike Minecraft, which colours failures red.
        if (!silent && source.acceptsFailure()) source.sendSystemMessage(message);
    }
}
