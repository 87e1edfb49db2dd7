/*
 * Client-side market screen that turns snapshots pushed by the server into three views: a paged,
 * tabbed, searchable list of rows, a detail form for one row, and a confirmation of a server
 * quote. Each user action becomes a MarketAction packet through send, which marks the screen
 * pending and starts a reply deadline. Replies arrive through update, which swaps in the new
 * snapshot, moves between views and rebuilds the widgets through init. The view, selection, scroll
 * offsets and typed text live in fields so every rebuild can recreate the widgets from them. tick
 * closes the screen once the player's open container changes or the player dies, and clears
 * pending after the deadline.
 */
package ru.elrirel.client.market;

import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import ru.elrirel.client.research.WorkshopScreen;
import ru.elrirel.client.terminal.TerminalBalance;
import ru.elrirel.market.MarketAction;
import ru.elrirel.market.MarketMenu;
import ru.elrirel.market.MarketSnapshot;

public final class MarketScreen extends WorkshopScreen<MarketMenu> {
    /**
     * LIST browses rows, DETAIL edits quantity and price for the selected row, and CONFIRM shows
     * the quote returned by the server until the player confirms or goes back.
     */
    private enum View { LIST, DETAIL, CONFIRM }

    private final MarketMenu menu;
    /**
     * Null until the first snapshot arrives; while null, init only draws the frame and
     * renderWorkshop draws nothing.
     */
    private MarketSnapshot state;
    /**
     * Replaced in update by the row with the same id from each new snapshot, so the detail view
     * shows fresh quantity and price.
     */
    private MarketSnapshot.Row selected;
    private MarketAction.Kind operation;
    private View view = View.LIST;
    private String searchText = "";
    /**
     * Text of the edit boxes is mirrored here through responders so typed values survive each
     * widget rebuild.
     */
    private String quantityText = "1";
    private String priceText = "";
    private String formError = "";
    /**
     * True when the player typed an own price or the row has no recommendation; preview then
     * parses priceText, otherwise it sends a unit price of 0.
     */
    private boolean manual;
    /**
     * Set by send and cleared by update from the server's busy flag or by tick after the deadline;
     * while true, send does nothing and most buttons are disabled.
     */
    private boolean pending;
    /**
     * Set by preview; the first snapshot that carries a quote then switches the screen to CONFIRM.
     */
    private boolean awaitingQuote;
    /**
     * Pixel offset for the detail and confirm views, while listScroll counts whole rows in the
     * list.
     */
    private int scroll;
    private int listScroll;
    private long deadline;
    private EditBox search;
    private EditBox quantity;
    private EditBox price;

    public MarketScreen(MarketMenu menu, Inventory ignored, Component title) {
        super(title);
        this.menu = menu;
    }

    public MarketSnapshot snapshot() {
        return state;
    }

    @Override
    public MarketMenu getMenu() {
        return menu;
    }

    /**
     * Applies a server snapshot; the order matters because the old pending and view values must be
     * read before they are overwritten.
     */
    public void update(MarketSnapshot next) {
        // Snapshots whose menu id differs from this screen's container id are ignored.
        if (next.menu() != menu.containerId) return;
        boolean wasPending = pending;
        // True only if a request was in flight while the confirmation was shown, so this snapshot
        // answers a CONFIRM.
        boolean confirmReply = pending && view == View.CONFIRM;
        state = next;
        // pending follows the server's busy flag, so a reply clears it unless the server still
        // reports work in progress.
        pending = next.busy();
        if (awaitingQuote && next.quote() != null) {
            awaitingQuote = false;
            view = View.CONFIRM;
            scroll = 0;
        }
        // A finished confirm reply without a new quote is judged by its message prefix: a
        // purchase, listing, return or price-change message drops the selection and returns to the
        // list, and any other message goes back to DETAIL so the form can be corrected.
        if (!pending && next.quote() == null && confirmReply) {
            if (next.message().startsWith("Куплено:") || next.message().startsWith("Выставлено:")
                    || next.message().startsWith("Возвращено:")
                    || next.message().startsWith("Цена изменена:")) {
                selected = null;
                view = View.LIST;
                listScroll = 0;
            } else {
                view = View.DETAIL;
            }
        }
        // Once the server is idle without a quote, a preview that was rejected stops waiting.
        if (!pending && next.quote() == null) awaitingQuote = false;
        if (selected != null) {
            next.rows().stream().filter(row -> row.id().equals(selected.id())).findFirst()
                    .ifPresent(row -> selected = row);
        }
        // While the player types in the quantity or price box, a snapshot that does not answer a
        // request skips the rebuild, because init would recreate the box and drop its focus.
        if (view == View.DETAIL && !wasPending && !awaitingQuote && (quantity != null && getFocused() == quantity || price != null && getFocused() == price)) return;
        if (view == View.LIST && !wasPending && search != null && getFocused() == search) return;
        init();
    }

    @Override
    protected void init() {
        // Cleared first so the focus checks in update and keyPressed do not match widgets from an
        // earlier build.
        search = null;
        quantity = null;
        price = null;
        // The subtitle shows a loading text until the first snapshot arrives.
        frame("Биржа", state == null ? "Получаем данные…" : state.station(), view != View.LIST);
        if (state == null) return;
        if (view == View.LIST) list();
        else detail();
    }

    private void list() {
        // Labels and tabs are index-aligned arrays.
        String[] tabNames = {"Купить", "Продать", "Мои товары"};
        MarketAction.Tab[] tabs = {MarketAction.Tab.BUY, MarketAction.Tab.SELL, MarketAction.Tab.OWN};
        for (int i = 0; i < tabs.length; i++) {
            MarketAction.Tab tab = tabs[i];
            // Three tabs share the width with 4-pixel gaps; for a viewport width of 308 each tab
            // is 100 wide, at offsets 0, 104 and 208.
            int width = (viewportWidth - 8) / 3;
            // The third tab is also highlighted on HISTORY, which is reached from it through the
            // toggle at the bottom.
            button(viewportX + i * (width + 4), bodyTop, width, 23, tabNames[i], tabNames[i],
                    ItemStack.EMPTY, state.tab() == tab
                            || i == 2 && state.tab() == MarketAction.Tab.HISTORY
                            ? GOLD : BORDER,
                    () -> show(tab, 0)).active = !pending;
        }
        search = addRenderableWidget(new EditBox(font, viewportX + 2, bodyTop + 29,
                viewportWidth - 65, 20, Component.literal("Найти товар")));
        search.setMaxLength(80);
        search.setHint(Component.literal("Название предмета"));
        search.setValue(searchText);
        // The responder keeps searchText current, so show and Enter send the latest query.
        search.setResponder(value -> searchText = value);
        button(viewportX + viewportWidth - 58, bodyTop + 27, 58, 23, "Найти",
                "Поиск товаров", ItemStack.EMPTY, BORDER,
                () -> show(state.tab(), 0)).active = !pending;
        int listTop = bodyTop + 56;
        int listBottom = bodyBottom - 27;
        // Each row is 42 pixels tall; a 200-pixel area gives 4 visible rows, never fewer than 1.
        int visible = Math.max(1, (listBottom - listTop) / 42);
        // With 10 rows and 4 visible, listScroll is kept in 0..6; an empty list forces 0.
        listScroll = Math.clamp(listScroll, 0, Math.max(0, state.rows().size() - visible));
        for (int i = listScroll; i < Math.min(state.rows().size(), listScroll + visible); i++) {
            MarketSnapshot.Row row = state.rows().get(i);
            // Status text depends on the tab: price per unit on BUY and OWN, source and total on
            // HISTORY, recommendation or own-price note on SELL.
            String status = row.quantity() + " шт.";
            if (state.tab() == MarketAction.Tab.BUY) status += " · от " + coins(row.price()) + " / шт.";
            else if (state.tab() == MarketAction.Tab.OWN) status += " · " + coins(row.price()) + " / шт.";
            else if (state.tab() == MarketAction.Tab.HISTORY) status = row.source() + " · " + row.quantity() + " шт. · " + coins(row.price());
            else status += row.recommendation() > 0L ? " · оценка " + coins(row.recommendation()) : " · своя цена";
            // On the SELL tab a non-empty hint replaces the whole status line.
            if (!row.hint().isEmpty() && state.tab() == MarketAction.Tab.SELL) status = row.hint();
            button(viewportX, listTop + (i - listScroll) * 42, viewportWidth - 24, 38,
                    row.icon().getHoverName().getString(), status, row.icon(),
                    BORDER, () -> select(row)).row().active = !pending;
        }
        // Scroll arrows appear only when the rows of the current page do not fit.
        if (state.rows().size() > visible) {
            button(viewportX + viewportWidth - 22, listTop, 22, 22, "↑", "Выше",
                    ItemStack.EMPTY, BORDER, () -> {
                        listScroll--;
                        init();
                    }).active = listScroll > 0;
            button(viewportX + viewportWidth - 22, listBottom - 22, 22, 22, "↓", "Ниже",
                    ItemStack.EMPTY, BORDER, () -> {
                        listScroll++;
                        init();
                    }).active = listScroll + visible < state.rows().size();
        }
        // Pages are requested from the server through show, while listScroll scrolls only within
        // the rows of the current page.
        int foot = bodyBottom - 24;
        button(viewportX, foot, 44, 22, "←", "Предыдущая страница", ItemStack.EMPTY,
                BORDER, () -> show(state.tab(), state.page() - 1))
                .active = !pending && state.page() > 0;
        button(viewportX + 50, foot, 44, 22, "→", "Следующая страница", ItemStack.EMPTY,
                BORDER, () -> show(state.tab(), state.page() + 1))
                .active = !pending && state.page() + 1 < state.pages();
        // On OWN and HISTORY a bottom button switches between the two tabs.
        if (state.tab() == MarketAction.Tab.OWN || state.tab() == MarketAction.Tab.HISTORY) {
            button(viewportX + viewportWidth - 92, top + panelHeight - 30, 92, 22,
                    state.tab() == MarketAction.Tab.HISTORY ? "Мои товары" : "История",
                    "Мои операции на рынке", ItemStack.EMPTY, BORDER,
                    () -> show(state.tab() == MarketAction.Tab.HISTORY
                            ? MarketAction.Tab.OWN : MarketAction.Tab.HISTORY, 0))
                    .active = !pending;
        }
    }

    /**
     * Resets the form for a new row and derives the operation from the tab: BUY and SELL map
     * directly, and every other tab starts as REPRICE.
     */
    private void select(MarketSnapshot.Row row) {
        formError = "";
        selected = row;
        quantityText = "1";
        priceText = "";
        // Without a recommendation there is no market price to accept, so an own price is
        // required.
        manual = row.recommendation() == 0L;
        operation = switch (state.tab()) {
            case BUY -> MarketAction.Kind.BUY;
            case SELL -> MarketAction.Kind.SELL;
            default -> MarketAction.Kind.REPRICE;
        };
        view = View.DETAIL;
        scroll = 0;
        init();
    }

    /**
     * Builds the DETAIL or CONFIRM widgets; a null selection falls back to the list.
     */
    private void detail() {
        if (selected == null) {
            view = View.LIST;
            list();
            return;
        }
        // Content height decides scrolling: confirmation with null graphics only measures the
        // quote text, HISTORY uses a fixed 110, and the form ends 151 pixels below the quantity
        // box.
        int content = view == View.CONFIRM && state.quote() != null
                ? confirmation(null, 0, 48, viewportWidth - 28) + 4
                : state.tab() == MarketAction.Tab.HISTORY ? 110 : quantityY() + 151;
        // For content 300 and a body 200 pixels tall, scroll stays in 0..100.
        scroll = Math.clamp(scroll, 0, Math.max(0, content - (bodyBottom - bodyTop)));
        int x = viewportX;
        int width = viewportWidth - 28;
        // Every widget is placed relative to y, so the whole form moves with scroll.
        int y = bodyTop - scroll;
        int quantityY = quantityY();
        int operationY = compact() ? 40 : 55;
        if (view == View.DETAIL && state.tab() != MarketAction.Tab.HISTORY) {
            if (state.tab() == MarketAction.Tab.OWN) {
                var repriceButton = button(x, y + operationY, (width - 4) / 2, 22, "Новая цена",
                        "Изменить цену всего остатка", ItemStack.EMPTY,
                        operation == MarketAction.Kind.REPRICE
                                ? GOLD : BORDER, () -> {
                            operation = MarketAction.Kind.REPRICE;
                            init();
                        });
                var withdrawButton = button(x + (width + 4) / 2, y + operationY, (width - 4) / 2, 22,
                        "Забрать", "Вернуть вещи в инвентарь", ItemStack.EMPTY,
                        operation == MarketAction.Kind.WITHDRAW
                                ? GOLD : BORDER, () -> {
                            operation = MarketAction.Kind.WITHDRAW;
                            init();
                        });
                // Buttons scrolled outside the body are hidden rather than clipped.
                visible(repriceButton, y + operationY, 22);
                visible(withdrawButton, y + operationY, 22);
            }
            quantity = field(x + 2, y + quantityY, Math.min(130, width - 4), quantityText,
                    "Количество", 4, value -> quantityText = value);
            // REPRICE applies to the whole remaining stock, so the quantity box is disabled and
            // shows the row quantity.
            quantity.active = !pending && operation != MarketAction.Kind.REPRICE;
            if (operation == MarketAction.Kind.REPRICE)
                quantity.setValue(Integer.toString(selected.quantity()));
            if (operation == MarketAction.Kind.SELL || operation == MarketAction.Kind.REPRICE) {
                // Accepting the market price clears manual and the typed price; the button is
                // disabled when the row has no recommendation.
                var automatic = button(x, y + quantityY + 37, width, 22, manual
                                ? "Принять рыночную цену"
                                : "Рыночная: " + coins(selected.recommendation()),
                        "Цена партии останется фиксированной до вашего изменения",
                        ItemStack.EMPTY,
                        manual ? BORDER : GOLD, () -> {
                            manual = false;
                            priceText = "";
                            init();
                        });
                automatic.active = !pending && selected.recommendation() > 0L;
                visible(automatic, y + quantityY + 37, 22);
                // Typing a price switches to manual, and clearing the box switches back to the
                // market price.
                price = field(x + 2, y + quantityY + 84, width - 4, priceText,
                        "Своя цена за штуку", 19, value -> {
                            priceText = value;
                            manual = !value.isEmpty();
                        });
            }
        }
        // Arrows step 36 pixels; overshoot is clamped on the next init.
        if (content > bodyBottom - bodyTop) {
            button(viewportX + viewportWidth - 22, bodyTop, 22, 22, "↑", "Выше",
                    ItemStack.EMPTY, BORDER, () -> {
                        scroll -= 36;
                        init();
                    }).active = scroll > 0;
            button(viewportX + viewportWidth - 22, bodyBottom - 24, 22, 22, "↓", "Ниже",
                    ItemStack.EMPTY, BORDER, () -> {
                        scroll += 36;
                        init();
                    }).active = scroll < content - (bodyBottom - bodyTop);
        }
        // History entries are read-only, so only a back button is offered.
        if (state.tab() == MarketAction.Tab.HISTORY) {
            backButton(this::back, "К истории");
            return;
        }
        // The primary button runs preview in DETAIL and confirm in CONFIRM.
        String primary = pending ? "Подождите…" : view == View.CONFIRM
                ? "Подтвердить" : "Проверить условия";
        footer(this::back, "Вернуться без сделки", primary,
                "Деньги и вещи изменятся только после подтверждения", !pending, pending,
                viewportX, view == View.CONFIRM ? this::confirm : this::preview);
    }

    /**
     * Creates a 22-pixel edit box that is hidden when any part of it lies outside the body.
     */
    private EditBox field(int x, int y, int width, String value, String hint, int max,
                          Consumer<String> response) {
        EditBox result = addRenderableWidget(new EditBox(font, x, y, width, 22, Component.literal(hint)));
        result.setMaxLength(max);
        result.setValue(value);
        result.setResponder(response);
        result.active = !pending;
        result.visible = y >= bodyTop && y + 22 <= bodyBottom;
        return result;
    }

    private void visible(AbstractWidget button, int y, int height) {
        button.visible = y >= bodyTop && y + height <= bodyBottom;
    }

    /**
     * Returns to the list and asks the server for the given tab and page with the current search
     * text; the rows arrive in the next snapshot.
     */
    private void show(MarketAction.Tab tab, int page) {
        view = View.LIST;
        selected = null;
        scroll = 0;
        listScroll = 0;
        send(new MarketAction(menu.containerId, state.session(), MarketAction.Kind.VIEW,
                tab, page, searchText, "", 0, 0L, MarketAction.NONE));
    }

    /**
     * Validates the form locally, then asks the server for a quote for the chosen operation.
     */
    private void preview() {
        if (selected == null) return;
        formError = "";
        try {
            // REPRICE always uses the whole remaining stock of the row.
            int count = operation == MarketAction.Kind.REPRICE
                    ? selected.quantity() : Integer.parseInt(quantityText);
            // The price is parsed only for a manual SELL or REPRICE; in every other case 0 is
            // sent.
            long unit = manual && (operation == MarketAction.Kind.SELL
                    || operation == MarketAction.Kind.REPRICE)
                    ? Long.parseLong(priceText) : 0L;
            // Inputs such as 0 or 5000 are rejected here; text that is not a number throws and is
            // reported by the catch below.
            if (count < 1 || count > 3564) {
                formError = "Укажите количество от 1 до 3564";
                return;
            }
            // A negative price is always rejected, and zero is rejected when the player set the
            // price manually.
            if (unit < 0L || manual && unit == 0L && (operation == MarketAction.Kind.SELL
                    || operation == MarketAction.Kind.REPRICE)) {
                formError = "Цена должна быть от 1 монеты";
                return;
            }
            // Set before send, so the reply's quote moves the screen to CONFIRM.
            awaitingQuote = true;
            send(new MarketAction(menu.containerId, state.session(), operation, state.tab(),
                    state.page(), searchText, selected.id(), count, unit, MarketAction.NONE));
        } catch (NumberFormatException invalid) {
            formError = "Укажите целые числа в допустимых пределах";
        }
    }

    /**
     * Sends only the id of the quote last received; nothing typed in the form is sent again.
     */
    private void confirm() {
        if (state.quote() == null) return;
        send(new MarketAction(menu.containerId, state.session(), MarketAction.Kind.CONFIRM,
                state.tab(), state.page(), searchText, "", 0, 0L, state.quote().id()));
    }

    /**
     * Allows one request at a time; a call made while pending is dropped.
     */
    private void send(MarketAction action) {
        if (pending) return;
        ClientPlayNetworking.send(action);
        pending = true;
        // stop waiting for the server reply after 15 seconds
        deadline = System.nanoTime() + 15_000_000_000L;
        // Rebuilds so buttons reflect the pending state.
        init();
    }

    /**
     * Steps back one level: CONFIRM to DETAIL, DETAIL to LIST, and from the list closes the
     * screen; Escape is routed here.
     */
    private void back() {
        if (view == View.CONFIRM) {
            view = View.DETAIL;
            scroll = 0;
            init();
        } else if (view == View.DETAIL) {
            view = View.LIST;
            selected = null;
            scroll = 0;
            init();
        } else {
            onClose();
        }
    }

    /**
     * Closes when the player's open container is no longer this menu or the player is gone or
     * dead.
     */
    public void tick() {
        if (minecraft.player == null || minecraft.player.containerMenu != menu
                || !minecraft.player.isAlive()) {
            onClose();
            return;
        }
        // After the deadline the screen stops waiting and re-enables its controls.
        if (pending && System.nanoTime() >= deadline) {
            pending = false;
            awaitingQuote = false;
            init();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            back();
            return true;
        }
        // Enter in the search box runs the search from page 0 of the current tab.
        if (event.isConfirmation() && search != null && getFocused() == search && state != null) {
            show(state.tab(), 0);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // The wheel over the body moves the list by one row or the detail view by 24 pixels;
        // out-of-range values are clamped in the following init.
        if (state != null && inside(mouseX, mouseY, viewportX, bodyTop,
                viewportWidth, bodyBottom - bodyTop)) {
            if (view == View.LIST) listScroll += vertical > 0.0 ? -1 : 1;
            else scroll += vertical > 0.0 ? -24 : 24;
            init();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    protected void renderHeading(GuiGraphicsExtractor graphics) {
        // The balance is shown only once a snapshot exists.
        TerminalBalance.header(graphics, font, "Биржа", state != null,
                state == null ? 0L : state.balance(), left + 16, left + panelWidth - 46,
                top + 23);
    }

    @Override
    protected void renderWorkshop(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                  float partialTick) {
        if (state == null) return;
        if (view == View.LIST) {
            if (state.rows().isEmpty()) {
                graphics.text(font, state.tab() == MarketAction.Tab.BUY
                        ? "Пока нет подходящих товаров" : "Здесь пока пусто",
                        viewportX, bodyTop + 62, MUTED, false);
            }
            // Page numbers are shown 1-based, e.g. page 0 of 3 appears as "1 / 3".
            graphics.text(font, state.page() + 1 + " / " + state.pages(),
                    viewportX + 108, bodyBottom - 17, MUTED, false);
            String footer = state.tab() == MarketAction.Tab.OWN
                    || state.tab() == MarketAction.Tab.HISTORY
                    ? "Место: " + state.usedSlots() + " / 27" : state.message();
            // The footer text is shortened by 100 pixels when the OWN or HISTORY toggle occupies
            // the right side.
            graphics.text(font, ellipsis(footer, viewportWidth
                            - (state.tab() == MarketAction.Tab.OWN
                            || state.tab() == MarketAction.Tab.HISTORY ? 100 : 0)),
                    viewportX, top + panelHeight - 23, MUTED, false);
            return;
        }
        if (selected == null) return;

        int x = viewportX;
        int y = bodyTop - scroll;
        int width = viewportWidth - 28;
        // Clips detail content to the body, leaving out the column of scroll arrows.
        graphics.enableScissor(viewportX, bodyTop, viewportX + viewportWidth - 25, bodyBottom);
        itemIcon(graphics, selected.icon(), x, y + 2, 2.0F);
        graphics.text(font, ellipsis(selected.icon().getHoverName().getString(), width - 40),
                x + 40, y + 4, INK, false);
        graphics.text(font, ellipsis(selected.source(), width - 40), x + 40, y + 19,
                MUTED, false);
        // The icon tooltip area is limited to the part of the header still visible after
        // scrolling.
        if (inside(mouseX, mouseY, x, Math.max(y, bodyTop), width,
                Math.min(34, bodyBottom - Math.max(y, bodyTop)))) {
            graphics.setTooltipForNextFrame(font, selected.icon(), mouseX, mouseY);
        }
        if (view == View.CONFIRM && state.quote() != null) {
            confirmation(graphics, x, y + 48, width);
        } else if (state.tab() == MarketAction.Tab.HISTORY) {
            int afterHistory = text(graphics, selected.quantity() + " шт. · "
                    + coins(selected.price()), x, y + 50, width, INK);
            text(graphics, selected.hint(), x, afterHistory, width, MUTED);
        } else {
            graphics.text(font, "Количество · доступно " + selected.quantity(),
                    x, y + quantityY() - 14, MUTED, false);
            if (operation == MarketAction.Kind.SELL || operation == MarketAction.Kind.REPRICE) {
                graphics.text(font, "Своя цена за штуку", x, y + quantityY() + 71,
                        MUTED, false);
                text(graphics, selected.recommendation() == 0L
                                ? "Для этого варианта укажите свою цену."
                                : "Можно принять оценку рынка или ввести свою цену.",
                        x, y + quantityY() + 116, width, MUTED);
            } else {
                text(graphics, "Стоимость перевозки и итог появятся перед подтверждением.",
                        x, y + 140, width, MUTED);
            }
        }
        graphics.disableScissor();

        // The status shows waiting first, then a form error, then the server message.
        String status = pending ? "Ждём ответ…" : formError.isEmpty() ? state.message() : formError;
        footerStatus(graphics, status, formError.isEmpty()
                ? MUTED : RED, viewportX + 112);
        // Hovering the footer shows the full status, which the footer line may cut short.
        if (!status.isEmpty() && inside(mouseX, mouseY, viewportX + 110, bodyBottom + 4,
                viewportWidth - 110, 22)) {
            graphics.setTooltipForNextFrame(
                    Tooltip.splitTooltip(minecraft, Component.literal(status)),
                    mouseX, mouseY);
        }
    }

    /**
     * In a compact layout the OWN tab needs room for its two operation buttons, so the quantity
     * box sits at 84 instead of 56; the full layout uses 97.
     */
    private int quantityY() {
        return compact() ? state.tab() == MarketAction.Tab.OWN ? 84 : 56 : 97;
    }

    /**
     * Draws the quote lines that apply to its kind and returns the y after the last line; with
     * null graphics it only measures the height.
     */
    private int confirmation(GuiGraphicsExtractor graphics, int x, int y, int width) {
        MarketSnapshot.Quote quote = state.quote();
        if (quote.kind() == MarketAction.Kind.BUY || quote.kind() == MarketAction.Kind.WITHDRAW)
            y = text(graphics, "К оплате: " + coins(quote.total()), x, y, width, GOLD);
        y = text(graphics, "Количество: " + quote.quantity(), x, y, width, INK);
        if (quote.unitPrice() > 0L)
            y = text(graphics, "Цена штуки: " + coins(quote.unitPrice()), x, y, width, INK);
        if (quote.kind() != MarketAction.Kind.WITHDRAW)
            y = text(graphics, "Товар: " + coins(quote.goods()), x, y, width, INK);
        y = text(graphics, "Перевозка: " + coins(quote.shipping()), x, y, width, INK);
        if (quote.kind() != MarketAction.Kind.BUY && quote.kind() != MarketAction.Kind.WITHDRAW)
            y = text(graphics, "Монеты поступят после покупки другим игроком. Цена останется фиксированной.",
                    x, y + 5, width, MUTED);
        return text(graphics, quote.sources(), x, y + 4, width, MUTED);
    }

    /**
     * Wraps text to width with 12 pixels per line plus 4 after the block; two lines starting at 50
     * return 78, and null graphics only measure.
     */
    private int text(GuiGraphicsExtractor graphics, String value, int x, int y, int width,
                     int color) {
        for (FormattedCharSequence line : font.split(Component.literal(value), width)) {
            if (graphics != null) graphics.text(font, line, x, y, color, false);
            y += 12;
        }
        return y + 4;
    }

    /**
     * Groups thousands with spaces: 1234567 becomes "1 234 567" followed by the coin suffix;
     * Locale.ROOT gives a comma separator that is then replaced.
     */
    private static String coins(long value) {
        return String.format(Locale.ROOT, "%,d", value).replace(',', ' ') + " мон.";
    }
}
