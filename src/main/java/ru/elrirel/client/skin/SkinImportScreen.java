/*
 * Screen for importing a skin from a link, shown on top of a SkinScreen while the same terminal
 * menu stays open. submit sends the import through ClientSkins and remembers its request number.
 * tick then polls ClientSkins.library each frame, acting only when the revision changes and the
 * snapshot answers that request. ADDED returns to the parent with the new skin focused; any other
 * status except LOADING unlocks the field and shows the status text.
 */
package ru.elrirel.client.skin;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

import ru.elrirel.client.research.WorkshopButton;
import ru.elrirel.client.research.WorkshopScreen;
import ru.elrirel.client.terminal.TerminalBalance;
import ru.elrirel.network.SkinLibraryPayload;
import ru.elrirel.terminal.TerminalMenu;

public final class SkinImportScreen extends WorkshopScreen<TerminalMenu> {
    private final SkinScreen parent;
    private final TerminalMenu menu;
    private EditBox url;
    private WorkshopButton submit;
    private int fieldX;
    private int fieldWidth;
    /**
     * -1 means no import is pending; a non-negative value locks both the field and the button.
     */
    private int request = -1;
    /**
     * Starting at -1 makes the first tick always inspect the current snapshot.
     */
    private long seenRevision = -1L;
    private SkinLibraryPayload.Status feedback = SkinLibraryPayload.Status.READY;

    public SkinImportScreen(SkinScreen parent, TerminalMenu menu) {
        super(Component.translatable("skins.elrirel.import.title"));
        this.parent = parent;
        this.menu = menu;
    }

    @Override
    public TerminalMenu getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        // init rebuilds the widgets, for example on resize, so the typed text is carried over from
        // the old field.
        String value = url == null ? "" : url.getValue();
        frame(title.getString(), "Вставьте ссылку на скин с сайта NameMC", true, 460, 240);
        fieldWidth = Math.min(460, viewportWidth - 24);
        fieldX = viewportX + (viewportWidth - fieldWidth) / 2;
        url = addRenderableWidget(new EditBox(font, fieldX, bodyTop + 28, fieldWidth, 22,
                Component.translatable("skins.elrirel.import.field")));
        url.setMaxLength(256);
        url.setHint(Component.literal("https://namemc.com/skin/…"));
        url.setTextColor(0xFFF2EEDC);
        url.setValue(value);
        url.setResponder(ignored -> updateControls());
        submit = footer(this::back, "К моим скинам", "Загрузить",
                "Сохранить скин по ссылке", false, false, viewportX,
                this::submit);
        setInitialFocus(url);
        updateControls();
    }

    private void submit() {
        if (request >= 0 || url.getValue().isBlank()) return;
        request = ClientSkins.importSkin(url.getValue().trim());
        // A -1 from importSkin means the channel cannot send; the status becomes UNAVAILABLE and
        // request stays -1, so the user can try again.
        feedback = request < 0 ? SkinLibraryPayload.Status.UNAVAILABLE : SkinLibraryPayload.Status.LOADING;
        updateControls();
    }

    private void updateControls() {
        if (submit == null) return;
        submit.active = request < 0 && !url.getValue().isBlank();
        submit.setMessage(Component.translatable(request >= 0 ? "skins.elrirel.loading" : "skins.elrirel.download"));
        url.setEditable(request < 0);
    }

    public void tick() {
        // Closes as soon as the player is gone or dead, or the open menu is no longer this
        // screen's menu.
        if (minecraft.player == null || minecraft.player.containerMenu != menu || !minecraft.player.isAlive()) {
            onClose();
            return;
        }
        ClientSkins.Library library = ClientSkins.library();
        if (library.revision() == seenRevision) return;
        seenRevision = library.revision();
        // Snapshots answering other requests, such as the parent's open, still mark the revision
        // as seen but are otherwise ignored.
        if (request < 0 || library.requestId() != request) return;
        feedback = library.status();
        if (feedback == SkinLibraryPayload.Status.ADDED) {
            parent.selectImported(library.focusId());
            minecraft.gui.setScreen(parent);
        } else if (feedback != SkinLibraryPayload.Status.LOADING) {
            request = -1;
            updateControls();
            setInitialFocus(url);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            back();
            return true;
        }
        // Enter pressed in the link field submits, the same as the button.
        if (event.isConfirmation() && getFocused() == url) {
            submit();
            return true;
        }
        return super.keyPressed(event);
    }

    private void back() {
        // Returns to the parent only while its menu is still open; otherwise the screen is closed
        // entirely.
        if (minecraft.player != null && minecraft.player.containerMenu == menu) minecraft.gui.setScreen(parent);
        else minecraft.gui.setScreen(null);
    }

    @Override
    protected void renderHeading(GuiGraphicsExtractor g) {
        TerminalBalance.header(g, font, title.getString(), menu.ready(), menu.balance(),
                left + 16, left + panelWidth - 48, top + 23);
    }

    @Override
    protected void renderWorkshop(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        panel(g, fieldX - 12, bodyTop, fieldWidth + 24, bodyBottom - bodyTop, 0xFF1B3026);
        heading(g, "Ссылка NameMC", fieldX, bodyTop + 12);
        // Every status except READY maps to a translation key from its lowercased name, for
        // example UNAVAILABLE becomes skins.elrirel.status.unavailable.
        Component message = feedback == SkinLibraryPayload.Status.READY
                ? Component.literal("Ctrl + V — вставить ссылку. Скин появится в вашем списке.")
                : Component.translatable("skins.elrirel.status." + feedback.name().toLowerCase(Locale.ROOT));
        int y = bodyTop + 60;
        // Clipping keeps wrapped status lines inside the field column; each line sits 11 pixels
        // below the last.
        g.enableScissor(fieldX, bodyTop, fieldX + fieldWidth, bodyBottom);
        for (FormattedCharSequence line : font.split(message, fieldWidth)) {
            // Grey is for the READY hint, amber for LOADING, and red for every other status.
            g.text(font, line, fieldX, y, feedback == SkinLibraryPayload.Status.READY
                    ? 0xFFAFBCAC
                    : feedback == SkinLibraryPayload.Status.LOADING ? 0xFFE9BC7E : 0xFFDF8D7D, false);
            y += 11;
        }
        g.disableScissor();
    }
}
