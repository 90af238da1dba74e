// Stand-in for Fabric API: sends packets on a connection (nothing here sends any).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
