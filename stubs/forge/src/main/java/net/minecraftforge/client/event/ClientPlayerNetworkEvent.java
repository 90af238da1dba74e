// Stand-in for Forge: client connection events.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
    /** Posted on the game bus when the player has joined a world. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }
}
