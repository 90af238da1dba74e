// Stand-in for Fabric API: an event that listeners register with.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Stand-in only: the launcher fires the event by calling each listener in registration order. */
    public void fire(Consumer<T> call) {
        listeners.forEach(call);
    }
}
