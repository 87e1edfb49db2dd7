/*
 * Checks the territory map payload codec: an encoded payload must decode to an equal value and use
 * every byte. Out-of-range values must be refused both when a payload is built and when one is
 * decoded.
 */
package ru.elrirel.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.UUID;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

import ru.elrirel.map.MapCell;

class PayloadCodecTest {
    @Test
    void territoryMapSurvivesItsCodec() {
        UUID owner = UUID.randomUUID();
        // One cell has an owner and a Cyrillic name, the other a null owner and an empty name, so
        // both forms pass through the codec.
        var sent = new TerritoryMapPayload(true, true,
                List.of(new MapCell(-3, 7, owner, "Алиса"), new MapCell(4, -1, null, "")), UUID.randomUUID());
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        TerritoryMapPayload.CODEC.encode(buffer, sent);
        assertEquals(sent, TerritoryMapPayload.CODEC.decode(buffer));
        // Zero bytes left means decoding read exactly what encoding wrote.
        assertEquals(0, buffer.readableBytes());
    }

    @Test
    void refusedValuesNeverReachTheWire() {
        assertThrows(IllegalArgumentException.class,
                () -> new TerritoryMapPayload(false, false, List.of(new MapCell(0, 0, null, ""))));
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        // The header is written by hand with a cell count one above MAX_CELLS, so decoding must
        // refuse it from the count.
        buffer.writeBoolean(true).writeBoolean(true).writeUUID(UUID.randomUUID())
                .writeVarInt(TerritoryMapPayload.MAX_CELLS + 1);
        assertThrows(IllegalArgumentException.class, () -> TerritoryMapPayload.CODEC.decode(buffer));
    }
}
