/*
 * Client entry point that wires the client-side features at startup. It registers menu screens for
 * the market, station, land, research, forge, expedition and terminal menus, renderers for the
 * broker, station boards, network rails and carriages, and calls the other client modules'
 * initializers. Market and station snapshot packets reach only an open screen of the matching kind
 * and are otherwise dropped. On joining a server the client sends a hello packet with its protocol
 * and version, but only if the server accepts that channel.
 */
package ru.elrirel.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.VillagerRenderer;

import ru.elrirel.ElrirelMod;
import ru.elrirel.client.auth.ClientAuth;
import ru.elrirel.client.expedition.ClientExpedition;
import ru.elrirel.client.expedition.ExpeditionScreen;
import ru.elrirel.client.friends.ClientFriends;
import ru.elrirel.client.friends.CommunityTab;
import ru.elrirel.client.land.LandScreen;
import ru.elrirel.client.map.ClientMap;
import ru.elrirel.client.market.MarketNotices;
import ru.elrirel.client.market.MarketScreen;
import ru.elrirel.client.railway.CarriageRenderer;
import ru.elrirel.client.railway.NetworkRailRenderer;
import ru.elrirel.client.railway.StationBoardRenderer;
import ru.elrirel.client.railway.StationScreen;
import ru.elrirel.client.railway.TrainAmbience;
import ru.elrirel.client.research.ClientJournal;
import ru.elrirel.client.research.ForgeScreen;
import ru.elrirel.client.research.ResearchScreen;
import ru.elrirel.client.skin.ClientSkins;
import ru.elrirel.client.terminal.TerminalScreen;
import ru.elrirel.expedition.ExpeditionMenu;
import ru.elrirel.land.LandMenu;
import ru.elrirel.market.MarketMenu;
import ru.elrirel.market.MarketService;
import ru.elrirel.market.MarketSnapshot;
import ru.elrirel.network.HelloPayload;
import ru.elrirel.railway.Railway;
import ru.elrirel.railway.StationMenu;
import ru.elrirel.railway.StationSnapshot;
import ru.elrirel.research.ForgeMenu;
import ru.elrirel.research.ResearchMenu;
import ru.elrirel.terminal.TerminalMenu;

public final class ElrirelClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        MarketNotices.initialize();
        MenuScreens.<MarketMenu, MarketScreen>register(MarketMenu.TYPE, MarketScreen::new);
        // The broker entity reuses the vanilla villager renderer.
        EntityRenderers.register(MarketService.BROKER, VillagerRenderer::new);
        ClientPlayNetworking.registerGlobalReceiver(MarketSnapshot.TYPE, (payload, context) -> {
            // A market snapshot that arrives while no MarketScreen is open is discarded, so an
            // open screen shows only data received while it is shown.
            if (context.client().gui.screen() instanceof MarketScreen market) market.update(payload);
        });
        BlockEntityRenderers.register(Railway.STATION_BOARD_ENTITY, StationBoardRenderer::new);
        BlockEntityRenderers.register(Railway.NETWORK_RAIL_ENTITY, NetworkRailRenderer::new);
        MenuScreens.<StationMenu, StationScreen>register(StationMenu.TYPE, StationScreen::new);
        ClientPlayNetworking.registerGlobalReceiver(StationSnapshot.TYPE, (payload, context) -> {
            // Same rule as for market snapshots: only an open StationScreen receives the update.
            if (context.client().gui.screen() instanceof StationScreen station) station.update(payload);
        });
        EntityRenderers.register(Railway.CARRIAGE, CarriageRenderer::new);
        // ClientTerritories.initialize adds JOIN and DISCONNECT handlers that reset the territory
        // view, alongside the hello JOIN handler registered below.
        ClientTerritories.initialize();
        ClientMap.initialize();
        ClientAuth.initialize();
        ClientExpedition.initialize();
        ClientJournal.initialize();
        ClientSkins.initialize();
        ClientFriends.initialize();
        CommunityTab.initialize();
        TrainAmbience.initialize();
        MenuScreens.<LandMenu, LandScreen>register(LandMenu.TYPE, LandScreen::new);
        MenuScreens.<ResearchMenu, ResearchScreen>register(ResearchMenu.TYPE, ResearchScreen::new);
        MenuScreens.<ForgeMenu, ForgeScreen>register(ForgeMenu.TYPE, ForgeScreen::new);
        MenuScreens.<ExpeditionMenu, ExpeditionScreen>register(ExpeditionMenu.TYPE, ExpeditionScreen::new);
        MenuScreens.<TerminalMenu, TerminalScreen>register(TerminalMenu.TYPE, TerminalScreen::new);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // canSend is false when the server has not declared the hello channel, e.g. a server
            // without this mod, so nothing is sent there.
            if (ClientPlayNetworking.canSend(HelloPayload.TYPE))
                ClientPlayNetworking.send(new HelloPayload(ElrirelMod.PROTOCOL, ElrirelMod.VERSION));
        });
    }
}
