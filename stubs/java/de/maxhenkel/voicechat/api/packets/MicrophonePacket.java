// Stand-in for Simple Voice Chat's MicrophonePacket: what a player's microphone sent.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket extends Packet {
    boolean isWhispering();
}
