// Stand-in for Forge: posted on the game bus when the client stops cleanly.
package net.minecraftforge.event;

public class GameShuttingDownEvent {
}
