/*
 * Runs the server side of a station terminal window for one player. It holds the terminal, the
 * station id, and the selection, message and page that player sees. Client presses arrive as
 * StationAction and go to handle, which checks they belong to this open menu and allows one every
 * 4 ticks. It applies them through RailwayService and then sends a StationSnapshot, and
 * broadcastChanges also resends a snapshot once 20 ticks have passed. The menu has no slots, so
 * item moves and clicks do nothing.
 */
package ru.elrirel.railway;

import java.util.List;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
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

/** Server-owned station window. The player inventory does not serialize through this menu. */
public final class StationMenu extends AbstractContainerMenu {
	public static final MenuType<StationMenu> TYPE = Registry.register(BuiltInRegistries.MENU,
			Identifier.fromNamespaceAndPath("elrirel", "railway_station"),
			new MenuType<>(StationMenu::new, FeatureFlags.DEFAULT_FLAGS));

	private final ServerPlayer owner;
	private final BlockPos terminal;
	private final String station;
	private String selected = "";
	private String message = "Выберите станцию на карте.";
	private int page;
	private long nextAction, nextRefresh;

	public static void initialize() {
		// Calling this loads the class, which registers the menu type.
	}

	/**
	 * The menu type's factory builds this without an owner, so stillValid is false and handle and
	 * send do nothing.
	 */
	public StationMenu(int id, Inventory inventory) {
		this(id, inventory, null, null, "");
	}
	public StationMenu(int id, Inventory inventory, ServerPlayer owner,
	                   BlockPos terminal, String station) {
		super(TYPE, id);
		this.owner = owner;
		this.terminal = terminal;
		this.station = station;
	}

	@Override
	public boolean stillValid(Player player) {
		return owner != null && player == owner && RailwayService.get(owner.level().getServer())
				.valid(owner, terminal, station);
	}

	public void handle(StationAction action) {
		// The container id must match the menu the player has open, so a late packet for a closed
		// window is dropped.
		if (owner == null || owner.containerMenu != this || action.menu() != containerId || !stillValid(owner)) return;
		long now = owner.level().getGameTime();
		if (now < nextAction) return;
		nextAction = now + 4;
		RailwayService service = RailwayService.get(owner.level().getServer());
		switch (action.kind()) {
			case DONATE -> message = service.donate(owner, station);
			case SELECT -> {
				RailwayState.Station destination = service.state().stations().get(action.target());
				// An unknown station id is ignored, and no snapshot is sent.
				if (destination == null) return;
				selected = action.target();
				List<String> route = service.route(station, selected);
				// An empty route falls back to the service's notice; otherwise the station names
				// are joined with arrows.
				message = route.isEmpty() ? service.routeNotice(station, selected)
						: "Маршрут: " + route.stream()
								.map(id -> service.state().stations().get(id).name())
								.collect(Collectors.joining(" → "));
			}
			case PREVIOUS_PAGE -> page = Math.max(0, page - 1);
			case NEXT_PAGE -> page++;
			case REFRESH -> {}
		}
		send();
	}
	public void send() {
		if (owner == null || !stillValid(owner) ||
				!ServerPlayNetworking.canSend(owner, StationSnapshot.TYPE)) return;
		var snapshot = RailwayService.get(owner.level().getServer()).snapshot(
				owner, containerId, station, selected, message, page
		);
		// The page the snapshot reports replaces the stored one, since NEXT_PAGE increments with
		// no upper bound.
		page = snapshot.page();
		ServerPlayNetworking.send(owner, snapshot);
		nextRefresh = owner.level().getGameTime() + 20;
	}
	@Override
	public void broadcastChanges() {
		super.broadcastChanges();
		// This runs on every menu update, so without input a snapshot goes out again 20 ticks
		// after the last send.
		if (owner != null && owner.level().getGameTime() >= nextRefresh) send();
	}
	@Override
	public ItemStack quickMoveStack(Player player, int slot) {
		return ItemStack.EMPTY;
	}
	@Override
	public void clicked(int slot, int button, ContainerInput action, Player player) {
		// This menu intentionally exposes no container slots.
	}
}
