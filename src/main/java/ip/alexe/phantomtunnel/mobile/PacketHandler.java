/*
 * Callback pair that receives packets as byte arrays and a disconnect notice.
 */
package ip.alexe.phantomtunnel.mobile;

public interface PacketHandler {
	void writePacket(byte[] pkt);
	void onDisconnected();
}
