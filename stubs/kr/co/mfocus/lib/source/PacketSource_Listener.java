/* Stand-in for the outside library kr.co.mfocus.lib (served by no registry): only what Witness calls. */
package kr.co.mfocus.lib.source;

import java.util.ArrayList;

import kr.co.mfocus.lib.DeviceInfo;
import kr.co.mfocus.lib.EventItem_Ex;
import kr.co.mfocus.lib.codec.error.mFocusError;

/** What a PacketSource reports; NetCore calls these on the app's main thread. */
public interface PacketSource_Listener {
    void recvConnect(boolean result);
    boolean recvLogin(DeviceInfo deviceInfo);
    void recvError(mFocusError error);
    void recvPortableChMsk(int count, int[] msk, int recableMaxCh, String uuidKey);
    void recvPortableRecSetup(byte ch, byte onOff);
    void recvRespRelaySet(boolean onOff);
    void recvRespRelayInfo(byte ch, byte[] onOff);
    void recvRespOpenCH(int path, boolean isOpen);
    void recvRespCloseCH(int path);
    void recvRespPlayNormal(int path);
    void recvRespPlayFast(int path);
    void recvLastRecDateTime(int signal, int leassignal);
    void recvRecDate(boolean[] arrays);
    void recvRecTime(int path, boolean bsignal);
    void recvRespRandomSearch(int delayTime);
    void recvVODTransCtrl(int cmd);
    void recvRespDeviceAttach(boolean isSuccess);
    void recvRespDeviceDetach(boolean isSuccess);
    void recvRespDeviceRegCheck(boolean isSuccess);
    void recvAPacket(AudioPacket aPacket);
    void recvVPacket(VideoPacket vPacket);
    void recvEventLog(byte[] szLog, int sigCount);
    void recvEventLog_Ex(ArrayList<EventItem_Ex> items, long ver);
    void recvPOSPacket(POSPacket pPacket);
    void recvDeviceInfo(int nRes);
}
