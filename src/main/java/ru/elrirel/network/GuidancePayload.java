/*
 * Sends the player's current goal as a stage plus up to three numbers whose meaning depends on the
 * stage, together with a separate research countdown. The factories fill the unused slots with the
 * sentinel values the constructor demands. withResearch adds the timer to any goal afterwards.
 */
package ru.elrirel.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import ru.elrirel.research.QuestJournal;
import ru.elrirel.research.ResearchCatalog;
import ru.elrirel.terminal.SupplyOrders;

/** Small guidance hint for the player's current goal, with an optional research timer. */
public record GuidancePayload(Stage stage, int subject, int first, int second, int researchSkill, int researchRemaining)
        implements CustomPacketPayload {
    /**
     * Stages are encoded by ordinal, so their order is part of the wire format.
     */
    public enum Stage {
        NONE, BUILD_RESEARCH_TABLE, STUDY_METALLURGY, STUDY_COPPER, STUDY_IRON, STUDY_TERMINAL,
        OPEN_TERMINAL, RESEARCHING, START_TOWER, PREPARING_TOWER, VISIT_TOWER,
        START_CAMP, PREPARING_CAMP, VISIT_CAMP, FIRST_ORDER, ORDER,
        CHOOSE_GOAL, START_MINE, PREPARING_MINE, VISIT_MINE, OPEN_MINE_CACHE,
        BUILD_FORGE, BUILD_VISE, BUILD_DRAFTING_BOARD, START_OBSERVATORY, PREPARING_OBSERVATORY, VISIT_OBSERVATORY,
        /** Points at a quest journal entry; the subject is its index. */
        JOURNAL
    }

    public static final CustomPacketPayload.Type<GuidancePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("elrirel", "guidance_v2"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GuidancePayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeEnum(payload.stage());
                buffer.writeVarInt(payload.subject());
                buffer.writeVarInt(payload.first());
                buffer.writeVarInt(payload.second());
                buffer.writeVarInt(payload.researchSkill());
                buffer.writeVarInt(payload.researchRemaining());
            }, buffer -> new GuidancePayload(
                    buffer.readEnum(Stage.class), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readVarInt()));

    /**
     * A researchSkill of -1 means no timer, and then researchRemaining must be 0; any other value
     * must index ResearchCatalog.SKILLS.
     */
    public GuidancePayload {
        if (stage == null || researchSkill < -1 || researchSkill >= ResearchCatalog.SKILLS.size()
                || researchRemaining < 0 || (researchSkill == -1 && researchRemaining != 0)) {
            throw new IllegalArgumentException("Invalid guidance research timer");
        }
        // Order stages use subject as a SupplyOrders index with two non-negative counts.
        // RESEARCHING uses subject as a skill index and first as its count, with second zero.
        // JOURNAL uses a QuestJournal index with both counts zero. Every other stage requires
        // subject -1 and zeros.
        boolean order = stage == Stage.ORDER || stage == Stage.FIRST_ORDER;
        boolean researching = stage == Stage.RESEARCHING;
        if (order
                ? subject < 0 || subject >= SupplyOrders.ALL.size() || first < 0 || second < 0
                : researching
                ? subject < 0 || subject >= ResearchCatalog.SKILLS.size() || first < 0 || second != 0
                : stage == Stage.JOURNAL
                ? subject < 0 || subject >= QuestJournal.ALL.size() || first != 0 || second != 0
                : subject != -1 || first != 0 || second != 0) {
            throw new IllegalArgumentException("Invalid guidance goal");
        }
    }

    public static GuidancePayload none() {
        return simple(Stage.NONE);
    }

    public static GuidancePayload simple(Stage stage) {
        return new GuidancePayload(stage, -1, 0, 0, -1, 0);
    }

    /**
     * The seconds go into first, not into the timer fields, so researching(2, 40) yields subject
     * 2, first 40 and no separate timer.
     */
    public static GuidancePayload researching(int skill, int seconds) {
        return new GuidancePayload(Stage.RESEARCHING, skill, seconds, 0, -1, 0);
    }

    public static GuidancePayload order(Stage stage, int index, int first, int second) {
        return new GuidancePayload(stage, index, first, second, -1, 0);
    }

    /**
     * Keeps the goal fields and replaces only the timer, and the constructor checks the result
     * again; withResearch(-1, 5) throws because a missing skill needs zero seconds.
     */
    public GuidancePayload withResearch(int skill, int seconds) {
        return new GuidancePayload(stage, subject, first, second, skill, seconds);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
