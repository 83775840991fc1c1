/* Stand-in for the outside library kr.co.mfocus.lib (served by no registry): a TCP client of recserver.RecordingServer. */
package kr.co.mfocus.lib.network;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import kr.co.mfocus.lib.DeviceInfo;
import kr.co.mfocus.lib.codec.error.mFocusError;
import kr.co.mfocus.lib.source.AudioPacket;
import kr.co.mfocus.lib.source.PacketSource;
import kr.co.mfocus.lib.source.PacketSource_Listener;
import kr.co.mfocus.lib.source.VideoPacket;

/**
 * Requests are written by one writer thread, answers are read by one reader thread, and every
 * listener call is posted to the main thread. Each frame is a type byte and its fields
 * (DataOutputStream). To the server: LOGIN id pw, CH_LIST, REC_SETUP ch on,
 * VIDEO ch frameType frameRate time msec length data, AUDIO ch time msec length data, META ch text.
 * From the server: LOGIN code (0 ok, else an mFocusError code), CH_LIST count ch... offered key,
 * REC_SETUP ch result. The server holds channels for the key of the logged-in account, so the
 * uuidKey arguments are not sent. A connect that fails is answered with recvError
 * (ERROR_SOCKET_CREATION_FAIL) alone; a lost connection with recvError (ERROR_SOCKET_CLOSE).
 */
public class NetCore implements PacketSource {
    // Frame types, the same in recserver.RecordingServer.
    static final int LOGIN = 1, CH_LIST = 2, REC_SETUP = 3, VIDEO = 4, AUDIO = 5, META = 6;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NetCore-writer");
        t.setDaemon(true);
        return t;
    });
    private volatile PacketSource_Listener mListener;
    private volatile DeviceInfo mInfo;
    private volatile boolean mClosed;
    private volatile Socket mSocket;
    private DataOutputStream mOut; // writer thread only

    /** One request, written on the writer thread once the connection is open. */
    private interface Frame {
        void write(DataOutputStream out) throws IOException;
    }

    @Override
    public void setListener(PacketSource_Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean connect(DeviceInfo info) {
        if (info == null || info.siteIP == null || info.siteIP.isEmpty()
                || info.sitePort < 1 || info.sitePort > 65535) return false;
        mInfo = info;
        final String host = info.siteIP;
        final int port = info.sitePort;
        final Socket socket = new Socket();
        mSocket = socket;
        return submit(() -> {
            final DataInputStream in;
            try {
                socket.connect(new InetSocketAddress(host, port), 5000);
                mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            } catch (IOException e) {
                closeSocket();
                post(() -> mListener.recvError(new mFocusError(mFocusError.ERROR_SOCKET_CREATION_FAIL)));
                return;
            }
            post(() -> mListener.recvConnect(true));
            Thread reader = new Thread(() -> read(in), "NetCore-reader");
            reader.setDaemon(true);
            reader.start();
        });
    }

    @Override
    public void disconnect() {
        mClosed = true;
        mWriter.shutdownNow();
        closeSocket();
    }

    @Override
    public void requestWitnessLogin(boolean p2p, int maxCh) {
        DeviceInfo info = mInfo;
        if (info == null) return;
        final String id = info.userID, pw = info.userPW;
        send(out -> {
            out.writeByte(LOGIN);
            out.writeUTF(id);
            out.writeUTF(pw);
        });
    }

    @Override
    public void requestPortableChMsk() {
        send(out -> out.writeByte(CH_LIST));
    }

    @Override
    public void requestPortableRecSetup(int ch, boolean on, String uuidKey, String option) {
        send(out -> {
            out.writeByte(REC_SETUP);
            out.writeInt(ch);
            out.writeBoolean(on);
        });
    }

    @Override
    public void requestSendVideoStream(VideoPacket packet) {
        final byte[] copy = copy(packet.data);
        if (copy == null) return;
        final int ch = packet.ch, type = packet.frameType, rate = packet.frameRate;
        final int time = packet.time, msec = packet.msec;
        send(out -> {
            out.writeByte(VIDEO);
            out.writeInt(ch);
            out.writeInt(type);
            out.writeInt(rate);
            out.writeInt(time);
            out.writeInt(msec);
            out.writeInt(copy.length);
            out.write(copy);
        });
    }

    @Override
    public void requestSendAudioStream(AudioPacket packet) {
        final byte[] copy = copy(packet.data);
        if (copy == null) return;
        final int ch = packet.ch, time = packet.time, msec = packet.msec;
        send(out -> {
            out.writeByte(AUDIO);
            out.writeInt(ch);
            out.writeInt(time);
            out.writeInt(msec);
            out.writeInt(copy.length);
            out.write(copy);
        });
    }

    @Override
    public void requestSendMetadata(int ch, String uuidKey, String text) {
        final String t = text == null ? "" : text;
        send(out -> {
            out.writeByte(META);
            out.writeInt(ch);
            out.writeUTF(t);
        });
    }

    /** Copied at once: the writer runs later, and the caller may reuse or drop the packet. */
    private static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }

    private void send(Frame frame) {
        submit(() -> {
            if (mOut == null) return; // connect failed
            try {
                frame.write(mOut);
                mOut.flush();
            } catch (IOException e) {
                closeSocket(); // the reader then reports the lost connection
            }
        });
    }

    private boolean submit(Runnable task) {
        if (mClosed) return false;
        try {
            mWriter.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private void closeSocket() {
        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void read(DataInputStream in) {
        try {
            while (true) {
                int type = in.readByte();
                if (type == LOGIN) {
                    final int code = in.readByte();
                    if (code == 0) post(() -> mListener.recvLogin(mInfo));
                    else post(() -> mListener.recvError(new mFocusError(code)));
                } else if (type == CH_LIST) {
                    final int[] chs = new int[in.readInt()];
                    for (int i = 0; i < chs.length; i++) chs[i] = in.readInt();
                    final int offered = in.readInt();
                    final String key = in.readUTF();
                    post(() -> mListener.recvPortableChMsk(chs.length, chs, offered, key));
                } else if (type == REC_SETUP) {
                    final byte ch = in.readByte(), result = in.readByte();
                    post(() -> mListener.recvPortableRecSetup(ch, result));
                } else {
                    throw new IOException("unknown frame " + type);
                }
            }
        } catch (IOException e) {
            closeSocket();
            post(() -> mListener.recvError(new mFocusError(mFocusError.ERROR_SOCKET_CLOSE)));
        }
    }

    /** Runs r on the main thread unless disconnect() has been called by then. */
    private void post(Runnable r) {
        if (mClosed) return;
        mMainHandler.post(() -> {
            if (!mClosed && mListener != null) r.run();
        });
    }
}
