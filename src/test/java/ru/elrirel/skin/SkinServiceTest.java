package ru.elrirel.skin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.InputConstants;
import com.namemc.SkinImageServer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.OnLand;
import ru.elrirel.TestServer;
import ru.elrirel.client.skin.ClientSkins;
import ru.elrirel.client.skin.SkinScreen;
import ru.elrirel.land.Plot;
import ru.elrirel.land.Settler;

/**
 * The world folder holds the saved skins that the first test reads back through SkinStore.
 */
class SkinServiceTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    /**
     * The image server address is a JVM-wide system property, so it is cleared after each test to
     * keep it out of later tests.
     */
    @AfterEach
    void clearAddress() {
        System.clearProperty("elrirel.skinImages");
    }

    @Test
    void aNameMcSkinIsImportedListedAppliedAndSentToPlayersWhoSeeTheOwner(@TempDir Path images) throws Exception {
        // A 64×64 image with a single coloured pixel at (8, 8) lets the saved skin be identified
        // later. It is stored under the skin id the links point to.
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        skin.setRGB(8, 8, 0xFF336699);
        ImageIO.write(skin, "png", images.resolve("0123456789abcdef.png").toFile());
        // The image server is listed first, so it is closed after the game server.
        try (SkinImageServer namemc = new SkinImageServer(images); TestServer host = new TestServer(folder)) {
            System.setProperty("elrirel.skinImages", namemc.address());
            Connection link = host.join("Bob");
            ServerPlayer bob = Settler.settle(host, link, new Plot(0, 0));
            Minecraft client = link.client();
            OnLand.openTerminal(bob);
            host.tick(3);
            client.click("Облик");
            host.tick(3);
            client.click("Добавить скин");
            // A link on the wrong host is refused on the screen with the expected link format.
            client.typeText("https://example.com/skin/0123456789abcdef");
            client.click("Загрузить");
            host.tick(3);
            assertTrue(client.screenLines().contains("Нужна ссылка вида namemc.com/skin/…"));

            // Fifty backspaces clear the rejected link, which is shorter than that, before the
            // accepted one is typed.
            for (int key = 0; key < 50; key++) client.pressKey(InputConstants.KEY_BACKSPACE);
            host.tick(40);
            client.typeText("https://namemc.com/skin/0123456789abcdef");
            client.click("Загрузить");
            // The download finishes some time later, so the loop waits for the skin screen to
            // return. It gives up after 200 ticks with 10 ms pauses, about two seconds or more.
            for (int tick = 0; tick < 200 && !(client.gui.screen() instanceof SkinScreen); tick++) {
                host.tick(1);
                Thread.sleep(10);
            }
            assertTrue(client.screenLines().containsAll(java.util.List.of("Стандартный скин", "Скин 1", "Скин сохранён.")));
            host.tick(40);
            client.click("Использовать");
            host.tick(3);
            assertTrue(client.screenLines().contains("Облик применён."));
            // The saved selection is read straight from the world folder, and the marker pixel
            // shows the stored bytes are the served image.
            SkinStore.SavedSkin applied = new SkinStore(folder.resolve("world")).selected(bob.getUUID());
            assertEquals(0xFF336699, ImageIO.read(new java.io.ByteArrayInputStream(applied.image())).getRGB(8, 8));

            // A player joining later is sent Bob's skin (the clients share ClientSkins, which her joining clears).
            Settler.settle(host, host.join("Alice"), new Plot(0, 8));
            host.tick(3);
            assertNotNull(ClientSkins.active(bob.getUUID()));
        }
    }

    @Test
    void onlyNameMcSkinLinksAreAccepted() {
        // Accepted ids are trimmed and lower-cased, and a trailing slash or a language subdomain
        // is allowed.
        assertEquals("0123456789abcdef", SkinService.sourceId(" https://namemc.com/skin/0123456789ABCDEF/ "));
        assertEquals("0123456789abcdef", SkinService.sourceId("https://ru.namemc.com/skin/0123456789abcdef"));
        // Plain http, a lookalike host, an explicit port, a query string, a non-skin path, a short
        // id and non-URL text must each throw. The link is passed as the assertion message so a
        // failure names the input.
        for (String link : new String[] {"http://namemc.com/skin/0123456789abcdef", "https://namemc.com.evil.net/skin/0123456789abcdef",
                "https://namemc.com:8443/skin/0123456789abcdef", "https://namemc.com/skin/0123456789abcdef?x=1",
                "https://namemc.com/profile/0123456789abcdef", "https://namemc.com/skin/0123", "not a link"})
            assertThrows(IllegalArgumentException.class, () -> SkinService.sourceId(link), link);
    }
}
