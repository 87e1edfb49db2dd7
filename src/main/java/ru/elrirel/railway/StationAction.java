/*
 * Carries a station-window button press from client to server: the menu's container id, the action
 * kind, and a target of at most 32 characters, which is a station id for SELECT.
 */
package ru.elrirel.railway;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record StationAction(int menu, Kind kind, String target) implements CustomPacketPayload {
	public static final Type<StationAction> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("elrirel", "railway_action_v1"));
	public static final StreamCodec<RegistryFriendlyByteBuf, StationAction> CODEC = StreamCodec.of(
			(buffer, payload) -> {buffer.writeVarInt(payload.menu); buffer.writeEnum(payload.kind); buffer.writeUtf(payload.target, 32);},
			buffer -> new StationAction(buffer.readVarInt(), buffer.readEnum(Kind.class), buffer.readUtf(32))
	);

	/**
	 * writeEnum sends the ordinal, so reordering the constants changes how encoded values decode.
	 */
	public enum Kind {DONATE, SELECT, PREVIOUS_PAGE, NEXT_PAGE, REFRESH}

	public StationAction {
		// Decoded packets pass through this check too, so a negative menu id fails here.
		if (menu < 0 || kind == null || target == null || target.length() > 32)
			throw new IllegalArgumentException("Invalid station action");
	}
	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
