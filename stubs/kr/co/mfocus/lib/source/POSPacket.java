/* Stand-in for the outside library kr.co.mfocus.lib (served by no registry): only what Witness calls. */
package kr.co.mfocus.lib.source;

/** A point-of-sale text packet, as PacketSource_Listener.recvPOSPacket names it. */
public class POSPacket {
}
