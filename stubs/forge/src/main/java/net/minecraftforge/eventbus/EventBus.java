// Stand-in for Forge's event bus implementation.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.IEventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class EventBus implements IEventBus {
    private final List<Consumer<Object>> listeners = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> void addListener(Consumer<T> listener) {
        listeners.add((Consumer<Object>) listener);
    }

    /**
     * A listener's event type is erased, so each listener is offered the event: one for another
     * type fails the cast to its parameter in its own hidden lambda frame, before its body runs,
     * so the topmost frame shown is this method. A cast failing inside a listener's body is thrown on.
     */
    @Override
    public void post(Object event) {
        for (Consumer<Object> listener : List.copyOf(listeners)) {
            try {
                listener.accept(event);
            } catch (ClassCastException e) {
                if (!e.getStackTrace()[0].getClassName().equals(EventBus.class.getName())) {
                    throw e;
                }
            }
        }
    }
}
