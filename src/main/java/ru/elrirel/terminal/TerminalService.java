/*
 * Hooks terminal block interactions and decides who may use a terminal. Both block-use events send
 * terminal clicks by server players into open. open either starts a TerminalMenu bound to that
 * player and position, or falls back to a visit return or an unavailable message. valid is also
 * TerminalMenu's stillValid check, so the rules that gate opening keep gating the open menu.
 */
package ru.elrirel.terminal;

import java.util.UUID;

import net.fabricmc.fabric.api.event.player.BlockEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.Level;

import ru.elrirel.friends.VisitsService;
import ru.elrirel.land.LandService;
import ru.elrirel.research.GuidanceService;
import ru.elrirel.research.JournalService;
import ru.elrirel.territory.TerritoryMap;
import ru.elrirel.territory.TerritoryProtection;

public final class TerminalService {
    private TerminalService() {}
    /**
     * Calling the empty TerminalMenu.initialize loads the class, which runs the static TYPE
     * registration.
     */
    public static void initialize() { TerminalBlocks.initialize(); TerminalMenu.initialize();
        // Non-terminal blocks return null, leaving the event unhandled here; terminal clicks
        // return SUCCESS on both sides, but only a server player opens the menu.
        BlockEvents.USE_WITHOUT_ITEM.register((state, level, pos, player, hit) -> { if (!state.is(TerminalBlocks.TERMINAL)) return null; if (player instanceof ServerPlayer sp) open(sp, pos); return InteractionResult.SUCCESS; });
        BlockEvents.USE_ITEM_ON.register((stack, state, level, pos, player, hand, hit) -> { if (!state.is(TerminalBlocks.TERMINAL)) return null; if (player instanceof ServerPlayer sp) open(sp, pos); return InteractionResult.SUCCESS; });
    }
    public static void open(ServerPlayer player, BlockPos pos) {
        if (!valid(player, pos)) {
            // A terminal the player may not use can still start a return through the visits
            // service; other failures show the unavailable message.
            if (player.level().getBlockState(pos).is(TerminalBlocks.TERMINAL)
                    && VisitsService.get(player.level().getServer()).openReturn(player, pos)) return;
            player.sendOverlayMessage(Component.translatable("terminal.elrirel.unavailable")); return;
        }
        GuidanceService.terminalOpened(player); JournalService.rememberTerminal(player, pos);
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new TerminalMenu(id, inventory, player, pos), Component.translatable("terminal.elrirel.title")));
    }
    public static boolean valid(ServerPlayer player, BlockPos pos) {
        // Range 0 means no extra reach beyond normal block interaction distance.
        if (pos == null || !player.isAlive() || player.isSpectator() || player.hasDisconnected() || !LandService.authenticated(player) || LandService.failed(player.level().getServer()) || !player.level().dimension().equals(Level.OVERWORLD) || !player.isWithinBlockInteractionRange(pos, 0) || !player.level().getBlockState(pos).is(TerminalBlocks.TERMINAL)) return false;
        UUID owner = TerritoryProtection.forServer(player.level().getServer()).owner(TerritoryMap.Chunk.containing(pos.getX(), pos.getZ()));
        // A chunk with no owner yields null, which never equals the player's UUID, so unowned
        // terminals are refused.
        return player.getUUID().equals(owner);
    }
}
