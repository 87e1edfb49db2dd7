/*
 * Registers the railway's blocks, block entity types, track item, carriage entity type, chunk
 * ticket type, station network payloads and server hooks, and stores each result in the public
 * static fields that the rest of the package reads. initialize runs the steps in order, so a block
 * entity type is always built after the block it is bound to has been stored. A StationAction sent
 * by a client reaches the StationMenu the player has open, and StationSnapshot payloads go the
 * other way. The /railway spawn command builds a carriage between two positions, checks it, and
 * adds it to the world.
 */
package ru.elrirel.railway;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

import ru.elrirel.land.LandService;
import ru.elrirel.terminal.TerminalBlock;

public final class Railway {

    /**
     * These fields stay null until initialize assigns them, so code that reads them must run after
     * it.
     */
    public static RailwayTrackBlock TRACK;
    public static Block BALLAST;
    public static EntityType<CarriageEntity> CARRIAGE;
    public static TicketType TICKET;
    public static TerminalBlock STATION_TERMINAL;
    public static NetworkRailBlock NETWORK_RAIL;
    public static BlockEntityType<NetworkRailBlockEntity> NETWORK_RAIL_ENTITY;
    public static StationBoardBlock STATION_BOARD;
    public static BlockEntityType<StationBoardBlockEntity> STATION_BOARD_ENTITY;

    private Railway() {}

    public static void initialize() {
        RailwayPassengerProtection.initialize();

        final Identifier ballastId = Identifier.fromNamespaceAndPath("elrirel", "railway_ballast");
        // A hardness of -1 keeps the block from being mined, and the very large resistance keeps
        // explosions from breaking it; the station board, terminal and network rail use the same
        // pair.
        BALLAST = Registry.register(BuiltInRegistries.BLOCK, ballastId, new Block(BlockBehaviour.Properties.of()
                .setId(ResourceKey.create(Registries.BLOCK, ballastId))
                .strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.GRAVEL)
                .mapColor(MapColor.STONE)));

        final Identifier stationBoardId = Identifier.fromNamespaceAndPath("elrirel", "station_board");
        STATION_BOARD = Registry.register(BuiltInRegistries.BLOCK, stationBoardId, new StationBoardBlock(
                BlockBehaviour.Properties.of()
                        .setId(ResourceKey.create(Registries.BLOCK, stationBoardId))
                        .strength(-1.0F, 3_600_000.0F)
                        .noOcclusion()
                        .sound(SoundType.WOOD)));
        // The builder binds the type to STATION_BOARD, so this must come after that field is
        // assigned; NETWORK_RAIL_ENTITY follows the same order.
        STATION_BOARD_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, stationBoardId,
                FabricBlockEntityTypeBuilder.create(StationBoardBlockEntity::new, STATION_BOARD).build());

        final Identifier stationTerminalId = Identifier.fromNamespaceAndPath("elrirel", "station_terminal");
        STATION_TERMINAL = Registry.register(BuiltInRegistries.BLOCK, stationTerminalId, new TerminalBlock(
                BlockBehaviour.Properties.of()
                        .setId(ResourceKey.create(Registries.BLOCK, stationTerminalId))
                        .strength(-1.0F, 3_600_000.0F)
                        .noOcclusion()));

        Identifier networkRailId = Identifier.fromNamespaceAndPath("elrirel", "network_rail");

        NETWORK_RAIL = Registry.register(
                BuiltInRegistries.BLOCK,
                networkRailId,
                new NetworkRailBlock(BlockBehaviour.Properties.of()
                        .setId(ResourceKey.create(Registries.BLOCK, networkRailId))
                        .strength(-1.0F, 3_600_000.0F)
                        .noCollision()
                        .noOcclusion()));

        NETWORK_RAIL_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                networkRailId,
                FabricBlockEntityTypeBuilder.create(
                        NetworkRailBlockEntity::new,
                        NETWORK_RAIL
                ).build());

        StationMenu.initialize();
        // StationAction is registered only for client-to-server traffic and StationSnapshot only
        // for server-to-client, matching the receiver below, which handles only StationAction.
        PayloadTypeRegistry.serverboundPlay().register(StationAction.TYPE, StationAction.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StationSnapshot.TYPE, StationSnapshot.CODEC);

        // The action goes to whatever menu the player has open at that moment; if it is not a
        // StationMenu, for example because the screen was closed, the action is dropped without
        // any reply.
        ServerPlayNetworking.registerGlobalReceiver(StationAction.TYPE, (action, context) -> {
            var menu = context.player().containerMenu;
            if (menu instanceof StationMenu stationMenu) {
                stationMenu.handle(action);
            }
        });
        RailwayService.initialize();

        final Identifier trackId = Identifier.fromNamespaceAndPath("elrirel", "railway_track");
        TRACK = Registry.register(BuiltInRegistries.BLOCK, trackId, new RailwayTrackBlock(BlockBehaviour.Properties.of()
                .setId(ResourceKey.create(Registries.BLOCK, trackId))
                .strength(3.0F)
                .sound(SoundType.METAL)
                .noOcclusion()));
        // Only the track gets a BlockItem in this method, so it is the only block here that can be
        // held or placed as an item.
        Registry.register(BuiltInRegistries.ITEM, trackId, new BlockItem(TRACK, new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, trackId))
                .useBlockDescriptionPrefix()));

        final Identifier carriageId = Identifier.fromNamespaceAndPath("elrirel", "carriage");
        // The carriage is three blocks wide and four tall, and its update interval of 1 sends its
        // position to tracking clients every tick.
        CARRIAGE = Registry.register(BuiltInRegistries.ENTITY_TYPE, carriageId, EntityType.Builder.of(CarriageEntity::new, MobCategory.MISC)
                .sized(3.0F, 4.0F)
                .fireImmune()
                .clientTrackingRange(12)
                .updateInterval(1)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, carriageId)));
        // This ticket type is the one RailwayConstruction.terrainSettling adds around falling sand
        // and gravel.
        TICKET = Registry.register(BuiltInRegistries.TICKET_TYPE, Identifier.fromNamespaceAndPath("elrirel", "railway"), new TicketType(40L, 14));

        // Every carriage that loads, whether freshly spawned or read back from a saved chunk,
        // starts keeping its chunks loaded in the level it loaded into.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof CarriageEntity carriage) carriage.keepChunksLoaded(level);
        });

        // Usage is /railway spawn <start> <end>, open only to sources with gamemaster permission.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                Commands.literal("railway")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("spawn")
                                .then(Commands.argument("start", BlockPosArgument.blockPos())
                                        .then(Commands.argument("end", BlockPosArgument.blockPos())
                                                .executes(context -> {
                                                    final CommandSourceStack source = context.getSource();
                                                    // A player who is not authenticated with LandService
                                                    // gets 0 and no message; a source with no player,
                                                    // such as the console, skips this check.
                                                    if (source.getPlayer() != null && !LandService.authenticated(source.getPlayer())) return 0;
                                                    if (!source.getLevel().dimension().equals(Level.OVERWORLD)) {
                                                        source.sendFailure(Component.literal("Поезд работает только в верхнем мире."));
                                                        return 0;
                                                    }

                                                    // The carriage is built but not yet in the world, so
                                                    // the overlap check below cannot find the carriage
                                                    // itself.
                                                    final CarriageEntity carriage = new CarriageEntity(CARRIAGE, source.getLevel());
                                                    // Each failed check throws IllegalArgumentException,
                                                    // and the catch turns its message into the failure
                                                    // reply; an IllegalArgumentException thrown by
                                                    // configure is reported the same way.
                                                    try {
                                                        carriage.configure(
                                                                BlockPosArgument.getBlockPos(context, "start"),
                                                                BlockPosArgument.getBlockPos(context, "end"));
                                                        // The track is checked at the position configure
                                                        // gave the carriage, so configure has to run first.
                                                        if (!carriage.hasClearTrack(carriage.position())) {
                                                            throw new IllegalArgumentException("Под вагоном нужен свободный прямой путь.");
                                                        }
                                                        // Any carriage already in the world whose box
                                                        // overlaps the new carriage's bounding box blocks
                                                        // the spawn.
                                                        if (!source.getLevel().getEntitiesOfClass(CarriageEntity.class, carriage.getBoundingBox()).isEmpty()) {
                                                            throw new IllegalArgumentException("Это место уже занято вагоном.");
                                                        }
                                                        if (!source.getLevel().addFreshEntity(carriage))
                                                            throw new IllegalArgumentException("Не удалось создать вагон.");
                                                        // Passing true also sends the success message to
                                                        // other operators; the command returns 1 only on
                                                        // this path and 0 on every failure.
                                                        source.sendSuccess(() -> Component.literal("Вагон создан. Отправление через 10 секунд."), true);
                                                        return 1;
                                                    } catch (IllegalArgumentException error) {
                                                        source.sendFailure(Component.literal(error.getMessage()));
                                                    }
                                                    return 0;
                                                }))))));
    }

}
