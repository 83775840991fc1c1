/* Stand-in for the outside library kr.co.mfocus.lib (served by no registry): only what Witness calls. */
package kr.co.mfocus.lib.codec.error;

/**
 * An error a PacketSource reports. code: 0 socket creation fail, 1 stream creation fail,
 * 2 socket closed, 3 login fail, 4 unregistered user, 5 incorrect password.
 */
public class mFocusError {
    public static final int ERROR_SOCKET_CREATION_FAIL = 0;
    public static final int ERROR_STREAM_CREATION_FAIL = 1;
    public static final int ERROR_SOCKET_CLOSE = 2;
    public static final int ERROR_LOGIN_FAIL = 3;
    public static final int ERROR_LOGIN_FAIL_UNREGISTERED_USER = 4;
    public static final int ERROR_LOGIN_FAIL_INCORRECT_PW = 5;

    public final int code;

    public mFocusError(int code) {
        this.code = code;
    }
}
