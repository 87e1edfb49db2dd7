/*
 * Sends a plot's x and z as two fixed-width ints so the receiver can rebuild the Plot and serve
 * its land map; nothing here bounds the coordinates.
 */
package ru.elrirel.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import ru.elrirel.land.Plot;

/** Requests the land map for a plot. */
public record LandMapRequestPayload(Plot plot) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LandMapRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("elrirel", "land_map_request_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LandMapRequestPayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                        buffer.writeInt(payload.plot().x());
                        buffer.writeInt(payload.plot().z());
                    },
                    buffer -> new LandMapRequestPayload(new Plot(buffer.readInt(), buffer.readInt())));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
