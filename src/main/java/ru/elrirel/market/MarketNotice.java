/*
 * Defines the trade notice payload with its id, quantity and coin amount, and the Ack payload that
 * echoes only the id back.
 */
package ru.elrirel.market;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Trade notice payload; the client answers with an Ack. */
public record MarketNotice(UUID id, long quantity, long coins) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<MarketNotice> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("elrirel", "market_notice_v1"));
	/**
	 * Writes the UUID and then two var-longs. The reader must consume them in this same order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, MarketNotice> CODEC = StreamCodec.of(
			(buffer, value) -> { buffer.writeUUID(value.id); buffer.writeVarLong(value.quantity); buffer.writeVarLong(value.coins); },
			buffer -> new MarketNotice(buffer.readUUID(), buffer.readVarLong(), buffer.readVarLong())
	);
	@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

	/**
	 * Carries only the notice id, which ties the acknowledgement to its notice.
	 */
	public record Ack(UUID id) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Ack> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("elrirel", "market_notice_ack_v1"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Ack> CODEC = StreamCodec.of((buffer, value) -> buffer.writeUUID(value.id), buffer -> new Ack(buffer.readUUID()));
		@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
	}
}
