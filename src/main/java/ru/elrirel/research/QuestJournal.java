/*
 * Defines the fixed quest list shown in the journal and derives each player's quest statuses from
 * it. ALL holds fourteen intro quests followed by four expedition quests whose texts and actions
 * come from ExpeditionCatalog, and MATERIALS is computed from ALL at class load. snapshot first
 * stamps persistent done tags on intro quests that research or workshop marks have finished. It
 * then walks ALL once: expedition quests take their status from the player's expedition stage,
 * while an intro quest is COMPLETE by tag and otherwise only the first unfinished one is ACTIVE.
 * visibleLines turns tags and stage into a bit mask of journal lines.
 */
package ru.elrirel.research;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import ru.elrirel.expedition.ExpeditionCatalog;
import ru.elrirel.expedition.ExpeditionService;
import ru.elrirel.land.LandState;

/** The quest journal: the intro line, then the expeditions. */
public final class QuestJournal {
    /**
     * Display state of a quest; label is the text shown for it.
     */
    public enum Status {
        LOCKED("Закрыто"), AVAILABLE("Доступно"), ACTIVE("В работе"), COMPLETE("Выполнено");

        private final String label;
        Status(String label) { this.label = label; }
        public String label() { return label; }
    }

    /**
     * Journal tabs, whose ordinal picks the bit in visibleLines. No quest in ALL uses ORDERS, and
     * visibleLines never sets its bit.
     */
    public enum Line {
        INTRO("Знакомство"), EXPEDITIONS("Экспедиции"), ORDERS("Заказы");

        private final String label;
        Line(String label) { this.label = label; }
        public String label() { return label; }
    }

    /**
     * Extra picture shown with a quest: vise uses CONNECTION, food uses KELP, and every other
     * quest uses NONE.
     */
    public enum Diagram { NONE, CONNECTION, KELP }

    // Evidence: "item:<id>" (in the inventory; mod items also when crafted), "pickaxe" (stone or better),
    // or the id of a quest that must be complete.
    public record Step(String text, String evidence, int count) {}

    /**
     * serviceAction is -1 for intro quests. For expedition quests it is the catalog action that
     * snapshot maps back to an expedition with byAction. Expedition quests have no steps and no
     * materials.
     */
    public record Quest(String id, Line line, String title, String category, String icon, String description,
                        String hint, String help, List<Step> steps, Map<String, Integer> materials,
                        Diagram diagram, int serviceAction) {}

    /**
     * Tag prefix: a finished quest is kept as the entity tag DONE + id, for example
     * elrirel.quest.done.forge, so completion is stored with the player.
     */
    private static final String DONE = "elrirel.quest.done.";
    /**
     * Tag checked by visibleLines to decide whether the expeditions line is shown.
     */
    private static final String ACCEPTED = "elrirel.journal.accepted.EXPEDITIONS";
    /**
     * Shared by the two research quests, metallurgy and terminal_tech.
     */
    private static final String RESEARCH_HELP = "Исследование идёт в реальном времени, даже когда вас нет в игре. "
        + "Ресурсы списываются, когда исследование начинается.";

    // The first 14 quests are the intro line; their steps fit a 31-bit checklist.
    public static final List<Quest> ALL = List.of(
        new Quest("home", Line.INTRO, "Свой дом", "Участок", "minecraft:oak_door",
            "Это ваш первый участок: 32 × 32 блока, где без вашего разрешения никто не строит. Начните с простого дома из дерева.",
            "Нарубите дерева и сделайте доски для дома на своём участке.",
            "Границы участка видны на карте. Под участком есть стартовая шахта с углём, медью и железом.",
            List.of(new Step("Сделайте 32 доски любого дерева", "item:planks", 32)),
            Map.of("planks", 32), Diagram.NONE, -1),
        new Quest("map", Line.INTRO, "Карта мира", "Участок", "minecraft:map",
            "Карта показывает ваш участок, соседей, станции и цели заданий. С неё же открывается этот журнал.",
            "Нажмите M, чтобы открыть карту мира.",
            "Колесо мыши меняет масштаб, перетаскивание сдвигает карту. M → Задания открывает журнал, M → Друзья — друзей.",
            List.of(new Step("Откройте карту клавишей M", "map", 1)),
            Map.of(), Diagram.NONE, -1),
        new Quest("tools", Line.INTRO, "Каменная кирка", "Инструменты", "minecraft:stone_pickaxe",
            "Медь и железо в стартовой шахте не добыть деревянной киркой. Булыжник найдётся в той же шахте.",
            "Сделайте каменную кирку на верстаке.",
            "Подойдёт каменная, медная, железная или лучшая кирка.",
            List.of(new Step("Сделайте каменную кирку или лучше", "pickaxe", 1)),
            Map.of(), Diagram.NONE, -1),
        new Quest("table", Line.INTRO, "Стол исследователя", "Мастерская", "elrirel:research_table",
            "Стол исследователя открывает новые технологии: кузницу, снаряжение, терминал. Его рецепт уже в книге рецептов.",
            "Создайте стол исследователя на верстаке, поставьте его на своём участке и откройте.",
            "Стол работает только на вашей земле в верхнем мире. Улучшения рядом со столом открывают новые исследования.",
            List.of(new Step("Создайте стол исследователя на верстаке", "item:elrirel:research_table", 1),
                new Step("Поставьте стол на своём участке и откройте его", "table", 1)),
            Map.of(), Diagram.NONE, -1),
        new Quest("metallurgy", Line.INTRO, "Основы металлообработки", "Исследования", "minecraft:copper_ingot",
            "Первое исследование открывает кузницу — мастерскую для металлических изделий.",
            "Изучите «Основы металлообработки» за столом исследователя.",
            RESEARCH_HELP,
            List.of(new Step("Изучите «Основы металлообработки»", "metallurgy", 1)),
            cost("basics.metallurgy"), Diagram.NONE, -1),
        new Quest("forge", Line.INTRO, "Кузница", "Мастерская", "elrirel:forge",
            "В кузнице делают металлические инструменты, броню и детали механизмов.",
            "Создайте кузницу на верстаке, поставьте её на своём участке и откройте.",
            "Кузница, как и стол, работает только на вашей земле. Её улучшения ставят вплотную к ней.",
            List.of(new Step("Создайте кузницу на верстаке", "item:elrirel:forge", 1),
                new Step("Поставьте кузницу на своём участке и откройте её", "forge", 1)),
            Map.of(), Diagram.NONE, -1),
        new Quest("vise", Line.INTRO, "Тиски", "Мастерская", "elrirel:vise",
            "Тиски — улучшение кузницы. Без них не изготовить инструменты и терминал.",
            "Поставьте тиски вплотную к кузнице и откройте кузницу.",
            "Улучшение подключено, если касается кузницы или другого подключённого улучшения. Работают три ближайших.",
            List.of(new Step("Создайте тиски", "item:elrirel:vise", 1),
                new Step("Поставьте тиски вплотную к кузнице и откройте её", "vise", 1)),
            Map.of(), Diagram.CONNECTION, -1),
        new Quest("drafting", Line.INTRO, "Чертёжная доска", "Мастерская", "elrirel:drafting_board",
            "Чертёжная доска — улучшение стола исследователя. Она нужна, чтобы изучить терминал.",
            "Поставьте чертёжную доску вплотную к столу исследователя и откройте стол.",
            "Как и у кузницы, улучшение должно касаться стола или другого подключённого улучшения.",
            List.of(new Step("Создайте чертёжную доску", "item:elrirel:drafting_board", 1),
                new Step("Поставьте её вплотную к столу исследователя и откройте стол", "drafting", 1)),
            Map.of(), Diagram.NONE, -1),
        new Quest("terminal_tech", Line.INTRO, "Технология терминала", "Исследования", "minecraft:redstone",
            "Терминал — ваш пульт: экспедиции, заказы снабжения, покупка земли и счёт. Сначала его нужно изучить.",
            "Изучите технологию терминала за столом исследователя с чертёжной доской.",
            RESEARCH_HELP,
            List.of(new Step("Изучите технологию терминала", "terminal_tech", 1)),
            cost("basics.terminal"), Diagram.NONE, -1),
        new Quest("terminal_craft", Line.INTRO, "Сборка терминала", "Кузница", "elrirel:terminal",
            "Терминал собирают в кузнице с подключёнными тисками.",
            "Изготовьте терминал в кузнице с тисками.",
            "Если ресурсов не хватает, кузница ничего не спишет. Оставьте в инвентаре место для терминала.",
            List.of(new Step("Изготовьте терминал в кузнице", "item:elrirel:terminal", 1)),
            Map.of(), Diagram.NONE, -1),
        new Quest("terminal", Line.INTRO, "Личный терминал", "Терминал", "elrirel:terminal",
            "Через терминал начинаются экспедиции, выполняются заказы снабжения и покупается земля.",
            "Поставьте терминал на своём участке и откройте его.",
            "Терминал работает только на вашей земле. Журнал запомнит, где он стоит.",
            List.of(new Step("Поставьте терминал на своём участке и откройте его", "terminal", 1)),
            Map.of(), Diagram.NONE, -1),
        new Quest("supplies", Line.INTRO, "Запасы в дорогу", "Дорога", "minecraft:coal",
            "До станции путь неблизкий. Запаситесь углём и железом в стартовой шахте под участком.",
            "Добудьте уголь и железо в стартовой шахте.",
            "Вход в шахту — у копра на участке. На верхнем ярусе больше угля и меди, на нижнем — железо и редстоун.",
            List.of(new Step("Добудьте 16 угля", "item:coal", 16),
                new Step("Выплавьте 4 железных слитка", "item:iron_ingot", 4)),
            Map.of("coal", 16, "iron_ingot", 4), Diagram.NONE, -1),
        new Quest("food", Line.INTRO, "Еда в дорогу", "Дорога", "minecraft:dried_kelp",
            "Ламинария растёт в воде почти везде и быстро отрастает. Высушенная в печи, она годится в еду.",
            "Соберите ламинарию и высушите её в печи.",
            "Срезайте верх стебля, а нижний оставьте: он отрастёт. Ламинария растёт в воде прямо над песком или гравием.",
            List.of(new Step("Соберите 16 стеблей ламинарии", "item:kelp", 16),
                new Step("Высушите в печи 16 стеблей", "item:dried_kelp", 16)),
            Map.of("dried_kelp", 16), Diagram.KELP, -1),
        new Quest("station", Line.INTRO, "Железнодорожная станция", "Дорога", "minecraft:rail",
            "Станции соединяют земли игроков. На станции можно посмотреть маршруты поездов и посетить рынок.",
            "Дойдите до ближайшей станции. Она отмечена на карте.",
            "Станции восстанавливают всем сервером: на табло станции видно, каких материалов не хватает.",
            List.of(new Step("Дойдите до станции", "station", 1)),
            Map.of(), Diagram.NONE, -1),
        new Quest("expedition.tower", Line.EXPEDITIONS, ExpeditionCatalog.TOWER.title(), "Экспедиция",
            ExpeditionCatalog.TOWER.icon(),
            "Над лесом снова мигает старая сигнальная башня первых поселенцев. С неё начинается путь экспедиций.",
            ExpeditionCatalog.TOWER.objective(),
            "Экспедицию начинают в личном терминале. Цель появится на карте.",
            List.of(), Map.of(), Diagram.NONE, ExpeditionCatalog.TOWER.action()),
        new Quest("expedition.camp", Line.EXPEDITIONS, ExpeditionCatalog.CAMP.title(), "Экспедиция",
            ExpeditionCatalog.CAMP.icon(),
            "Сигнал башни указывает на поляну, где пропавшая экспедиция разбила лагерь.",
            ExpeditionCatalog.CAMP.objective(),
            "Медные знаки стоят в нескольких шагах от тайника, на разной высоте.",
            List.of(), Map.of(), Diagram.NONE, ExpeditionCatalog.CAMP.action()),
        new Quest("expedition.mine", Line.EXPEDITIONS, ExpeditionCatalog.MINE.title(), "Экспедиция",
            ExpeditionCatalog.MINE.icon(),
            "Компас разведчика ведёт к старой штольне, нижние галереи которой давно затопило.",
            ExpeditionCatalog.MINE.objective(),
            "Детали для насосов остались в мастерских штольни.",
            List.of(), Map.of(), Diagram.NONE, ExpeditionCatalog.MINE.action()),
        new Quest("expedition.observatory", Line.EXPEDITIONS, ExpeditionCatalog.OBSERVATORY.title(), "Экспедиция",
            ExpeditionCatalog.OBSERVATORY.icon(),
            "Записи шахтёров упоминают обсерваторию на холме, откуда смотритель следил за небом.",
            ExpeditionCatalog.OBSERVATORY.objective(),
            "Направления для линз записаны в журнале смотрителя.",
            List.of(), Map.of(), Diagram.NONE, ExpeditionCatalog.OBSERVATORY.action()));

    /**
     * Declared after ALL because static fields initialise in order; placed above it, ALL would
     * still be null. Each material key appears once, sorted: planks, coal, iron_ingot and
     * dried_kelp from the shown maps come out as coal, dried_kelp, iron_ingot, planks, merged with
     * the research cost keys.
     */
    public static final List<String> MATERIALS = ALL.stream()
        .flatMap(quest -> quest.materials().keySet().stream()).distinct().sorted().toList();

    /**
     * Holder for static members only.
     */
    private QuestJournal() {}

    /**
     * Called while ALL is built, so ResearchCatalog must be usable during this class's static
     * initialisation. Map.copyOf gives an unmodifiable copy of the skill's cost.
     */
    private static Map<String, Integer> cost(String skill) {
        return Map.copyOf(ResearchCatalog.skill(skill).cost());
    }

    /**
     * Linear search by id that returns the first match's position, for example 0 for home and 13
     * for station, or -1 for an unknown id.
     */
    public static int index(String id) {
        for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).id().equals(id)) return i;
        return -1;
    }

    /** Statuses in {@link #ALL} order; first marks quests that research and workshop progress have finished. */
    public static List<Status> snapshot(ServerPlayer player) {
        // Finished research ids decide the two research quests.
        Set<String> learned = ResearchService.profile(player).learned();
        // Marks that are set when the player opens or connects workshop blocks.
        Set<String> marks = player.entityTags();
        // This loop only adds DONE tags. Quests absent from the switch, such as home or food, are
        // never marked here and stay unfinished until their DONE tag exists. Once added, a tag
        // keeps the quest complete even if the mark or the research later goes away.
        for (Quest quest : ALL) {
            boolean done = switch (quest.id()) {
                case "metallurgy" -> learned.contains("basics.metallurgy");
                case "forge" -> marks.contains(GuidanceService.FORGE_OPENED_TAG);
                case "vise" -> marks.contains(GuidanceService.VISE_CONNECTED_TAG);
                case "drafting" -> marks.contains(GuidanceService.DRAFTING_BOARD_CONNECTED_TAG);
                case "terminal_tech" -> learned.contains("basics.terminal");
                // Both terminal quests finish on the same opened-terminal mark.
                case "terminal_craft", "terminal" -> marks.contains(GuidanceService.TERMINAL_OPENED_TAG);
                default -> false;
            };
            if (done) {
                // addTag on a tag that is already present changes nothing, so repeated snapshots
                // add no duplicates.
                player.addTag(DONE + quest.id());
            }
        }
        // Read after the loop above, so tags added in this call count as complete below.
        Set<String> tags = player.entityTags();
        // The stage is read once and used for all four expedition quests.
        ExpeditionService.Stage stage = ExpeditionService.stage(player);
        // Built in ALL order, so index(id) gives the matching position in this list.
        List<Status> result = new ArrayList<>();
        boolean open = true; // no unfinished intro quest before this one
        for (Quest quest : ALL) {
            // Expedition quests ignore DONE tags and the open flag. SEARCHING and ACTIVE both show
            // as ACTIVE.
            if (quest.line() == Line.EXPEDITIONS) {
                result.add(switch (ExpeditionCatalog.status(ExpeditionCatalog.byAction(quest.serviceAction()), stage)) {
                    case LOCKED -> Status.LOCKED;
                    case AVAILABLE -> Status.AVAILABLE;
                    case SEARCHING, ACTIVE -> Status.ACTIVE;
                    case COMPLETE -> Status.COMPLETE;
                });
            } else if (tags.contains(DONE + quest.id())) {
                result.add(Status.COMPLETE);
            } else {
                // Only the first untagged intro quest is ACTIVE, and later untagged ones are
                // LOCKED. For example, with home tagged, map untagged and tools tagged, the result
                // starts COMPLETE, ACTIVE, COMPLETE, and then LOCKED for table.
                result.add(open ? Status.ACTIVE : Status.LOCKED);
                open = false;
            }
        }
        return result;
    }

    /** Bit mask of the lines shown, one bit per {@link Line} ordinal. */
    public static int visibleLines(LandState state, UUID owner, Set<String> tags, ExpeditionService.Stage stage) {
        // Expeditions show once one was accepted; older saves have only the expedition record.
        boolean expeditions = tags.contains(ACCEPTED) || state.expedition(owner) != null
            || stage.ordinal() > ExpeditionService.Stage.AVAILABLE.ordinal();
        // INTRO has ordinal 0, so this bit is 1 and is always set. The check above treats any
        // stage ordered after AVAILABLE in ExpeditionService.Stage as accepted, so the mask
        // depends on that enum's order.
        int intro = 1 << Line.INTRO.ordinal();
        // The shift binds tighter than the bitwise OR and the conditional, so the expeditions case
        // yields 1 | 2 = 3.
        return expeditions ? intro | 1 << Line.EXPEDITIONS.ordinal() : intro;
    }
}
