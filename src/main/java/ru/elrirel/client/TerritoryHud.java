/*
 * Draws the mod's HUD layer, attached before vanilla chat. It shows a guidance panel in the
 * top-left corner and, when the map is visible, the minimap with a caption box under it. The
 * caption names the current biome and, where relevant, the territory the player stands in.
 * Territory relations come from ClientTerritories.VIEW, so the label depends on that view being
 * filled by territory packets. currentBiome and currentLabel are public and return text without
 * drawing.
 */
package ru.elrirel.client;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.Level;

import ru.elrirel.client.map.ClientMap;
import ru.elrirel.client.map.MapRenderer;
import ru.elrirel.client.research.ClientGuidance;
import ru.elrirel.map.MapProjection;
import ru.elrirel.network.GuidancePayload;
import ru.elrirel.territory.CaveConstruction;
import ru.elrirel.territory.TerritoryMap;

public final class TerritoryHud {
    private TerritoryHud() {
    }

    public static void initialize() {
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, Identifier.fromNamespaceAndPath("elrirel", "territory"), (graphics, delta) -> render(graphics));
    }

    /**
     * Guidance is drawn first and before the map check, so it still shows when the minimap is
     * hidden.
     */
    private static void render(final GuiGraphicsExtractor graphics) {
        final Minecraft client = Minecraft.getInstance();
        renderGuidance(graphics, client);
        if (!ClientMap.visible(client)) return;
        final MapProjection display = MapRenderer.minimap(client);
        MapRenderer.draw(graphics, display, client);
        final Component label = currentLabel(client);
        // One line (the biome) when there is no territory label, two otherwise.
        final List<Component> lines = label == null
                ? List.of(currentBiome(client))
                : List.of(currentBiome(client), label);
        final int width = display.width();
        // The caption is drawn relative to a corner 3 pixels below the minimap. The finally block
        // pops the matrix even if drawing throws, keeping the pose stack balanced.
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(display.x(), display.y() + display.height() + 3);
            // Box height is 4 plus lineHeight+2 per line; e.g. with lineHeight 9 and two lines, 4
            // + 2 * 11 = 26.
            graphics.fill(0, 0, width, lines.size() * (client.font.lineHeight + 2) + 4, 0xC016241B);
            for (int i = 0; i < lines.size(); i++) {
                final Component line = lines.get(i);
                // A line wider than the box minus a 4-pixel margin on each side is cut to leave
                // room for a trailing ellipsis and keeps its original style. Math.max(1, …) keeps
                // the cut width positive on very narrow maps.
                final Component text = client.font.width(line) <= width - 8
                        ? line
                        : Component.literal(client.font.substrByWidth(line, Math.max(1, width - 8 - client.font.width("…"))).getString() + "…").withStyle(line.getStyle());
                graphics.text(client.font, text, 4, 3 + i * (client.font.lineHeight + 2), 0xFFFFFFFF);
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }

    private static void renderGuidance(final GuiGraphicsExtractor graphics, final Minecraft client) {
        // Skipped without a player or level, with any screen open, with the HUD hidden or the
        // debug screen shown, or when there is neither a guidance stage nor a research skill; a
        // negative researchSkill means none.
        if (client.player == null || client.level == null || client.gui.screen() != null
                || client.gui.hud.isHidden() || client.getDebugOverlay().showDebugScreen()
                || ClientGuidance.current().stage() == GuidancePayload.Stage.NONE
                        && ClientGuidance.current().researchSkill() < 0) return;
        // The panel is at most 230 wide and 16 narrower than the scaled screen. Text wraps 16
        // narrower still, but never below 40 even on a tiny screen.
        final int maxWidth = Math.min(230, client.getWindow().getGuiScaledWidth() - 16);
        final List<FormattedCharSequence> lines = client.font.split(
                ClientGuidance.message(), Math.max(40, maxWidth - 16));
        final List<FormattedCharSequence> researchLines = ClientGuidance.current()
                .researchSkill() < 0 ? List.of() : client.font.split(ClientGuidance
                        .researchMessage(), Math.max(40, maxWidth - 16));
        // Takes the widest wrapped line of either block; with no guidance lines the guidance side
        // falls back to 40.
        final int textWidth = Math.max(lines.stream().mapToInt(client.font::width).max().orElse(40),
                researchLines.stream().mapToInt(client.font::width).max().orElse(0));
        // Width is at least 132 and wide enough for the title plus 24 or the text plus 16, capped
        // at maxWidth. E.g. text 100 wide with a short title gives max(132, 116) = 132.
        final int width = Math.min(maxWidth, Math.max(client.font.width(ClientGuidance.title()) + 24, Math.max(132, textWidth + 16)));
        // 20 pixels plus lineHeight+1 for each wrapped line of both blocks, with the research
        // lines following the guidance lines.
        final int height = 20 + (lines.size() + researchLines.size())
                * (client.font.lineHeight + 1);
        graphics.fill(8, 8, 8 + width, 8 + height, 0xD014251E);
        graphics.outline(8, 8, width, height, 0xFF6E8A72);
        graphics.fill(9, 9, 12, 8 + height - 1, 0xFFE9BC7E);
        graphics.text(client.font, ClientGuidance.title(), 17, 13, 0xFFE9BC7E, false);
        for (int i = 0; i < lines.size(); i++)
            graphics.text(client.font, lines.get(i), 17, 25 + i * (client.font.lineHeight + 1), 0xFFF2EEDC, false);
        for (int i = 0; i < researchLines.size(); i++)
            graphics.text(client.font, researchLines.get(i), 17,
                    25 + (lines.size() + i) * (client.font.lineHeight + 1),
                    0xFFAFBCAC, false);
    }

    public static Component currentBiome(final Minecraft client) {
        if (client.player == null || client.level == null) return Component.empty();
        // Uses the biome's language key, falling back to the translated unknown-biome text when
        // that key has no translation. If the biome holder has no registry key, the unknown-biome
        // key itself is used.
        return client.level.getBiome(client.player.blockPosition()).unwrapKey()
                .map(key -> Component.translatableWithFallback(key.identifier().toLanguageKey("biome"),
                        Component.translatable("territory.elrirel.unknown_biome").getString()))
                .orElseGet(() -> Component.translatable("territory.elrirel.unknown_biome"));
    }

    public static Component currentLabel(final Minecraft client) {
        // Labels appear only in the overworld with an active territory view; null means no label
        // line.
        if (client.player == null || client.level == null || !client.level.dimension().equals(Level.OVERWORLD) || !ClientTerritories.VIEW.active()) return null;
        final LocalPlayer player = client.player;
        final TerritoryMap.Relation relation = ClientTerritories.VIEW.relation(player.getUUID(), player.getBlockX(), player.getBlockZ());
        if (relation == null) return null;
        return switch (relation) {
            case OWN -> Component.translatable("territory.elrirel.own")
                    .withStyle(ChatFormatting.GREEN);
            case OTHER -> Component.translatable("territory.elrirel.other")
                    .withStyle(ChatFormatting.GOLD);
            // Neutral ground gets a label only inside a cave, as judged by
            // CaveConstruction.inCave; otherwise it gets null.
            case NEUTRAL -> CaveConstruction.inCave(client.level, player.blockPosition())
                    ? Component.translatable("territory.elrirel.cave_mining")
                            .withStyle(ChatFormatting.AQUA)
                    : null;
        };
    }
}
