// Stand-in for Minecraft's TicketType: how long a chunk ticket lives (0 = until removed) and what it does (flags).
package net.minecraft.server.level;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public record TicketType(long timeout, int flags) {
    public static final int FLAG_PERSIST = 1;
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_SIMULATION = 4;
    public static final int FLAG_KEEP_DIMENSION_ACTIVE = 8;
    public static final long NO_TIMEOUT = 0L;

    public static final TicketType PLAYER_SPAWN = register("player_spawn", NO_TIMEOUT, FLAG_LOADING);
    // A chunk loaded on demand stays for a tick.
    public static final TicketType UNKNOWN = register("unknown", 1L, FLAG_LOADING);

    private static TicketType register(String name, long timeout, int flags) {
        return Registry.register(BuiltInRegistries.TICKET_TYPE, name, new TicketType(timeout, flags));
    }

    public boolean loadsChunks() {
        return (flags & FLAG_LOADING) != 0;
    }

    public boolean simulates() {
        return (flags & FLAG_SIMULATION) != 0;
    }

    public boolean hasTimeout() {
        return timeout != NO_TIMEOUT;
    }
}
