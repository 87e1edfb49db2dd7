// Stand-in for EasyAuth's PlayerAuth: the sign-in state EasyAuth adds to every ServerPlayer
// (ServerPlayer implements it and keeps the state).
package xyz.nikitacartes.easyauth.interfaces;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xyz.nikitacartes.easyauth.storage.PlayerEntryV1;
import xyz.nikitacartes.easyauth.utils.LastLocation;

public interface PlayerAuth {
    boolean easyAuth$isAuthenticated();

    void easyAuth$setAuthenticated(boolean authenticated);

    /** The player's account record; its password is empty while the player has not registered. */
    PlayerEntryV1 easyAuth$getPlayerEntryV1();

    /** Where the player really is while hidden; fields are null when nothing is remembered. */
    LastLocation easyAuth$getLastLocation();

    /** Remembers the player's position, rotation and level. */
    void easyAuth$saveTrueLocation();

    void easyAuth$saveTrueDimension(ResourceKey<Level> dimension);

    /** Moves the player back to the remembered place, if any, and forgets it. */
    void easyAuth$restoreTrueLocation();
}
