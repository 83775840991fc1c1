/* Stand-in for the outside library kr.co.mfocus.lib (served by no registry): only what Witness calls. */
package kr.co.mfocus.lib.source;

import kr.co.mfocus.lib.DeviceInfo;

/** A connection to a recording server; answers come to the listener. */
public interface PacketSource {
    void setListener(PacketSource_Listener listener);

    /**
     * false at once when info can't be used; otherwise success comes to recvConnect(true) and
     * failure to recvError(ERROR_SOCKET_CREATION_FAIL).
     */
    boolean connect(DeviceInfo info);

    void disconnect();

    void requestWitnessLogin(boolean p2p, int maxCh);

    void requestPortableChMsk();

    void requestPortableRecSetup(int ch, boolean on, String uuidKey, String option);

    void requestSendVideoStream(VideoPacket packet);

    void requestSendAudioStream(AudioPacket packet);

    void requestSendMetadata(int ch, String uuidKey, String text);
}
