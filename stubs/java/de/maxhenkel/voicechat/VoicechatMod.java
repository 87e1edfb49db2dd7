// Stand-in for the Simple Voice Chat mod's main entrypoint: runs a VoiceServer beside each game server.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.server.VoiceServer;

import net.fabricmc.api.ModInitializer;

public final class VoicechatMod implements ModInitializer {
    @Override
    public void onInitialize() {
        VoiceServer.initialize();
    }
}
