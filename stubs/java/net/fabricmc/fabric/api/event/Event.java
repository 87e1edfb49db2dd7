// Stand-in for Fabric API's Event: holds the listeners and an invoker that calls them all, combined as the
// event's kind asks (the combiner turns the current listeners into one callback of the same type).
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final Function<List<T>, T> combiner;
    private final List<T> listeners = new ArrayList<>();
    private volatile T invoker;

    public Event(Function<List<T>, T> combiner) {
        this.combiner = combiner;
        this.invoker = combiner.apply(List.of());
    }

    /**
     * Fabric API also lets listeners register into named phases. This stub has no phases, so
     * listeners run in registration order.
     */
    public synchronized void register(T listener) {
        if (listener == null) throw new NullPointerException("listener");
        listeners.add(listener);
        invoker = combiner.apply(List.copyOf(listeners));
    }

    public T invoker() {
        return invoker;
    }
}
