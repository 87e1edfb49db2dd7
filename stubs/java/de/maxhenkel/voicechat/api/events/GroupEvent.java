// Stand-in for Simple Voice Chat's GroupEvent: something a player does with a voice group.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface GroupEvent extends Event {
    Group getGroup();

    /** The player's connection, or null when the server acts. */
    VoicechatConnection getConnection();
}
