/*
 * Quest journal screen on the workshop screen base. It reads a journal snapshot from ClientJournal
 * and lets the player pick a visible quest line, using side buttons on wide viewports and a
 * dropdown on narrow ones. The chosen line's quests appear as a scrollable timeline, with a detail
 * block under the selected quest. Nearly every interaction changes some fields and then calls
 * init(), which rebuilds all widgets and the layout. timeline() does three jobs: with null
 * graphics it measures, with controls it creates row buttons, and from renderWorkshop it draws.
 * Server actions go through ClientJournal.send, and OPEN is sent on the first init only.
 */
package ru.elrirel.client.research;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import ru.elrirel.client.map.ClientMap;
import ru.elrirel.client.map.SurfaceMap;
import ru.elrirel.client.map.WorldMapScreen;
import ru.elrirel.expedition.ExpeditionCatalog;
import ru.elrirel.network.JournalActionPayload;
import ru.elrirel.network.JournalPayload;
import ru.elrirel.research.QuestJournal;
import ru.elrirel.research.ResearchCatalog;

/** Экран журнала заданий. */
public final class JournalScreen extends WorkshopScreen<AbstractContainerMenu> {
	/**
	 * Map screen this journal returns to, and the screen that "Show on map" centres on the target.
	 */
	private final WorldMapScreen map;
	/**
	 * Last snapshot applied; update() compares the live state against it to decide whether to
	 * rebuild.
	 */
	private JournalPayload snapshot;
	/**
	 * Line being browsed, which may differ from the tracked line snapshot.line().
	 */
	private QuestJournal.Line viewed;
	/**
	 * Index into QuestJournal.ALL; a negative value or a quest from another line makes init() pick
	 * a new one.
	 */
	private int selected = -1;
	/**
	 * Pixel offset of the timeline; init() clamps it to the content height.
	 */
	private int scroll;
	private int contentHeight;
	private int listX;
	private int listWidth;
	private int listTop;
	private boolean dropdown;
	private boolean initialized;
	/**
	 * When set, the next init() scrolls so the selected row is at the top of the list, then clears
	 * the flag.
	 */
	private boolean focusSelection = true;
	/**
	 * Row buttons created by the last controls pass; the draw pass finds them again by their y
	 * coordinate.
	 */
	private final List<WorkshopButton> rows = new ArrayList<>();

	public JournalScreen(WorldMapScreen map) {
		super(Component.literal("Задания"));
		this.map = map;
		// Starts on the tracked line and its current quest; current may be -1, and init() then
		// picks a quest.
		snapshot = ClientJournal.state();
		viewed = snapshot.line();
		selected = snapshot.current();
	}

	@Override
	public AbstractContainerMenu getMenu() {
		return minecraft.player.inventoryMenu;
	}

	@Override
	protected void init() {
		// The snapshot is refreshed on every rebuild, so the widgets always reflect the latest
		// ClientJournal state.
		snapshot = ClientJournal.state();
		List<QuestJournal.Line> lines = Arrays.stream(QuestJournal.Line.values())
				.filter(snapshot::visible)
				.toList();
		// If the browsed line is no longer visible, fall back to the tracked line and reselect
		// from scratch.
		if (!lines.contains(viewed)) {
			viewed = snapshot.line();
			selected = -1;
			focusSelection = true;
		}
		frame("Задания", width >= 540
				? snapshot.ready()
						? "Ваш путь · просмотр не меняет текущую линию"
						: "Получаем ваш прогресс…"
				: "", false);
		// Reserves 65 px below the list for the two button rows placed at +7 and +37.
		bodyBottom = top + panelHeight - 65;
		rows.clear();
		// A viewport of 500 px or more gets a 170 px column of line buttons; for example, width
		// 600 gives a list at viewportX+170 that is 430 wide.
		boolean wide = viewportWidth >= 500;
		if (wide) {
			dropdown = false;
		}
		listX = wide ? viewportX + 170 : viewportX;
		listWidth = wide ? viewportWidth - 170 : viewportWidth;
		listTop = wide ? bodyTop : top + 72;
		if (wide) {
			for (int i = 0; i < lines.size(); i++) {
				QuestJournal.Line line = lines.get(i);
				int y = bodyTop + i * 60;
				WorkshopButton control = button(viewportX, y, 158, 52,
						line.label(), summary(line), ItemStack.EMPTY,
						viewed == line ? 0xFFE9BC7E : 0xFFAFBCAC,
						() -> view(line)).module();
				// Line buttons stay inert until the server has sent progress.
				control.active = snapshot.ready();
			}
		} else {
			// On narrow layouts, one header button toggles the dropdown, and only when there is
			// more than one line to choose from.
			button(viewportX, top + 44, viewportWidth, 22,
					viewed.label() + (lines.size() > 1 ? " ▾" : ""),
					"Взятые в работу линии", ItemStack.EMPTY,
					0xFFE9BC7E, () -> {
						dropdown = !dropdown;
						init();
					}).active = snapshot.ready() && lines.size() > 1;
		}
		List<Integer> indices = IntStream.range(0, QuestJournal.ALL.size())
				.filter(index -> QuestJournal.ALL.get(index).line() == viewed)
				.boxed()
				.toList();
		// Prefer the current quest if it belongs to the viewed line, otherwise the line's first
		// quest.
		if (selected < 0 || QuestJournal.ALL.get(selected).line() != viewed) {
			selected = snapshot.current() >= 0
					&& QuestJournal.ALL.get(snapshot.current()).line() == viewed
					? snapshot.current()
					: indices.getFirst();
		}
		if (focusSelection) {
			// Rows before the selected one are exactly 48 px each, because the detail block comes
			// only after the selected row; the third row gives a scroll of 96.
			scroll = indices.indexOf(selected) * 48;
			focusSelection = false;
		}
		// Measuring pass: null graphics and no controls, so it only returns the height.
		contentHeight = timeline(null, indices, false);
		// For example, a content height of 500 in a 300 px visible band limits scroll to 0..200.
		scroll = Math.clamp(scroll, 0,
				Math.max(0, contentHeight - (bodyBottom - listTop)));
		// With the dropdown open, no rows or scroll controls are created, so only the dropdown
		// items take clicks in that area.
		if (!dropdown) {
			timeline(null, indices, true);
			scrollControls(listX + listWidth, listTop, bodyBottom, scroll,
					contentHeight, this::scrollBy);
		}

		int buttonWidth = (viewportWidth - 8) / 2;
		String track = viewed == snapshot.line()
				? "✓ Линия отслеживается"
				: "Отслеживать линию";
		// Asks the server to track the viewed line, identified by its ordinal.
		WorkshopButton follow = button(viewportX, bodyBottom + 7, buttonWidth, 23,
				track, "Выбрать текущую подсказку в игре", ItemStack.EMPTY, 0xFF98C887,
				() -> ClientJournal.send(JournalActionPayload.Action.LINE,
						viewed.ordinal()));
		follow.active = snapshot.ready();
		WorkshopButton show = button(viewportX + buttonWidth + 8, bodyBottom + 7,
				buttonWidth, 23, "Показать на карте", "Перейти к цели текущего задания",
				ItemStack.EMPTY, 0xFFE9BC7E, () -> {
					// The target is read at click time from ClientJournal rather than from the
					// snapshot.
					JournalPayload.Target target = ClientJournal.target();
					if (target != null) {
						map.centerOn(target.x(), target.z());
						minecraft.gui.setScreen(map);
					}
				});
		// Enabled only when the selected quest is the current quest on the tracked line and it has
		// a target.
		show.active = snapshot.ready() && snapshot.target() != null
				&& selected == snapshot.current()
				&& viewed == snapshot.line();
		button(viewportX, bodyBottom + 37, 102, 23, "← К карте",
				"Вернуться к прежнему виду карты", ItemStack.EMPTY, 0xFF496153,
				this::onClose);
		// Sends 1 to re-enable hints when they are hidden, and 0 to hide them.
		button(viewportX + viewportWidth - 144, bodyBottom + 37, 144, 23,
				snapshot.hidden() ? "Включить подсказки" : "Скрыть подсказки",
				"Выбранная линия сохранится", ItemStack.EMPTY, 0xFF496153,
				() -> ClientJournal.send(JournalActionPayload.Action.HINTS,
						snapshot.hidden() ? 1 : 0)).active = snapshot.ready();
		// Dropdown items are added last, at a 24 px pitch below the header button.
		if (dropdown && !wide) {
			for (int i = 0; i < lines.size(); i++) {
				QuestJournal.Line line = lines.get(i);
				button(viewportX + 2, top + 68 + i * 24, viewportWidth - 4, 24,
						line.label(), summary(line), ItemStack.EMPTY,
						viewed == line ? 0xFFE9BC7E : 0xFF496153,
						() -> view(line));
			}
		}
		// Later init() calls from rebuilds do not send OPEN again for this screen instance.
		if (!initialized) {
			initialized = true;
			ClientJournal.send(JournalActionPayload.Action.OPEN, 0);
		}
	}

	/**
	 * Counts completed quests of the line, reading statuses by their index in ALL; the result
	 * looks like "Текущая · 2 / 5" for the tracked line.
	 */
	private String summary(QuestJournal.Line line) {
		String tracked = snapshot.line() == line ? "Текущая · " : "";
		int complete = 0;
		int total = 0;
		for (int i = 0; i < QuestJournal.ALL.size(); i++) {
			if (QuestJournal.ALL.get(i).line() != line) {
				continue;
			}
			total++;
			if (snapshot.statuses().get(i) == QuestJournal.Status.COMPLETE) {
				complete++;
			}
		}
		return tracked + complete + " / " + total;
	}

	/**
	 * Switching lines clears the selection, so init() picks one and scrolls to it.
	 */
	private void view(QuestJournal.Line line) {
		viewed = line;
		selected = -1;
		focusSelection = true;
		dropdown = false;
		init();
	}

	/**
	 * Any scroll closes the dropdown and rebuilds, which also clamps the new offset.
	 */
	private void scrollBy(int delta) {
		scroll += delta;
		dropdown = false;
		init();
	}

	private String status(int index) {
		return snapshot.statuses().get(index).label();
	}

	/**
	 * Раскладывает задания просматриваемой линии: рисует при ненулевом g,
	 * добавляет кнопки строк при controls. Возвращает высоту содержимого.
	 */
	private int timeline(GuiGraphicsExtractor g, List<Integer> indices, boolean controls) {
		// y is in screen coordinates; the return value adds scroll back, so the height does not
		// depend on the scroll position.
		int y = listTop - scroll;
		// The completion banner goes above the rows when every quest of the line is complete.
		if (indices.stream().allMatch(i ->
				snapshot.statuses().get(i) == QuestJournal.Status.COMPLETE)) {
			y += paragraph(g,
					"Линия завершена! Новые экспедиции можно начать в своём терминале.",
					listX + 10, y, listWidth - 50, 0xFF98C887) + 12;
		}
		for (int index : indices) {
			QuestJournal.Quest quest = QuestJournal.ALL.get(index);
			QuestJournal.Status status = snapshot.statuses().get(index);
			int accent = status == QuestJournal.Status.COMPLETE ? 0xFF98C887
					: index == snapshot.current() ? 0xFFE9BC7E : 0xFFAFBCAC;
			// Buttons are made only for rows that overlap the visible band, using the 44 px row
			// height for the check.
			if (controls && y + 44 > listTop && y < bodyBottom) {
				int chosen = index;
				WorkshopButton row = addWidget(new WorkshopButton(listX, y,
						listWidth - 28, 42,
						(status == QuestJournal.Status.COMPLETE ? "✓ "
								: index == snapshot.current() ? "▶ " : "") + quest.title(),
						quest.category() + " · " + status(index), icon(quest.icon()), accent,
						() -> {
							selected = chosen;
							focusSelection = true;
							init();
						}).module());
				// Кнопка ограничена видимой областью списка.
				row.clipTo(new ScreenRectangle(listX, listTop, listWidth - 28,
						Math.max(1, bodyBottom - listTop)));
				rows.add(row);
			}
			if (g != null) {
				for (WorkshopButton row : rows) {
					// Rows are matched by y, which holds only while scroll is unchanged since the
					// last init(); every scroll path rebuilds first.
					if (row.getY() == y) {
						row.extractRenderState(g, lastMouseX, lastMouseY, 0);
					}
				}
			}
			// 48 px pitch for a 42 px button.
			y += 48;
			if (selected == index) {
				y += detail(g, index, listX + 10, y, listWidth - 50) + 12;
			}
		}
		// Height of the whole timeline, including banner and detail blocks.
		return y - listTop + scroll;
	}

	/**
	 * Measures the detail block when g is null and draws it otherwise; returns the height used
	 * from start.
	 */
	private int detail(GuiGraphicsExtractor g, int index, int x, int start, int w) {
		QuestJournal.Quest quest = QuestJournal.ALL.get(index);
		int y = start;
		y += paragraph(g, quest.description(), x, y, w, 0xFFF2EEDC) + 8;
		if (snapshot.statuses().get(index) == QuestJournal.Status.LOCKED) {
			String reason = quest.line() == QuestJournal.Line.EXPEDITIONS
					? "Сначала откройте личный терминал и завершите предыдущую экспедицию."
					: "Выполните предыдущие шаги. Материалы можно подготовить заранее.";
			y += paragraph(g, reason, x, y, w, 0xFFE9BC7E) + 8;
		}
		// The live hint is shown only for the current quest, and only when it adds something
		// beyond the description.
		if (index == snapshot.current() && !snapshot.hint().equals(quest.description())) {
			y += paragraph(g, snapshot.hint(), x, y, w, 0xFFE9BC7E) + 8;
		}
		for (int i = 0; i < quest.steps().size(); i++) {
			// checks holds one bit per step; for example, a value of 5 marks steps 0 and 2 as
			// done.
			boolean done = (snapshot.checks().get(index) & (1 << i)) != 0;
			y += paragraph(g, (done ? "✓ " : "□ ") + quest.steps().get(i).text(),
					x, y, w, done ? 0xFF98C887 : 0xFFF2EEDC) + 5;
		}
		// Research progress appears under two intro quests; seconds are shown as m:ss, so 125
		// becomes 2:05.
		if (snapshot.research() >= 0
				&& quest.line() == QuestJournal.Line.INTRO
				&& (quest.id().equals("metallurgy") || quest.id().equals("terminal_tech"))) {
			y += paragraph(g, "Идёт исследование: "
					+ ResearchCatalog.SKILLS.get(snapshot.research()).name()
					+ " · " + snapshot.seconds() / 60 + ":"
					+ String.format(Locale.ROOT, "%02d", snapshot.seconds() % 60),
					x, y, w, 0xFFE9BC7E) + 8;
		}
		if (!quest.materials().isEmpty()) {
			// Sorted keys let index k map to a stable material key; -1 means the amount is not
			// known yet.
			List<String> keys = quest.materials().keySet().stream().sorted().toList();
			y += materials(g, quest.materials(),
					k -> snapshot.ready() ? snapshot.available(keys.get(k)) : -1,
					x, y + 4, w) + 14;
		}
		y += paragraph(g, quest.help(), x, y, w, 0xFFAFBCAC) + 10;
		if (quest.diagram() != QuestJournal.Diagram.NONE) {
			y += diagram(g, quest.diagram(), x, y, w);
		}
		if (quest.line() == QuestJournal.Line.EXPEDITIONS) {
			// Expedition quests list the rewards of the expedition bound to their service action.
			List<ExpeditionCatalog.Reward> rewards = ExpeditionCatalog.byAction(
					quest.serviceAction()).rewards();
			y += paragraph(g, "Предметы в награду:", x, y, w, 0xFFE9BC7E) + 5;
			for (ExpeditionCatalog.Reward reward : rewards) {
				y += paragraph(g, reward.count() + " × "
						+ icon(reward.item()).getHoverName().getString()
						+ (reward.name().isEmpty() ? "" : " · " + reward.name()),
						x, y, w, 0xFFF2EEDC) + 3;
			}
		}
		return y - start;
	}

	/**
	 * Returns the same height whether or not it draws: CONNECTION draws a 55 px panel and returns
	 * 65, and other diagrams draw 91 and return 101, so measuring matches drawing.
	 */
	private int diagram(GuiGraphicsExtractor g, QuestJournal.Diagram diagram, int x, int y, int w) {
		if (diagram == QuestJournal.Diagram.CONNECTION) {
			if (g != null) {
				panel(g, x, y, w, 55, 0xFF1B3026);
				itemIcon(g, icon("elrirel:forge"), x + 8, y + 8, 1.5F);
				g.fill(x + 39, y + 20, x + 63, y + 23, 0xFF98C887);
				itemIcon(g, icon("elrirel:vise"), x + 69, y + 8, 1.5F);
				g.text(font, "Вплотную → открыть кузницу", x + 8, y + 40,
						0xFF98C887, false);
			}
			return 65;
		}
		if (g != null) {
			panel(g, x, y, w, 91, 0xFF1B3026);
			for (int i = 0; i < 3; i++) {
				g.fill(x + 15, y + 8 + i * 14, x + 24, y + 21 + i * 14,
						i == 2 ? 0xFF75995A : 0xFF98C887);
				g.outline(x + 15, y + 8 + i * 14, 9, 13, 0xFF2D5030);
			}
			g.text(font, "Верх срезать", x + 35, y + 12, 0xFF98C887, false);
			g.text(font, "Низ оставить", x + 35, y + 39,
					0xFFE9BC7E, false);
			g.fill(x + 11, y + 58, x + 28, y + 70, 0xFF468AAD);
			g.fill(x + 11, y + 70, x + 28, y + 84, 0xFFB5A489);
			g.text(font, "Вода прямо над", x + 35, y + 58, 0xFFF2EEDC, false);
			g.text(font, "песком или гравием", x + 35, y + 72,
					0xFFE9BC7E, false);
		}
		return 101;
	}

	private static ItemStack icon(String id) {
		return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
	}

	private int paragraph(GuiGraphicsExtractor g, String text, int x, int y, int w, int color) {
		// Wraps to at least 20 px wide; each line takes 11 px, and the height is returned even
		// when nothing is drawn.
		List<FormattedCharSequence> lines = font.split(Component.literal(text), Math.max(20, w));
		if (g != null) {
			for (int i = 0; i < lines.size(); i++) {
				g.text(font, lines.get(i), x, y + i * 11, color, false);
			}
		}
		return lines.size() * 11;
	}

	public void tick() {
		// Leaves the journal entirely once the surface map is unavailable.
		if (!SurfaceMap.available(minecraft)) {
			minecraft.gui.setScreen(null);
			return;
		}
		update();
	}

	public void update() {
		if (!ClientJournal.state().equals(snapshot)) {
			JournalPayload next = ClientJournal.state();
			// If the player was watching the current quest of the tracked line, the selection
			// follows when the server advances it.
			if (viewed == next.line() && selected == snapshot.current()
					&& next.current() != snapshot.current()) {
				selected = next.current();
				focusSelection = true;
			}
			init();
		}
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		if (inside(x, y, listX, listTop, listWidth, bodyBottom - listTop)) {
			// 45 px per wheel notch; a negative vertical value scrolls the list down.
			scrollBy((int) (-vertical * 45.0));
			return true;
		}
		return super.mouseScrolled(x, y, horizontal, vertical);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// The map key closes the journal outright instead of returning to the map.
		if (ClientMap.matchesOpen(event)) {
			minecraft.gui.setScreen(null);
			return true;
		}
		// Escape first closes an open dropdown; a second press goes to the default handling.
		if (event.key() == GLFW.GLFW_KEY_ESCAPE && dropdown) {
			dropdown = false;
			init();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void onClose() {
		// Returns to the map only while it can still be shown.
		minecraft.gui.setScreen(SurfaceMap.available(minecraft) ? map : null);
	}

	@Override
	protected void renderWorkshop(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		panel(g, listX, listTop, listWidth, bodyBottom - listTop, 0xFF1B3026);
		if (dropdown) {
			return;
		}
		// Clips timeline drawing to the list panel so rows scrolled out of the band are hidden.
		g.enableScissor(listX, listTop, listX + listWidth, bodyBottom);
		List<Integer> indices = IntStream.range(0, QuestJournal.ALL.size())
				.filter(i -> QuestJournal.ALL.get(i).line() == viewed)
				.boxed()
				.toList();
		timeline(g, indices, false);
		g.disableScissor();
		scrollbar(g, listX + listWidth, listTop, bodyBottom, scroll, contentHeight);
	}
}
