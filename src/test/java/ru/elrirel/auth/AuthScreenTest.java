/*
 * Drives a test client's sign-in screen and the server's handling of its requests. The first test
 * registers a new player through the screen, watching the length and match errors appear as the
 * fields fill. It then rejoins and logs in, going through a wrong password and a throttled retry.
 * The second test calls AuthSynchronization.submit directly and checks which error wins when one
 * request breaks several rules.
 */
package ru.elrirel.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.network.AuthRequestPayload;
import ru.elrirel.network.AuthStatePayload.Error;

import xyz.nikitacartes.easyauth.interfaces.PlayerAuth;

class AuthScreenTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void newPlayerRegistersOnTheScreenAndReturningPlayerLogsIn() {
        try (TestServer host = new TestServer(folder)) {
            Minecraft bob = host.join("Bob").client();
            host.tick(3);
            assertTrue(bob.screenLines().contains("Регистрация"));
            // Seven characters in both fields is below the 8-to-24 range, so the length error
            // shows first.
            bob.typeText("1234567");
            bob.pressKey(InputConstants.KEY_TAB);
            bob.typeText("1234567");
            assertTrue(bob.screenLines().contains("Длина пароля: от 8 до 24 символов."));
            bob.click("Пароль");
            // The first field now has 8 characters and the second has 7, so the error changes to
            // the mismatch.
            bob.typeText("8");
            assertTrue(bob.screenLines().contains("Пароли не совпадают."));
            bob.click("Повторите пароль");
            bob.typeText("8");
            bob.click("Зарегистрироваться");
            host.tick(3);
            assertNull(bob.gui.screen());
            // The server-side player must now be signed in.
            assertTrue(((PlayerAuth) host.clients.getFirst().player()).easyAuth$isAuthenticated());

            host.clients.removeFirst().leave();
            Minecraft again = host.join("Bob").client();
            host.tick(3);
            assertTrue(again.screenLines().contains("Вход"));
            again.typeText("87654321");
            again.click("Войти");
            host.tick(2);
            // The wrong password is refused, and the right one sent straight after is throttled.
            assertTrue(again.screenLines().contains("Неверный пароль."));
            again.typeText("12345678");
            again.click("Войти");
            host.tick(2);
            assertTrue(again.screenLines().contains("Слишком часто. Подождите секунду."));
            // After 20 ticks the throttle has lifted and the same password signs in.
            host.tick(20);
            again.typeText("12345678");
            again.click("Войти");
            host.tick(2);
            assertNull(again.gui.screen());
            assertTrue(((PlayerAuth) host.clients.getFirst().player()).easyAuth$isAuthenticated());
        }
    }

    @Test
    void serverChecksModeThenLengthThenCharactersThenConfirmation() {
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer carol = host.join("Carol").player();
            AuthSynchronization auth = new AuthSynchronization();
            // The mode error comes first: this request is refused for mode although "§" is also
            // too short and holds a refused character.
            assertEquals(Error.MODE_CHANGED, auth.submit(carol, new AuthRequestPayload(1, false, "§", ""), 0, true).error());
            // With the mode right, the one-character "§" fails on length before characters.
            assertEquals(Error.LENGTH, auth.submit(carol, new AuthRequestPayload(2, true, "§", "x"), 20, true).error());
            // "1234567§" is 8 characters long, so length passes and the section sign fails the
            // character check.
            assertEquals(Error.CHARACTERS, auth.submit(carol, new AuthRequestPayload(3, true, "1234567§", "x"), 40, true).error());
            // A valid password with a different confirmation reaches the last check.
            assertEquals(Error.CONFIRMATION, auth.submit(carol, new AuthRequestPayload(4, true, "12345678", "12345679"), 60, true).error());
            // None of the refused requests signed the player in.
            assertFalse(((PlayerAuth) carol).easyAuth$isAuthenticated());
        }
    }
}
