/*
 * Carries the full quest journal view: the line shown, per-entry statuses and checklists, material
 * and order-cooldown counts, an optional map target, a hint and a research timer. A false ready
 * flag stands for no journal; it is sent as a single boolean and decoded back through empty(). The
 * lists are written without length prefixes, and the reader takes their sizes from QuestJournal
 * and SupplyOrders. The constructor demands exactly those sizes, so both sides need the same
 * catalogs.
 */
package ru.elrirel.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import ru.elrirel.research.QuestJournal;
import ru.elrirel.research.ResearchCatalog;
import ru.elrirel.terminal.SupplyOrders;

/** Complete, bounded journal view. */
public record JournalPayload(boolean ready, QuestJournal.Line line, boolean hidden, int current, int visibleLines,
                             List<QuestJournal.Status> statuses, List<Integer> checks,
                             List<Integer> materials, List<Integer> cooldowns, Target target, String hint,
                             int research, int seconds)
        implements CustomPacketPayload {
    /**
     * Coordinates are widened to long before Math.abs so that Integer.MIN_VALUE is rejected rather
     * than staying negative; the limit is 30 million on each axis.
     */
    public record Target(String name, int x, int z) {
        public Target {
            if (name == null || name.length() > 128 || Math.abs((long) x) > 30_000_000L
                    || Math.abs((long) z) > 30_000_000L) {
                throw new IllegalArgumentException("Invalid journal target");
            }
        }
    }

    public static final CustomPacketPayload.Type<JournalPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("elrirel", "journal_v1"));

    public static final StreamCodec<RegistryFriendlyByteBuf, JournalPayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeBoolean(payload.ready());
                // When not ready, nothing else is written, so any other field values are dropped
                // and the reader rebuilds them from empty().
                if (!payload.ready()) return;
                buffer.writeEnum(payload.line());
                buffer.writeBoolean(payload.hidden());
                buffer.writeVarInt(payload.current());
                buffer.writeVarInt(payload.visibleLines());
                for (QuestJournal.Status status : payload.statuses()) buffer.writeEnum(status);
                for (int value : payload.checks()) buffer.writeVarInt(value);
                for (int value : payload.materials()) buffer.writeVarInt(value);
                for (int value : payload.cooldowns()) buffer.writeVarInt(value);
                // A presence flag comes before the target because the target may be null.
                buffer.writeBoolean(payload.target() != null);
                if (payload.target() != null) {
                    buffer.writeUtf(payload.target().name(), 128);
                    buffer.writeInt(payload.target().x());
                    buffer.writeInt(payload.target().z());
                }
                buffer.writeUtf(payload.hint(), 512);
                buffer.writeVarInt(payload.research());
                buffer.writeVarInt(payload.seconds());
            }, buffer -> {
                if (!buffer.readBoolean()) return JournalPayload.empty();
                QuestJournal.Line line = buffer.readEnum(QuestJournal.Line.class);
                boolean hidden = buffer.readBoolean();
                int current = buffer.readVarInt();
                int visible = buffer.readVarInt();
                List<QuestJournal.Status> statuses = new ArrayList<>();
                for (int i = 0; i < QuestJournal.ALL.size(); i++) statuses.add(buffer.readEnum(QuestJournal.Status.class));
                // Fourteen checklist masks are read, matching the constructor's fixed count.
                List<Integer> checks = integers(buffer, 14);
                List<Integer> materials = integers(buffer, QuestJournal.MATERIALS.size());
                List<Integer> cooldowns = integers(buffer, SupplyOrders.ALL.size());
                Target target = buffer.readBoolean()
                        ? new Target(buffer.readUtf(128), buffer.readInt(), buffer.readInt()) : null;
                return new JournalPayload(true, line, hidden, current, visible, statuses, checks, materials,
                        cooldowns, target, buffer.readUtf(512), buffer.readVarInt(), buffer.readVarInt());
            });

    public JournalPayload {
        // Copying first means the checks below and the stored record see the same unmodifiable
        // lists.
        statuses = List.copyOf(statuses); checks = List.copyOf(checks);
        materials = List.copyOf(materials); cooldowns = List.copyOf(cooldowns);
        // visibleLines is a bit set over line ordinals and must be 1 or 3. With 1 only the
        // ordinal-0 line may be shown; with 3, ordinals 0 and 1. A current entry other than -1
        // must belong to the shown line. A research of -1 means no timer and requires zero
        // seconds.
        if (line == null || current < -1 || current >= QuestJournal.ALL.size()
                || (visibleLines != 1 && visibleLines != 3) || (visibleLines & (1 << line.ordinal())) == 0
                || statuses.size() != QuestJournal.ALL.size()
                || checks.size() != 14 || materials.size() != QuestJournal.MATERIALS.size()
                || cooldowns.size() != SupplyOrders.ALL.size()
                || materials.stream().anyMatch(v -> v < 0 || v > 32_767)
                || cooldowns.stream().anyMatch(v -> v < 0 || v > 1200)
                || hint == null || hint.length() > 512
                || research < -1 || research >= ResearchCatalog.SKILLS.size() || seconds < 0
                || (research == -1 && seconds != 0)
                || (current >= 0 && QuestJournal.ALL.get(current).line() != line)) {
            throw new IllegalArgumentException("Invalid journal snapshot");
        }
        // Each checklist value is a bitmask over the steps of the entry with the same index, so an
        // entry with three steps allows 0 to 7.
        for (int i = 0; i < checks.size(); i++) {
            if (checks.get(i) < 0 || checks.get(i) >= (1 << QuestJournal.ALL.get(i).steps().size()))
                throw new IllegalArgumentException("Invalid journal checklist");
        }
    }

    private static List<Integer> integers(RegistryFriendlyByteBuf buffer, int count) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < count; i++) result.add(buffer.readVarInt());
        return result;
    }

    /**
     * Uses INTRO with visibleLines 1, so it passes the constructor only if INTRO has ordinal 0.
     */
    public static JournalPayload empty() {
        return new JournalPayload(false, QuestJournal.Line.INTRO, false, -1, 1,
                Collections.nCopies(QuestJournal.ALL.size(), QuestJournal.Status.LOCKED),
                Collections.nCopies(14, 0), Collections.nCopies(QuestJournal.MATERIALS.size(), 0),
                Collections.nCopies(SupplyOrders.ALL.size(), 0), null, "", -1, 0);
    }

    /**
     * Returns 0 for names not in QuestJournal.MATERIALS instead of failing.
     */
    public int available(String item) {
        int index = QuestJournal.MATERIALS.indexOf(item);
        return index < 0 ? 0 : materials.get(index);
    }

    /**
     * Tests the candidate's bit; with visibleLines 3, the lines with ordinals 0 and 1 are visible.
     */
    public boolean visible(QuestJournal.Line candidate) {
        return (visibleLines & (1 << candidate.ordinal())) != 0;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
