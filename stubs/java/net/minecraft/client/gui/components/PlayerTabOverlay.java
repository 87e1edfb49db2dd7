// Stand-in for Minecraft's PlayerTabOverlay: the player list shown while the player-list key is held.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

/**
 * Draws one centred column of the client level's player names, sorted case-insensitively, each
 * with the objective's score right-aligned; Minecraft's overlay instead lists the connection's
 * listed players with heads and pings across several columns.
 */
public class PlayerTabOverlay {
    private final Minecraft minecraft;

    public PlayerTabOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    // The names of the players in the client's level, with the objective's score when one is shown in the list.
    public void extractRenderState(GuiGraphicsExtractor graphics, int width, Scoreboard scoreboard, Objective objective) {
        if (minecraft.level == null) return;
        List<String> names = new ArrayList<>();
        for (Player player : minecraft.level.players()) names.add(player.getScoreboardName());
        names.sort(Comparator.comparing(String::toLowerCase));
        Font font = minecraft.font;
        int columnWidth = 0;
        for (String name : names) columnWidth = Math.max(columnWidth, font.width(name) + 30);
        int left = (width - columnWidth) / 2;
        int y = 10;
        graphics.fill(left - 1, y - 1, left + columnWidth + 1, y + names.size() * 9, 0x80000000);
        for (String name : names) {
            graphics.text(font, name, left, y, 0xFFFFFFFF, true);
            Integer score = objective == null ? null : scoreboard.getScore(name, objective);
            if (score != null) {
                String shown = Integer.toString(score);
                graphics.text(font, shown, left + columnWidth - font.width(shown), y, 0xFFFFFF55, true);
            }
            y += 9;
        }
    }
}
