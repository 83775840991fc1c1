/* Stand-in for the outside library kr.co.mfocus.lib (served by no registry): only what Witness calls. */
package kr.co.mfocus.lib.source;

/** One encoded audio frame; time in epoch seconds plus msec. */
public class AudioPacket {
    public byte[] data;
    public int ch;
    public int time;
    public int msec;
}
