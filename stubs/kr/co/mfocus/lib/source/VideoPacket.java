/* Stand-in for the outside library kr.co.mfocus.lib (served by no registry): only what Witness calls. */
package kr.co.mfocus.lib.source;

/** One encoded video frame: frameType 0x03 key frame, 0x01 other; time in epoch seconds plus msec. */
public class VideoPacket {
    public byte[] data;
    public int frameType;
    public int frameRate;
    public int ch;
    public int time;
    public int msec;
}
