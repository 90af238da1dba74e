// Stand-in for Forge: tick events, posted at the START and at the END of each tick.
package net.minecraftforge.event;

public class TickEvent {
    public enum Phase {
        START,
        END
    }

    public final Phase phase;

    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}
