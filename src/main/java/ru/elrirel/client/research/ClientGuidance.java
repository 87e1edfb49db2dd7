package ru.elrirel.client.research;

import java.util.Locale;

import net.minecraft.network.chat.Component;

import ru.elrirel.network.GuidancePayload;
import ru.elrirel.network.JournalPayload;
import ru.elrirel.research.QuestJournal;
import ru.elrirel.research.ResearchCatalog;

/**
 * The guidance shown to the player, taken straight from the journal mirror.
 */
public final class ClientGuidance {

    private ClientGuidance() {
    }

    /**
     * The current goal built from the journal mirror, together with the skill
     * being researched, if any. None while the journal is not ready or hidden.
     */
    public static GuidancePayload current() {
        JournalPayload journal = ClientJournal.state();
        if (!journal.ready() || journal.hidden()) {
            return GuidancePayload.none();
        }
        // A negative current means no quest is chosen.
        GuidancePayload goal = journal.current() < 0
                ? GuidancePayload.simple(GuidancePayload.Stage.CHOOSE_GOAL)
                : new GuidancePayload(GuidancePayload.Stage.JOURNAL, journal.current(), 0, 0, -1, 0);
        return journal.research() < 0 ? goal
                : goal.withResearch(journal.research(), journal.seconds());
    }

    public static Component title() {
        return Component.literal(ClientJournal.state().line().label());
    }

    /**
     * The HUD text: the current quest's title and hint, plus the key that
     * opens the quest list; only the hint while no quest is chosen.
     */
    public static Component message() {
        JournalPayload journal = ClientJournal.state();
        if (!journal.ready() || journal.hidden()) {
            return Component.empty();
        }
        // With no quest chosen, only the hint is shown.
        if (journal.current() < 0) {
            return Component.literal(journal.hint());
        }
        // current indexes QuestJournal.ALL.
        QuestJournal.Quest quest = QuestJournal.ALL.get(journal.current());
        // Three lines separated by newlines. The train HUD sizes its offset from the wrapped line
        // count.
        return Component.literal(quest.title() + "\n" + journal.hint() + "\nM → Задания");
    }

    /** The research line for the HUD, kept apart from {@link #message()}. */
    public static Component researchMessage() {
        JournalPayload journal = ClientJournal.state();
        // Unlike message(), this doesn't check ready or hidden. A negative research means none.
        return journal.research() < 0 ? Component.empty()
                : Component.translatable("guidance.elrirel.researching",
                ResearchCatalog.SKILLS.get(journal.research()).name(),
                journal.seconds() / 60 + ":" + String.format(Locale.ROOT, "%02d", journal.seconds() % 60));
    }
}
