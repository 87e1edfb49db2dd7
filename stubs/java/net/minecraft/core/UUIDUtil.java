// Stand-in for Minecraft's UUIDUtil: the UUID of an offline-mode player, from "OfflinePlayer:" + name.
package net.minecraft.core;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class UUIDUtil {
    private UUIDUtil() {
    }

    public static UUID createOfflinePlayerUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
