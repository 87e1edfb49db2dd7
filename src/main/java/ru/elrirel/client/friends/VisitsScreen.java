/*
 * Shows the client's current visit state (an incoming invitation, a departure under way, or an
 * ongoing visit) and lets the player decline, accept, cancel or return. init rebuilds every widget
 * from the snapshot held by ClientFriends. request sends one action at a time and then rebuilds,
 * so the buttons reflect the outstanding request. tick polls ClientFriends each tick for a new
 * snapshot, a matching reply or an 8-second timeout. Opening sends OPEN once per open and removal
 * sends CLOSE, both tied to the same container menu.
 */
package ru.elrirel.client.friends;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

import ru.elrirel.client.research.WorkshopScreen;
import ru.elrirel.client.terminal.TerminalBalance;
import ru.elrirel.network.FriendsActionPayload;
import ru.elrirel.network.FriendsStatePayload;
import ru.elrirel.network.VisitStatePayload;
import ru.elrirel.terminal.TerminalMenu;

public final class VisitsScreen extends WorkshopScreen<AbstractContainerMenu> {
    private final Screen parent;
    private final AbstractContainerMenu menu;
    /**
     * Snapshot object captured at the last init; tick compares it by identity with
     * ClientFriends.visit() to spot a new state.
     */
    private VisitStatePayload snapshot;
    /**
     * Request id of the outstanding action, or -1 when none; while it is non-negative, request
     * ignores further actions and the buttons get the busy state.
     */
    private int pending = -1;
    /**
     * System.nanoTime value after which an unanswered request is abandoned.
     */
    private long deadline;
    /**
     * Guards the OPEN request so that rebuilding through init does not resend it; removed clears
     * it.
     */
    private boolean opened;
    private boolean invitation;
    private String message = "";

    public VisitsScreen(Screen parent, AbstractContainerMenu menu) {
        super(Component.literal("В гости"));
        this.parent = parent;
        this.menu = menu;
    }

    @Override
    public AbstractContainerMenu getMenu() {
        return menu;
    }

    @Override
    public void removed() {
        // Tells the server the screen is gone and drops any outstanding request, so a late reply
        // is no longer matched.
        ClientFriends.send(menu, FriendsActionPayload.Action.CLOSE, FriendsActionPayload.NONE, "",
                FriendsActionPayload.NONE, false, 0);
        opened = false;
        pending = -1;
        super.removed();
    }

    @Override
    protected void init() {
        snapshot = ClientFriends.visit();
        // An invitation needs both a snapshot and a positive remaining expiry; a departure in
        // progress takes priority over it below.
        invitation = snapshot != null && ClientFriends.visitExpires() > 0;
        boolean departing = snapshot != null && snapshot.departingIn() > 0;
        frame("В гости", "Путешествие между домами друзей", true, 560, 350);
        if (invitation && !departing) {
            button(viewportX, bodyTop + 60, 112, 22, "Отказаться",
                    "Отклонить приглашение", ItemStack.EMPTY, 0xFF496153,
                    () -> request(FriendsActionPayload.Action.VISIT_DECLINE)).active = pending < 0;
        }
        String label = departing ? "Отменить переход"
                : invitation ? "Принять приглашение" : "Вернуться домой";
        // The enabling condition is true only with a snapshot and one of departing, invited or
        // visiting; the action maps the same state to cancel, accept or return, in that order of
        // priority.
        footer(this::back, "Позже", label, invitation
                        ? "Только со своей земли. Переход через 5 секунд; урон отменит его."
                        : "Подойдите к месту прибытия возле терминала хозяина", snapshot != null
                        && (departing || invitation || snapshot.visiting()), pending >= 0,
                viewportX + 110, () -> request(departing ? FriendsActionPayload.Action.VISIT_CANCEL
                        : invitation ? FriendsActionPayload.Action.VISIT_ACCEPT
                        : FriendsActionPayload.Action.VISIT_RETURN));
        // Setting opened before request matters: request calls init again, and the flag stops that
        // nested init from sending OPEN a second time.
        if (!opened) {
            opened = true;
            request(FriendsActionPayload.Action.OPEN);
        }
    }

    private void request(FriendsActionPayload.Action action) {
        // Only one request is in flight at a time; clicks while waiting are ignored.
        if (pending >= 0) return;
        pending = ClientFriends.send(menu, action, FriendsActionPayload.NONE, "",
                snapshot == null ? FriendsActionPayload.NONE : snapshot.token(), false, 0);
        // 8_000_000_000 ns is the 8-second reply timeout that tick checks.
        deadline = System.nanoTime() + 8_000_000_000L;
        // A negative id from send means nothing was sent, so pending stays -1 and the player can
        // retry.
        if (pending < 0) message = "Соединение недоступно";
        // Rebuilding makes the buttons pick up the new pending state.
        init();
    }

    private void back() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape returns to the parent screen
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            back();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void tick() {
        // Closes when the player is gone, dead or no longer has this screen's menu open.
        if (minecraft.player == null || !minecraft.player.isAlive()
                || minecraft.player.containerMenu != menu) {
            onClose();
            return;
        }
        // Rebuild when ClientFriends holds a different snapshot object or the invitation has
        // appeared or expired.
        boolean rebuild = snapshot != ClientFriends.visit() || invitation != ClientFriends.visitExpires() > 0;
        if (snapshot != ClientFriends.visit() && ClientFriends.visit() != null) {
            message = ClientFriends.visit().message();
        }
        FriendsStatePayload reply = ClientFriends.reply();
        // A reply counts only if it is for this menu and carries the id of the outstanding
        // request; older replies are ignored.
        if (pending >= 0 && reply != null && reply.menuId() == menu.containerId
                && reply.requestId() == pending) {
            pending = -1;
            message = reply.message();
            rebuild = true;
        }
        // Give up after the deadline so the buttons become usable again.
        if (pending >= 0 && System.nanoTime() >= deadline) {
            pending = -1;
            message = "Нет ответа. Попробуйте снова";
            rebuild = true;
        }
        if (rebuild) init();
    }

    @Override
    protected void renderHeading(GuiGraphicsExtractor g) {
        if (menu instanceof TerminalMenu terminal) {
            TerminalBalance.header(g, font, "В гости", terminal.ready(), terminal.balance(),
                    left + 16, left + panelWidth - 48, top + 23);
        } else {
            super.renderHeading(g);
        }
    }

    @Override
    protected void renderWorkshop(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        itemSlot(g, new ItemStack(Items.OAK_DOOR), 1, viewportX, bodyTop, 40, "В гости к другу");
        // invitation implies a non-null snapshot, since init sets both together.
        String title = invitation ? snapshot.host() + " зовёт в гости"
                : snapshot != null && snapshot.visiting() ? "Возвращение домой" : "Пока нет приглашений";
        String hint = invitation ? "Принять можно со своей земли"
                : snapshot != null && snapshot.visiting() ? "Вернитесь к месту прибытия"
                        : "Друга можно позвать из своего терминала";
        g.text(font, ellipsis(title, viewportWidth - 50), viewportX + 50, bodyTop + 5, 0xFFF2EEDC, false);
        g.text(font, ellipsis(hint, viewportWidth - 50), viewportX + 50, bodyTop + 23, 0xFFAFBCAC, false);
        // Shows the full title and hint in a tooltip when either was shortened by ellipsis.
        if (font.width(title) > viewportWidth - 50 || font.width(hint) > viewportWidth - 50) {
            tooltip(g, title + "\n" + hint, viewportX + 46, bodyTop, viewportWidth - 46, 40);
        }
        // The departure countdown wins over the invitation's remaining seconds; otherwise the line
        // is empty.
        String progress = snapshot != null && snapshot.departingIn() > 0
                ? "Переход через " + ClientFriends.departureSeconds() + " с…"
                : invitation ? "Ещё " + ClientFriends.visitExpires() + " с" : "";
        g.text(font, ellipsis(progress, viewportWidth - 120), viewportX + 120, bodyTop + 68, 0xFF98C887, false);
        g.text(font, ellipsis(message, viewportWidth), viewportX, bodyTop + 45, 0xFFE9BC7E, false);
        if (font.width(message) > viewportWidth) {
            tooltip(g, message, viewportX, bodyTop + 42, viewportWidth, 14);
        }
    }
}
