/*
 * Defines one market request as a custom network payload: the menu and session it belongs to, the
 * action kind, the tab and page being viewed, a search string, a target string, a quantity, a
 * price and a quote id. The compact constructor rejects out-of-range values. The codec's decoder
 * builds the record through that constructor, so a packet carrying such values fails while it is
 * being decoded.
 */
package ru.elrirel.market;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record MarketAction(int menu, UUID session, Kind kind, Tab tab, int page, String search,
        String target, int quantity, long price, UUID quote) implements CustomPacketPayload {
    public static final UUID NONE = new UUID(0, 0);
    public static final Type<MarketAction> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "elrirel", "market_action_v1"));

    /**
     * Kind and Tab cross the wire by ordinal through writeEnum and readEnum, so reordering or
     * inserting constants changes what the other side reads.
     */
    public enum Kind { VIEW, BUY, SELL, REPRICE, WITHDRAW, CONFIRM }

    public enum Tab { BUY, SELL, OWN, HISTORY }

    public MarketAction {
        // Both strings are capped at 80 characters, the same limit the codec passes to writeUtf
        // and readUtf; quantity must lie in 0..3564 and menu, page and price must not be negative.
        if (menu < 0 || session == null || kind == null || tab == null || page < 0
                || search == null || search.length() > 80 || target == null || target.length() > 80
                || quantity < 0 || quantity > 3564 || price < 0 || quote == null) {
            throw new IllegalArgumentException("Invalid market request");
        }
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, MarketAction> CODEC =
            StreamCodec.of((buffer, request) -> {
                buffer.writeVarInt(request.menu);
                buffer.writeUUID(request.session);
                buffer.writeEnum(request.kind);
                buffer.writeEnum(request.tab);
                buffer.writeVarInt(request.page);
                buffer.writeUtf(request.search, 80);
                buffer.writeUtf(request.target, 80);
                buffer.writeVarInt(request.quantity);
                buffer.writeVarLong(request.price);
                buffer.writeUUID(request.quote);
            }, buffer -> new MarketAction(buffer.readVarInt(), buffer.readUUID(),
                    buffer.readEnum(Kind.class), buffer.readEnum(Tab.class), buffer.readVarInt(),
                    buffer.readUtf(80), buffer.readUtf(80), buffer.readVarInt(),
                    buffer.readVarLong(), buffer.readUUID()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
