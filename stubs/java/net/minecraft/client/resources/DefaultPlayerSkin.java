// Stand-in for Minecraft's DefaultPlayerSkin: the skin a player without a custom one gets, picked from the UUID.
package net.minecraft.client.resources;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    /**
     * Two defaults here, unlike Minecraft's eighteen, so one UUID may get another skin than in the
     * game.
     */
    private static final List<PlayerSkin> DEFAULTS = List.of(
            skin("wide/steve", PlayerModelType.WIDE),
            skin("slim/alex", PlayerModelType.SLIM));

    private DefaultPlayerSkin() {
    }

    private record Texture(Identifier id, Identifier texturePath) implements ClientAsset.Texture {
    }

    private static PlayerSkin skin(String name, PlayerModelType model) {
        Identifier id = Identifier.withDefaultNamespace("entity/player/" + name);
        Identifier path = Identifier.withDefaultNamespace("textures/entity/player/" + name + ".png");
        return new PlayerSkin(new Texture(id, path), null, null, model, true);
    }

    public static PlayerSkin get(UUID id) {
        return DEFAULTS.get(Math.floorMod(id.hashCode(), DEFAULTS.size()));
    }

    public static PlayerSkin get(GameProfile profile) {
        return get(profile.id());
    }
}
