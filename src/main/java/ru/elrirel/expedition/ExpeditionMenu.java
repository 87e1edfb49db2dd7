/*
 * Menu for the signal tower code. The server-side instance holds the owner and console position,
 * checks every button press, applies it to a small int array and syncs that array to the client as
 * data slots. The client-side instance is built by the menu type with no owner and only reads the
 * synced values through the accessors. Row buttons cycle one symbol each; the solve button hands
 * the selected symbols to ExpeditionService and stores its verdict.
 */
package ru.elrirel.expedition;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/** Signal tower terminal: the player picks one symbol per row and checks the code. */
public final class ExpeditionMenu extends AbstractContainerMenu {
    public static final MenuType<ExpeditionMenu> TYPE = Registry.register(BuiltInRegistries.MENU,
            Identifier.fromNamespaceAndPath("elrirel", "expedition"),
            new MenuType<>(ExpeditionMenu::new, FeatureFlags.DEFAULT_FLAGS));

    public enum Feedback { READY, WRONG, FULL, COMPLETED }

    // Buttons 0-3 cycle a row, SOLVE checks the code; data 0-3 hold the selected symbols.
    private static final int SOLVE = 10, ROWS = 4, CODE_LENGTH = 4, COMPLETED = 5, FEEDBACK = 6, REPLY = 7, READY = 8;
    private final int[] data = new int[9];
    private final ServerPlayer owner;
    private final BlockPos console;

    /**
     * Calling it loads the class, which registers TYPE.
     */
    public static void initialize() {}

    public ExpeditionMenu(int id, Inventory inventory) {
        this(id, inventory, null, null);
    }

    public ExpeditionMenu(int id, Inventory inventory, ServerPlayer owner, BlockPos console) {
        super(TYPE, id);
        this.owner = owner;
        this.console = console == null ? null : console.immutable();
        // Each int is synced as two 16-bit data slots.
        addDataSlots(new ContainerData() {
            // Slot i maps to int i / 2, half i % 2: slot 13 is the upper 16 bits of data[6]. get
            // sign-extends through the short cast and set masks back to 16 bits, so any int
            // survives the trip through its two slots.
            @Override public int get(int index) { return (short) (data[index / 2] >>> index % 2 * 16); }
            @Override public void set(int index, int value) {
                int shift = index % 2 * 16;
                data[index / 2] = data[index / 2] & ~(0xFFFF << shift) | (value & 0xFFFF) << shift;
            }
            @Override public int getCount() { return data.length * 2; }
        });
        // The client-side menu stops here; its values arrive by sync, so ready() stays false until
        // the server's first update.
        if (owner == null) return;
        data[CODE_LENGTH] = ExpeditionService.codeLength(owner, this.console);
        data[COMPLETED] = ExpeditionService.expedition(owner).completed() ? 1 : 0;
        data[FEEDBACK] = (completed() ? Feedback.COMPLETED : Feedback.READY).ordinal();
        data[READY] = 1;
    }

    public int symbol(int row) { return data[row]; }
    public boolean ready() { return data[READY] == 1; }
    public int reply() { return data[REPLY]; }
    public boolean completed() { return data[COMPLETED] == 1; }
    /**
     * Any value other than 4, including the client's 0 before sync, reads as a 3-symbol code.
     */
    public int codeLength() { return data[CODE_LENGTH] == 4 ? 4 : 3; }

    public Feedback feedback() {
        // Clamped so an out-of-range ordinal never indexes past the enum.
        return Feedback.values()[Math.clamp(data[FEEDBACK], 0, Feedback.values().length - 1)];
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the owner, with this menu open and still valid, may press; accepted ids are SOLVE
        // and rows 0–3, including row 3 for a 3-symbol code.
        if (owner == null || player != owner || owner.containerMenu != this || !stillValid(owner)
                || id != SOLVE && (id < 0 || id >= ROWS)) return false;
        if (id == SOLVE) {
            // Only the first codeLength() entries, the selected symbols, are submitted.
            Feedback result = ExpeditionService.solve(owner, console, Arrays.copyOf(data, codeLength()));
            if (result == Feedback.COMPLETED) data[COMPLETED] = 1;
            data[FEEDBACK] = result.ordinal();
        } else {
            // Wraps to 0 after the last symbol; changing a symbol resets feedback to READY unless
            // the expedition is already completed.
            data[id] = (data[id] + 1) % ExpeditionService.SYMBOLS;
            data[FEEDBACK] = (completed() ? Feedback.COMPLETED : Feedback.READY).ordinal();
        }
        // Increased on every accepted press, so the client sees a change even when the feedback
        // value repeats.
        data[REPLY]++;
        broadcastChanges();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return owner != null && player == owner && ExpeditionService.valid(owner, console);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        // This menu has no slots.
    }
}
