/*
 * Carries one page of the market screen from server to client as a network payload: menu id,
 * session, station, tab, paging, balance, slot count, status message, a busy flag, up to 12 rows
 * and an optional quote. CODEC sends every read and write through decode and encode, which must
 * handle the same fields in the same order with the same string length caps, or the stream falls
 * out of step.
 */
package ru.elrirel.market;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record MarketSnapshot(int menu, UUID session, String station, MarketAction.Tab tab, int page, int pages,
                             long balance, int usedSlots, String message, boolean busy,
                             List<Row> rows, Quote quote) implements CustomPacketPayload {
    /**
     * Channel id that type() reports for this payload.
     */
    public static final CustomPacketPayload.Type<MarketSnapshot> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("elrirel", "market_snapshot_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MarketSnapshot> CODEC = StreamCodec.of((buf, value) -> encode(buf, value), buf -> decode(buf));

    /**
     * List.copyOf makes rows unmodifiable and rejects a null list or null row; quote is not
     * checked and may be null.
     */
    public MarketSnapshot { rows = List.copyOf(rows); }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Fields are read in exactly the order encode writes them, and each string cap (160, 1024, 80,
     * 512, 8192) matches the one encode uses for that field.
     */
    private static MarketSnapshot decode(RegistryFriendlyByteBuf b) {
        int menu = b.readVarInt();
        UUID session = b.readUUID();
        String station = b.readUtf(160);
        MarketAction.Tab tab = b.readEnum(MarketAction.Tab.class);
        int page = b.readVarInt();
        int pages = b.readVarInt();
        long balance = b.readVarLong();
        int slots = b.readVarInt();
        String message = b.readUtf(1024);
        boolean busy = b.readBoolean();
        int size = b.readVarInt();
        // A page holds at most 12 rows; anything else is a malformed packet.
        if (size < 0 || size > 12) throw new IllegalArgumentException("Invalid market page");
        ArrayList<Row> rows = new ArrayList<>();
        // Java evaluates constructor arguments left to right, so each row's id, icon, quantity,
        // price, recommendation, source and hint are read in wire order.
        for (int i = 0; i < size; i++) rows.add(new Row(
                b.readUtf(80), ItemStack.STREAM_CODEC.decode(b), b.readVarInt(),
                b.readVarLong(), b.readVarLong(), b.readUtf(160), b.readUtf(512)));
        // A leading boolean marks whether a quote follows; false decodes as a null quote.
        Quote quote = b.readBoolean() ? new Quote(
                b.readUUID(), b.readEnum(MarketAction.Kind.class), ItemStack.STREAM_CODEC.decode(b),
                b.readVarInt(), b.readVarLong(), b.readVarLong(), b.readVarLong(), b.readVarLong(),
                b.readUtf(8192)) : null;
        return new MarketSnapshot(menu, session, station, tab, page, pages, balance, slots, message, busy, rows, quote);
    }

    /**
     * Callers must keep rows at 12 or fewer, because decode throws on any larger page.
     */
    private static void encode(RegistryFriendlyByteBuf b, MarketSnapshot v) {
        b.writeVarInt(v.menu); b.writeUUID(v.session); b.writeUtf(v.station, 160); b.writeEnum(v.tab);
        b.writeVarInt(v.page); b.writeVarInt(v.pages); b.writeVarLong(v.balance); b.writeVarInt(v.usedSlots);
        b.writeUtf(v.message, 1024); b.writeBoolean(v.busy); b.writeVarInt(v.rows.size());
        for (Row row : v.rows) {
            b.writeUtf(row.id, 80); ItemStack.STREAM_CODEC.encode(b, row.icon); b.writeVarInt(row.quantity);
            b.writeVarLong(row.price); b.writeVarLong(row.recommendation); b.writeUtf(row.source, 160); b.writeUtf(row.hint, 512);
        }
        // The presence flag is written before the quote fields, so a null quote costs one byte.
        b.writeBoolean(v.quote != null);
        if (v.quote != null) {
            Quote q = v.quote;
            b.writeUUID(q.id); b.writeEnum(q.kind); ItemStack.STREAM_CODEC.encode(b, q.icon);
            b.writeVarInt(q.quantity); b.writeVarLong(q.unitPrice); b.writeVarLong(q.goods);
            b.writeVarLong(q.shipping); b.writeVarLong(q.total); b.writeUtf(q.sources, 8192);
        }
    }

    /**
     * One listed entry on the page; recommendation travels alongside price for display.
     */
    public record Row(String id, ItemStack icon, int quantity, long price, long recommendation, String source, String hint) {}
    /**
     * Price breakdown for a pending action: goods, shipping and total, plus a sources text of up
     * to 8192 characters.
     */
    public record Quote(UUID id, MarketAction.Kind kind, ItemStack icon, int quantity, long unitPrice,
                        long goods, long shipping, long total, String sources) {}
}
