/*
 * Client screen for a railway station menu that shows the latest server snapshot across five tabs:
 * a network map, the route leg by leg, material donations, founders and the treasury. update
 * accepts only snapshots addressed to this menu's container id, and until one arrives every tab
 * shows a loading notice. init lays out the tab row and the buttons of the current tab, and it
 * runs again on every tab switch. On the map tab, tick rebuilds the clickable station buttons
 * whenever the snapshot's layout fingerprint changes. Player choices go back to the server as
 * StationAction packets.
 */
package ru.elrirel.client.railway;

import java.util.ArrayList;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import ru.elrirel.railway.HexCell;
import ru.elrirel.railway.RailwayState;
import ru.elrirel.railway.StationAction;
import ru.elrirel.railway.StationMenu;
import ru.elrirel.railway.StationSnapshot;
import ru.elrirel.railway.StationStructure;

public final class StationScreen extends Screen implements MenuAccess<StationMenu> {
	private final StationMenu menu;
	/**
	 * Latest snapshot for this menu; null until the first matching one arrives, and every drawing
	 * path checks for that.
	 */
	private StationSnapshot snapshot;
	/**
	 * Open tab index from 0 to 4, in the order of the tab buttons; it survives the init reruns.
	 */
	private int tab;
	private int left;
	private int top;
	private int panelWidth;
	private int panelHeight;
	/**
	 * Map station buttons kept apart so tick can remove exactly these without touching the tab or
	 * paging widgets.
	 */
	private final List<Button> stations = new ArrayList<>();
	/**
	 * Fingerprint of the snapshot the station buttons were built from; init resets it to empty so
	 * the next map-tab tick rebuilds the buttons that clearWidgets removed.
	 */
	private String layout = "";
	/**
	 * Zero-based page of route legs, paged on the client, unlike map pages, which come from the
	 * server.
	 */
	private int routePage;

	public StationScreen(StationMenu menu, Inventory inventory, Component title) {
		super(title);
		this.menu = menu;
	}

	@Override
	public StationMenu getMenu() {
		return menu;
	}

	public void update(StationSnapshot snapshot) {
		// Snapshots carrying another container id are ignored.
		if (snapshot.menu() == menu.containerId) {
			this.snapshot = snapshot;
		}
	}

	@Override
	protected void init() {
		// The panel fills the screen minus an 8-pixel margin on each side.
		left = 8;
		top = 8;
		panelWidth = width - 16;
		panelHeight = height - 16;
		clearWidgets();
		stations.clear();
		layout = "";
		String[] tabs = {
				panelWidth < 420 ? "Карта" : "Карта сети",
				"Маршрут",
				panelWidth < 420 ? "Ресурсы" : "Восстановление",
				panelWidth < 420 ? "Основ." : "Основатели",
				"Казна"
		};
		for (int index = 0; index < tabs.length; index++) {
			// The tab buttons split the panel into fifths: on a 500-pixel panel each is (500-32)/5
			// = 93 wide, placed 96 apart from left+8.
			int next = index;
			addRenderableWidget(Button.builder(Component.literal(tabs[index]), button -> {
				tab = next;
				init();
			}).bounds(left + 8 + index * (panelWidth - 16) / 5, top + 23, (panelWidth - 32) / 5, 20).build());
		}
		addRenderableWidget(Button.builder(Component.literal("Закрыть"), button -> onClose())
				.bounds(left + panelWidth - 88, top + panelHeight - 27, 80, 20).build());
		if (tab == 2) {
			addRenderableWidget(Button.builder(Component.literal("Внести нужные ресурсы из инвентаря"), button ->
					send(StationAction.Kind.DONATE, "")).bounds(left + 8, top + panelHeight - 27, Math.min(panelWidth - 105, 300), 20).build());
		}
		if (tab == 0) {
			// Map paging is decided by the server, which replies with a snapshot whose new page
			// changes the layout fingerprint.
			addRenderableWidget(Button.builder(Component.literal("←"), button -> send(StationAction.Kind.PREVIOUS_PAGE, ""))
					.bounds(left + 8, top + panelHeight - 27, 30, 20).build());
			addRenderableWidget(Button.builder(Component.literal("→"), button -> send(StationAction.Kind.NEXT_PAGE, ""))
					.bounds(left + 44, top + panelHeight - 27, 30, 20).build());
		}
		if (tab == 1) {
			addRenderableWidget(Button.builder(Component.literal("← Этапы"), button -> routePage = Math.max(0, routePage - 1))
					.bounds(left + 8, top + panelHeight - 27, 90, 20).build());
			addRenderableWidget(Button.builder(Component.literal("Этапы →"), button -> {
				if (snapshot != null) {
					// The last page is (ids - 2) / legsPerPage, which is (legs - 1) / per page: 7
					// ids and 2 legs per page give pages 0 to 2.
					routePage = Math.min(Math.max(0, (snapshot.route().size() - 2) / legsPerPage()), routePage + 1);
				}
			}).bounds(left + 104, top + panelHeight - 27, 90, 20).build());
		}
	}

	private void send(StationAction.Kind kind, String target) {
		// The action is dropped unless this menu is still the player's open container.
		if (minecraft.player != null && minecraft.player.containerMenu == menu) {
			ClientPlayNetworking.send(new StationAction(menu.containerId, kind, target));
		}
	}

	public void tick() {
		if (snapshot == null) {
			return;
		}
		// Page, selection and each node's id, name and stage form the fingerprint, so the buttons
		// are rebuilt whenever any of these change.
		String next = snapshot.page() + ":" + snapshot.selected() + ":" + snapshot.nodes().stream()
				.map(n -> n.id() + n.name() + n.stage()).collect(Collectors.joining(","));
		// Rebuilding happens only on the map tab; after a tab switch, init has reset layout, so
		// the next tick rebuilds the buttons.
		if (tab == 0 && !next.equals(layout)) {
			for (Button button : stations) {
				removeWidget(button);
			}
			stations.clear();
			layout = next;
			for (StationSnapshot.Node node : snapshot.nodes()) {
				int x = mapX(node.x());
				int y = mapY(node.z());
				// The selected node is gold, active stations are green and all others are tan.
				int color = node.id().equals(snapshot.selected()) ? 0xF3D77E
						: node.stage() == RailwayState.Stage.ACTIVE ? 0xB9E4C6 : 0xC2AD8C;
				// Width is the text width plus 16, kept between 84 and the smaller of 160 and the
				// panel width minus 16.
				int buttonWidth = Math.clamp(font.width(node.name()) + 16, 84, Math.min(160, panelWidth - 16));
				Button button = addRenderableWidget(Button.builder(Component.literal(node.name()).withColor(color), pressed ->
						send(StationAction.Kind.SELECT, node.id())).bounds(Math.clamp(x - buttonWidth / 2, left + 6, left + panelWidth - buttonWidth - 6), Math.clamp(y - 8, top + 53, top + panelHeight - 85), buttonWidth, 18).build());
				stations.add(button);
				button.setTooltip(Tooltip.create(Component.literal(node.name() + " · " + stage(node.stage()) + " · X " + node.x() + ", Z " + node.z())));
			}
		}
	}

	/**
	 * Gives pixels per block so the nodes' spread fits the map area: nodes spanning 1000 by 200
	 * blocks on a 600x400 panel give min(415/1000, 253/200) = 0.415.
	 */
	private double scale() {
		if (snapshot == null || snapshot.nodes().size() < 2) {
			return 0.05;
		}
		double dx = snapshot.nodes().stream().mapToInt(StationSnapshot.Node::x).max().orElse(1)
				- snapshot.nodes().stream().mapToInt(StationSnapshot.Node::x).min().orElse(0);
		double dz = snapshot.nodes().stream().mapToInt(StationSnapshot.Node::z).max().orElse(1)
				- snapshot.nodes().stream().mapToInt(StationSnapshot.Node::z).min().orElse(0);
		return Math.min((panelWidth - 185) / Math.max(1, dx), mapHeight() / Math.max(1, dz));
	}

	private int mapHeight() {
		// Map area height, never below 20.
		return Math.max(20, panelHeight - 147);
	}

	/**
	 * Centres the midpoint of the nodes' x range on the panel's middle; each call recomputes the
	 * statistics and the scale over all nodes.
	 */
	private int mapX(int x) {
		IntSummaryStatistics values = snapshot.nodes().stream().mapToInt(StationSnapshot.Node::x).summaryStatistics();
		double center = values.getCount() == 0 ? 0 : ((double) values.getMax() + values.getMin()) * 0.5;
		return (int) (left + panelWidth * 0.5 + (x - center) * scale());
	}

	private int mapY(int z) {
		IntSummaryStatistics values = snapshot.nodes().stream().mapToInt(StationSnapshot.Node::z).summaryStatistics();
		double center = values.getCount() == 0 ? 0 : ((double) values.getMax() + values.getMin()) * 0.5;
		// Same mapping for z, placed under a 62-pixel header.
		return (int) (top + 62 + mapHeight() * 0.5 + (z - center) * scale());
	}

	private static String stage(RailwayState.Stage stage) {
		return switch (stage) {
			case RUINS -> "Руины";
			case RESTORING -> "Сбор ресурсов";
			case BUILDING -> "Строительство";
			case ACTIVE -> "Работает";
		};
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Text is drawn over the background; super, called last, then draws the widgets on top.
		graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xF0182421);
		graphics.text(font, Component.literal("Железнодорожная станция"), left + 10, top + 9, 0xFFE7DAB6, false);
		if (snapshot == null) {
			graphics.text(font, Component.literal("Загружаем сеть…"), left + 12, top + 65, 0xFFFFFFFF, false);
		} else if (tab == 0) {
			// Collectors.toMap throws on duplicate node ids.
			Map<String, StationSnapshot.Node> nodes = snapshot.nodes().stream()
					.collect(Collectors.toMap(StationSnapshot.Node::id, n -> n));
			for (StationSnapshot.Edge edge : snapshot.edges()) {
				StationSnapshot.Node a = nodes.get(edge.from());
				StationSnapshot.Node b = nodes.get(edge.to());
				// Edges whose endpoint is not among the snapshot's nodes are skipped.
				if (a == null || b == null) {
					continue;
				}
				int color = edge.built() ? 0xFF637D71 : 0xFF645E51;
				// The gold highlight needs both endpoints somewhere in the route, not necessarily
				// next to each other.
				if (snapshot.route().contains(edge.from()) && snapshot.route().contains(edge.to())) {
					color = 0xFFF3D77E;
				}
				int x = mapX(a.x());
				int y = mapY(a.z());
				int dx = mapX(b.x()) - x;
				int dy = mapY(b.z()) - y;
				// The line is drawn as 2x2 dots stepped along the longer axis: with dx=40 and
				// dy=10, 41 dots advance x by 1 and y by a quarter each.
				int n = Math.max(Math.abs(dx), Math.abs(dy));
				for (int i = 0; i <= n; i++) {
					// Unbuilt edges are dashed: steps 4 to 7 of every 8 are skipped.
					if (!edge.built() && (i % 8) >= 4) {
						continue;
					}
					// Math.max(n, 1) avoids dividing by zero when both ends map to one point.
					graphics.fill(x + dx * i / Math.max(n, 1), y + dy * i / Math.max(n, 1),
							x + dx * i / Math.max(n, 1) + 2, y + dy * i / Math.max(n, 1) + 2, color);
				}
			}
			graphics.text(font, Component.literal("Страница " + (snapshot.page() + 1) + " / " + snapshot.pages()), left + 82, top + panelHeight - 21, 0xFFCDC9B9, false);
			// Route element 1 is the first train's destination; a route of 4 ids reports 2
			// transfers.
			if (snapshot.route().size() > 1) {
				String first = snapshot.route().get(1);
				StationSnapshot.Node destination = nodes.get(first);
				String instruction = "Первый поезд: до «" + (destination == null ? first : destination.name()) + "». Пересадок: "
						+ Math.max(0, snapshot.route().size() - 2) + ".";
				graphics.text(font, font.plainSubstrByWidth(instruction, panelWidth - 20), left + 10, top + panelHeight - 64, 0xFFF3D77E, false);
			}
		} else if (tab == 1) {
			int legs = Math.max(0, snapshot.route().size() - 1);
			int perPage = legsPerPage();
			// The page is clamped on every frame, because the route can shrink or a resize can
			// change the legs per page.
			routePage = Math.clamp(routePage, 0, Math.max(0, (legs - 1) / perPage));
			int y = top + 60;
			if (legs == 0) {
				graphics.text(font, Component.literal("Выберите доступную станцию на карте сети."), left + 12, y, 0xFFCDC9B9,
						false);
			}
			// Each leg takes a 57-pixel block, the same divisor legsPerPage uses.
			for (int leg = routePage * perPage; leg < Math.min(legs, routePage * perPage + perPage); leg++) {
				String from = snapshot.route().get(leg);
				String to = snapshot.route().get(leg + 1);
				// The track is 1 when StationStructure.lane returns 0 for the cells parsed from
				// both ids, and 2 otherwise.
				int track = StationStructure.lane(HexCell.parse(from), HexCell.parse(to)) == 0 ? 1 : 2;
				String heading = (leg + 1) + ". " + name(from) + " → " + name(to);
				graphics.text(font, font.plainSubstrByWidth(heading, panelWidth - 24), left + 12, y, 0xFFF3D77E, false);
				graphics.text(font, font.plainSubstrByWidth("Путь " + track + " · поезд до «" + name(to) + "».", panelWidth - 24), left + 12, y + 15, 0xFFE3DEC9, false);
				graphics.text(font,
						Component.literal(
								leg + 1 < legs ? "Пересадка на следующей остановке." : "На остановке выйдите: вы прибыли."),
						left + 12, y + 30, 0xFFCDC9B9, false);
				y += 57;
			}
		} else if (tab == 2) {
			int y = top + 58;
			for (StationSnapshot.Material material : snapshot.materials()) {
				// Material ids are resolved in the default namespace of the item registry.
				Item item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(material.id()));
				String name = new ItemStack(item).getHoverName().getString();
				graphics.text(font, font.plainSubstrByWidth(
								name + ": " + material.delivered() + " / " + material.required()
										+ "  ·  ценность " + material.value(),
								panelWidth - 24),
						left + 12, y, 0xFFE3DEC9, false);
				// Rows are tighter on panels shorter than 260 pixels.
				y += panelHeight < 260 ? 13 : 15;
			}
			graphics.text(font,
					Component.literal("Вклад: " + percent(snapshot.personal(), snapshot.total()) + ". Основатель: > 20%."),
					left + 12, y + 8, 0xFFF3D77E, false);
		} else if (tab == 4) {
			graphics.text(font, Component.literal("Казна станции"), left + 12, top + 64, 0xFFF3D77E, false);
			// Thousands are separated by spaces, so 1234567 becomes "1 234 567".
			String balance = String.format(Locale.ROOT, "%,d", snapshot.treasury()).replace(',', ' ');
			graphics.text(font, Component.literal(balance + " монет"), left + 12, top + 86, 0xFFF3D77E, false);
			graphics.text(font, Component.literal("Поступления за отправку товаров."), left + 12, top + 111, 0xFFCDC9B9, false);
			graphics.text(font, Component.literal("Расходование пока недоступно."), left + 12, top + 127, 0xFFCDC9B9, false);
		} else {
			int y = top + 60;
			// A candidate notice is shown while the received amount is below the total.
			if (snapshot.received() < snapshot.total()) {
				graphics.text(font, Component.literal(
								"Кандидаты в основатели; список закрепится после сбора сметы."),
						left + 12, y, 0xFFCDC9B9, false);
				y += 20;
			}
			for (StationSnapshot.Founder founder : snapshot.founders()) {
				graphics.text(font, Component.literal(
								founder.name() + "  ·  " + percent(founder.value(), snapshot.total())),
						left + 16, y, 0xFFF3D77E, false);
				y += 23;
			}
			if (snapshot.founders().isEmpty()) {
				graphics.text(font, Component.literal("Пока нет участников с вкладом больше 20% сметы."),
						left + 12, y, 0xFFCDC9B9, false);
			}
		}
		if (snapshot != null) {
			// The server's message line appears on every tab once a snapshot exists.
			graphics.text(font, font.plainSubstrByWidth(snapshot.message(), panelWidth - 20), left + 10,
					top + panelHeight - 48, 0xFFE3DEC9, false);
		}
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	private String name(String id) {
		// Ids with no matching node fall back to a prefixed label.
		return snapshot.nodes().stream().filter(node -> node.id().equals(id)).map(StationSnapshot.Node::name)
				.findFirst().orElse("Станция " + id);
	}

	private int legsPerPage() {
		// 130 pixels go to the header and footer and each leg takes 57: a 400-pixel panel gives
		// (400-130)/57 = 4, and the result is at least 1.
		return Math.max(1, (panelHeight - 130) / 57);
	}

	private static String percent(long value, long total) {
		// A zero total shows 0.0% instead of dividing; 250 of 1000 gives "25.0%".
		return String.format(Locale.ROOT, "%.1f%%", total == 0 ? 0.0 : value * 100.0 / total);
	}

	public boolean isPauseScreen() {
		// The game keeps running while the screen is open.
		return false;
	}

	public boolean isInGameUi() {
		return true;
	}

	@Override
	public void onClose() {
		// Closes through the player's container when a player exists; otherwise only the screen is
		// cleared.
		if (minecraft.player != null) {
			minecraft.player.closeContainer();
		} else {
			minecraft.gui.setScreen(null);
		}
	}
}
