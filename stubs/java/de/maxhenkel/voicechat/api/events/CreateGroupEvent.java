// Stand-in for Simple Voice Chat's CreateGroupEvent: a player creates a voice group.
package de.maxhenkel.voicechat.api.events;

public interface CreateGroupEvent extends GroupEvent {
}
