// Stand-in for Minecraft's CommandSource: where the replies of a command go (a player, the console).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    // Drops every reply.
    CommandSource NULL = new CommandSource() {
        @Override
        public void sendSystemMessage(Component message) {
        }

        @Override
        public boolean acceptsSuccess() {
            return false;
        }

        @Override
        public boolean acceptsFailure() {
            return false;
        }
    };

    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() {
        return true;
    }

    default boolean acceptsFailure() {
        return true;
    }

    default boolean shouldInformAdmins() {
        return false;
    }
}
