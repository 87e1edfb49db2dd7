/*
 * Community overlay drawn over the HUD after chat while the player-list key is held, no screen is
 * open, the HUD is visible and the server accepts the hello channel. The latest CommunityPayload
 * is stored with its arrival time and reset to empty on join and disconnect. Render falls back to
 * the empty payload for data older than five seconds, and lays the panel out on a fixed 520 by 270
 * canvas scaled down to fit the window.
 */
package ru.elrirel.client.friends;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;

import ru.elrirel.network.CommunityPayload;
import ru.elrirel.network.HelloPayload;

public final class CommunityTab {
    /**
     * Starts as the empty payload so current() and render never see null.
     */
    private static CommunityPayload current = CommunityPayload.empty();
    private static long received;

    private CommunityTab() {
    }

    public static void initialize() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("elrirel", "community_tab"), (g, delta) -> {
                    Minecraft client = Minecraft.getInstance();
                    if (supported() && client.options.keyPlayerList.isDown()
                            && client.gui.screen() == null && !client.gui.hud.isHidden()) render(g);
                });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> current = CommunityPayload.empty());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> current = CommunityPayload.empty());
        ClientPlayNetworking.registerGlobalReceiver(CommunityPayload.TYPE, (payload, context) -> {
            current = payload;
            received = System.nanoTime();
        });
    }

    public static CommunityPayload current() {
        return current;
    }

    public static boolean supported() {
        // Supported only while connected to a server that registered the hello payload channel.
        return Minecraft.getInstance().getConnection() != null
                && ClientPlayNetworking.canSend(HelloPayload.TYPE);
    }

    public static void render(GuiGraphicsExtractor g) {
        Font font = Minecraft.getInstance().font;
        CommunityPayload data = System.nanoTime() - received < 5_000_000_000L
                ? current : CommunityPayload.empty();
        int width = 520;
        int height = 270;
        // Shrinks the canvas to fit but never enlarges it: a 400 by 240 GUI gives min(384/520,
        // 220/270), about 0.738.
        float scale = Math.min(1.0F, Math.min((g.guiWidth() - 16.0F) / width, (g.guiHeight() - 20.0F) / height));
        g.pose().pushMatrix();
        // Centred horizontally, 10 px from the top; the push and the matching pop keep this
        // transform local to the panel.
        g.pose().translate((g.guiWidth() - width * scale) / 2, 10);
        g.pose().scale(scale, scale);
        g.fill(0, 0, width, height, 0xFB142027);
        g.fill(0, 0, width, 3, 0xFF53B7A5);
        g.text(font, "SECTOLCRAFT", 14, 15, 0xFFF3E6C8, false);
        String count = data.ready() ? "В игре: " + data.online() + " / " + data.capacity()
                : "Ожидаем входа на сервер…";
        g.text(font, count, width - 14 - font.width(count), 15, 0xFFD5E2E5, false);
        g.fill(14, 34, width - 14, 35, 0xFF35434B);
        g.text(font, "Друзья в сети · " + data.friends().size(), 14, 45, 0xFF7DDBC3, false);
        g.text(font, "Лидеры · баланс монет", 250, 45, 0xFFE9C981, false);
        if (data.friends().isEmpty()) {
            g.text(font, "Друзей в сети пока нет", 14, 68, 0xFF95A5AE, false);
        }
        for (int i = 0; i < data.friends().size(); i++) {
            // Friends fill columns of 16 rows, 10 px apart and 114 px wide: index 17 lands at x
            // 128, y 78.
            int x = 14 + i / 16 * 114;
            int y = 68 + i % 16 * 10;
            g.fill(x, y + 3, x + 3, y + 6, 0xFF7DDBC3);
            g.text(font, data.friends().get(i), x + 7, y, 0xFFDFE9E9, false);
        }
        LocalPlayer player = Minecraft.getInstance().player;
        for (int i = 0; i < data.leaders().size(); i++) {
            var entry = data.leaders().get(i);
            // Leaders stack at 14 px per row from y 68, with no row limit in this code.
            int y = 68 + i * 14;
            // The local player's own entry is matched by UUID, then highlighted and tinted.
            boolean self = player != null && player.getUUID().equals(entry.id());
            if (self) g.fill(245, y - 2, 506, y + 11, 0xFF2A4546);
            int color = self ? 0xFF7DDBC3 : 0xFFDFE9E9;
            g.text(font, entry.rank() + ". " + entry.name(), 250, y, color, false);
            // Groups thousands with spaces: 1234567 becomes 1 234 567.
            String coins = String.format(Locale.ROOT, "%,d", entry.balance()).replace(',', ' ');
            g.text(font, coins, 506 - font.width(coins), y, 0xFFE9C981, false);
        }
        g.fill(14, 238, 506, 239, 0xFF35434B);
        // Own rank and balance are shown only once the payload is ready, otherwise a waiting
        // message.
        String own = data.ready()
                ? "Ваше место: " + data.ownRank() + "  ·  Монеты: " + data.ownBalance()
                : "Данные появятся после авторизации";
        g.text(font, own, 14, 250, 0xFFD5E2E5, false);
        g.pose().popMatrix();
    }
}
