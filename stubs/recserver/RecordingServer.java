/* Replacement for the recording server (can't be had here): accounts, login, channel hold/release, storing the streamed packets. */
package recserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves kr.co.mfocus.lib.network.NetCore on 127.0.0.1 (its comment describes the frames), one
 * thread per connection. Channels are held per account key. In outDir, ch<N>.video gets one record
 * per video packet (int frameType, frameRate, time, msec, length, then the data), ch<N>.audio one
 * per audio packet (int time, msec, length, then the data), ch<N>.meta a UTF-8 line
 * "<ch> <key> <text>" per metadata text; ints are big-endian. Only the holder of a channel stores to it.
 */
public class RecordingServer {
    // Frame types, the same in NetCore.
    private static final int LOGIN = 1, CH_LIST = 2, REC_SETUP = 3, VIDEO = 4, AUDIO = 5, META = 6;

    private final int mPort;
    private final File mOutDir;
    private final Map<String, String> mAccounts;
    private final Map<String, String> mKeys = new HashMap<>(); // user ID -> key
    private final Connection[] mHolders; // channel -> connection holding it
    private final Set<Socket> mSockets = new HashSet<>();
    private ServerSocket mServer;

    public RecordingServer(int port, int channels, File outDir, Map<String, String> accounts) {
        mPort = port;
        mHolders = new Connection[channels];
        mOutDir = outDir;
        mAccounts = new HashMap<>(accounts);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: RecordingServer <port> <channelCount> <outputDir> <id:pw> [<id:pw> ...]");
            System.exit(2);
        }
        Map<String, String> accounts = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            if (colon < 1) throw new IllegalArgumentException("not id:pw: " + args[i]);
            accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        RecordingServer server = new RecordingServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                new File(args[2]), accounts);
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join(); // until killed
    }

    public void start() throws IOException {
        if (!mOutDir.isDirectory() && !mOutDir.mkdirs()) throw new IOException("can't create " + mOutDir);
        mServer = new ServerSocket(mPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = mServer.accept();
                    synchronized (this) {
                        if (mServer.isClosed()) s.close();
                        mSockets.add(s);
                    }
                    new Thread(new Connection(s), "RecordingServer-conn").start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "RecordingServer-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public synchronized void close() {
        try {
            mServer.close();
            for (Socket s : mSockets) s.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    public synchronized String holderOf(int ch) {
        return ch >= 0 && ch < mHolders.length && mHolders[ch] != null ? mHolders[ch].mKey : null;
    }

    private class Connection implements Runnable {
        final Socket mSocket;
        String mKey; // null until logged in

        Connection(Socket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
                 DataOutputStream out = new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream()))) {
                while (true) {
                    int type = in.readByte();
                    if (type == LOGIN) {
                        out.writeByte(LOGIN);
                        out.writeByte(login(in.readUTF(), in.readUTF()));
                    } else if (type == CH_LIST) {
                        channelList(out);
                    } else if (type == REC_SETUP) {
                        int ch = in.readInt();
                        boolean on = in.readBoolean();
                        out.writeByte(REC_SETUP);
                        out.writeByte(ch);
                        out.writeByte(setup(ch, on));
                    } else if (type == VIDEO) {
                        int ch = in.readInt();
                        store(ch, ".video", record(in, 16)); // frameType, frameRate, time, msec
                    } else if (type == AUDIO) {
                        int ch = in.readInt();
                        store(ch, ".audio", record(in, 8)); // time, msec
                    } else if (type == META) {
                        int ch = in.readInt();
                        String text = in.readUTF();
                        store(ch, ".meta", (ch + " " + mKey + " " + text + "\n").getBytes(StandardCharsets.UTF_8));
                    } else {
                        break; // not this protocol
                    }
                    out.flush();
                }
            } catch (IOException e) {
                // dropped
            } finally {
                drop();
            }
        }

        /** 0 ok, 4 unknown ID, 5 wrong password (the mFocusError codes). */
        private int login(String id, String pw) {
            synchronized (RecordingServer.this) {
                if (!mAccounts.containsKey(id)) return 4;
                if (!mAccounts.get(id).equals(pw)) return 5;
                mKey = mKeys.computeIfAbsent(id, k -> UUID.randomUUID().toString());
                return 0;
            }
        }

        private void channelList(DataOutputStream out) throws IOException {
            List<Integer> list = new ArrayList<>();
            int offered = -1;
            synchronized (RecordingServer.this) {
                for (int ch = 0; mKey != null && ch < mHolders.length; ch++) {
                    if (mHolders[ch] == null || mHolders[ch].mKey.equals(mKey)) list.add(ch);
                    if (mHolders[ch] != null && mHolders[ch].mKey.equals(mKey)) offered = ch;
                }
            }
            if (offered < 0 && !list.isEmpty()) offered = list.get(0);
            out.writeByte(CH_LIST);
            out.writeInt(list.size());
            for (int ch : list) out.writeInt(ch);
            out.writeInt(offered);
            out.writeUTF(mKey == null ? "" : mKey);
        }

        /** on: 1 held, 2 refused; off: releases it when held by this key, always 0. */
        private int setup(int ch, boolean on) {
            synchronized (RecordingServer.this) {
                boolean ours = ch >= 0 && ch < mHolders.length && mKey != null
                        && (mHolders[ch] == null || mHolders[ch].mKey.equals(mKey));
                if (!on) {
                    if (ours) mHolders[ch] = null;
                    return 0;
                }
                if (!ours) return 2;
                mHolders[ch] = this;
                return 1;
            }
        }

        /** Reads n bytes of fields, an int length and that much data, as one record. */
        private byte[] record(DataInputStream in, int n) throws IOException {
            byte[] head = new byte[n + 4];
            in.readFully(head);
            byte[] record = Arrays.copyOf(head, head.length + ByteBuffer.wrap(head, n, 4).getInt());
            in.readFully(record, head.length, record.length - head.length);
            return record;
        }

        /** Appends a record to the channel's file, when this key holds the channel. */
        private void store(int ch, String ext, byte[] record) throws IOException {
            synchronized (RecordingServer.this) {
                if (ch < 0 || ch >= mHolders.length || mHolders[ch] == null || !mHolders[ch].mKey.equals(mKey)) return;
                try (OutputStream file = new FileOutputStream(new File(mOutDir, "ch" + ch + ext), true)) {
                    file.write(record);
                }
            }
        }

        /** A dropped connection releases every channel it held. */
        private void drop() {
            synchronized (RecordingServer.this) {
                for (int ch = 0; ch < mHolders.length; ch++) {
                    if (mHolders[ch] == this) mHolders[ch] = null;
                }
                mSockets.remove(mSocket);
            }
            try {
                mSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
