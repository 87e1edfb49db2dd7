/*
 * Static data for the four expeditions in a fixed order, plus the rules that turn a player's
 * ExpeditionService.Stage into a Status for each expedition. status compares a quest's position in
 * QUESTS with the stage, and visible uses each quest's requires list of ids to decide which quests
 * appear.
 */
package ru.elrirel.expedition;

import java.util.List;
import java.util.Map;

/** The expedition tree shown in the terminal: story, rewards and status of each expedition. */
public final class ExpeditionCatalog {
    public enum Status { LOCKED, AVAILABLE, SEARCHING, ACTIVE, COMPLETE }

    public record Scene(String image, String caption) {}

    /**
     * An empty name keeps the item's own name; item is an id in the default namespace, resolved by
     * ExpeditionRewards.
     */
    public record Reward(String item, int count, String name) {}

    /**
     * targetKind 1–4 selects the search ring in ExpeditionSearch, whose arrays are indexed by kind
     * - 1; action is the key byAction looks up; requires lists the ids of quests that must not be
     * locked for this one to be visible.
     */
    public record Quest(String id, String title, String objective, List<Scene> story, List<String> requires,
            String icon, int targetKind, int action, int coins, List<Reward> rewards) {}

    public static final Quest TOWER = new Quest("tower", "Сигнальная башня",
            "Доберитесь до сигнальной башни, найдите четыре цветных знака на её ярусах"
                    + " и введите их в терминал у подножия снизу вверх.",
            List.of(new Scene("tower_signal",
                            "Над лесом снова мигает старая сигнальная башня. Её оставили первые поселенцы."),
                    new Scene("tower_climb",
                            "Цветные знаки на ярусах — шифр смотрителя. Запоминайте их снизу вверх."),
                    new Scene("tower_fire",
                            "Верный код зажигает сигнальный огонь, и с вершины видно, куда ушла первая экспедиция.")),
            List.of(), "redstone_torch", 1, 0, 100,
            List.of(new Reward("iron_ingot", 8, ""), new Reward("bread", 8, ""), new Reward("torch", 16, "")));

    public static final Quest CAMP = new Quest("camp", "Забытый лагерь",
            "Найдите в лагере три медных знака, активируйте их и откройте центральный тайник.",
            List.of(new Scene("camp_trail",
                            "Сигнал башни указывает на поляну, где экспедиция разбила лагерь и не вернулась."),
                    new Scene("camp_seals",
                            "Разведчики отмечали тропы медными знаками. Три из них до сих пор держат замок тайника."),
                    new Scene("camp_cache",
                            "В центральном тайнике — припасы и компас разведчика с последней отметкой.")),
            List.of("tower"), "campfire", 2, 2, 150,
            List.of(new Reward("compass", 1, "Компас разведчика"), new Reward("copper_ingot", 16, ""),
                    new Reward("cooked_salmon", 8, ""), new Reward("leather", 6, "")));

    public static final Quest MINE = new Quest("mine", "Затопленная штольня",
            "Спуститесь в штольню, найдите недостающие детали, восстановите два насоса"
                    + " и откройте дальнюю кладовую.",
            List.of(new Scene("mine_entrance",
                            "Компас разведчика ведёт к старой штольне. Нижние галереи давно затопило."),
                    new Scene("mine_pumps",
                            "Два насоса могут осушить проход, но механизмы разобраны. Детали остались в мастерских."),
                    new Scene("mine_cache",
                            "За водой ждёт кладовая шахтёров с их фонарём и запасами.")),
            List.of("camp"), "iron_pickaxe", 3, 3, 200,
            List.of(new Reward("lantern", 1, "Фонарь штольни"), new Reward("iron_ingot", 10, ""),
                    new Reward("coal", 16, ""), new Reward("baked_potato", 8, "")));

    public static final Quest OBSERVATORY = new Quest("observatory", "Обсерватория смотрителя",
            "Найдите журнал смотрителя, настройте три линзы по его записям и откройте архив.",
            List.of(new Scene("observatory_dome",
                            "Записи шахтёров упоминают обсерваторию на холме, откуда смотритель следил за небом."),
                    new Scene("observatory_lenses",
                            "Три линзы сбиты с места. Журнал смотрителя подскажет, куда повернуть каждую."),
                    new Scene("observatory_archive",
                            "Когда все линзы настроены, открывается архив смотрителя.")),
            List.of("mine"), "spyglass", 4, 4, 250,
            List.of(new Reward("spyglass", 1, "Подзорная труба смотрителя"),
                    new Reward("book", 1, "Архив смотрителя"), new Reward("amethyst_shard", 6, ""),
                    new Reward("emerald", 3, "")));

    /**
     * Order matters: a quest's index in this list is what status compares with the stage, so
     * reordering changes every status.
     */
    public static final List<Quest> QUESTS = List.of(TOWER, CAMP, MINE, OBSERVATORY);

    // Column of each expedition in the terminal tree.
    public static final Map<String, Integer> DEPTHS = Map.of("tower", 0, "camp", 1, "mine", 2, "observatory", 3);

    private ExpeditionCatalog() {}

    /**
     * Linear search that returns null when no quest has the given action, as with action 1, which
     * none of the four uses.
     */
    public static Quest byAction(int action) {
        for (Quest quest : QUESTS) if (quest.action() == action) return quest;
        return null;
    }

    public static Status status(Quest quest, ExpeditionService.Stage stage) {
        // Index of the expedition the stage is about; earlier ones are done, later ones locked.
        int current = switch (stage) {
            // Example: stage COMPLETE maps to 2, so TOWER and CAMP read COMPLETE, MINE reaches the
            // second switch and its default gives AVAILABLE, and OBSERVATORY is LOCKED.
            case LOCKED, AVAILABLE, SEARCHING_TOWER, TOWER -> 0;
            case READY_CAMP, SEARCHING_CAMP, CAMP -> 1;
            case COMPLETE, READY_MINE, SEARCHING_MINE, MINE -> 2;
            case MINE_COMPLETE, READY_OBSERVATORY, SEARCHING_OBSERVATORY, OBSERVATORY -> 3;
            // After the last expedition, current equals the list size, so every quest reads as
            // COMPLETE.
            case OBSERVATORY_COMPLETE -> QUESTS.size();
        };
        int index = QUESTS.indexOf(quest);
        if (index != current) return index < current ? Status.COMPLETE : Status.LOCKED;
        // Only the quest the stage is about gets here; the READY_*, AVAILABLE, COMPLETE and
        // MINE_COMPLETE stages fall to AVAILABLE, while stage LOCKED keeps even the tower LOCKED.
        return switch (stage) {
            case LOCKED -> Status.LOCKED;
            case SEARCHING_TOWER, SEARCHING_CAMP, SEARCHING_MINE, SEARCHING_OBSERVATORY -> Status.SEARCHING;
            case TOWER, CAMP, MINE, OBSERVATORY -> Status.ACTIVE;
            default -> Status.AVAILABLE;
        };
    }

    // Expeditions whose prerequisites are open: the reached ones and the next locked one.
    public static List<Quest> visible(ExpeditionService.Stage stage) {
        // Example: at stage TOWER the tower (no prerequisites, so allMatch is true) and the camp
        // (tower is ACTIVE) are listed, while the mine is hidden because the camp is LOCKED.
        return QUESTS.stream().filter(quest -> quest.requires().stream()
                .allMatch(id -> status(byId(id), stage) != Status.LOCKED)).toList();
    }

    private static Quest byId(String id) {
        // Throws NoSuchElementException if a requires entry names no quest.
        return QUESTS.stream().filter(quest -> quest.id().equals(id)).findFirst().orElseThrow();
    }
}
