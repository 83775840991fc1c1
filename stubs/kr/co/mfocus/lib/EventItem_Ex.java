/* Stand-in for the outside library kr.co.mfocus.lib (served by no registry): only what Witness calls. */
package kr.co.mfocus.lib;

/** One server event log entry, as PacketSource_Listener.recvEventLog_Ex names it. */
public class EventItem_Ex {
}
