// Stand-in for Minecraft's DedicatedServer: the server the host starts with a world folder, holding
// the overworld, the nether and the elrirel:lobby level.
package net.minecraft.server.dedicated;

import java.nio.file.Path;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.NetherGenerator;
import net.minecraft.world.level.levelgen.OverworldGenerator;
import net.minecraft.world.level.levelgen.VoidGenerator;

public class DedicatedServer extends MinecraftServer {
    public static final ResourceKey<Level> LOBBY = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("elrirel", "lobby"));
    private final int maxPlayers;

    public DedicatedServer(Path worldFolder, long seed) {
        this(worldFolder, seed, 20);
    }

    public DedicatedServer(Path worldFolder, long seed, int maxPlayers) {
        super(worldFolder, seed);
        this.maxPlayers = maxPlayers;
    }

    @Override
    protected void createLevels() {
        // The game builds its levels from the world's dimension settings, which include the End.
        // This stub always makes these three fixed levels.
        addLevel(new ServerLevel(this, Level.OVERWORLD, new OverworldGenerator(), getSeed()));
        addLevel(new ServerLevel(this, Level.NETHER, new NetherGenerator(), getSeed()));
        addLevel(new ServerLevel(this, LOBBY, new VoidGenerator(), getSeed()));
    }

    @Override
    protected PlayerList createPlayerList() {
        return new PlayerList(this, getPlayerDataStorage(), maxPlayers);
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }
}
