// Stand-in for Minecraft's ServerPlayer: a connected player on the server, with its messages, menus, respawn point,
// recipe book, statistics and EasyAuth's sign-in state (which EasyAuth mixes into the player in the real game).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import xyz.nikitacartes.easyauth.EasyAuth;
import xyz.nikitacartes.easyauth.interfaces.PlayerAuth;
import xyz.nikitacartes.easyauth.storage.PlayerEntryV1;
import xyz.nikitacartes.easyauth.utils.LastLocation;

/**
 * Keeps every message sent to the player so it can be read back, and opens menus with ids cycling
 * from 1 to 100 that are synced by slot packets. At respawn, restoreFrom carries the respawn
 * point, game mode, stats, recipe book and sign-in state over to the new object. Saves write the
 * game mode, dimension, respawn point, recipe book and any vehicle, and loadAndSpawnParentVehicle
 * seats the player on that vehicle again.
 */
public class ServerPlayer extends Player implements PlayerAuth, CommandSource {
    public static final int VIEW_DISTANCE = 10;

    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final List<SentMessage> messages = new ArrayList<>();
    private final ServerRecipeBook recipeBook = new ServerRecipeBook();
    private ServerStatsCounter stats = new ServerStatsCounter();
    private GameType gameMode = GameType.SURVIVAL;
    private RespawnConfig respawnConfig;
    private boolean disconnected;
    private int containerCounter;
    private boolean inventoryMenuReady;

    // EasyAuth's per-player state.
    private boolean authenticated;
    private LastLocation lastLocation = new LastLocation();
    private PlayerEntryV1 playerEntry;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    // A message as the player received it; overlay ones are shown above the hotbar.
    public record SentMessage(Component text, boolean overlay) {
    }

    // The respawn point a player set (by a bed or by the game), and whether it is used without a bed.
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    // Messages

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        messages.add(new SentMessage(message, overlay));
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override
    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message, true);
    }

    // Everything sent to this player so far, oldest first.
    public List<SentMessage> receivedMessages() {
        return List.copyOf(messages);
    }

    public void clearReceivedMessages() {
        messages.clear();
    }

    // Game mode

    public GameType gameMode() {
        return gameMode;
    }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) {
            return false;
        }
        // Only the field changes; Minecraft also updates the player's abilities and tells the
        // client and other players.
        gameMode = mode;
        if (mode == GameType.SPECTATOR) {
            stopRiding();
        }
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    // Menus

    private void nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
    }

    // Opens the provider's menu with a new id; the previous one is closed first.
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        if (connection != null) connection.send(new ClientboundOpenScreenPacket(containerCounter, menu.getType(), provider.getDisplayName()));
        initMenu(menu);
        return OptionalInt.of(containerCounter);
    }

    // Hooks a menu to this player's connection; setting the synchronizer sends the whole menu once.
    public void initMenu(AbstractContainerMenu menu) {
        menu.setSynchronizer(synchronizer);
    }

    // Sends menu changes as slot packets (the cursor as slot -1 of container -1); data values have no packet here.
    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
            for (int slot = 0; slot < items.size(); slot++) {
                send(new ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), slot, items.get(slot)));
            }
            sendCarriedChange(menu, carried);
            for (int id = 0; id < data.length; id++) sendDataChange(menu, id, data[id]);
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            send(new ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), slot, stack));
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            send(new ClientboundContainerSetSlotPacket(-1, menu.incrementStateId(), -1, stack));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            if (connection != null) connection.send(new ClientboundContainerSetDataPacket(menu.containerId, id, value));
        }

        private void send(ClientboundContainerSetSlotPacket packet) {
            if (connection != null) {
                connection.send(packet);
            }
        }
    };

    @Override
    public void closeContainer() {
        if (connection != null) connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    // The inventory menu is hooked to the connection once the player has one.
    public void initInventoryMenu() {
        initMenu(inventoryMenu);
        inventoryMenuReady = true;
    }

    @Override
    public void tick() {
        if (!inventoryMenuReady && connection != null) {
            initInventoryMenu();
        }
        super.tick();
        if (!containerMenu.stillValid(this)) {
            closeContainer();
        }
        containerMenu.broadcastChanges();
    }

    // Players wait for the respawn after death instead of leaving the level.
    @Override
    protected void tickDeath() {
        deathTime++;
    }

    // Connection

    public boolean hasDisconnected() {
        return disconnected;
    }

    // The connection is gone: services stop using the player; it stays seated so its save can name the vehicle.
    public void disconnect() {
        disconnected = true;
        ejectPassengers();
        if (hasContainerOpen()) doCloseContainer(); // an open menu gives back what it holds before the save
    }

    // A player who left after being saved gets off on the vehicle's next tick.
    @Override
    public void rideTick() {
        if (disconnected) {
            stopRiding();
            return;
        }
        super.rideTick();
    }

    public ChunkTrackingView getChunkTrackingView() {
        // The radius is fixed at 10 chunks here, whereas Minecraft takes the view distance from
        // the server's settings.
        return disconnected ? ChunkTrackingView.EMPTY : ChunkTrackingView.of(chunkPosition(), VIEW_DISTANCE);
    }

    // Operators (by the player list) run commands with every permission.
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), level(), getPermissionLevel(), getGameProfile().name(), getName(),
            server, this);
    }

    public int getPermissionLevel() {
        // Any operator gets 4, whereas Minecraft gives the level that is stored in the operator
        // list entry.
        return server.getPlayerList().isOp(getUUID()) ? 4 : 0;
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return level().registryAccess();
    }

    // Recipes and statistics

    public ServerRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public int awardRecipes(Collection<RecipeHolder<?>> recipes) {
        return recipeBook.addRecipes(recipes, this);
    }

    public int resetRecipes(Collection<RecipeHolder<?>> recipes) {
        return recipeBook.removeRecipes(recipes, this);
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    // The player list hands out one counter per player id so it outlives respawns.
    public void setStats(ServerStatsCounter stats) {
        this.stats = stats;
    }

    public void awardStat(Stat<?> stat, int amount) {
        stats.increment(this, stat, amount);
    }

    public void awardStat(Stat<?> stat) {
        awardStat(stat, 1);
    }

    // Damage

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Creative and spectator players are immune to every source here, even those that bypass
        // invulnerability, such as the void or /kill, which still kill them in Minecraft.
        return super.isInvulnerableTo(level, source) || isCreative() || isSpectator();
    }

    // Player against player only where the level allows it.
    public boolean canHarmPlayer(Player other) {
        // The other player and any teams are ignored; Minecraft's check also respects team
        // friendly-fire settings.
        return level().isPvpAllowed();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) {
            return false;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof Player other && other != this && !canHarmPlayer(other)) {
            return false;
        }
        return super.hurtServer(level, source, amount);
    }

    // On death the inventory falls where the player stood, and the client is told (it shows the death screen).
    @Override
    public void die(DamageSource source) {
        if (isDead()) {
            return;
        }
        super.die(source);
        stopRiding();
        // Every slot drops even under the keepInventory rule, which Minecraft honours.
        for (int slot = 0; slot < getInventory().getContainerSize(); slot++) {
            ItemStack stack = getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                getInventory().setItem(slot, ItemStack.EMPTY);
                level().addFreshEntity(new ItemEntity(level(), getX(), getY() + 1.0, getZ(), stack));
            }
        }
        closeContainer();
        // Sends a fixed text, not the combat tracker's translated death message that Minecraft
        // uses.
        if (connection != null) connection.send(new ClientboundPlayerCombatKillPacket(Component.literal(getName().getString()
            + (source.getEntity() != null ? " убит: " + source.getEntity().getName().getString() : " умер"))));
    }

    // Respawn

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) {
        if (config != null && sendMessage && !config.equals(respawnConfig)) {
            sendSystemMessage(Component.translatable("block.minecraft.set_spawn"));
        }
        this.respawnConfig = config;
    }

    // Where the player comes back after death: its respawn point while a floor is there, else the world spawn.
    public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean consume,
                                                                  TeleportTransition.PostTeleportTransition post) {
        ServerLevel overworld = server.overworld();
        // The consume flag is ignored and no bed or anchor is checked, only two free blocks over a
        // solid floor; Minecraft requires the respawn block and may use up an anchor charge.
        if (respawnConfig == null) {
            return new TeleportTransition(overworld, Vec3.atBottomCenterOf(overworld.getRespawnData().pos()),
                Vec3.ZERO, overworld.getRespawnData().yaw(), overworld.getRespawnData().pitch(), post);
        }
        LevelData.RespawnData data = respawnConfig.respawnData();
        ServerLevel level = server.getLevel(data.dimension());
        if (level != null) {
            BlockPos pos = data.pos();
            boolean room = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty();
            boolean floor = !level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty();
            if (room && floor) {
                return new TeleportTransition(level, Vec3.atBottomCenterOf(pos), Vec3.ZERO, data.yaw(), data.pitch(), post);
            }
        }
        return TeleportTransition.missingRespawnBlock(overworld, this, post);
    }

    // Called on the new player object made for a respawn: takes over what the old one keeps.
    public void restoreFrom(ServerPlayer old, boolean alive) {
        // The inventory comes across only when the player is alive; Minecraft also keeps it after
        // death under keepInventory.
        if (alive) {
            getInventory().replaceWith(old.getInventory());
            setHealth(old.getHealth());
        }
        respawnConfig = old.respawnConfig;
        gameMode = old.gameMode;
        stats = old.stats;
        recipeBook.loadUntrusted(old.recipeBook.pack());
        connection = old.connection;
        authenticated = old.authenticated;
        lastLocation = old.lastLocation;
        playerEntry = old.playerEntry;
        ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(old, this, alive);
    }

    // Teleport

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean resetCamera) {
        // resetCamera is ignored here.
        return teleport(new TeleportTransition(level, new Vec3(x, y, z), Vec3.ZERO, yRot, xRot, relatives,
            TeleportTransition.PostTeleportTransition.DO_NOTHING)) != null;
    }

    // Moves the player (between levels if needed); relative coordinates are added to the current ones.
    public ServerPlayer teleport(TeleportTransition transition) {
        if (isRemoved() || disconnected) {
            return null;
        }
        Set<Relative> relatives = transition.relatives();
        Vec3 target = transition.position();
        // Only the position and rotation flags are applied; the velocity-relative flags that
        // Minecraft honours are dropped, and the new velocity is set as given.
        double x = target.x + (relatives.contains(Relative.X) ? getX() : 0.0);
        double y = target.y + (relatives.contains(Relative.Y) ? getY() : 0.0);
        double z = target.z + (relatives.contains(Relative.Z) ? getZ() : 0.0);
        float yRot = transition.yRot() + (relatives.contains(Relative.Y_ROT) ? getYRot() : 0.0F);
        float xRot = transition.xRot() + (relatives.contains(Relative.X_ROT) ? getXRot() : 0.0F);
        if (isPassenger()) {
            stopRiding();
        }
        ServerLevel from = level();
        ServerLevel to = transition.newLevel();
        if (to != from) {
            from.removePlayerImmediately(this);
            snapTo(x, y, z, yRot, xRot);
            to.addDuringTeleport(this);
        } else {
            snapTo(x, y, z, yRot, xRot);
        }
        setDeltaMovement(transition.deltaMovement());
        fallDistance = 0.0;
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    // Saving

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("playerGameType", gameMode.getId());
        output.putString("Dimension", level().dimension().identifier().toString());
        if (respawnConfig != null) {
            ValueOutput respawn = output.child("respawn");
            LevelData.RespawnData data = respawnConfig.respawnData();
            respawn.putString("dimension", data.dimension().identifier().toString());
            respawn.putInt("x", data.pos().getX());
            respawn.putInt("y", data.pos().getY());
            respawn.putInt("z", data.pos().getZ());
            respawn.putFloat("yaw", data.yaw());
            respawn.putFloat("pitch", data.pitch());
            respawn.putBoolean("forced", respawnConfig.forced());
        }
        ServerRecipeBook.Packed book = recipeBook.pack();
        ValueOutput recipes = output.child("recipeBook");
        ValueOutput.TypedOutputList<String> known = recipes.list("recipes", com.mojang.serialization.Codec.STRING);
        book.known().forEach(key -> known.add(key.identifier().toString()));
        ValueOutput.TypedOutputList<String> highlight = recipes.list("toBeDisplayed", com.mojang.serialization.Codec.STRING);
        book.highlight().forEach(key -> highlight.add(key.identifier().toString()));
        saveParentVehicle(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        gameMode = GameType.byId(input.getIntOr("playerGameType", 0));
        respawnConfig = input.child("respawn").map(respawn -> new RespawnConfig(LevelData.RespawnData.of(
            ResourceKey.create(Registries.DIMENSION, Identifier.parse(respawn.getStringOr("dimension", "minecraft:overworld"))),
            new BlockPos(respawn.getIntOr("x", 0), respawn.getIntOr("y", 0), respawn.getIntOr("z", 0)),
            respawn.getFloatOr("yaw", 0.0F), respawn.getFloatOr("pitch", 0.0F)),
            respawn.getBooleanOr("forced", false))).orElse(null);
        input.child("recipeBook").ifPresent(recipes -> recipeBook.loadUntrusted(new ServerRecipeBook.Packed(
            recipes.listOrEmpty("recipes", com.mojang.serialization.Codec.STRING).stream().map(ServerPlayer::recipeKey).toList(),
            recipes.listOrEmpty("toBeDisplayed", com.mojang.serialization.Codec.STRING).stream().map(ServerPlayer::recipeKey).toList())));
    }

    private static ResourceKey<net.minecraft.world.item.crafting.Recipe<?>> recipeKey(String id) {
        return ResourceKey.create(Registries.RECIPE, Identifier.parse(id));
    }

    // Writes the vehicle the player sits on, so it comes back with the player at the next login.
    protected void saveParentVehicle(ValueOutput output) {
        Entity root = getRootVehicle();
        Entity vehicle = getVehicle();
        if (vehicle == null || root == this || root instanceof Player) {
            return;
        }
        ValueOutput saved = output.child("RootVehicle");
        saved.putString("Attach", vehicle.getUUID().toString());
        if (!root.save(saved.child("Entity"))) {
            output.discard("RootVehicle");
        }
    }

    // Brings back the saved vehicle into the player's level and seats the player on it.
    public void loadAndSpawnParentVehicle(Optional<ValueInput> input) {
        Optional<ValueInput> saved = input.flatMap(data -> data.child("RootVehicle"));
        if (saved.isEmpty()) {
            return;
        }
        String attach = saved.get().getStringOr("Attach", "");
        Optional<Entity> vehicle = saved.get().child("Entity").flatMap(data -> EntityType.create(data, level()));
        if (vehicle.isEmpty() || !level().addFreshEntity(vehicle.get())) {
            return;
        }
        Entity root = vehicle.get();
        if (root.getUUID().toString().equals(attach)) {
            startRiding(root, true, false);
            return;
        }
        for (Entity passenger : root.getPassengers()) {
            if (passenger.getUUID().toString().equals(attach)) {
                startRiding(passenger, true, false);
                return;
            }
        }
        root.discard();
    }

    // EasyAuth state (PlayerAuth)

    @Override
    public boolean easyAuth$isAuthenticated() {
        return authenticated;
    }

    @Override
    public void easyAuth$setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    // The account entry: the stored one for this name, or a fresh unregistered one.
    @Override
    public PlayerEntryV1 easyAuth$getPlayerEntryV1() {
        if (playerEntry == null) {
            String name = getGameProfile().name();
            PlayerEntryV1 stored = EasyAuth.DB.isOpen() ? EasyAuth.DB.getUserData(name) : null;
            playerEntry = stored != null ? stored : new PlayerEntryV1(name);
        }
        return playerEntry;
    }

    @Override
    public LastLocation easyAuth$getLastLocation() {
        return lastLocation;
    }

    @Override
    public void easyAuth$saveTrueLocation() {
        lastLocation.position = position();
        lastLocation.yaw = getYRot();
        lastLocation.pitch = getXRot();
        lastLocation.dimension = level().dimension();
    }

    @Override
    public void easyAuth$saveTrueDimension(ResourceKey<Level> dimension) {
        lastLocation.dimension = dimension;
    }

    // Moves the player back to the remembered place, if any, and forgets it.
    @Override
    public void easyAuth$restoreTrueLocation() {
        if (lastLocation.position == null || lastLocation.dimension == null) {
            return;
        }
        ServerLevel level = server.getLevel(lastLocation.dimension);
        if (level != null) {
            teleportTo(level, lastLocation.position.x, lastLocation.position.y, lastLocation.position.z,
                Set.of(), lastLocation.yaw, lastLocation.pitch, true);
        }
        lastLocation.position = null;
        lastLocation.dimension = null;
    }
}
