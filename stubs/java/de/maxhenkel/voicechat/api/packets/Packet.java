// Stand-in for Simple Voice Chat's Packet: voice data (Opus-encoded bytes).
package de.maxhenkel.voicechat.api.packets;

public interface Packet {
    byte[] getOpusEncodedData();
}
