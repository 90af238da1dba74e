// Stand-in for Forge's event bus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for the event type its parameter names. */
    <T> void addListener(Consumer<T> listener);

    /** Hands the event to each listener of its type, in the order they were added. */
    void post(Object event);
}
