package ru.elrirel.railway;

import java.util.List;

/** Russian station names: fixed ones for the three starter stations, landscape-based ones for the rest. */
public final class StationNames {
	// Hub, its eastern and its south-eastern neighbour.
	private static final List<String> INITIAL = List.of("Центральная", "Рассветная", "Полуденная");

	public enum Landscape {
		RIVER(List.of("Заречье", "Приречная", "Перевоз", "Затон", "Бережки", "Излучина", "Устье", "Плёс",
				"Брод", "Заводь", "Протока", "Старица", "Паромная", "Камышовка", "Ивняки", "Верховье",
				"Низовье", "Речица")),
		COAST(List.of("Приморская", "Гавань", "Маяк", "Лагуна", "Бухта", "Причал", "Прибой", "Отмель",
				"Коса", "Солёная", "Рыбацкая", "Волнорез", "Лоцманская", "Мыс", "Чаячья", "Штормовая",
				"Пристань", "Залив")),
		HIGHLAND(List.of("Перевал", "Каменка", "Утёс", "Скалистая", "Горная", "Кремнёвая", "Седловина",
				"Орлиная", "Ущелье", "Гранитная", "Крутояр", "Вершина", "Подгорная", "Рудная", "Осыпь",
				"Ледниковая", "Туманная", "Кряж")),
		WOODLAND(List.of("Сосновка", "Березняк", "Дубрава", "Ельник", "Кедровая", "Просека", "Боровая",
				"Опушка", "Хвойная", "Рябиновка", "Осинники", "Липовая", "Глухомань", "Смолистая",
				"Пихтовая", "Брусничная", "Кордон", "Чаща")),
		OPEN(List.of("Полевая", "Раздолье", "Луговая", "Степная", "Ковыльная", "Привольная", "Васильковая",
				"Хуторская", "Сенокосная", "Ромашковая", "Курган", "Ветряки", "Жаворонки", "Межа", "Околица",
				"Вольная", "Овражная", "Ясная"));

		private final List<String> names;

		Landscape(final List<String> names) {
			this.names = names;
		}
	}

	private StationNames() {
	}

	public static String initial(final int index) {
		return INITIAL.get(index);
	}

	/** Same cell, seed and used names give the same name; never one from {@code used}. */
	public static String choose(final HexCell cell, final long seed, final Landscape landscape,
			final List<String> used) {
		final List<String> names = landscape.names;
		final int start = Math.floorMod(mix(seed, cell), names.size());
		// Once the landscape's names run out, they repeat with a number, as renamed duplicates do.
		for (int round = 1; ; round++) {
			for (int i = 0; i < names.size(); i++) {
				final String base = names.get((start + i) % names.size());
				final String name = round == 1 ? base : base + " · " + round;
				if (!used.contains(name)) return name;
			}
		}
	}

	private static long mix(final long seed, final HexCell cell) {
		long h = seed ^ cell.q() * 0x9E3779B97F4A7C15L ^ cell.r() * 0xC2B2AE3D27D4EB4FL;
		h = (h ^ h >>> 30) * 0xBF58476D1CE4E5B9L;
		h = (h ^ h >>> 27) * 0x94D049BB133111EBL;
		return h ^ h >>> 31;
	}
}
