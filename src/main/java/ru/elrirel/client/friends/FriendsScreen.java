/*
 * Implements a friends screen that can open over a container menu. Every user action goes through
 * request(), which sends one message via ClientFriends and records its id in pending. tick() polls
 * ClientFriends for the latest state snapshot and for the reply that matches pending, then
 * rebuilds the widgets. The screen switches among five views (contact grid, contact detail, add by
 * nickname, region build permissions and a remove or block confirmation), and init() rebuilds
 * every widget for the current view. Skins for the shown players are fetched lazily, one at a
 * time, from tick().
 */
package ru.elrirel.client.friends;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import ru.elrirel.client.map.WorldMapScreen;
import ru.elrirel.client.research.WorkshopButton;
import ru.elrirel.client.research.WorkshopScreen;
import ru.elrirel.client.skin.ClientSkins;
import ru.elrirel.client.terminal.TerminalBalance;
import ru.elrirel.network.FriendsActionPayload;
import ru.elrirel.network.FriendsPresencePayload;
import ru.elrirel.network.FriendsStatePayload;
import ru.elrirel.terminal.TerminalMenu;

public final class FriendsScreen extends WorkshopScreen<AbstractContainerMenu> {
    /**
     * Decides which builder init() calls and which branch renderWorkshop() draws. back() moves
     * from REGIONS or CONFIRM to DETAIL, from DETAIL or ADD to CONTACTS, and from CONTACTS to the
     * parent screen.
     */
    private enum View { CONTACTS, DETAIL, ADD, REGIONS, CONFIRM }
    /**
     * Links a contact card's click target to its contact and its skin preview. The preview is not
     * registered as a widget, so renderWorkshop() draws it by hand from this row.
     */
    private record ContactRow(
            WorkshopButton button,
            FriendsStatePayload.Contact contact,
            PlayerSkinWidget preview) {}

    private final Screen parent;
    private final AbstractContainerMenu menu;
    /**
     * Buttons built by action() for the DETAIL and REGIONS views. They are registered without
     * rendering, so renderWorkshop() draws them under a scissor clipped to the scrolling body.
     */
    private final List<WorkshopButton> detailButtons = new ArrayList<>();
    private final List<ContactRow> contactRows = new ArrayList<>();
    /**
     * Ids whose skin has already been requested successfully, so tick() asks for each player at
     * most once while this screen object lives.
     */
    private final Set<UUID> requestedSkins = new HashSet<>();
    /**
     * Latest state accepted from ClientFriends for this menu's container id. It stays null until
     * the first reply arrives, and every view treats null as having no contacts.
     */
    private FriendsStatePayload snapshot;
    private View view = View.CONTACTS;
    /**
     * Contact tab: 0 shows friends, 1 shows incoming and outgoing requests, and any other value
     * shows blocked players.
     */
    private int tab;
    private int listPage;
    private int regionPage;
    /**
     * Vertical pixel offset of the DETAIL and REGIONS action lists, kept between 0 and content
     * minus the visible body height by scroll(int).
     */
    private int scroll;
    private int content;
    /**
     * Id of the request awaiting a reply, or -1 when none is outstanding. Only one request runs at
     * a time: request() returns early while this is non-negative, and most action buttons are
     * disabled.
     */
    private int pending = -1;
    /**
     * Ticks left before tick() may ask for another skin. It is set to 5 after each request that is
     * accepted.
     */
    private int skinRequestDelay;
    private int cardWidth;
    private int cardHeight;
    private int cardColumns;
    private int gridTop;
    private int gridBottom;
    private int detailX;
    private int detailWidth;
    private boolean listHasPages;
    private boolean visitNotice;
    private PlayerSkinWidget detailPreview;
    /**
     * Contact whose detail is shown. It is sent with every request and replaced by the selected id
     * in each matching reply.
     */
    private UUID selected = FriendsActionPayload.NONE;
    private FriendsActionPayload.Action confirmed;
    private EditBox nickname;
    private String name = "";
    private String message = "Получаем список…";
    /**
     * System.nanoTime() value after which tick() gives up on the pending reply.
     */
    private long deadline;
    /**
     * Makes sure OPEN is sent only on the first init() after the screen is shown, not on every
     * rebuild. removed() clears it.
     */
    private boolean opened;

    public FriendsScreen(Screen parent, AbstractContainerMenu menu) {
        super(Component.literal("Друзья"));
        this.parent = parent;
        this.menu = menu;
    }

    @Override public AbstractContainerMenu getMenu() { return menu; }

    /**
     * Tells the server the screen is closing. It then resets opened and pending, so showing this
     * same instance again sends a fresh OPEN and is not blocked by a stale request.
     */
    @Override public void removed() {
        ClientFriends.send(
                menu,
                FriendsActionPayload.Action.CLOSE,
                FriendsActionPayload.NONE,
                "",
                FriendsActionPayload.NONE,
                false,
                0);
        opened = false;
        pending = -1;
        super.removed();
    }

    /**
     * Discards and rebuilds every widget for the current view. Any state change that affects
     * layout calls this again. The card, preview and button lists are cleared first so nothing
     * from the previous view stays drawn or clickable.
     */
    @Override protected void init() {
        frame(
                "Друзья",
                view == View.CONTACTS
                        ? ""
                        : "Друзья видят друг друга на карте",
                false);
        detailButtons.clear();
        contactRows.clear();
        addCard = null;
        detailPreview = null;
        listHasPages = false;
        // A builder may fall back to contacts() itself when the selected contact is gone, which
        // changes view before backButton reads it below.
        if (view == View.CONTACTS) contacts();
        else if (view == View.DETAIL) detail();
        else if (view == View.ADD) add();
        else if (view == View.REGIONS) regions();
        else confirmation();
        backButton(
                this::back,
                view == View.CONTACTS ? "Вернуться" : "К друзьям");
        if (!opened) {
            opened = true;
            request(
                    FriendsActionPayload.Action.OPEN,
                    FriendsActionPayload.NONE,
                    false);
        }
    }

    /**
     * Filters the snapshot by the current tab and sorts it. Online players come first, because
     * false orders before true on the negated flag. Ties are broken by case-insensitive name and
     * then by id, so the order is stable between snapshots.
     */
    private List<FriendsStatePayload.Contact> shown() {
        if (snapshot == null) return List.of();
        return snapshot.contacts().stream()
                .filter(c -> tab == 0
                        ? c.kind() == FriendsStatePayload.Kind.FRIEND
                        : tab == 1
                                ? c.kind() == FriendsStatePayload.Kind.INCOMING
                                        || c.kind() == FriendsStatePayload.Kind.OUTGOING
                                : c.kind() == FriendsStatePayload.Kind.BLOCKED)
                .sorted(Comparator
                        .comparing((FriendsStatePayload.Contact c) -> !c.online())
                        .thenComparing(
                                FriendsStatePayload.Contact::name,
                                String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(FriendsStatePayload.Contact::id)).toList();
    }

    /**
     * Finds the selected contact by id in the snapshot. It returns null when there is no snapshot
     * yet or the contact has left it, and the views use that null to fall back to the grid.
     */
    private FriendsStatePayload.Contact current() {
        return snapshot == null ? null : snapshot.contacts().stream()
                .filter(c -> c.id().equals(selected)).findFirst().orElse(null);
    }

    /**
     * Lays out a paged grid of contact cards below three tab buttons. On the friends tab an extra
     * "add" card takes the last slot after all contacts. It also adds a visit button when an
     * invitation is pending or a visit is under way, plus pager buttons when the cards do not fit
     * on one page.
     */
    private void contacts() {
        visitNotice = ClientFriends.visit() != null
                && (ClientFriends.visitExpires() > 0
                        || ClientFriends.visit().visiting());
        bodyTop = top + 60; bodyBottom = top + panelHeight - 34;
        String[] tabs = {
                "Друзья", "Заявки" + (ClientFriends.incoming() > 0 ? " · "
                        + ClientFriends.incoming() : ""), "Блокировки"};
        int tabGap = 12;
        // Splits the width among the three tabs after two gaps; with a viewport width of 300 each
        // tab is (300 - 24) / 3 = 92 pixels wide.
        int w = (viewportWidth - tabGap * 2) / 3;
        for (int i = 0; i < tabs.length; i++) {
            int index = i;
            button(viewportX + i * (w + tabGap), top + 36, w, 16, tabs[i], tabs[i], ItemStack.EMPTY,
                    tab == i ? 0xFFE9BC7E : 0xFF496153, () -> {
                tab = index;
                listPage = 0;
                scroll = 0;
                init();
            });
        }
        gridTop = bodyTop;
        gridBottom = bodyBottom;
        int gap = 8;
        cardHeight = Math.min(160, gridBottom - gridTop);
        // Fits as many cards of at most 92 pixels as the width allows. For a width of 300: columns
        // = 308 / 100 = 3, and cardWidth = min(92, (300 - 16) / 3 = 94) = 92. Rows are found the
        // same way from the height, with a floor of one.
        cardColumns = Math.max(1, (viewportWidth + gap) / (92 + gap));
        cardWidth = Math.min(
                92,
                (viewportWidth - (cardColumns - 1) * gap)
                        / cardColumns);
        int rows = Math.max(
                1,
                (gridBottom - gridTop + gap) / (cardHeight + gap));
        int perPage = rows * cardColumns;
        List<FriendsStatePayload.Contact> contacts = shown();
        // The add card counts as one extra item on the friends tab, so an empty friend list still
        // shows one card.
        int total = contacts.size() + (tab == 0 ? 1 : 0);
        // Brings a page number that is out of range back into range, including the one
        // mouseScrolled() changes without checks. With 7 items and 3 per page the last page is (7
        // - 1) / 3 = 2.
        listPage = Math.clamp(
                listPage,
                0,
                Math.max(0, (total - 1) / perPage));
        int end = Math.min(total, (listPage + 1) * perPage);
        for (int index = listPage * perPage; index < end; index++) {
            int slot = index - listPage * perPage;
            int x = viewportX + slot % cardColumns * (cardWidth + gap);
            int y = gridTop + slot / cardColumns * (cardHeight + gap);
            // The index one past the last contact is the add card. It only falls inside the loop
            // on tab 0, where total includes it.
            if (index == contacts.size()) {
                addCard = addWidget(new WorkshopButton(
                        x,
                        y,
                        cardWidth,
                        cardHeight,
                        "+ Добавить друга",
                        "Отправить заявку по нику",
                        ItemStack.EMPTY,
                        0xFF98C887,
                        () -> {
                            view = View.ADD;
                            init();
                        }));
            } else {
                FriendsStatePayload.Contact contact = contacts.get(index);
                var contactButton = addWidget(new WorkshopButton(
                        x,
                        y,
                        cardWidth,
                        cardHeight,
                        contact.name(),
                        caption(contact),
                        ItemStack.EMPTY,
                        contact.online() ? 0xFF98C887 : 0xFF496153,
                        () -> {
                            // Clicks are ignored while a reply is outstanding, so the selection
                            // cannot change under a request in flight.
                            if (pending >= 0) return;
                            selected = contact.id();
                            regionPage = 0;
                            scroll = 0;
                            view = View.DETAIL;
                            // Sends OPEN with the newly selected id and region page 0, then
                            // rebuilds the screen straight away from the cached snapshot.
                            request(
                                    FriendsActionPayload.Action.OPEN,
                                    FriendsActionPayload.NONE,
                                    false);
                            init();
                        }));
                int previewHeight = cardHeight - 22;
                // The skin supplier reads ClientSkins on each draw, so the preview shows the real
                // skin as soon as it arrives and the default skin until then.
                var preview = new PlayerSkinWidget(
                        Math.min(80, cardWidth - 12),
                        previewHeight,
                        minecraft.getEntityModels(),
                        () -> skin(contact.id()));
                preview.setX(x + (cardWidth - preview.getWidth()) / 2);
                preview.setY(y + 19);
                contactRows.add(new ContactRow(contactButton, contact, preview));
            }
        }
        // The visit button below moves 62 pixels further left when the pager is shown.
        // renderWorkshop() subtracts the same 62 from the status text width.
        listHasPages = total > perPage;
        if (visitNotice) button(
                viewportX + viewportWidth - (listHasPages ? 164 : 102),
                top + panelHeight - 30,
                102, 24,
                ClientFriends.visitExpires() > 0 ? "В гости · 1" : "Домой",
                "Приглашение в гости и возвращение домой",
                ItemStack.EMPTY, 0xFF98C887,
                () -> minecraft.gui.setScreen(
                        new VisitsScreen(this, menu)));
        if (listHasPages) {
            int pagerY = top + panelHeight - 30;
            button(viewportX + viewportWidth - 54, pagerY, 24, 24, "←",
                    "Предыдущая страница",
                    ItemStack.EMPTY, 0xFF496153, () -> {
                listPage--;
                init();
            }).active = listPage > 0;
            button(viewportX + viewportWidth - 24, pagerY, 24, 24, "→",
                    "Следующая страница",
                    ItemStack.EMPTY, 0xFF496153, () -> {
                listPage++;
                init();
            }).active = (listPage + 1) * perPage < total;
        }
    }

    /**
     * Click target of the add card. init() resets it to null and only contacts() assigns it, so
     * renderWorkshop() draws the card only when it is on the current page.
     */
    private WorkshopButton addCard;

    /**
     * Builds the detail view: a skin preview on the left and, on the right, a scrolling column of
     * action buttons chosen by the contact's kind. Each button sits 32 pixels below the previous
     * one.
     */
    private void detail() {
        FriendsStatePayload.Contact contact = current();
        // The contact may have left the snapshot since it was selected, so the grid is built
        // instead.
        if (contact == null) {
            view = View.CONTACTS;
            contacts();
            return;
        }
        // Preview width is a third of the viewport, kept between 76 and 112. A width of 300 gives
        // 100, and 600 gives 112.
        int previewWidth = Math.min(
                112,
                Math.max(76, viewportWidth / 3));
        detailX = viewportX + previewWidth + 12;
        detailWidth = viewportX + viewportWidth - detailX;
        detailPreview = new PlayerSkinWidget(previewWidth,
                bodyBottom - bodyTop - 8, minecraft.getEntityModels(),
                () -> skin(contact.id()));
        detailPreview.setX(viewportX); detailPreview.setY(bodyTop + 4);
        int start = bodyTop + 30;
        // Buttons are laid out at their scrolled positions; action() clips them to the body that
        // starts at start.
        int dy = start - scroll;
        switch (contact.kind()) {
            case FRIEND -> {
                // Visit invitations and build permissions are offered only when the screen was
                // opened from a terminal menu.
                if (menu instanceof TerminalMenu) {
                    action(dy, "Пригласить в гости",
                            "Пригласить к домашнему терминалу. Друг решит, принимать ли приглашение.", 0xFF98C887,
                            () -> request(FriendsActionPayload.Action.VISIT_INVITE,
                                    FriendsActionPayload.NONE, false));
                    dy += 32;
                    action(dy, "Строительство…",
                            "Разрешить ставить и ломать блоки в выбранном моём регионе", 0xFFE9BC7E, () -> {
                        view = View.REGIONS; scroll = 0; init(); });
                    dy += 32;
                }
                action(dy,
                        "Показать на карте",
                        "Положение друга в верхнем мире",
                        0xFF496153, () -> {
                            // Looks the friend up in the presence points. If none is found, only
                            // the status message changes; renderWorkshop() reads it on the next
                            // frame, so no rebuild is needed.
                            FriendsPresencePayload.Point point =
                                    ClientFriends.points().stream()
                                            .filter(p -> p.id().equals(contact.id()))
                                            .findFirst().orElse(null);
                            if (point == null) {
                                message = "Друг сейчас не виден на карте";
                                return;
                            }
                            var map = new WorldMapScreen();
                            map.centerOn(point.x(), point.z());
                            // Closes the terminal container before the map replaces this screen.
                            if (minecraft.player != null
                                    && menu instanceof TerminalMenu) minecraft.player.closeContainer();
                            minecraft.gui.setScreen(map);
                        });
                dy += 32;
                // Removing a friend and blocking go through the CONFIRM view; the other actions
                // are sent at once.
                action(dy,
                        "Удалить из друзей",
                        "Отозвать все разрешения в обе стороны", 0xFF496153, () -> confirm(
                        FriendsActionPayload.Action.REMOVE));
                dy += 32;
                action(dy,
                        "Заблокировать",
                        "Удалить из друзей и запретить новые заявки",
                        0xFFDF8D7D, () -> confirm(
                                FriendsActionPayload.Action.BLOCK));
                dy += 32;
            }
            case INCOMING -> {
                action(dy,
                        "Принять заявку",
                        "После принятия вы увидите друг друга на карте; строительство останется закрытым", 0xFF98C887, () -> request(
                        FriendsActionPayload.Action.ACCEPT,
                        FriendsActionPayload.NONE, false));
                dy += 32;
                action(dy,
                        "Отклонить",
                        "Не добавлять в друзья", 0xFF496153, () -> request(
                        FriendsActionPayload.Action.REMOVE,
                        FriendsActionPayload.NONE, false));
                dy += 32;
                action(dy,
                        "Заблокировать",
                        "Больше не получать заявки от этого игрока",
                        0xFFDF8D7D, () -> confirm(
                                FriendsActionPayload.Action.BLOCK));
                dy += 32;
            }
            case OUTGOING -> {
                action(dy,
                        "Отменить заявку",
                        "Удалить отправленную заявку", 0xFF496153, () -> request(
                        FriendsActionPayload.Action.REMOVE,
                        FriendsActionPayload.NONE, false));
                dy += 32;
            }
            case BLOCKED -> {
                action(dy,
                        "Разблокировать",
                        "Это не вернёт дружбу или разрешения", 0xFF98C887, () -> request(
                        FriendsActionPayload.Action.UNBLOCK,
                        FriendsActionPayload.NONE, false));
                dy += 32;
            }
        }
        // Total height of the action column without scroll. For a friend opened from a terminal
        // that is five buttons, giving 160. scroll(int) uses it to limit the offset.
        content = dy + scroll - start;
        scrollControls(
                viewportX + viewportWidth,
                start,
                bodyBottom,
                scroll,
                content,
                this::scroll);
    }

    /**
     * Adds one button to the scrolling action column of the DETAIL or REGIONS view. The column
     * starts 30 pixels below the body in DETAIL and 36 in REGIONS, and scroll(int) and
     * renderWorkshop() use the same offsets.
     */
    private void action(
            int y,
            String label,
            String hint,
            int accent,
            Runnable run) {
        int start = view == View.DETAIL ? bodyTop + 30 : bodyTop + 36;
        int x = view == View.DETAIL ? detailX : viewportX;
        int w = view == View.DETAIL ? detailWidth : viewportWidth;
        // The button is 26 pixels narrower than the column, leaving room for the scrollbar at the
        // right edge.
        var button = new WorkshopButton(x, y, w - 26, 26, label, hint,
                ItemStack.EMPTY, accent, run);
        // The clip rectangle's height is kept at 1 or more, so a body too short to show anything
        // still gives a valid rectangle.
        button.clipTo(new ScreenRectangle(
                x,
                start,
                w - 25,
                Math.max(1, bodyBottom - start)));
        // Disabled while a reply is outstanding; the next rebuild after the reply enables it
        // again.
        button.active = pending < 0;
        addWidget(button);
        detailButtons.add(button);
    }

    /**
     * Builds the add-by-nickname view: one text box and one send button.
     */
    private void add() {
        nickname = new EditBox(
                font,
                viewportX + 8,
                bodyTop + 24,
                viewportWidth - 16,
                22,
                Component.literal("Ник игрока"));
        // Restores the text from name, because init() recreates the box on every rebuild. The
        // responder keeps name in step with each keystroke.
        nickname.setMaxLength(16); nickname.setValue(name);
        nickname.setResponder(value -> name = value);
        addRenderableWidget(nickname); setInitialFocus(nickname);
        button(
                viewportX + 8,
                bodyTop + 58,
                viewportWidth - 16,
                26,
                "Отправить заявку",
                "Игрок должен быть зарегистрирован. Заявки сохраняются офлайн.",
                ItemStack.EMPTY, 0xFF98C887, () -> {
            // Checks the nickname on the client first, allowing 1 to 16 Latin letters, digits or
            // underscores, and shows a hint instead of sending when it fails. request() attaches
            // name only to INVITE.
            if (!name.matches("[A-Za-z0-9_]{1,16}")) {
                message = "Ник: латинские буквы, цифры и _";
                return;
            }
            request(FriendsActionPayload.Action.INVITE,
                    FriendsActionPayload.NONE, false);
        }).active = pending < 0;
    }

    /**
     * Lists the regions from the snapshot as toggle buttons that grant or revoke building rights
     * for the selected friend, with server-side paging. It only shows while the selection is still
     * a friend.
     */
    private void regions() {
        if (snapshot == null || current() == null
                || current().kind()
                != FriendsStatePayload.Kind.FRIEND) {
            view = View.CONTACTS; contacts(); return;
        }
        int y = bodyTop + 36 - scroll;
        for (FriendsStatePayload.Region region : snapshot.regions()) {
            action(y,
                    (region.building() ? "✓ " : "○ ")
                            + "Регион " + region.x() + ", " + region.z(),
                    region.plots() + " участков. "
                            + (region.building()
                                    ? "Нажмите, чтобы запретить строительство"
                                    : "Разрешить ставить и ломать блоки"),
                    region.building()
                            ? 0xFF98C887 : 0xFF496153,
                    () -> request(
                            FriendsActionPayload.Action.BUILD,
                            region.id(),
                            !region.building()));
            // Rows are spaced 34 pixels apart, slightly more than the detail view's 32.
            y += 34;
        }
        // Content height is measured from the body top plus 36, the same start that action() and
        // scroll(int) use for this view.
        content = y + scroll - bodyTop - 36;
        scrollControls(
                viewportX + viewportWidth,
                bodyTop + 36,
                bodyBottom,
                scroll,
                content,
                this::scroll);
        int bottom = top + panelHeight - 30;
        button(viewportX + viewportWidth - 54, bottom, 24, 24, "←",
                "Предыдущие регионы",
                ItemStack.EMPTY, 0xFF496153, () -> {
            // Changes regionPage and asks the server for that page. The arrows are enabled from
            // the page and page count in the snapshot, not from regionPage, and each reply also
            // overwrites regionPage.
            regionPage--;
            scroll = 0;
            request(
                    FriendsActionPayload.Action.OPEN,
                    FriendsActionPayload.NONE,
                    false);
        }).active = pending < 0 && snapshot.page() > 0;
        button(viewportX + viewportWidth - 24, bottom, 24, 24, "→",
                "Следующие регионы",
                ItemStack.EMPTY, 0xFF496153, () -> {
            regionPage++;
            scroll = 0;
            request(
                    FriendsActionPayload.Action.OPEN,
                    FriendsActionPayload.NONE,
                    false);
        }).active = pending < 0
                && snapshot.page() + 1 < snapshot.pages();
    }

    /**
     * Stores the destructive action and switches to the confirmation view. The button there sends
     * it.
     */
    private void confirm(
            FriendsActionPayload.Action action) {
        confirmed = action;
        view = View.CONFIRM;
        init();
    }

    /**
     * Shows one confirm button. Its label depends on whether BLOCK or REMOVE is waiting.
     */
    private void confirmation() {
        button(
                viewportX + 8,
                bodyBottom - 30,
                viewportWidth - 16,
                26,
                confirmed == FriendsActionPayload.Action.BLOCK
                        ? "Заблокировать игрока"
                        : "Удалить из друзей",
                "Разрешения в обе стороны будут отозваны",
                ItemStack.EMPTY, 0xFFDF8D7D, () -> {
            request(
                    confirmed,
                    FriendsActionPayload.NONE,
                    false);
            // Returns to the grid right away without waiting for the reply. The reply still
            // matches pending, because pending is not tied to the view.
            view = View.CONTACTS; init();
        }).active = pending < 0;
    }

    /**
     * Single path for every state-changing request. It sends the action with the selected id, the
     * nickname (for INVITE only), the region, the flag and the current region page.
     */
    private void request(
            FriendsActionPayload.Action action,
            UUID region,
            boolean enabled) {
        // Drops the call while another reply is awaited. Callers such as the region pager have
        // already changed their own fields by then.
        if (pending >= 0) return;
        pending = ClientFriends.send(
                menu,
                action,
                selected,
                action == FriendsActionPayload.Action.INVITE
                        ? name
                        : "",
                region,
                enabled,
                regionPage);
        // A negative id from ClientFriends.send means nothing was sent. pending then stays -1, so
        // no reply or timeout is awaited.
        message = pending < 0
                ? "Соединение недоступно"
                : "Получаем данные…";
        // Allows eight seconds for the reply before tick() shows the no-answer message.
        deadline = System.nanoTime()
                + 8_000_000_000L;
    }

    private void back() {
        if (view == View.REGIONS || view == View.CONFIRM) {
            view = View.DETAIL;
            scroll = 0;
            init();
        } else if (view != View.CONTACTS) {
            view = View.CONTACTS;
            scroll = 0;
            init();
        } else minecraft.gui.setScreen(parent);
    }

    /**
     * Moves the scroll offset by delta, limits it to 0 through content minus the visible height,
     * and rebuilds the buttons at their new positions. With content 160 and a 100-pixel body the
     * offset stops at 60.
     */
    private void scroll(int delta) {
        int start = view == View.DETAIL ? bodyTop + 30 : bodyTop + 36;
        scroll = Math.clamp(
                scroll + delta,
                0,
                Math.max(
                        0,
                        content - (bodyBottom - start)));
        init();
    }

    @Override public boolean mouseScrolled(
            double x,
            double y,
            double horizontal,
            double vertical) {
        // On the grid the wheel turns pages instead of scrolling: scrolling down goes to the next
        // page. contacts() pulls the page back into range during the rebuild.
        if (view == View.CONTACTS) {
            listPage += vertical < 0.0 ? 1 : -1;
            init();
            return true;
        }
        // One wheel notch moves other views by 34 pixels, the same as a region row.
        scroll((int)(-vertical * 34.0)); return true;
    }

    @Override public boolean keyPressed(KeyEvent event) {
        // Escape goes back one view, as the back button does, instead of closing the whole screen
        // at once.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            back();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Runs once per client tick. It closes the screen when the player or container is gone, takes
     * in new snapshots and the awaited reply, applies the timeout, rebuilds at most once, and then
     * may request one missing skin.
     */
    public void tick() {
        if (minecraft.player == null
                || minecraft.player.containerMenu != menu
                || !minecraft.player.isAlive()) {
            onClose(); return;
        }
        var latest = ClientFriends.state();
        // The visit button depends on ClientFriends visit state that can change with no new
        // snapshot. The grid is rebuilt whenever the button's presence would change.
        boolean rebuild = view == View.CONTACTS
                && visitNotice != (ClientFriends.visit() != null
                && (ClientFriends.visitExpires() > 0
                        || ClientFriends.visit().visiting()));
        // Takes only snapshots meant for this container, and skips the one already held, compared
        // by identity.
        if (latest != null && latest.menuId() == menu.containerId
                && latest != snapshot) {
            // A new snapshot whose contacts and regions are equal to the old ones replaces it
            // without a rebuild.
            rebuild |= snapshot == null
                    || !latest.contacts().equals(snapshot.contacts())
                    || !latest.regions().equals(snapshot.regions());
            snapshot = latest;
            if (view == View.DETAIL && current() == null) {
                view = View.CONTACTS;
                scroll = 0;
                rebuild = true;
            }
        }
        var reply = ClientFriends.reply();
        // Only the reply whose request id equals pending is used. Replies to older or timed-out
        // requests are ignored.
        if (reply != null && reply.menuId() == menu.containerId
                && reply.requestId() == pending) {
            pending = -1;
            message = reply.message();
            rebuild = true;
            // These two exact server messages move the screen: a sent request goes to the requests
            // tab and clears the nickname, and a new friendship goes to the friends tab.
            if (view == View.ADD
                    && message.equals("Заявка отправлена")) {
                view = View.CONTACTS;
                tab = 1;
                name = "";
            }
            if (message.equals("Теперь вы друзья")) {
                view = View.CONTACTS;
                tab = 0;
            }
            selected = reply.selected();
            regionPage = reply.page();
        }
        // Clears a request that got no reply in time, so the buttons turn back on. A reply that
        // arrives later no longer matches.
        if (pending >= 0
                && System.nanoTime() >= deadline) {
            pending = -1;
            message = "Нет ответа. Откройте раздел заново";
            rebuild = true;
        }
        if (rebuild) init();
        // At most one missing skin is requested every few ticks.
        if (skinRequestDelay > 0) skinRequestDelay--;
        if (skinRequestDelay == 0) {
            UUID next = null;
            if (view == View.CONTACTS) {
                for (ContactRow row : contactRows) {
                    // Skips contacts already requested or whose skin is already active, and picks
                    // the first remaining card in grid order.
                    if (requestedSkins.contains(row.contact().id())
                            || ClientSkins.active(row.contact().id())
                                    != null) continue;
                    next = row.contact().id();
                    break;
                }
            } else if (view == View.DETAIL && current() != null
                    && !requestedSkins.contains(selected)
                    && ClientSkins.active(selected) == null) next = selected;
            // Records the id and starts the delay only when ClientSkins.contact accepts the
            // request; a negative result leaves it to be tried on a later tick.
            if (next != null && ClientSkins.contact(next) >= 0) {
                requestedSkins.add(next);
                skinRequestDelay = 5;
            }
        }
    }

    /**
     * Inside a terminal the heading includes the terminal's readiness and balance; otherwise the
     * standard heading is drawn.
     */
    @Override protected void renderHeading(GuiGraphicsExtractor graphics) {
        if (menu instanceof TerminalMenu terminal) {
            TerminalBalance.header(
                    graphics,
                    font,
                    "Друзья",
                    terminal.ready(),
                    terminal.balance(),
                    left + 16,
                    left + panelWidth - 48,
                    top + 23);
        } else {
            super.renderHeading(graphics);
        }
    }

    /**
     * Draws the parts that are not self-rendering widgets: cards and previews, the detail header,
     * view texts, the clipped action buttons with their scrollbar, and the status message at the
     * bottom.
     */
    @Override protected void renderWorkshop(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta) {
        if (view == View.CONTACTS) {
            // Clips card drawing to the grid, so a card taller than the body cannot spill past it.
            graphics.enableScissor(
                    viewportX,
                    gridTop,
                    viewportX + viewportWidth,
                    gridBottom);
            for (ContactRow row : contactRows) {
                var control = row.button();
                var person = row.contact();
                int x = control.getX(); int y = control.getY();
                panel(
                        graphics,
                        x,
                        y,
                        cardWidth,
                        cardHeight,
                        inside(mouseX, mouseY, x, y, cardWidth, cardHeight) || control.isFocused()
                                ? 0xFF344D40 : 0xFF1B3026);
                if (control.isFocused()) {
                    graphics.outline(x, y, cardWidth, cardHeight, 0xFFE9BC7E);
                }
                String status = caption(person);
                int statusWidth = font.width(status);
                graphics.text(
                        font,
                        ellipsis(person.name(), Math.max(10, cardWidth - statusWidth - 12)),
                        x + 4,
                        y + 6,
                        0xFFF2EEDC,
                        false);
                graphics.text(
                        font,
                        status,
                        x + cardWidth - statusWidth - 4,
                        y + 6,
                        person.online() ? 0xFF98C887 : 0xFFAFBCAC,
                        false);
                row.preview().extractRenderState(graphics, mouseX, mouseY, delta);
                tooltip(graphics, person.name() + '\n' + status, x, y, cardWidth, cardHeight);
            }
            if (addCard != null) {
                int x = addCard.getX(); int y = addCard.getY();
                panel(
                        graphics,
                        x,
                        y,
                        cardWidth,
                        cardHeight,
                        inside(mouseX, mouseY, x, y, cardWidth, cardHeight) || addCard.isFocused()
                                ? 0xFF344D40 : 0xFF1B3026);
                if (addCard.isFocused()) {
                    graphics.outline(x, y, cardWidth, cardHeight, 0xFFE9BC7E);
                }
                graphics.centeredText(font, "+", x + cardWidth / 2, y + cardHeight / 2 - 13, 0xFF98C887);
                graphics.centeredText(
                        font,
                        "Добавить друга",
                        x + cardWidth / 2,
                        y + cardHeight / 2 + 5,
                        0xFFF2EEDC);
                tooltip(graphics, "Добавить друга по нику", x, y, cardWidth, cardHeight);
            }
            graphics.disableScissor();
        } else if (view == View.DETAIL) {
            var contact = current();
            if (contact != null) {
                // Preview width is found again from detailX, which detail() set to the preview
                // width plus 12.
                int previewWidth = detailX - viewportX - 12;
                panel(
                        graphics,
                        viewportX,
                        bodyTop,
                        previewWidth,
                        bodyBottom - bodyTop,
                        0xFF1B3026);
                detailPreview.extractRenderState(graphics, mouseX, mouseY, delta);
                String status = caption(contact);
                int statusWidth = font.width(status);
                graphics.text(
                        font,
                        ellipsis(contact.name(), Math.max(10, detailWidth - statusWidth - 8)),
                        detailX,
                        bodyTop + 8,
                        0xFFF2EEDC,
                        false);
                graphics.text(
                        font,
                        status,
                        detailX + detailWidth - statusWidth,
                        bodyTop + 8,
                        contact.online() ? 0xFF98C887 : 0xFFAFBCAC,
                        false);
            }
        } else if (view == View.ADD) {
            graphics.text(
                    font,
                    "Ник зарегистрированного игрока",
                    viewportX + 8,
                    bodyTop + 8,
                    0xFFF2EEDC,
                    false);
        } else if (view == View.REGIONS) {
            graphics.text(
                    font,
                    ellipsis(
                            "Строительство для "
                                    + (current() == null ? "друга" : current().name()),
                            viewportWidth),
                    viewportX,
                    bodyTop + 2,
                    0xFFE9BC7E,
                    false);
            graphics.text(
                    font,
                    ellipsis("Стол и кузница остаются только вашими", viewportWidth),
                    viewportX,
                    bodyTop + 18,
                    0xFFAFBCAC,
                    false);
        } else {
            wrapped(graphics, "Удалить связь с "
                    + (current() == null ? "игроком" : current().name())
                    + "? Строительство и показ друг друга на карте будут отключены."
                    , viewportX + 8, bodyTop + 8, viewportWidth - 16);
        }
        if (view == View.DETAIL || view == View.REGIONS) {
            int x = view == View.DETAIL ? detailX : viewportX;
            int start = view == View.DETAIL ? bodyTop + 30 : bodyTop + 36;
            // Action buttons are drawn here, under a scissor, because action() registers them
            // without rendering.
            graphics.enableScissor(x, start, viewportX + viewportWidth, bodyBottom);
            for (WorkshopButton control : detailButtons) {
                control.extractRenderState(graphics, mouseX, mouseY, delta);
            }
            graphics.disableScissor();
            scrollbar(
                    graphics,
                    viewportX + viewportWidth,
                    start,
                    bodyBottom,
                    scroll,
                    content);
        }
        // Message width is the viewport minus 114 pixels, less 62 when arrow buttons share the
        // bottom row and 110 when the visit button does. The message is not drawn when fewer than
        // 20 pixels remain.
        int statusWidth = viewportWidth - 114
                - (view == View.REGIONS || listHasPages ? 62 : 0)
                - (view == View.CONTACTS && visitNotice ? 110 : 0);
        if (statusWidth >= 20) {
            graphics.text(
                    font,
                    ellipsis(message, statusWidth),
                    viewportX + 110,
                    top + panelHeight - 22,
                    0xFFE9BC7E,
                    false);
        }
    }

    /**
     * Draws text wrapped to width w, moving 12 pixels down for each line.
     */
    private void wrapped(
            GuiGraphicsExtractor graphics,
            String text,
            int x,
            int y,
            int w) {
        for (FormattedCharSequence line : font.split(Component.literal(text), w)) {
            graphics.text(font, line, x, y, 0xFFF2EEDC, false);
            y += 12;
        }
    }

    /**
     * Short status label for a contact, by kind; only friends show online status.
     */
    private static String caption(
            FriendsStatePayload.Contact contact) {
        return switch (contact.kind()) {
            case FRIEND -> contact.online() ? "● В игре" : "Не в сети";
            case INCOMING -> "Входящая";
            case OUTGOING -> "Отправлена";
            case BLOCKED -> "Заблокирован";
        };
    }

    /**
     * Returns the player's received skin, or the default skin derived from the id until it
     * arrives.
     */
    private static PlayerSkin skin(UUID id) {
        PlayerSkin active = ClientSkins.active(id);
        return active == null ? DefaultPlayerSkin.get(id) : active;
    }

    /**
     * Public helper for other screens: draws a size-by-size square in two passes, both from the
     * same player skin texture (received or default), using different texture coordinates for each
     * pass.
     */
    public static void head(
            GuiGraphicsExtractor graphics,
            UUID id,
            int x,
            int y,
            int size) {
        PlayerSkin active = ClientSkins.active(id);
        if (active == null) active = DefaultPlayerSkin.get(id);
        Identifier texture = active.body().texturePath();
        graphics.blit(
                texture,
                x,
                y,
                x + size,
                y + size,
                8.0F / 64.0F,
                16.0F / 64.0F,
                8.0F / 64.0F,
                16.0F / 64.0F);
        graphics.blit(
                texture,
                x,
                y,
                x + size,
                y + size,
                40.0F / 64.0F,
                48.0F / 64.0F,
                8.0F / 64.0F,
                16.0F / 64.0F);
    }
}
