// Stand-in for Simple Voice Chat's Event: an event a plugin may cancel.
package de.maxhenkel.voicechat.api.events;

public interface Event {
    boolean isCancellable();

    /** Cancels the event; false if it cannot be cancelled. */
    boolean cancel();

    boolean isCancelled();
}
