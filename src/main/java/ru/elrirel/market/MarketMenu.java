/*
 * Server-side container for one player's session with a broker, with no item slots. Player actions
 * arrive through handle(), which checks them against the menu id and session, rate-limits them,
 * and passes quotes and confirmations to MarketService. After each action, and at most once every
 * 20 ticks when the market state or balance changes, a snapshot is pushed to the player.
 */
package ru.elrirel.market;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import ru.elrirel.economy.WalletService;

/** One broker session on the server. */
public final class MarketMenu extends AbstractContainerMenu {
	/**
	 * Registered during class initialization; calling initialize() triggers it.
	 */
	public static final MenuType<MarketMenu> TYPE = Registry.register(
			BuiltInRegistries.MENU,
			Identifier.fromNamespaceAndPath("elrirel", "market"),
			new MenuType<>(MarketMenu::new, FeatureFlags.DEFAULT_FLAGS)
	);

	public static void initialize() {
	}

	final ServerPlayer owner;
	final MarketBrokerEntity broker;
	/**
	 * Actions must echo this id, so actions from an earlier session are ignored.
	 */
	final UUID session = UUID.randomUUID();
	MarketAction.Tab tab = MarketAction.Tab.BUY;
	String search = "";
	String message = "Выберите товар";
	int page;
	boolean busy;
	/**
	 * Volatile, so other threads see that the menu was closed.
	 */
	volatile boolean closed;
	MarketService.Quote quote;
	private long nextAction;
	private long nextRefresh;
	private int actions;
	private MarketState sentState;
	/**
	 * sentState and sentBalance record the last snapshot for change detection. The -1 balance
	 * forces the first refresh unless the balance itself is -1.
	 */
	private long sentBalance = -1;

	/**
	 * The MenuType factory uses this constructor. It leaves owner null, so stillValid fails and
	 * handle ignores every action.
	 */
	public MarketMenu(int syncId, Inventory inventory) { this(syncId, inventory, null); }

	public MarketMenu(int syncId, Inventory inventory, MarketBrokerEntity broker) {
		super(TYPE, syncId);
		this.broker = broker;
		owner = broker == null ? null : (ServerPlayer) inventory.player;
	}
	@Override public boolean stillValid(Player player) { return owner != null && owner == player && owner.containerMenu == this && MarketService.get(owner.level().getServer()).valid(owner, broker); }
	@Override public void clicked(int slotIndex, int button, ContainerInput input, Player player) {}
	@Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
	@Override public boolean clickMenuButton(Player player, int id) { return false; }
	@Override public void removed(Player player) { closed = true; super.removed(player); }

	public void handle(MarketAction action) {
		if (owner == null || action.menu() != containerId || !action.session().equals(session) || !stillValid(owner)) return;
		long now = owner.level().getGameTime();
		// While an operation is busy, actions only resend the current snapshot.
		if (busy) { send(); return; }
		// Allows 8 actions per 20-tick window. The ninth sends the warning once, and later ones
		// are dropped silently until the window resets.
		if (now >= nextAction) { nextAction = now + 20; actions = 0; }
		if (++actions > 8) {
			message = "Слишком много действий. Повторите через секунду";
			if (actions == 9) send();
			return;
		}
		MarketService service = MarketService.get(owner.level().getServer());
		try {
			if (action.kind() == MarketAction.Kind.VIEW) {
				quote = null; tab = action.tab(); page = action.page(); search = action.search().strip(); message = "";
			} else if (action.kind() == MarketAction.Kind.CONFIRM) service.confirm(this, action.quote());
			else service.quote(this, action);
		} catch (IllegalArgumentException ex) {
			// The exception text becomes the status shown to the player, and any pending quote is
			// discarded.
			quote = null; message = ex.getMessage();
		}
		send();
	}

	void send() {
		if (!stillValid(owner) || !ServerPlayNetworking.canSend(owner, MarketSnapshot.TYPE)) return;
		MarketService service = MarketService.get(owner.level().getServer());
		ServerPlayNetworking.send(owner, service.snapshot(this));
		sentState = service.state();
		sentBalance = WalletService.get(owner.level().getServer()).balance(owner.getUUID());
	}

	@Override public void broadcastChanges() {
		super.broadcastChanges();
		if (owner == null || !stillValid(owner)) return;
		long now = owner.level().getGameTime();
		if (now < nextRefresh) return;
		nextRefresh = now + 20;
		MarketService service = MarketService.get(owner.level().getServer());
		long balance = WalletService.get(owner.level().getServer()).balance(owner.getUUID());
		// State is compared by reference. The SELL tab is resent on every 20-tick refresh even
		// when nothing has changed.
		if (service.state() != sentState || balance != sentBalance || tab == MarketAction.Tab.SELL) send();
	}
}
