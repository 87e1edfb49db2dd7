// Stand-in for Simple Voice Chat's JoinGroupEvent: a player joins a voice group.
package de.maxhenkel.voicechat.api.events;

public interface JoinGroupEvent extends GroupEvent {
}
